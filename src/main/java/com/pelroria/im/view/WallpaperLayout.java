package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelroria.im.model.ColorWallpaper;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.Wallpaper;

/**
 * The container behind the chat messages that shows the chosen wallpaper: a colour, or the stored picture
 * (a downloaded bitmap wallpaper or the user's own photo).
 */
public class WallpaperLayout extends FrameLayout {

	public WallpaperLayout(Context context) {
		super(context);
	}

	public WallpaperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateWallpaper(Wallpaper wallpaper) {
		if (wallpaper instanceof ColorWallpaper) {
			setBackgroundColor(((ColorWallpaper) wallpaper).getColor());
		} else {
			Bitmap bitmap = ExternalImage.getBitmapForWallpaper();
			if (bitmap != null) setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			else setBackgroundColor(((ColorWallpaper) Wallpaper.getWallpaperFromId(Wallpaper.COLOR_LIGHTGRAY)).getColor());
		}
	}
}
