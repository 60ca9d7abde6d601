// Stand-in for the MobFox SDK (com.adsdk.sdk): only the members LiveMessenger calls.
package com.adsdk.sdk;

public class Ad {
}
