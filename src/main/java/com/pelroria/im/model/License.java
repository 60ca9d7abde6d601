/*
 * Holds one client's license as a client key, an expiration time stamp and a type string, and
 * answers which kind of license it is. Perpetual and device licenses are marked by sentinel
 * expiration values near Long.MAX_VALUE, and any other time stamp is compared with the current
 * clock. Beta and trial are read from the type string instead. A license exists only while its
 * client key is not empty, and most of the kind checks test that first.
 */
package com.pelroria.im.model;

import com.android.vending.licensing.PelroriaGooglePolicy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.TextUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * License of this client: client key, expiration time and license type.
 */
public class License {
		/** 
		 * keys of the stored license values
		 */
		static final String RS_KEY = "jivetalk.key";
		static final String RS_EXPIRATION = "jivetalk.expiration";
		
		/**
		 * the value for the perpetual license time stamp 
		 */
		public static final long PERPETUAL_EXP_TS =  Long.MAX_VALUE;
		
		/**
		 * the value for the beta license time stamp 
		 */
		public static final long BETA_EXP_TS = 0;
		
		/**
		 * the value for the device license time stamp 
		 */
		public static final long DEVICE_EXP_TS = Long.MAX_VALUE - 1;
		
		/**
		 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
		 */
		private static final long DAY_DURATION = 1000 * 60 * 60 * 24L;
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * the unique id for this device and client. Used to restrict the use to a single client/device
		 */
		private String clientKey;
		
		private long expirationTime;
	
		private String licenseType;
		
		public License(String clientKey, long expirationTime, String licenseType) {
			this.clientKey = clientKey;
			this.expirationTime = expirationTime;
			this.licenseType = licenseType;
		}

		/**
		 * A license with an empty client key counts as absent, so every check that starts with
		 * exists() returns false for it.
		 */
		public boolean exists() {
			return TextUtils.isNotEmpty(getClientKey());
		}
		
		public boolean isPerpetualLicense() {
			return exists() && getExpirationTime() == PERPETUAL_EXP_TS;
		}
		
		/**
		 * True only for an existing, non-device license while the shared server instance reports
		 * no connection.
		 */
		public boolean isUnregisterable() {
			return exists() && !isDeviceLicense() && !Server.getInstance().isConnected();
		}
		
		public boolean isDeviceLicense() {
			return exists() && getExpirationTime() == DEVICE_EXP_TS;
		}
		
		public boolean isNotExpired() {
			return !isExpired();
		}
		
		/**
		 * The beta time stamp 0 always reads as expired. The perpetual and device sentinels exceed
		 * any real clock value, so they never expire.
		 */
		public boolean isExpired() {
			return getExpirationTime() < System.currentTimeMillis();
		}
		
		/**
		 * The bounds are exclusive, so the beta value 0, the device sentinel and the perpetual
		 * sentinel are all left out. Only an existing license with a real calendar time stamp
		 * qualifies.
		 */
		public boolean isExpiringLicense() {
			return exists() && getExpirationTime() > BETA_EXP_TS && getExpirationTime() < DEVICE_EXP_TS;
		}
		
		public long getExpirationTime() {
			return expirationTime;
		}

		public String getClientKey() {
			return clientKey;
		}

		public void setClientKey(String clientKey) {
			this.clientKey = clientKey;
		}

		public String getLicenseType() {
			return licenseType;
		}

		public void setLicenseType(String licenseType) {
			this.licenseType = licenseType;
		}

		@Override
		public String toString() {
			// Beta licenses leave out the expiry part, since their time stamp is not a real date.
			return "License [type:" + licenseType + ",clientKey:" + clientKey + (isBeta() ? "" : ",expires:" + new Date(expirationTime)) + "]";
		}

		public boolean isBeta() {
			return "Beta".equals(licenseType);
		}

		public boolean isTrial() {
			return "Trial".equals(licenseType);
		}

		public void setExpirationTime(long expirationTime) {
			this.expirationTime = expirationTime;
		}

		/**
		 * Formatted in the default locale's medium date style, so the text depends on the device
		 * settings.
		 */
		public String getExpirationDate() {
			Date exp = new Date(expirationTime);
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return df.format(exp);
		}

		/**
		 * Beta passes on its type alone, because its time stamp of 0 would otherwise make it count
		 * as expired.
		 */
		public boolean isAccessAllowed() {
			return isBeta() || !isExpired();
		}

		/**
		 * Beta and trial show their raw type string. Any other type is shown as a market license
		 * when the policy holds both a last response and a uid, and as "Perpetual" otherwise.
		 */
		public String getLicenseTypeDisplay() {
			String licenseType;
			if (isBeta() || isTrial()) {
				licenseType = this.licenseType;
			} else {
				PelroriaGooglePolicy policy = PelroriaIM.getInstance().getPolicy();
				// Both values must be present. One alone falls through to "Perpetual".
				if (policy.getLastResponse() != null && policy.getUid() != null) { 
					licenseType = "Android Market License";
				} else {
					licenseType = "Perpetual";
				}
			}
			return licenseType;
		}
}
