// Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in service whose one user and
// access token come from the data file stubs/facebook/facebook.json; authorize signs that user in.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Facebook {
	static final String DATA_FILE = "stubs/facebook/facebook.json";

	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	static JSONObject data() throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					JSONObject data = data();
					accessToken = data.getString("access_token");
					Bundle values = new Bundle();
					values.putString("access_token", accessToken);
					listener.onComplete(values);
				} catch (IOException e) {
					listener.onError(new DialogError(e.getMessage()));
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()));
				}
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// the stand-in signs in without starting another activity, so no result comes back here
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
