/*
 * Keeps app settings that are downloaded as JSON: whether ads must rotate on the home and chat
 * screens, whether a newer app version exists, and one-off alert messages. checkNewConfig starts
 * fetchPelroriaConfig on a background thread once the refresh interval has passed. The fetch saves
 * the downloaded text in shared preferences and falls back to that saved copy when the download
 * fails. The parser then sets the flags and schedules version and alert messages on the UI thread,
 * and observers get an AD_CONFIG_CHANGED notification. The singleton's fields and the preferences
 * hold the state that these steps share.
 */
package com.pelroria.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Handles checking and storage for configuration data
 * 
 * This is configurable data that is read from our
 * web server. It is cached locally, in case it 
 * can't be read anytime soon.
 */
public class PelroriaConfig {

	/**
	 * The %s is filled with the app's config file name in fetchPelroriaConfig.
	 */
	private static final String PELRORIA_CONFIG_URL = "http://www.im-config.example/android/_app/%s.json";
		
	private static final String CONFIGURATION_PREFERENCES = "bjcp";	
	private static final String CURRENT_VERSION_CODE = "cvc";
	private static final String KEY_JSON = "json";
	/**
	 * Preference key for a comma-terminated list of alert ids already shown, such as "a,b,".
	 */
	private static final String ALERT_IDS = "aids";
	
	private boolean ads_home;
	private boolean ads_chat;
	private String new_version_name;
	private String new_version_url;
	/**
	 * Starts at zero, so the first checkNewConfig call always fetches; it is set only after a
	 * response body has been stored.
	 */
	private long config_last_updated;
	private static PelroriaConfig instance = null;
	
	public static PelroriaConfig getInstance() {
		if (instance == null) {
			instance = new PelroriaConfig();
		}
		return instance;
	}
	
    private static int CONFIG_TIMEOUT = 1000 * 60 * 60 * 3; // 3 hours
	
	public boolean forceAdRotationHome() {
		return ads_home;
	}
	
	public boolean forceAdRotationChats() {
		return ads_chat;
	}
	
	public boolean hasNewVersion() {
		return TextUtils.isNotEmpty(new_version_name);		
	}

	public String getNewVersionName() {
		return new_version_name;
	}
	
	public String getUpgradeUrl() {
		return new_version_url;
	}
	
