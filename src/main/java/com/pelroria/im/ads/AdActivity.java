/*
 * Receives a finished ad view for the implementer to display.
 */
package com.pelroria.im.ads;

import android.view.View;

public interface AdActivity {
    public void displayAd(View adView);
}
