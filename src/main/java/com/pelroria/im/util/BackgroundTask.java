/*
 * Runs the first `Runnable` passed to `execute` on an `AsyncTask` worker thread, then reports
 * true; any further Runnables are ignored.
 */
package com.pelroria.im.util;

import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<Runnable, String, Boolean> {
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Runnable... params) {
		params[0].run();
		
		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(Boolean b) {
	}

}
