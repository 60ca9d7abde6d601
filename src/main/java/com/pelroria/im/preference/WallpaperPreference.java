/*
 * Shows a wallpaper picker inside a dialog preference and saves the chosen wallpaper as a string.
 * Each time the dialog is built, a new picker view is inflated. When the dialog closes with a
 * positive result, the picker's result is saved if the change listener accepts it. Activity
 * results are passed on to the picker, so the dialog must have been prepared before they arrive,
 * because that is when the view is set.
 */
package com.pelroria.im.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelroria.im.R;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.WallpaperPickerView;

public class WallpaperPreference extends DialogPreference
{
    private static String LOG_TAG = "WallpaperPreference";


    private WallpaperPickerView view;

    public WallpaperPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public WallpaperPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        // inflate the view with no parent container
        view = (WallpaperPickerView) mInflater.inflate(R.layout.view_wallpaper_picker, null, false);

        builder.setView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (!positiveResult)
        {
            return;
        }

        String result = view.getResult();

        // An empty result falls back to the same light-gray id that Preferences.getWallpaperId
        // uses as its default, so the stored value still parses as an integer.
        if (TextUtils.isEmpty(result))
        {
            result = String.valueOf(Wallpaper.COLOR_LIGHTGRAY);
        }

        if (callChangeListener(result))
        {
            persistString(result);
        }
    }

    public String getDescription()
    {
        // Reads the saved id, not the picker, so the label shows the last saved choice. An unknown
        // id gives an empty label.
        int wpId = Preferences.getWallpaperId();
        
        Wallpaper wallpaper = Wallpaper.getWallpaperFromId(wpId);

        return (wallpaper != null) ? wallpaper.getLabel() : "";
    }
    
    /*
     * Proxy to the child view 
     */
    
    public void onActivityResult(Intent intent, int requestCode, Uri camera_image_uri, boolean resultOk)
    {
        view.onActivityResult(intent, requestCode, camera_image_uri, resultOk);
    }

}
