// Stand-in for the AlsaRo (renamed mOcean MAST) ad SDK banner view: update() answers its
// MASTOnAdDownload on the main thread, with an ad when it has a site and zone, else with an error.
package com.AlsaRo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AlsaRo extends AlsaRoCoreWrapper {
	private MASTOnAdDownload onAdDownload;

	public AlsaRo(Context context, Integer siteId, Integer zoneId) {
		super(context, siteId, zoneId);
	}

	public void setOnAdDownload(MASTOnAdDownload onAdDownload) {
		this.onAdDownload = onAdDownload;
	}

	public void setUpdateTime(int seconds) {
	}

	public void setInternalBrowser(boolean internalBrowser) {
	}

	public void setLatitude(String latitude) {
	}

	public void setLongitude(String longitude) {
	}

	public void setCountry(String country) {
	}

	public void setRegion(String region) {
	}

	public void setMetro(String metro) {
	}

	public void setCity(String city) {
	}

	public void setArea(String area) {
	}

	public void setZip(String zip) {
	}

	public void setCarrier(String carrier) {
	}

	public void update() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (onAdDownload == null) {
					return;
				}
				onAdDownload.begin(AlsaRo.this);
				if (siteId != null && siteId > 0 && zoneId != null && zoneId > 0) {
					onAdDownload.end(AlsaRo.this);
				} else {
					onAdDownload.error(AlsaRo.this, "invalid site or zone");
				}
			}
		});
	}
}
