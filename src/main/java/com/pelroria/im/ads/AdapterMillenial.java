/*
 * Wraps MMAdView as an Adapter. The constructor stores a non-empty ration key in a static field,
 * which shouldUseNetwork checks. doFetchAd calls buildAd for a top banner, attaches this listener
 * and requests an ad. buildAd passes the Stats targeting both through the constructor's parameter
 * table and through the view's setters. MMAdReturned and MMAdFailed clear the listener and then
 * report to adReturned or adFailed.
 */
package com.pelroria.im.ads;

import android.app.Activity;
import android.location.Location;

import com.pelroria.im.model.Stats;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.AdView;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

public class AdapterMillenial extends Adapter implements MMAdView.MMAdListener {

	private static String key = null;

	public AdapterMillenial(Ration ration, AdView adView) {
		super(ration, adView);

		if (TextUtils.isNotEmpty(ration.getKey())) {
			key = ration.getKey();
		}
	}

	public boolean shouldUseNetwork() {
		return TextUtils.isNotEmpty(key);
	}

	public void doFetchAd() {

		if (Log.debugEnabled()) {
			Log.d("AdapterMillenial", "fetchAd");
		}

		MMAdView adView = buildAd(getActivity(), "MMBannerAdTop", 1897808289);
		adView.setListener(this);
		adView.callForAd();
	}

	public MMAdView buildAd(Activity activity, String adSize, int adViewId) {

		// Age and gender enter the table only when positive, and zip only when non-null. Width and
		// height always go in, taken from ad_width and ad_height.
		Hashtable<String, String> params = new Hashtable<String, String>();
		Stats stats = Stats.getInstance();

		if (stats.age > 0)
			params.put("age", stats.age + "");
		if (stats.gender > 0)
			params.put("gender", stats.gender == 1 ? "male" : "female");
		if (stats.zip != null)
			params.put("zip", stats.zip);

		params.put("width", ad_width + "");
		params.put("height", ad_height + "");

		params.put("ignoreDensityScaling", "false");

		MMAdView adView = null;

		// Only the "MMFullScreenAdTransition" size name uses the constructor that takes a boolean.
		// Every other size uses the one with an int transition, here -1.
		if (adSize.equals("MMFullScreenAdTransition")) {
			adView = new MMAdView(activity, key, adSize, true, params);
		} else {
			int transition = -1;
			adView = new MMAdView(activity, key, adSize, transition, params);
		}

		adView.setId(adViewId);

		// User location is applied only when Stats returns one.
		Location l = stats.getLocation();
		if (l != null) {
			adView.updateUserLocation(l);
		}

		if (stats.age > 0) {
			adView.setAge(stats.age + "");
		}

		if (stats.gender > 0) {
			adView.setGender(stats.gender == 1 ? "male" : "female");
		}

		if (stats.zip != null) {
			adView.setZip(stats.zip);
		}

		adView.setHorizontalScrollBarEnabled(false);
		adView.setVerticalScrollBarEnabled(false);

		return adView;
	}

	public void MMAdClickedToNewBrowser(MMAdView adView) {
	}

	public void MMAdClickedToOverlay(MMAdView adView) {
	}

	public void MMAdOverlayLaunched(MMAdView adView) {
	}

	public void MMAdRequestIsCaching(MMAdView adView) {
	}

	public void MMAdReturned(MMAdView adView) {

		if (Log.debugEnabled()) {
			Log.d("AdapterMillenial", "Millennial success");
		}

		adView.setListener(null);
		adReturned(adView);
	}

	public void MMAdFailed(MMAdView adView) {

		if (Log.debugEnabled()) {
			Log.d("AdapterMillenial", "Millennial failure");
		}

		adView.setListener(null);
		adFailed();
	}

	public void MMAdCachingCompleted(MMAdView adView, boolean success) {
	}

}
