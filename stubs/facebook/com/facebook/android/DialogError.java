// Stand-in for the Facebook Android SDK (com.facebook.android): only the members LiveMessenger calls.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
