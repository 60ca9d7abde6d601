// Stand-in for the Greystripe SDK (com.greystripe.sdk): only the members LiveMessenger calls.
package com.greystripe.sdk;

public enum GSAdErrorCode { NO_AD }
