// Stand-in for the Greystripe SDK (com.greystripe.sdk): only the members LiveMessenger calls.
package com.greystripe.sdk;

public interface GSAdListener {
	void onFetchedAd(GSAd ad);

	void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

	void onAdClickthrough(GSAd ad);

	void onAdDismissal(GSAd ad);
}
