// Stand-in for the InMobi SDK (com.inmobi.androidsdk): only the members LiveMessenger calls;
// the targeting values are taken and not sent anywhere.
package com.inmobi.androidsdk;

import android.location.Location;

import java.util.Calendar;
import java.util.Map;

public class IMAdRequest {
	public enum GenderType { MALE, FEMALE }

	public enum ErrorCode { INVALID_REQUEST, NO_FILL }

	public void setLocationInquiryAllowed(boolean allowed) {
	}

	public void setDateOfBirth(Calendar dateOfBirth) {
	}

	public void setAge(int age) {
	}

	public void setGender(GenderType gender) {
	}

	public void setLocationWithCityStateCountry(String city, String state, String country) {
	}

	public void setPostalCode(String postalCode) {
	}

	public void setAreaCode(String areaCode) {
	}

	public void setCurrentLocation(Location location) {
	}

	public void setRequestParams(Map<String, String> params) {
	}

	public void setTestMode(boolean testMode) {
	}
}
