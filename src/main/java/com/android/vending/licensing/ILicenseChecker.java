package com.android.vending.licensing;

public interface ILicenseChecker {
	
	/**
     * Checks if the user should have access to the app. The result is delivered
     * asynchronously to the given callback.
     * @param callback
     */
	void checkAccess(LicenseCheckerCallback callback);

	
	/**
	 * Releases any resources held by this checker.
	 */
	void onDestroy();
}
