/*
 * Wallpaper that holds raw photo bytes and uses the custom-wallpaper label. The no-argument form
 * holds no data.
 */
package com.pelroria.im.model;

import com.pelroria.im.R;

/**
 * Custom photo wallpaper
 */
public class CustomWallpaper extends Wallpaper {
    private byte[] imageData;

    public CustomWallpaper(byte[] imageData) {
        super();
        this.imageData = imageData;
        this.labelResource = R.string.wallpaper_custom;
    }

    public CustomWallpaper() {
        this(null);
    }
}
