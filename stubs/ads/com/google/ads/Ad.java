// Stand-in for the old AdMob SDK (com.google.ads): only the members LiveMessenger calls.
package com.google.ads;

public interface Ad {
	void setAdListener(AdListener listener);
}
