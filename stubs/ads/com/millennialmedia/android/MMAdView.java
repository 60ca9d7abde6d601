// Stand-in for the Millennial Media SDK (com.millennialmedia.android): a banner view that answers
// on the main thread, with an ad when it has an apid, else with a failure.
package com.millennialmedia.android;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.Hashtable;

/**
 * Only MMAdReturned and MMAdFailed ever reach the listener, with no network fetch as the SDK
 * makes; the targeting setters and the extra constructor arguments are ignored.
 */
public class MMAdView extends RelativeLayout {
	private final String apid;
	private MMAdListener listener;

	public interface MMAdListener {
		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}

	public MMAdView(Activity activity, String apid, String adType, boolean testMode, Hashtable<String, String> metaValues) {
		super(activity);
		this.apid = apid;
	}

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval, Hashtable<String, String> metaValues) {
		super(activity);
		this.apid = apid;
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public void updateUserLocation(Location location) {
	}

	public void setAge(String age) {
	}

	public void setGender(String gender) {
	}

	public void setZip(String zip) {
	}

	public void callForAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (apid != null && apid.length() > 0) {
					listener.MMAdReturned(MMAdView.this);
				} else {
					listener.MMAdFailed(MMAdView.this);
				}
			}
		});
	}
}
