package com.zaldaria.confluence.forums.service.search.exception;

/**
 * Thrown when a forum search can't be built or run. A checked exception, so callers must catch it
 * or declare it.
 */
public class InvalidSearchQueryException extends Exception {

    public InvalidSearchQueryException(String message) {
        super(message);
    }

    public InvalidSearchQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
