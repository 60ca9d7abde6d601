// Stand-in for the Facebook Android SDK (com.facebook.android): Graph requests run on a thread and are
// answered from the data file stubs/facebook/facebook.json; "me" needs the signed-in access token.
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * No Graph call is made. Any path but "me" fails with FileNotFoundException, parameters other than
 * access_token are ignored, and onMalformedURLException and onFacebookError are never called.
 */
public class AsyncFacebookRunner {
	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), listener);
	}

	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters), null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters) throws IOException {
		if (!"me".equals(graphPath)) {
			throw new FileNotFoundException(graphPath);
		}
		JSONObject data = Facebook.data();
		String token = parameters.containsKey("access_token") ? parameters.getString("access_token") : facebook.getAccessToken();
		if (token == null || !token.equals(data.optString("access_token"))) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";
		}
		return data.optJSONObject("me").toString();
	}
}
