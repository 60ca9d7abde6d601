package com.pelroria.im.preference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;

import com.pelroria.im.R;
import com.pelroria.im.controller.SettingsActivity;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPickTest {
	@Test
	public void pickingAColourWallpaperStoresIt() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		WallpaperPreference pref = (WallpaperPreference) settings.findPreference(ResourceUtils.getString(R.string.prefs_chatwallpaper_key));
		ReflectionHelpers.callInstanceMethod(pref, "onClick");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.wallpaper_list);
		int black = Wallpaper.getWallpaperOptions().indexOf(Wallpaper.getWallpaperFromId(Wallpaper.COLOR_BLACK));
		grid.performItemClick(null, black, black);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Wallpaper.COLOR_BLACK, Preferences.getWallpaperId());

		ReflectionHelpers.callInstanceMethod(pref, "onClick");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		grid = (GridView) dialog.findViewById(R.id.wallpaper_list);
		int lightGray = Wallpaper.getWallpaperOptions().indexOf(Wallpaper.getWallpaperFromId(Wallpaper.COLOR_LIGHTGRAY));
		grid.performItemClick(null, lightGray, lightGray);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Wallpaper.COLOR_BLACK, Preferences.getWallpaperId());
	}
}
