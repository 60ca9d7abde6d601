/*
 * A license policy that puts a locally stored license on top of the server-managed Google policy.
 * The constructor restores the saved license from preferences. allowAccess asks Google first only
 * for paid apps, then falls back to the stored license. setLicense writes or clears the three
 * preference keys and commits them. wipeLicense clears both the local license and the parent's
 * state.
 */
package com.android.vending.licensing;

import android.content.Context;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.License;
import com.pelroria.im.util.Log;

public class PelroriaGooglePolicy extends ServerManagedPolicy implements Policy {
	
	private static final String TAG = "PelroriaGooglePolicy";
	boolean useGoogleLicensing; 
	License mLicense;
	
	public PelroriaGooglePolicy(Context context, Obfuscator obs) {
		super(context, obs);
		// The license is rebuilt only if a client key was saved; a missing expiry is read as "0".
		String clientkey = mPreferences.getString(("clientKey"), null);
		if (clientkey != null) {
			long expireTime = Long.valueOf(mPreferences.getString("licenseExpireTimeStamp", "0"));
			String licenseType = mPreferences.getString("licenseType", null);
			mLicense = new License(clientkey, expireTime, licenseType);
		}
		// Read once here, so it can't change for the life of this policy.
		useGoogleLicensing = PelroriaIM.isPaidApp();

		if (Log.errorEnabled()) Log.e(TAG, "Policy created that allows trials " + (useGoogleLicensing? "and uses google licensing ":"and do not use google licensing") + ", license :" + mLicense );
	}

	public boolean usingGoogleLicensing(){
		return useGoogleLicensing;
	}

	/**
	 * A Google denial never blocks on its own: when Google says no, or the app isn't paid, the
	 * stored license decides.
	 */
	@Override 
	public boolean allowAccess(){
		
		//check License from google licensing first
		if (usingGoogleLicensing()){
			boolean allow = hasGoogleAllowedAccess();
			if (Log.infoEnabled()) Log.i(TAG, "***HAS GOOGLE ALLOWED ACCESS ?? " + allow);
			if (allow) return true;
		}

		//fall back to the Pelroria license
		return hasPelroriaAllowedAccess();		
	}

	/**
	 * Calls the parent directly, skipping the combined check that this class overrides.
	 */
	public boolean hasGoogleAllowedAccess(){
		return super.allowAccess();
	}
	
		
	public boolean hasPelroriaAllowedAccess(){
		return (mLicense != null && mLicense.isAccessAllowed());
	}

	
	/**
	 * A null license writes null to each key, so the next constructor finds no client key and
	 * leaves mLicense null. Both branches end in the commit below.
	 */
	@Override
	public void setLicense(License license) { 
		if (license != null){
			mLicense = license;
			String clientkey = mLicense.getClientKey();
			mPreferences.putString("clientKey", clientkey);
			mPreferences.putString("licenseType", mLicense.getLicenseType());
			mPreferences.putString("licenseExpireTimeStamp", Long.toString(mLicense.getExpirationTime()));
		}else{
			mLicense = null;
			mPreferences.putString("clientKey", null);
			mPreferences.putString("licenseType", null);
			mPreferences.putString("licenseExpireTimeStamp", null);
		}
		mPreferences.commit();
	}
	
	
	@Override
	public License getLicense() { 
		return mLicense;
	}

	
	@Override
	public String toString() {
		return "PelroriaGooglePolicy " + " allowing trials " +(useGoogleLicensing? " using google licensing " : " not using google licensing");	
	}
	
	/**
	 * The local license is cleared before the parent's state.
	 */
	@Override
	public void wipeLicense(){
		setLicense(null);
		super.wipeLicense();
	}
	
	@Override
	public boolean canRegister() {
		return true;
	}
	
	@Override 
	public boolean canUserAskForKey(){
		return true;
	}

	/**
	 * A retry is pending when there is no license or it is a trial or beta. Only a full license
	 * leaves the answer to the parent.
	 */
	@Override
	public boolean licenseCheckRetryPending() {
		return (mLicense == null)  || (mLicense.isTrial() || mLicense.isBeta() || super.licenseCheckRetryPending());
	}
}
