package com.pelroria.im.model;

import android.graphics.Color;

/**
 * colour wallpaper option
 */
public class ColorWallpaper extends Wallpaper {
    /**
     * colour value this wallpaper represents
     */
    String color;

    /**
     * construct colour wallpaper
     * @param labelResource label resource ID
     * @param colorString colour string in #rrggbb or #aarrggbb form
     */
    public ColorWallpaper( int labelResource, String colorString ) {
        super(labelResource );
        color = colorString;
    }

    /**
     * get a colour value for this colour wallpaper
     * @return colour value
     */
    public int getColor() {
        return Color.parseColor(color);
    }
}
