/*
 * Wraps IMAdView as an Adapter. The constructor stores a non-empty ration key in a static field
 * shared by all instances. The first time a key is present, it also silences SDK logging.
 * shouldUseNetwork reports whether a key is known. doFetchAd builds a request from the Stats
 * singleton through getAdRequest, then creates a view sized ad_width by ad_height with refresh
 * interval -1 and loads the ad. The listener callbacks forward success to adReturned and failure
 * to adFailed.
 */
package com.pelroria.im.ads;

import android.widget.LinearLayout;

import com.pelroria.im.model.Stats;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.commons.IMCommonUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class AdapterInmobi extends Adapter implements IMAdListener {

	private static boolean initialized = false;

	private static String key = null;

	private static final SimpleDateFormat dobformat = new SimpleDateFormat("yyyy:MM:dd");

	public AdapterInmobi(Ration ration, AdView adView) {
		super(ration, adView);

		if (TextUtils.isNotEmpty(ration.getKey())) {
			key = ration.getKey();
		}

		// initialized stays false until a key is seen. A construction without any key leaves
		// logging untouched, so a later keyed instance still runs this step.
		if (!initialized) {
			if (TextUtils.isNotEmpty(key)) {
				IMCommonUtil.setLogLevel(IMCommonUtil.LOG_LEVEL.NONE);
				initialized = true;
			}
		}
	}

	public boolean shouldUseNetwork() {
		return TextUtils.isNotEmpty(key);
	}

	public void doFetchAd() {
		if (Log.debugEnabled()) {
			Log.d("AdapterInmobi", "fetchAd");
		}

		IMAdRequest adRequest = getAdRequest();

		com.inmobi.androidsdk.IMAdView adView = new com.inmobi.androidsdk.IMAdView(getActivity(), 15, key);
		adView.setLayoutParams(new LinearLayout.LayoutParams(ad_width, ad_height));
		adView.setIMAdListener(this);
		adView.setRefreshInterval(-1);

		adView.loadNewAd(adRequest);
	}

	private IMAdRequest getAdRequest() {
		IMAdRequest request = new IMAdRequest();
		request.setLocationInquiryAllowed(true);

		Stats stats = Stats.getInstance();

		// Each targeting value is sent only when set: numeric fields must be above zero, and
		// string fields must be non-null.
		if (stats.dob > 0) {
			request.setDateOfBirth(stats.getDob());
		}
		if (stats.age > 0) {
			request.setAge(stats.age);
		}
		if (stats.gender > 0) {
			// Gender code 1 maps to MALE and any other positive code to FEMALE; for example, 2
			// gives FEMALE.
			request.setGender(stats.gender == 1 ? IMAdRequest.GenderType.MALE : IMAdRequest.GenderType.FEMALE);
		}
		// The combined location is sent if any one part is known, with the missing parts passed as
		// null.
		if (stats.city != null || stats.province != null || stats.country_name != null) {
			request.setLocationWithCityStateCountry(stats.city, stats.province, stats.country_name);
		}
		if (stats.zip != null) {
			request.setPostalCode(stats.zip);
		}
		if (stats.areaCode != null) {
			request.setAreaCode(stats.areaCode);
		}

		request.setCurrentLocation(stats.getLocation());

		Map<String, String> params = new HashMap<String, String>();
		// Coordinates go in as "lat,long"; for example, 51.5 and -0.12 give "51.5,-0.12". They are
		// skipped when either value is exactly 0.
		if (stats.lattitude != 0 && stats.longitude != 0) {
			params.put("u-latlong", stats.lattitude + "," + stats.longitude);
		}
		params.put("mk-ad-slot", "15");

		// The device id is added only when AdManager returns a non-null value.
		String androidId = AdManager.getInstance().getAndroidIdOdin();
		if (androidId != null) {
			params.put("u-id", AdManager.getInstance().getAndroidIdOdin());
		}

		request.setRequestParams(params);

		request.setTestMode(false);

		return request;
	}

	public void onAdRequestCompleted(IMAdView adView) {
		if (Log.debugEnabled()) {
			Log.d("AdapterInmobi", "ad success");
		}

		adReturned(adView);
	}

	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode code) {
		if (Log.debugEnabled()) {
			Log.d("AdapterInmobi", "ad failure, ErrorCode=" + code);
		}

		adFailed();
	}

	/**
	 * Ad screen and leave-application events need no action from the mediation layer.
	 */
	public void onDismissAdScreen(IMAdView adView) {
	}

	public void onLeaveApplication(IMAdView adView) {
	}

	public void onShowAdScreen(IMAdView adView) {
	}

}
