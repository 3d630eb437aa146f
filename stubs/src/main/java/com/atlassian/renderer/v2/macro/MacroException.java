// Stand-in for the host: a macro's failure, shown in place of its output.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message) { super(message); }

    public MacroException(Throwable cause) { super(cause); }

    public MacroException(String message, Throwable cause) { super(message, cause); }
}
