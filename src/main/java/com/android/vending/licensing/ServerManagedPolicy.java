package com.android.vending.licensing;

import android.content.Context;

/**
 * Keeps Google's last licence response, its validity and the user id in obfuscated preferences.
 * Access is allowed only while a LICENSED response is still valid. -1 / null mean unknown.
 */
public abstract class ServerManagedPolicy implements Policy {
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	private static final String PREF_LAST_RESPONSE_TS = "lastResponseTs";
	private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
	private static final String PREF_UID = "uid";

	protected PreferenceObfuscator mPreferences;

	private LicenseResponse mLastResponse;
	private long mLastResponseTimestamp;
	private long mValidityTimestamp;
	private String mUid;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		mPreferences = new PreferenceObfuscator(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);
		String response = mPreferences.getString(PREF_LAST_RESPONSE, null);
		try {
			// An unknown enum name is handled like a missing or unreadable value: the response
			// becomes unknown instead of construction failing.
			mLastResponse = response == null ? null : LicenseResponse.valueOf(response);
		} catch (IllegalArgumentException e) {
			mLastResponse = null;
		}
		mLastResponseTimestamp = Long.parseLong(mPreferences.getString(PREF_LAST_RESPONSE_TS, "-1"));
		mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP, "-1"));
		mUid = mPreferences.getString(PREF_UID, null);
	}

	public boolean allowAccess() {
		// A wiped or never-stored policy has validity -1, so any current time is past it and
		// access is refused even if the response were LICENSED.
		return mLastResponse == LicenseResponse.LICENSED && System.currentTimeMillis() <= mValidityTimestamp;
	}

	public void wipeLicense() {
		mLastResponse = null;
		mLastResponseTimestamp = -1;
		mValidityTimestamp = -1;
		mUid = null;
		mPreferences.putString(PREF_LAST_RESPONSE, null);
		mPreferences.putString(PREF_LAST_RESPONSE_TS, null);
		mPreferences.putString(PREF_VALIDITY_TIMESTAMP, null);
		mPreferences.putString(PREF_UID, null);
		mPreferences.commit();
	}

	public boolean licenseCheckRetryPending() {
		return mLastResponse == LicenseResponse.RETRY;
	}

	public LicenseResponse getLastResponse() {
		return mLastResponse;
	}

	public long getLastResponseTimestamp() {
		return mLastResponseTimestamp;
	}

	public long getValidityTimestamp() {
		return mValidityTimestamp;
	}

	public String getUid() {
		return mUid;
	}
}
