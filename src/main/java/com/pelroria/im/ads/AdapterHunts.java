/*
 * Wraps the AlsaRo banner view as an Adapter in the ad mediation layer. The constructor takes a
 * site key from the ration key, or from package metadata when that gives nothing positive. On the
 * first construction only, it also reads the zone key from metadata. Both keys are static fields
 * shared by all instances. doFetchAd builds and configures an AlsaRo view, adds targeting from the
 * Stats singleton and starts a download. The AlsaRo callbacks end and error each detach this
 * listener and then report through adReturned or adFailed.
 */
package com.pelroria.im.ads;

import android.widget.RelativeLayout;

import com.AlsaRo.AlsaRo;
import com.AlsaRo.AlsaRoCore;
import com.pelroria.im.model.Stats;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.AdView;

public class AdapterHunts extends Adapter implements AlsaRoCore.MASTOnAdDownload {
	
	private static boolean initialized = false;
	
	private static String SITEKEY = "HUNTSMOBILE_SITEKEY";
	private static String ZONEKEY = "HUNTSMOBILE_ZONEKEY";
	
	private static String ad_url = "http://ads.huntmad.com/ad";
	
	private static int site_key = -1;
	private static int zone_key = -1;
	
	public AdapterHunts(Ration ration, AdView adView) {
		super(ration, adView);
		
		if (TextUtils.isNotEmpty(ration.getKey())) {
			site_key = Util.toInt(ration.getKey());
		}
		
		// A ration key that parses to zero or less, or no ration key at all, falls back to the
		// metadata value.
		if (site_key <= 0) {
			site_key = Util.getPackageInfoInt(SITEKEY);
		}
		
		// The zone key is looked up only during the first construction. Later instances reuse the
		// static value even if it stayed zero or negative.
		if (! initialized) {
			if (zone_key <= 0) {
				zone_key = Util.getPackageInfoInt(ZONEKEY);
			}

			initialized = true;
		}
		
	}
	
	public boolean shouldUseNetwork() {
		return true;
	}
	
	public void doFetchAd() {
		
		if (Log.debugEnabled()) {
			Log.d("AdapterHunts", "fetchAd");
		}
		
    	AlsaRo adView = new AlsaRo(getActivity(), site_key, zone_key);
    	
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad_width, ad_height);
        
        adView.setLayoutParams(params);
        
        adView.setOnAdDownload(this);

        adView.setUpdateTime(0);
        
        adView.setInternalBrowser( true );
        
        adView.setMaxSizeX(ad_width);
        adView.setMaxSizeY(ad_height);
        
        Stats stats = Stats.getInstance();
        // A coordinate of exactly 0 counts as unknown, so location is sent only when both latitude
        // and longitude are non-zero.
        if (stats.lattitude != 0 && stats.longitude != 0) {
            adView.setLatitude(stats.lattitude+"");
            adView.setLongitude(stats.longitude+"");
        }
        
        if (stats.country_code != null) {
            adView.setCountry(stats.country_code);
        }

        if (stats.province != null) {
        	adView.setRegion(stats.province);
        }
        
        if (stats.city != null) {
            adView.setMetro(stats.city);
        	adView.setCity(stats.city);
        }
        
        // The province is passed both as the region above and as the area here.
        if (stats.province != null) {
            adView.setArea(stats.province);
        }
        
        if (stats.zip != null) {
            adView.setZip(stats.zip);
        }
        
        if (stats.carrier != null) {
            adView.setCarrier(stats.carrier);
        }

        adView.update();
	}

	public void end(AlsaRo adView) {
		if (Log.debugEnabled()) {
			Log.d("AdapterHunts", "ad success");
		}
		
		// Clearing the listener before handing the view on keeps later download callbacks from
		// this view away from the adapter.
		adView.setOnAdDownload(null);
		adReturned(adView);
	}
	
	public void error(AlsaRo adView, String cause) {
		if (Log.debugEnabled()) {
			Log.d("AdapterHunts", "ad failed");
		}
		
		adView.setOnAdDownload(null);
		adFailed();
	}
	
	/**
	 * begin is required by MASTOnAdDownload, but nothing needs to happen when a download starts.
	 */
	public void begin(AlsaRo adView) {
	}
}
