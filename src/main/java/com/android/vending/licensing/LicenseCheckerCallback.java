package com.android.vending.licensing;

/**
 * Receives the result of a licence check.
 */
public interface LicenseCheckerCallback {

	enum ApplicationErrorCode {
		PELRORIA_LICENSE_ERROR
	}

	void allow();

	void dontAllow();

	void dontAllow(String reason);

	void applicationError(ApplicationErrorCode errorCode);
}
