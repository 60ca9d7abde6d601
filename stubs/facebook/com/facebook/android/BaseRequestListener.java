// Stand-in for the Facebook SDK sample helper BaseRequestListener: logs the request errors.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String LOG_TAG = "Facebook";

	public void onIOException(IOException e, Object state) {
		Log.e(LOG_TAG, "request", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(LOG_TAG, "request", e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(LOG_TAG, "request", e);
	}

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(LOG_TAG, "request", e);
	}
}
