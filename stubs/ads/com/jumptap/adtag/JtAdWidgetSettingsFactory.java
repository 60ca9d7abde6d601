// Stand-in for the Jumptap SDK (com.jumptap.adtag): only the members LiveMessenger calls.
package com.jumptap.adtag;

public class JtAdWidgetSettingsFactory {
	public static JtAdWidgetSettings createWidgetSettings() {
		return new JtAdWidgetSettings();
	}
}
