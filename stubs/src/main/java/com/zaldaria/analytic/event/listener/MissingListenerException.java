// Stand-in for outside code that isn't served: listeners were asked to be registered, but none was added.
package com.zaldaria.analytic.event.listener;

public class MissingListenerException extends Exception {
    public MissingListenerException(String message) { super(message); }
}
