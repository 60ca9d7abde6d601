// Stand-in for the InMobi SDK (com.inmobi.commons): only the members LiveMessenger calls.
package com.inmobi.commons;

public class IMCommonUtil {
	public enum LOG_LEVEL { NONE, DEBUG }

	public static void setLogLevel(LOG_LEVEL level) {
	}
}
