package com.garlevel.api.client.exception;

/**
 * Thrown by the Garlevel clients for every failure: a request that could not be sent or read, an
 * answer that is not 2xx (its status and body are in the message), or invalid arguments.
 */
public class GarlevelClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public GarlevelClientException(String message) {
		super(message);
	}

	public GarlevelClientException(Throwable cause) {
		super(cause);
	}

	public GarlevelClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
