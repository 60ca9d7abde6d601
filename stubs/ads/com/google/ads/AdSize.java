// Stand-in for the old AdMob SDK (com.google.ads): only the members LiveMessenger calls.
package com.google.ads;

public class AdSize {
	/**
	 * BANNER has no width or height in this stub, unlike AdMob, where it is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
