/*
 * Turns a preference row into a purchase trigger. Every constructor goes through init, which makes
 * the preference its own click listener. A click then passes the hosting Activity to AdManager to
 * start the remove-ads purchase.
 */
package com.pelroria.im.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelroria.im.Constants;
import com.pelroria.im.ads.AdManager;

/**
 * A preference component for removing ads.
 */
public class RemoveAdsPreference extends Preference implements Constants, Preference.OnPreferenceClickListener
{
    public RemoveAdsPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public RemoveAdsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RemoveAdsPreference(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // This assumes the preference's context is an Activity; any other context type throws
        // ClassCastException here on click.
        AdManager.launchRemoveAdsPurchase((Activity)getContext());
        
        // True marks the click as handled.
        return true;
    }
}
