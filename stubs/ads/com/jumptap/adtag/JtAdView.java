// Stand-in for the Jumptap SDK (com.jumptap.adtag): a banner view that answers on the main
// thread, with an ad when its settings name an ad spot, else with "no ad found".
package com.jumptap.adtag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class JtAdView extends RelativeLayout {
	private final JtAdWidgetSettings settings;
	private JtAdViewListener listener;

	public JtAdView(Context context, JtAdWidgetSettings settings) {
		super(context);
		this.settings = settings;
	}

	public void setAdViewListener(JtAdViewListener listener) {
		this.listener = listener;
	}

	public void refreshAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (settings.spotId != null && settings.spotId.length() > 0) {
					listener.onNewAd(JtAdView.this, 0, "<ad/>");
				} else {
					listener.onNoAdFound(JtAdView.this, 0);
				}
			}
		});
	}
}
