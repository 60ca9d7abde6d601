// Stand-in for the Greystripe SDK (com.greystripe.sdk): a banner view whose refresh answers its
// listeners with an ad on the main thread.
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GSMobileBannerAdView extends RelativeLayout implements GSAd {
	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	public GSMobileBannerAdView(Context context) {
		super(context);
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public void removeListener(GSAdListener listener) {
		listeners.remove(listener);
	}

	public void refresh() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (GSAdListener listener : new ArrayList<GSAdListener>(listeners)) {
					listener.onFetchedAd(GSMobileBannerAdView.this);
				}
			}
		});
	}
}
