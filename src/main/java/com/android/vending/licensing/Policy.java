package com.android.vending.licensing;

import com.pelroria.im.model.License;

/**
 * Policy deciding whether the app may be used: Google's last licence response and the Pelroria licence.
 */
public interface Policy {

	enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY
	}

	boolean allowAccess();

	License getLicense();

	void setLicense(License license);

	void wipeLicense();

	boolean canRegister();

	boolean canUserAskForKey();

	boolean licenseCheckRetryPending();
}
