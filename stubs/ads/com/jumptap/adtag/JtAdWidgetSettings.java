// Stand-in for the Jumptap SDK (com.jumptap.adtag): only the members LiveMessenger calls; the ad
// spot is kept, the targeting values are taken and not sent anywhere.
package com.jumptap.adtag;

public class JtAdWidgetSettings {
	String spotId;

	public void setPublisherId(String publisherId) {
	}

	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}

	public void setSiteId(String siteId) {
	}

	public void setRefreshPeriod(int seconds) {
	}

	public void setShouldSendLocation(boolean sendLocation) {
	}

	public void setApplicationId(String applicationId) {
	}

	public void setApplicationVersion(String version) {
	}

	public void setCountry(String country) {
	}

	public void setPostalCode(String postalCode) {
	}

	public void setAge(String age) {
	}

	public void setGender(String gender) {
	}

	public void setLanguage(String language) {
	}
}
