/*
 * Sets up the base IM client for the msn service, assigning its two server URLs and a fixed device
 * name, config file name and device-ID suffix, and always allows ad removal.
 */
package com.pelroria.im.lm;

import com.pelroria.im.PelroriaIM;

public class LiveMessenger extends PelroriaIM {

  public LiveMessenger() {
    singleService = "msn";
    bootsrapUrl = "http://a-wlm-1.messenger.example";
    failoverUrl = "http://a-wlm-2.messenger.example";
  }

  public String getAppDeviceName() {
    return "AndroidNativeWLM";
  }

  public boolean canRemoveAds() {
    return true;
  }

  public String getConfigFileName() {
    return "wlm";
  }


  protected String getUniqueDeviceIdAppend() {
    return "_WLM";
  }
}
