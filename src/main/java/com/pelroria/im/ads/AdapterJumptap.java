/*
 * Wraps JtAdView as an Adapter. The constructor takes the spot id from the ration key or from
 * package metadata. On the first construction it also fills in the site id, publisher id, app
 * version and package name, and decides whether location may be sent. All of these are static
 * values shared by every instance. doFetchAd copies them and the Stats targeting into a
 * JtAdWidgetSettings, builds the view and asks for an ad. onNewAd reports success through
 * adReturned, and both failure callbacks go through badRequest to adFailed.
 */
package com.pelroria.im.ads;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.model.Stats;
import com.pelroria.im.util.LocationUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.AdView;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;

public class AdapterJumptap extends Adapter implements JtAdViewListener {

	private static boolean initilized = false;
	
	private static String AD_SPOT_ID = "JUMPTAP_ADSPOT_ID";
	private static String PUBLISHER_ID = "JUMPTAP_PUBLISHER_ID";
	private static String SITE_ID = "JUMPTAP_SITE_ID";
	
	private static String spot_id = null;
	private static String site_id = null;
	private static String publisher_id = null;
	private static String version = null;
	private static String applicationId = null;
	
	private static boolean getLocation = false;
	
	public AdapterJumptap(Ration ration, AdView adView) {
		super(ration, adView);
		
		String key = ration.getKey();
		
		// A non-empty key always replaces spot_id. Metadata is read only while no spot id is
		// stored yet, so an empty key reuses the id set by an earlier instance.
		if (TextUtils.isNotEmpty(key)) {
			spot_id = key;
		} else {
			if (spot_id == null)
				spot_id = Util.getPackageInfo(AD_SPOT_ID);
		}
		
		// Each value is looked up only while it is still null. The whole block runs once, because
		// initilized is set at its end.
		if (! initilized) {
			if (site_id == null) site_id = Util.getPackageInfo(SITE_ID);
			if (publisher_id == null) publisher_id = Util.getPackageInfo(PUBLISHER_ID);
			if (version == null) version = PelroriaParams.getInstance().getVersionName();
			if (applicationId == null) applicationId = PelroriaIM.getInstance().getPackageName();

			// Sending location requires location services and also requires that
			// android.net.NetworkConnectivityListener can be loaded. If Class.forName cannot find
			// that class, getLocation is forced to false.
			getLocation = LocationUtil.hasLocationServices();

            try {
                Class.forName("android.net.NetworkConnectivityListener");
            } catch (ClassNotFoundException cnfe) {
                getLocation = false;
            }

			initilized = true;
		}
	}

	/**
	 * Availability depends only on location services, not on whether any of the ids were found.
	 */
	public boolean shouldUseNetwork() {
		return LocationUtil.hasLocationServices();
	}
	
	public void doFetchAd() throws JtException  {
		if (Log.debugEnabled()) {
			Log.d("AdapterJumptap", "fetchAd");
		}

		JtAdWidgetSettings widgetSettings = JtAdWidgetSettingsFactory.createWidgetSettings();
		widgetSettings.setPublisherId(publisher_id);
		widgetSettings.setSpotId(spot_id);
		widgetSettings.setSiteId(site_id);
		widgetSettings.setRefreshPeriod(0); 
		widgetSettings.setShouldSendLocation(getLocation);
		widgetSettings.setApplicationId(applicationId);
		widgetSettings.setApplicationVersion(version);
		
		Stats stats = Stats.getInstance();
		
		if (stats.country_code != null) {
			widgetSettings.setCountry(stats.country_code);
		}
		
		if (stats.zip != null) {
			widgetSettings.setPostalCode(stats.zip);
		}
		
		// Age is sent only when above 13, so unset values (0) and 13 itself are left out. An age
		// of 14 is sent as the string "14".
		if (stats.age > 13) {
			widgetSettings.setAge(""+stats.age);
		}
		
		if (stats.gender > 0) {
			// Gender code 1 becomes "m" and any other positive code becomes "f".
			widgetSettings.setGender(stats.gender == 1 ? "m" : "f");
		}
		
		if (stats.language != null) {
			widgetSettings.setLanguage(stats.language);
		}
		
		JtAdView adView = new JtAdView(getActivity(), widgetSettings);
		adView.setAdViewListener(this);
		adView.refreshAd();
	}

	@Override
	public void onFocusChange(JtAdView jtAdView, int status, boolean hasFocus) {
	}

	@Override
	public void onNewAd(JtAdView jtAdView, int action, String xml) {

		if (Log.debugEnabled()) {
			Log.d("AdapterJumptap", "ad success");
		}
		
		// The listener is cleared before reporting, so this view sends no further callbacks to the
		// adapter.
		jtAdView.setAdViewListener(null);
		adReturned(jtAdView);
	}

	@Override
	public void onNoAdFound(JtAdView jtAdView, int status) {
		if (Log.debugEnabled()) {
			Log.d("AdapterJumptap", "ad failure: onNoAdFound " + status);
		}
		
		badRequest(jtAdView);
	}
	
	@Override
	public void onAdError(JtAdView jtAdView, int status, int errorId) {
		if (Log.debugEnabled()) {
			Log.d("AdapterJumptap", "ad failure: onAdError " + status);
		}
		
		badRequest(jtAdView);
	}

	/**
	 * Shared failure path for onNoAdFound and onAdError. It tolerates a null view and still
	 * reports adFailed.
	 */
	private void badRequest(JtAdView jtAdView) {

		if (Log.debugEnabled()) {
			Log.d("AdapterJumptap", "ad failure");
		}

		if (jtAdView != null) jtAdView.setAdViewListener(null);
		adFailed();
	}

	/**
	 * Interstitial, interaction, resize, click and activity events need no action for mediation.
	 */
	public void onInterstitialDismissed(JtAdView jtAdView, int status) {
	}

	public void onBeginAdInteraction(JtAdView jtAdView, int status) {
	}

	public void onEndAdInteraction(JtAdView jtAdView, int status) {
	}

	public void onHide(JtAdView jtAdView, int status) {
	}

	public void onExpand(JtAdView jtAdView, int status) {
	}

	public void onContract(JtAdView jtAdView, int status) {
	}

	public void onBannerClicked(JtAdView jtAdView, int status) {
	}

	public void onLaunchActivity(JtAdView jtAdView, int status) {
	}

	public void onReturnFromActivity(JtAdView jtAdView, int status) {
	}
}
