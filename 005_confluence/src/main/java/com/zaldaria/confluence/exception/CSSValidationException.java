/*
 * Checked exception with only a message, raised when CSS validation fails.
 */
package com.zaldaria.confluence.exception;

/**
 * Exception for CSS Validation.
 */
public class CSSValidationException extends Exception {

    public CSSValidationException(String message) {
        super(message);
    }
}
