// Stand-in for outside code that isn't served: no Segment write key could be found.
package com.zaldaria.analytic.dispatcher.key;

public class WriteKeyResolutionException extends Exception {
    public WriteKeyResolutionException(String message) { super(message); }
}
