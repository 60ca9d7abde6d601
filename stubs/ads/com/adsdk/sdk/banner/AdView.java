// Stand-in for the MobFox SDK (com.adsdk.sdk.banner): a banner view that answers on the main
// thread, with an ad when it has a publisher id, else with "no ad found".
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;

public class AdView extends RelativeLayout {
	private final String publisherId;
	private AdListener listener;

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
		this.publisherId = publisherId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadNextAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (publisherId != null && publisherId.length() > 0) {
					listener.adLoadSucceeded(new Ad());
				} else {
					listener.noAdFound();
				}
			}
		});
	}
}
