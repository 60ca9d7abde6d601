/*
 * Reads the device's location through the system LocationManager from the app instance.
 * getLocation picks the newest last known fix of the enabled providers, and getGeocoderAddress
 * turns that fix into the first address the platform Geocoder finds. Each method returns false or
 * null instead of throwing when there is no service, no fix or no address.
 */
package com.pelroria.im.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.pelroria.im.PelroriaIM;

import java.util.List;
import java.util.Locale;

/**
 * The device's location services: whether any is on, the latest known location and its address.
 */
public class LocationUtil {
	private static final String LOG_TAG = "LocationUtil";

	private static LocationManager manager() {
		return (LocationManager) PelroriaIM.getInstance().getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean hasLocationServices() {
		LocationManager lm = manager();
		// Only enabled providers count, so none being on gives false.
		return lm != null && !lm.getProviders(true).isEmpty();
	}

	// the most recent last known location of the enabled providers, or null
	public static Location getLocation() {
		LocationManager lm = manager();
		if (lm == null) return null;
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				// Of the providers' cached fixes, the one with the largest time wins; providers
				// without one are skipped.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
			}
		} catch (SecurityException e) {
			// A missing location permission ends the scan, returning whatever fix was found before
			// it, possibly null.
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "getLocation", e); }
		}
		return best;
	}

	public static Address getGeocoderAddress() {
		Location loc = getLocation();
		if (loc == null || !Geocoder.isPresent()) return null;
		try {
			// Asks for at most one address; lookup failures such as I/O errors are caught below
			// and give null.
			List<Address> addresses = new Geocoder(PelroriaIM.getInstance(), Locale.getDefault()).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			return (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
		} catch (Exception e) {
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "getGeocoderAddress", e); }
			return null;
		}
	}
}
