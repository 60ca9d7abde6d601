/*
 * Fetches a Greystripe banner sized to the app's ad dimensions and reports the outcome to the base
 * class from the SDK's fetch callbacks.
 */
package com.pelroria.im.ads;

import android.widget.RelativeLayout;

import com.pelroria.im.util.Log;
import com.pelroria.im.view.AdView;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMobileBannerAdView;

public class AdapterGreystripe extends Adapter implements GSAdListener {

    /**
     * Holds the banner built in doFetchAd; onFetchedAd passes this view, not the callback's ad, to
     * adReturned.
     */
    private GSMobileBannerAdView adView;

    public AdapterGreystripe(Ration ration, AdView adView) {
        super(ration, adView);
    }

    @Override
    public boolean shouldUseNetwork() {
        return true;
    }

    @Override
    public void doFetchAd() {
        if (Log.debugEnabled()) Log.d("AdapterGreystripe", "fetchAd");
        adView = new GSMobileBannerAdView(getActivity());
        // Width and height come from the shared ad_width and ad_height resources.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad_width, ad_height);
        adView.setLayoutParams(params);
        adView.addListener(this);
        adView.refresh();
    }

    @Override
    public void onFetchedAd(GSAd gsAd) {
        if (Log.debugEnabled()) Log.d("AdapterGreystripe", "ad success");
        // The listener is removed on success and failure alike, so later callbacks from this ad no
        // longer reach the adapter.
        gsAd.removeListener(this);
        adReturned(adView);
    }

    @Override
    public void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode gsAdErrorCode) {
        if (Log.debugEnabled()) Log.d("AdapterGreystripe", "ad failed");
        gsAd.removeListener(this);
        adFailed();
    }

    @Override
    public void onAdClickthrough(GSAd gsAd) {
    }

    @Override
    public void onAdDismissal(GSAd gsAd) {
    }
}
