/*
 * Checked exception that carries only a message; OutOfCoverageException extends it.
 */
package com.pelroria.im.network;

public class NetworkException extends Exception {
	public NetworkException(String message) {
		super(message);
	}

}
