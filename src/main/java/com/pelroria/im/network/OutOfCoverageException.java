/*
 * A NetworkException subtype with only a message, so it can be caught on its own or as a
 * NetworkException.
 */
package com.pelroria.im.network;

public class OutOfCoverageException extends NetworkException {
	public OutOfCoverageException(String message) {
		super(message);
	}

}
