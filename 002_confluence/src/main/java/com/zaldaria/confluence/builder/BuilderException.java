package com.zaldaria.confluence.builder;

/**
 * Thrown by the builder managers when a change is refused, e.g. for insufficient privileges. The
 * message is shown to the user as an action error.
 */
public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }
}
