package com.pelroria.im.model;

import com.pelroria.im.network.NetworkException;

/**
 * Exception that indicates the client is not connected to the server and the operation
 * cannot be completed successfully.
 *
 */
public class NotConnectedException extends NetworkException {
	public static final int NOT_LOGGED_IN = 0x01;
	public static final int NO_COVERAGE = 0x01 << 4;
	public static final int RETRY_IN_PROGRESS = 0x01 << 8;

	// why is the connection not available?
	private int type;

	public NotConnectedException(int type, String str) {
		super(str);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean isNotLoggedIn() {
		return (type & NOT_LOGGED_IN) != 0;
	}

	public boolean isNoCoverage() {
		return (type & NO_COVERAGE) != 0;
	}

	public boolean isRetryInProgress() {
		return (type & RETRY_IN_PROGRESS) != 0;
	}
}
