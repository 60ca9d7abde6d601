/*
 * Base for ad network adapters: each holds one ration and a weak reference to the AdView it
 * serves. fetchAd runs the subclass's doFetchAd and turns any exception or OutOfMemoryError into
 * adFailed, which asks the view to roll over to another source. Subclasses report success through
 * adReturned. Once the view has been collected, both reports are dropped.
 */
package com.pelroria.im.ads;

import android.app.Activity;
import android.view.View;

import com.pelroria.im.R;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.AdView;

import java.lang.ref.WeakReference;

public abstract class Adapter {

    protected Ration ration;
    /**
     * Read from resources once, when the class is first loaded.
     */
    protected static int ad_width = ResourceUtils.getDimen(R.dimen.ad_width);
    protected static int ad_height = ResourceUtils.getDimen(R.dimen.ad_height);
    private WeakReference<AdView> adView;

    public Adapter(Ration ration, AdView adView) {
        this.ration = ration;
        this.adView = new WeakReference<AdView>(adView);
    }

    public void fetchAd() {
        try {
            doFetchAd();
        } catch (Exception e) {
            Log.e("Adapter", "fetchAd", e);
            adFailed();
        } catch (OutOfMemoryError oe) {
            Log.e("Adapter", "fetchAd", oe);
            adFailed();
        }
    }

    public abstract boolean shouldUseNetwork();

    protected abstract void doFetchAd() throws Exception;

    protected void adReturned(View view) {
        if (adView.get() != null) {
            adView.get().adReturned(view);
        }
    }

    protected void adFailed() {
        if (adView.get() != null) {
            adView.get().rollover();
        }
    }

    protected Activity getActivity() {
        return adView.get().getActivity();
    }
}
