/*
 * Fetches a banner through the AdMob SDK and forwards the SDK's success or failure callback to the
 * base class.
 */
package com.pelroria.im.ads;

import android.location.Location;

import com.pelroria.im.model.Stats;
import com.pelroria.im.util.Log;
import com.pelroria.im.view.AdView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

import java.util.Date;

public class AdapterAdmob extends Adapter implements AdListener {

    public AdapterAdmob(Ration ration, AdView adView) {
        super(ration, adView);
    }

    @Override
    public boolean shouldUseNetwork() {
        return true;
    }

    @Override
    public void doFetchAd() {
        if (Log.debugEnabled()) Log.d("AdapterAdmob", "fetchAd");
        AdRequest request = getAdRequest();
        // The banner size is fixed, and the ration's key is handed to the SDK view.
        com.google.ads.AdView adMobView = new com.google.ads.AdView(getActivity(), AdSize.BANNER, ration.getKey());
        adMobView.setAdListener(this);
        adMobView.loadAd(request);
    }

    /**
     * Builds a request from Stats. Birthday is set only when dob is non-zero, gender only when
     * positive (1 is male, any other positive value female), and location only when known.
     */
    public static AdRequest getAdRequest() {
        AdRequest request = new AdRequest();
        Stats stats = Stats.getInstance();
        if (stats.dob != 0) {
            request.setBirthday(new Date(stats.dob));
        }
        if (stats.gender > 0) {
            request.setGender(stats.gender == 1 ? AdRequest.Gender.MALE : AdRequest.Gender.FEMALE);
        }
        Location loc = stats.getLocation();
        if (loc != null) {
            request.setLocation(loc);
        }
        return request;
    }

    @Override
    public void onReceiveAd(Ad ad) {
        if (Log.debugEnabled()) Log.d("AdapterAdmob", "ad success");
        // Detaching the listener stops further callbacks for this ad from reaching the adapter.
        ad.setAdListener(null);
        // Only a banner view can be handed to the AdView; any other ad type counts as a failure
        // and triggers a rollover.
        if (ad instanceof com.google.ads.AdView) {
            adReturned((com.google.ads.AdView)ad);
        } else {
            adFailed();
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        if (Log.debugEnabled()) Log.d("AdapterAdmob", "ad failure, error="+error);
        ad.setAdListener(null);
        adFailed();
    }

    @Override
    public void onPresentScreen(Ad ad) {
    }

    @Override
    public void onDismissScreen(Ad ad) {
    }

    @Override
    public void onLeaveApplication(Ad ad) {
    }
}
