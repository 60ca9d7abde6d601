/*
 * Wraps the banner AdView from com.adsdk.sdk as an Adapter. The key comes from the ration and is
 * kept in a static field. The view created in doFetchAd is kept in the adView field.
 * adLoadSucceeded and noAdFound receive no view, so they use that field to detach the listener
 * before reporting through adReturned or adFailed. Those callbacks therefore rely on doFetchAd
 * having run first on this instance.
 */
package com.pelroria.im.ads;

import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

public class AdapterMobfox extends Adapter implements AdListener {

	private static String key = null;

	/**
	 * Set by doFetchAd and null until then. It holds the library's banner view, not the
	 * com.pelroria.im.view.AdView passed to the constructor.
	 */
	private AdView adView;

	public AdapterMobfox(Ration ration, com.pelroria.im.view.AdView adView) {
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
			Log.d("AdapterMobfox", "fetchAd");
		}

		adView = new AdView(getActivity(), "http://my.mobfox.com/request.php", key, true, true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad_width, ad_height);

		adView.setLayoutParams(params);
		adView.setAdListener(this);
		adView.loadNextAd();
	}

	public void adClicked() {
	}

	public void adClosed(Ad ad, boolean completed) {
	}

	public void adLoadSucceeded(Ad ad) {
		if (Log.debugEnabled()) {
			Log.d("AdapterMobfox", "ad success");
		}

		adView.setAdListener(null);
		adReturned(adView);
	}

	public void adShown(Ad ad, boolean succeeded) {
	}

	public void noAdFound() {
		if (Log.debugEnabled()) {
			Log.d("AdapterMobfox", "ad failure, no ad found");
		}

		adView.setAdListener(null);
		adFailed();
	}
}
