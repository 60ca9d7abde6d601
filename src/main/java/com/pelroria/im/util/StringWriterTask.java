/*
 * Writes a string to an app-private file on a background thread, replacing any earlier contents.
 * The name comes from params[0] and the text from params[1]. With fewer than two params nothing is
 * written and the result is false. The UI thread only logs the outcome.
 */
package com.pelroria.im.util;

import android.content.Context;
import android.os.AsyncTask;

import com.pelroria.im.PelroriaIM;

import java.io.FileOutputStream;

public class StringWriterTask extends AsyncTask<String,Void,Boolean> {
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean ok=false;
		if(null!=params && params.length>=2){
			String filename=params[0];
			String value=params[1];
			if (Log.debugEnabled()) Log.d("StringWriteTask","writing...");
			FileOutputStream fos = null;
			try {
				fos = PelroriaIM.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
				// Encodes the text with the platform default charset.
				fos.write(value.getBytes());
				fos.close();
				// Set only after write and close both succeed, so any exception leaves the result
				// false.
				ok=true;
			}catch (Exception e) {
				if (Log.errorEnabled()) Log.e("StringWriterTask","write", e);
			}finally{
				try {
					if(fos!=null) fos.close();
				} catch (Exception e) {
					if (Log.errorEnabled()) Log.e("StringWriterTask","write", e);
				}
			}
		}
		return ok;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (Log.debugEnabled()) Log.d("StringWriterTask","written "+result);
	}
}
