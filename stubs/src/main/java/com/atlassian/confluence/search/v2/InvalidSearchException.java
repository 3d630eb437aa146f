// Stand-in for the host: a v2 search that can't be run.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
    public InvalidSearchException(String message) { super(message); }

    public InvalidSearchException(String message, Throwable cause) { super(message, cause); }
}
