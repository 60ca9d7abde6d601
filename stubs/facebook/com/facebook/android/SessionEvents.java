// Stand-in for the Facebook SDK sample helper SessionEvents: sign-in listeners, told of the login result.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Logout listeners are stored, but nothing here ever notifies them. The sample helper instead
 * calls each one from its onLogoutBegin and onLogoutFinish.
 */
public class SessionEvents {
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static synchronized void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static synchronized void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : copy()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : copy()) {
			listener.onAuthFail(error);
		}
	}

	private static synchronized List<AuthListener> copy() {
		return new ArrayList<AuthListener>(authListeners);
	}
}
