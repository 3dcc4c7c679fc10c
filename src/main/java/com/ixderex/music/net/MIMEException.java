package com.ixderex.music.net;

/**
 * Thrown when a reply's content type is not the kind the caller asked for.
 */
public class MIMEException extends Exception {
	private static final long serialVersionUID = 1L;

	public MIMEException(String message) {
		super(message);
	}
}