	public void checkNewConfig() {
		if (Log.debugEnabled()) { Log.d("PelroriaConfig", "checkNewConfig"); }		
	    // A failed fetch leaves the timestamp unchanged, so the next call retries instead of
	    // waiting three hours.
	    if (System.currentTimeMillis() > (config_last_updated + CONFIG_TIMEOUT)) {
	    	PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() { 
	    		public void run() {
	    			fetchPelroriaConfig();
	    		}
	    	});
	    }
	}

	public void fetchPelroriaConfig() {
		if (Log.debugEnabled()) { Log.d("PelroriaConfig", "fetchPelroriaConfig"); }		
		SharedPreferences prefs = getPreferences();
	       
		String config_json = null;
	    HttpClient httpClient = new DefaultHttpClient();
	    String url = String.format(PELRORIA_CONFIG_URL, PelroriaIM.getInstance().getConfigFileName());
	    if (Log.debugEnabled()) { Log.d("PelroriaConfig", "url=" + url); }
	    HttpGet httpGet = new HttpGet(url);
	    try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (Log.debugEnabled()) { Log.d("PelroriaConfig", "fetchPelroriaConfig status: " + httpResponse.getStatusLine().toString()); }
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream inputStream = entity.getContent();
				config_json = FileUtils.convertStreamToString(inputStream);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_JSON, config_json);
				editor.commit();
				config_last_updated = System.currentTimeMillis();
			}
		} catch (Exception e) {
       		if (Log.errorEnabled()) { Log.e("PelroriaConfig", "fetchPelroriaConfig", e); }	    	
	    }
       	// An empty or failed download falls back to the last JSON stored in preferences, so
       	// settings survive while offline.
       	if (TextUtils.isEmpty(config_json)) {
       		config_json = prefs.getString(KEY_JSON, null);
		}
       	parseConfigurationString(config_json);
       	// Observers are notified even if parsing failed, in which case the previous ad flags are
       	// still in place.
       	NotificationCenter.sharedCenter().postNotification(Notifiable.Type.AD_CONFIG_CHANGED, this, null);
	}
	
	private void parseConfigurationString(String config_json) {
		if (Log.debugEnabled()) { Log.d("PelroriaConfig", "parseConfigurationString: " + config_json); }		
		// Reset on every parse, so hasNewVersion is true only while the latest config offers a
		// code above the installed one; ad flags instead keep their old values when a key is
		// absent.
		new_version_name = null;
       	try {
       		JSONObject json = new JSONObject(config_json);
       		if (json.has("ads_home")) {
       			ads_home = json.getBoolean("ads_home");
       		}
       		if (json.has("ads_chat")) {
       			ads_chat = json.getBoolean("ads_chat");
       		}
       		if (json.has("version")) {
       			checkVersion(json.getJSONObject("version"));
       		}
       		if (json.has("alert")) {
       			checkAlert(json.getJSONObject("alert"));
       		}
       	} catch (Exception e) {
       		Log.e("PelroriaConfig", "parseConfigurationString", e);       		
       	}
	}
	
	private void checkAlert(JSONObject alert) {
		try {
			if (!alert.has("message") || !alert.has("id")) {
				return;
			}
			String id = alert.getString("id");
			String message = alert.getString("message");
			if (TextUtils.isEmpty(id) || TextUtils.isEmpty(message)) {
				return;
			}
			String ids = getPreferences().getString(ALERT_IDS, "");
			if (TextUtils.isNotEmpty(ids)) {
				// match whole entries of the comma separated list
				if (("," + ids).contains("," + id + ",")) {
					return;  // we've already displayed the alert
				}	
			}
			// The updated list is saved only when the alert is actually shown.
			ids += id + ",";
			showAlert(message, ids);
        } catch (Exception e) {
       		Log.e("PelroriaConfig", "checkAlert", e);
        }
	}
	
	private void checkVersion(JSONObject version) {
		try {
			if (!version.has("code")) {
				return;
			}
			int code = version.getInt("code");
			// The url and name are kept whenever a newer build exists, even if its notice was
			// already shown, so an upgrade prompt elsewhere stays available.
			if (code > PelroriaParams.getInstance().getVersionCode()) {
				new_version_url = version.has("url") ? version.getString("url") : "";
				new_version_name = version.has("name") ? version.getString("name") : "";
				// see if we've already displayed this version to the user
				int last_code_alerted = getPreferences().getInt(CURRENT_VERSION_CODE, 0);
				// A code that has already been announced is skipped, so each newer version is
				// announced once.
				if (code > last_code_alerted) {
					// this is a new version, display a notice to the user
					String message = null;
					if (version.has("message")) {
						message = version.getString("message");
					}
					// Without a message of its own, the notice falls back to the resource text
					// formatted with the app name.
					if (TextUtils.isEmpty(message)) {
						PelroriaIM im = PelroriaIM.getInstance();
						message = String.format(im.getString(R.string.message_upgrade_available), im.getString(R.string.app_name));						
					}
					if (TextUtils.isNotEmpty(message)) {
						showVersionAlert(message, code);						
					}
				}
			}
        } catch (Exception e) {
       		Log.e("PelroriaConfig", "checkVersion", e);
        }
	}
	
	private void showVersionAlert(final String message, final int code) {
     	PelroriaIM.getInstance().runOnUiThread(new Runnable() {
    		public void run() {
    			// The code is stored only if the app is active when this runs; otherwise the
    			// notice is tried again on a later parse.
    			if (PelroriaIM.getInstance().isActive()) {
    				PelroriaIM.getInstance().showMessage(message, Toast.LENGTH_LONG);
    				SharedPreferences.Editor editor = getPreferences().edit();
    				editor.putInt(CURRENT_VERSION_CODE, code);
    				editor.commit();
    			}
    		}
     	}, 5000);
	}
	
	private void showAlert(final String message, final String ids) {
     	PelroriaIM.getInstance().runOnUiThread(new Runnable() {
    		public void run() {
    			// As with version notices, the id list is written only after the message is
    			// displayed, so an alert missed while inactive can appear on a later fetch.
    			if (PelroriaIM.getInstance().isActive()) {
    				PelroriaIM.getInstance().showMessage(message, Toast.LENGTH_LONG);
    				SharedPreferences.Editor editor = getPreferences().edit();
    				editor.putString(ALERT_IDS, ids);
    				editor.commit();
    			}
    		}
     	}, 10000);
	}

	private SharedPreferences getPreferences() {
		return PelroriaIM.getInstance().getSharedPreferences(CONFIGURATION_PREFERENCES,
														    Context.MODE_PRIVATE);
	}
	
}
