// Stand-in for the InMobi SDK (com.inmobi.androidsdk): a banner view that answers on the main
// thread, with an ad when it has an app id, else with INVALID_REQUEST.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class IMAdView extends RelativeLayout {
	private final String appId;
	private IMAdListener listener;

	public IMAdView(Activity activity, int adSlot, String appId) {
		super(activity);
		this.appId = appId;
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	public void setRefreshInterval(int seconds) {
	}

	public void loadNewAd(IMAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (appId != null && appId.length() > 0) {
					listener.onAdRequestCompleted(IMAdView.this);
				} else {
					listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.INVALID_REQUEST);
				}
			}
		});
	}
}
