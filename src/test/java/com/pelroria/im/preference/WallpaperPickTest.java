/*
 * Robolectric test of the wallpaper preference on the settings screen. pick opens the preference's
 * dialog through its onClick, clicks one grid item and one dialog button, then drains the main
 * looper. The test then reads the stored wallpaper id, which must reflect only a choice confirmed
 * with the positive button.
 */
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
	/** opens the wallpaper dialog, picks the wallpaper and closes the dialog with the button */
	private static void pick(WallpaperPreference pref, int wallpaperId, int button) {
		ReflectionHelpers.callInstanceMethod(pref, "onClick");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.wallpaper_list);
		// The click position is the wallpaper's index in getWallpaperOptions(), so the grid's
		// items must follow that order for the click to land on the intended wallpaper.
		int position = Wallpaper.getWallpaperOptions().indexOf(Wallpaper.getWallpaperFromId(wallpaperId));
		grid.performItemClick(null, position, position);
		dialog.getButton(button).performClick();
		// Runs the tasks the clicks queued on the main thread, so the caller's assertions see
		// their effect.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void pickingAColourWallpaperStoresIt() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		WallpaperPreference pref = (WallpaperPreference) settings.findPreference(ResourceUtils.getString(R.string.prefs_chatwallpaper_key));
		pick(pref, Wallpaper.COLOR_BLACK, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Wallpaper.COLOR_BLACK, Preferences.getWallpaperId());

		// Light gray is picked but the dialog is closed with the negative button, so black, the
		// earlier confirmed choice, must still be stored.
		pick(pref, Wallpaper.COLOR_LIGHTGRAY, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Wallpaper.COLOR_BLACK, Preferences.getWallpaperId());
	}
}
