/*
 * Sends a "disconnect" call that needs an open session, either for one account or, when no account
 * is given, for all accounts. The reply goes to a LogoutResponseHandler built with the success and
 * failure callbacks.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.util.Log;

import java.util.Hashtable;

public class LogoutTask implements Runnable {

	static final String LOG_TAG = "LogoutTask";
	
	private UserAccount acct;
	
	private Runnable success;
	private Runnable failure;

	/**
	 * With this constructor the account is null, so run logs out every account and the reply
	 * handler gets null callbacks.
	 */
	public LogoutTask() {
		
	}
	
	public LogoutTask(UserAccount acct, Runnable success, Runnable failure) {
		this.acct = acct;
		this.success = success;
		this.failure = failure;
	}

	@Override
	public void run() {
		Server server = Server.getInstance();
		
		Hashtable<String,String> params = new Hashtable(1);
		
		
		if(acct == null) {
			params.put("all", "true");
		} else {
			params.put("account", acct.getKey());
		}
		
		InvocationBasedPacketHandler loginhdl = new InvocationBasedPacketHandler(new LogoutResponseHandler(success, failure), "disconnect");
		
		try {
			server.callSessionRequired("disconnect",
					params, loginhdl, false);
			
		} catch (Exception e) {
			// errors on logout are only logged
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "exception while logging out ignoring", e);
			}
		}
	}
}
