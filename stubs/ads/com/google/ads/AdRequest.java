// Stand-in for the old AdMob SDK (com.google.ads): only the members LiveMessenger calls.
package com.google.ads;

import android.location.Location;

import java.util.Date;

public class AdRequest {
	public enum Gender { MALE, FEMALE }

	public enum ErrorCode { INVALID_REQUEST, NO_FILL }

	public void setBirthday(Date birthday) {
	}

	public void setGender(Gender gender) {
	}

	public void setLocation(Location location) {
	}
}
