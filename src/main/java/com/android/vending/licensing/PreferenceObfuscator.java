package com.android.vending.licensing;

import android.content.SharedPreferences;

import com.pelroria.im.util.Log;

import java.security.GeneralSecurityException;

/**
 * Shared preferences whose values are stored obfuscated.
 */
public class PreferenceObfuscator {
	private static final String LOG_TAG = "PreferenceObfuscator";

	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		mPreferences = sp;
		mObfuscator = o;
	}

	public void putString(String key, String value) {
		if (mEditor == null) {
			mEditor = mPreferences.edit();
		}
		mEditor.putString(key, mObfuscator.obfuscate(value));
	}

	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value == null) {
			return defValue;
		}
		try {
			return mObfuscator.unobfuscate(value);
		} catch (GeneralSecurityException e) {
			if (Log.warnEnabled()) { Log.w(LOG_TAG, "Validation error while reading preference: " + key); }
			return defValue;
		}
	}

	public void commit() {
		if (mEditor != null) {
			mEditor.commit();
			mEditor = null;
		}
	}
}
