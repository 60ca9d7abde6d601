/*
 * Checked exception pairing a message with the numeric response code that triggered it.
 */
package com.pelroria.im.network;

public class UnexpectedResponseCodeException extends Exception {
	private int code;

	public UnexpectedResponseCodeException (int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getResponseCode () {
		return code;
	}
}
