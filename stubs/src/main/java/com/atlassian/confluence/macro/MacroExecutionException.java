// Stand-in for the host: a macro that could not run.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) { super(message); }

    public MacroExecutionException(Throwable cause) { super(cause); }
}
