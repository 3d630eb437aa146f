/*
 * Checked exception raised by the CSV converters, carrying the underlying I/O failure as its
 * cause.
 */
package com.zaldaria.confluence.converter.csv;

public class IllegalCSVCharacterException extends Exception {

    public IllegalCSVCharacterException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
