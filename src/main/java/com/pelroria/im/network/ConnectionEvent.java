/*
 * Carries one account's connection state change, plus optional error info whose mere presence
 * makes isError return true.
 */
package com.pelroria.im.network;

import com.pelroria.im.model.UserAccount;

public class ConnectionEvent {
	private UserAccount account;
	private boolean connected;
	private JTExceptionInfo error;

	public ConnectionEvent(UserAccount acct, boolean connected, JTExceptionInfo ex) {
		this.account = acct;
		this.connected = connected;
		this.error = ex;
	}
	
	public boolean isConnected() {
		return connected;
	}

	public UserAccount getAccount() {
		return account;
	}
	
	public boolean isError() {
		return (error != null);
	}

	public JTExceptionInfo getError() {
		return error;
	}
	
	
	/**
	 * Yields e.g. "DisconnectedEvent, account=..., " followed by the error class and message; the
	 * closing bracket is appended even when there is no error.
	 */
	@Override
	public String toString() {
		return (connected ? "ConnectedEvent" : "DisconnectedEvent") + 
				", account=" + account + ", " +
				(error == null ? "" : error.getClass() + "[" + error.getErrorMessage()) + "]";
	}

}
