// Stand-in for the Facebook Android SDK (com.facebook.android): only the members LiveMessenger calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
