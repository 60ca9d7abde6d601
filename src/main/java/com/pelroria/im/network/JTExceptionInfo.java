/*
 * Holds the details of a failed call for error callbacks: a message, an optional type, a code that
 * defaults to -1, a cause and a timeout flag.
 */
package com.pelroria.im.network;

import com.pelroria.im.util.TextUtils;

public class JTExceptionInfo {

	@Override
	public String toString() {
		return "errorMessage :" + "" + errorMessage + " msgType:" + "" + msgType + " errorCode:"
				+ "" + errorCode + " cause:" + "" + cause;
	}

	private String msgType;
	String errorMessage;
	int errorCode = -1;
	Throwable cause;

	private boolean timeout;

	public JTExceptionInfo(String msgType, String errorMessage) {
		super();
		this.msgType = msgType;
		this.errorMessage = errorMessage;
	}

	public JTExceptionInfo(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public JTExceptionInfo(String errorMessage, Throwable cause) {
		super();
		this.errorMessage = errorMessage;
		this.cause = cause;
	}

	public JTExceptionInfo(Throwable cause) {
		super();
		this.cause = cause;
	}

	/**
	 * Builds a timeout error: type "TimeoutException", a message with the request id (7 gives
	 * "call timed out, requestId=7") and the timeout flag set.
	 */
	public JTExceptionInfo(int requestId) {
		this("TimeoutException", "call timed out, requestId=" + requestId);
		this.timeout = true;
	}

	/**
	 * Uses errorMessage when it has non-blank text, then the cause's own message, and "" when
	 * there is no cause.
	 */
	public String getErrorMessage() {
		if (TextUtils.isNotEmptyTrimmed(errorMessage)) {

			return errorMessage;
		}

		return cause == null ? "" : cause.getMessage();
	}

	public boolean isTimeout() {
		return timeout;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Throwable getCause() {
		return cause;
	}

	public String getMsgType() {
		return msgType;
	}

}
