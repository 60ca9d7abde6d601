// Stand-in for the Greystripe SDK (com.greystripe.sdk): only the members LiveMessenger calls.
package com.greystripe.sdk;

public interface GSAd {
	void removeListener(GSAdListener listener);
}
