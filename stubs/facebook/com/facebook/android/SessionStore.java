// Stand-in for the Facebook SDK sample helper SessionStore: keeps the access token in preferences.
package com.facebook.android;

import android.content.Context;

public class SessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";

	public static boolean restore(Facebook session, Context context) {
		session.setAccessToken(context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null));
		return session.getAccessToken() != null;
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
