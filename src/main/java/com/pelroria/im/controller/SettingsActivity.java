/*
 * Shows the app's settings screen from a preference XML resource, with a custom title bar that has
 * back and about buttons. On create it drops stored values that no longer have a matching
 * preference, fills in summaries and registers itself as change listener. Each accepted change is
 * posted through NotificationCenter after a short delay, as THEME_CHANGED for the theme key and
 * SETTINGS_CHANGED otherwise. Turning push off also unchecks the dependent push options. The
 * wallpaper preference uses launchAlbum and launchCamera, and onActivityResult passes the picked
 * or captured image back to it.
 */
package com.pelroria.im.controller;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.preference.RemoveAdsPreference;
import com.pelroria.im.preference.WallpaperPreference;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.MediaStoreUtils;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarContainerView;
import com.pelroria.im.view.TitleBarStandardView;

import java.util.Map;
import java.util.TimerTask;

public class SettingsActivity extends PreferenceActivity implements Constants, Preference.OnPreferenceChangeListener, PelroriaActivityInterface {

	/**
	 * Set true in onResume and false in onPause, so isActive reports whether the screen is in the
	 * foreground.
	 */
	private boolean active;

	private View layout;
	private TitleBarContainerView title_bar;

	/**
	 * Set by launchCamera before the capture intent and read in onActivityResult; being static, it
	 * is shared by every instance of this activity in the process.
	 */
	public static Uri camera_image_uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(Preferences.getXmlResource());

		setContentView(R.layout.activity_settings);

		layout = findViewById(R.id.layout);

		// update the summaries for any String and Int preferences
		// if the preferences in the XML have been changed or removed, that will
		// get fixed here too
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Only keys that already have a stored value get this listener and an initial summary
		// here; a preference that has never been stored gets neither.
		Map<String, ?> items = sp.getAll();
		for (String key : items.keySet()) {
			Preference pref = findPreference(key);

			if (pref != null) {
				pref.setOnPreferenceChangeListener(this);
				updatePreferenceSummary(pref);
			} else {
				// A stored key whose preference has left the XML is deleted, committing once per
				// key.
				sp.edit().remove(key).commit();
			}
		}

		// if c2dm isn't setup on this device, disable the push setting
		if (!PelroriaIM.getInstance().supportsC2DM()) {
			// Without C2DM support the push option is forced off and greyed out, with a summary
			// that explains why.
			CheckBoxPreference pushPref = (CheckBoxPreference) findPreference(ResourceUtils
					.getString(R.string.prefs_pushNotifications_key));

			if (pushPref != null) {
				pushPref.setChecked(false);
				pushPref.setEnabled(false);
				pushPref.setSummary(ResourceUtils.getString(R.string.prefs_pushNotifications_summary_not_enabled));
			}
		}

