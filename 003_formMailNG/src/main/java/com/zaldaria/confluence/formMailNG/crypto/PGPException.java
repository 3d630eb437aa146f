package com.zaldaria.confluence.formMailNG.crypto;

/**
 * Any failure of PGPUtils, wrapping the exception that caused it.
 */
public class PGPException extends Exception {
	public PGPException(Throwable cause) {
		super(cause);
	}
}
