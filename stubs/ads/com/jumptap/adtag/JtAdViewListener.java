// Stand-in for the Jumptap SDK (com.jumptap.adtag): only the members LiveMessenger calls.
package com.jumptap.adtag;

public interface JtAdViewListener {
	void onFocusChange(JtAdView adView, int status, boolean hasFocus);

	void onNewAd(JtAdView adView, int action, String xml);

	void onNoAdFound(JtAdView adView, int status);

	void onAdError(JtAdView adView, int status, int errorId);
}