		title_bar = (TitleBarContainerView) findViewById(R.id.title_bar);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent and attached to the container below, which holds the standard
		// title view.
		TitleBarStandardView titlebar = (TitleBarStandardView) inflater.inflate(R.layout.view_title_standard, null, false);
		titlebar.initialize(null, getString(R.string.settings));
		titlebar.setRightButton(R.drawable.b_info, new Runnable() {
			public void run() {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
		title_bar.addView(titlebar);

		titlebar.setLeftButton(R.drawable.b_back, new Runnable() {

			public void run() {
				finish();
			}
		});

		// Debug builds swap in a longer list of log levels; the log level preference is assumed to
		// exist in the XML.
		if (Util.isDebugBuild()) {
			ListPreference logp = (ListPreference) findPreference(PREF_LOGLEVEL);
			logp.setEntries(R.array.logLevelNamesDebug);
			logp.setEntryValues(R.array.logLevelsDebug);
		}
	}

	/**
	 * Adds the remove-ads category when ads can be removed and are being shown, and removes it
	 * when removal is unsupported or ads are not returning. If ads can be removed, are not shown,
	 * yet are returning, the screen is left as it is.
	 */
	private void checkRemoveAdsPreference() {
		if (PelroriaIM.getInstance().canRemoveAds() && AdManager.getInstance().shouldShowAds()) {
			// should have the remove ads preference, make it if needed
			if (findPreference(PREF_CATEGORY_REMOVE_ADS) == null) {
				RemoveAdsPreference removeAdsPref = new RemoveAdsPreference(this);
				removeAdsPref.setKey(PREF_REMOVE_ADS);
				// Not persisted, so it never reaches shared preferences and is not removed by the
				// key cleanup in onCreate.
				removeAdsPref.setPersistent(false);
				removeAdsPref.setTitle(getString(R.string.prefs_removeads_title));
				removeAdsPref.setSummary(getString(R.string.prefs_removeads_summary));

				// the remove ads preference goes into a new category at the top

				PreferenceCategory cat = new PreferenceCategory(this);
				cat.setTitle(getString(R.string.prefs_category_ads_title));
				cat.setKey(PREF_CATEGORY_REMOVE_ADS);
				// Order 0 places the new category above the ones loaded from XML.
				cat.setOrder(0);
				// The category is attached to the screen before the child is added, so it already
				// belongs to the preference hierarchy.
				getPreferenceScreen().addPreference(cat);
				cat.addPreference(removeAdsPref);
			}
		} else if (!PelroriaIM.getInstance().canRemoveAds() || !AdManager.getInstance().areAdsReturning()) {
			// have no-ads pref either due to the app not supporting no-ads or
			// the servers saying theres currently
			// no ads to serve, remove the remove ads preference if its there
			if (findPreference(PREF_CATEGORY_REMOVE_ADS) != null) {

				getPreferenceScreen().removePreference(findPreference(PREF_CATEGORY_REMOVE_ADS));

			}

		}
	}

	public MessageView getMessageView() {
		return (MessageView) findViewById(R.id.message_view);
	}

	public View getTopLevelView() {
		return layout;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The shared timer runs the task on its own thread after delay milliseconds, and the task then
	 * hands the runnable to the UI thread.
	 */
	public void runOnUiThreadDelayed(final Runnable runnable, int delay) {
		PelroriaIM.getInstance().getTimer().schedule(new TimerTask() {
			public void run() {
				SettingsActivity.this.runOnUiThread(runnable);
			}
		}, delay);
	}

	/**
	 * A list shows its chosen entry label rather than the stored value, a text field shows its
	 * text and the wallpaper shows its description. Any other type keeps its summary unchanged.
	 */
	private void updatePreferenceSummary(Preference preference) {
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		} else if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			preference.setSummary(editTextPreference.getText());
		} else if (preference instanceof WallpaperPreference) {
			WallpaperPreference wallpaperPreference = (WallpaperPreference) preference;
			preference.setSummary(wallpaperPreference.getDescription());

		}
	}

	/**
	 * Changed prefs get updated within our app via a notification. It is
	 * fired a bit later so that the prefs are done storing.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value is applied first so that updatePushPreferences sees the state the user has
		// just chosen.
		if (PREF_PUSH_ENABLED.equals(preference.getKey())) {
			CheckBoxPreference pushPreference = (CheckBoxPreference) preference;
			pushPreference.setChecked(((Boolean) newValue).booleanValue());
			updatePushPreferences(pushPreference);
		}

		final Preference pref = preference;

		// a theme change gets its own notification type
		final Notifiable.Type notification = PREF_THEME.equals(preference.getKey()) ? Notifiable.Type.THEME_CHANGED
				: Notifiable.Type.SETTINGS_CHANGED;

		// The 200 delay lets the value finish storing before listeners read it or the summary is
		// rebuilt; for example a theme change posts THEME_CHANGED with the theme key.
		PelroriaIM.getInstance().runOnUiThread(this, new Runnable() {

			public void run() {
				Log.w("SettingsActivity", "preferenceChange: " + pref.getKey());
				NotificationCenter.sharedCenter().postNotification(notification, this, pref.getKey());
				updatePreferenceSummary(pref);
			}
		}, 200);

		// Returning true accepts the change, so the preference stores newValue.
		return true;
	}

	private void updatePushPreferences(CheckBoxPreference pushPreference) {
		// Only turning push off cascades; turning it on leaves the other options as they are.
		// setChecked stores the values without calling the change listener, so these three changes
		// post no notification.
		if (pushPreference.isChecked() == false) { // push off, force into
													// disabling all the other
													// push prefs
			CheckBoxPreference inalertmode = (CheckBoxPreference) findPreference(ResourceUtils
					.getString(R.string.prefs_alertEachMessage_key));
			if (inalertmode != null) {
				inalertmode.setChecked(false);
			}

			CheckBoxPreference pushAlertPreview = (CheckBoxPreference) findPreference(ResourceUtils
					.getString(R.string.prefs_pushAlertPreview_key));
			if (pushAlertPreview != null) {
				pushAlertPreview.setChecked(false);
			}

			CheckBoxPreference excludeDisconnects = (CheckBoxPreference) findPreference(ResourceUtils
					.getString(R.string.prefs_excludeDisconnects_key));
			if (excludeDisconnects != null) {
				excludeDisconnects.setChecked(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		PelroriaIM.getInstance().setActiveActivity(this);

		// Runs on each resume, so the remove-ads category follows the current ad state after
		// returning from another screen.
		if (Util.isAndroidMarketInstalled()) { // build has support for removing
												// ads
			checkRemoveAdsPreference();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		PelroriaIM.getInstance().setActiveActivity(null);
	}

	public void launchAlbum() {
		// Request code 71 marks an album pick for the wallpaper preference.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 71);
	}

	public void launchCamera() {
		// Checks run in order: a camera must be available and storage must be writable before any
		// URI is made.
		if (!MediaStoreUtils.canTakePicture(this)) {
			MediaStoreUtils.showNotCameraError(this);
		} else if (!MediaStoreUtils.checkCanWrite()) {
			MediaStoreUtils.showNotWritableError(this);
		} else {
			// The output URI is saved before launching so the result handler can find the captured
			// file.
			camera_image_uri = MediaStoreUtils.getTakePictureUri();

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("outputX", ScreenUtils.SCREEN_MAX_SIZE);
			intent.putExtra("outputY", ScreenUtils.SCREEN_MAX_SIZE);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_image_uri);
			// Request code 106 marks a camera capture.
			startActivityForResult(intent, 106);
		}
	}

	/**
	 * Handle the photo taking or photo selection results; they are passed on
	 * to WallpaperPreference.onActivityResult().
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Every result goes to the wallpaper preference, which uses the request code to tell an
		// album pick from a capture; that preference must exist in the XML.
		WallpaperPreference wallpaperPreference = (WallpaperPreference) findPreference(ResourceUtils
				.getString(R.string.prefs_chatwallpaper_key));
		wallpaperPreference.onActivityResult(data, requestCode, camera_image_uri, resultCode == Activity.RESULT_OK);
	}

	@Override
	public void finish() {
		super.finish();
		// Zero enter and exit animations make the screen close with no transition, matching the
		// no-animation flag used when starting activities.
		overridePendingTransition(0, 0);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every activity started from here, whether plain or for a result, opens with no
		// transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(0, 0);
	}
}
