package com.pelroria.im.util;

import android.os.AsyncTask;

import com.android.vending.licensing.util.Base64;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Handles the retrieval of Facebook icons. 
 *
 */
public class FacebookIcons {

	static FacebookIcons instance = new FacebookIcons();
	
	/** Requests are queued and executed one at a time. 
	 */
	volatile boolean requesting;
	volatile Vector<Account> requestQueue = new Vector<Account>();
	
	/**
	 * Queues request to download icon for the specified account.
	 */
	public static void requestIcon(Account acct) {
		if (acct != null) {
			instance.queueRequests(acct);
			instance.executeQueue();
		}
	}

	/**
	 * Actually adds the items to queue. All queue modifications related methods
	 * are synchronized against the request queue
	 */
	private void queueRequests(Account acct) {
		synchronized (requestQueue) {
			if (! requestQueue.contains(acct)) {
				requestQueue.addElement(acct);
				requestQueue.notifyAll();
			}
		}
	}

	/**
	 * Executes next item in request queue
	 */
	private void executeQueue() {
		if (! requesting && ! requestQueue.isEmpty()) {
			Account acct = requestQueue.get(0);
			if (Log.debugEnabled()) {
				Log.d("FacebookIcons", "Executing next request in queue: " + acct.getUsername());
			}
			requesting = true;
			new DownloadIconTask().execute(acct);			
			requestQueue.removeElementAt(0);
		}
	}

	private boolean requestBuddyIcon(Account acct) {
		String url;

		// build the picture url for the account
		if (acct instanceof UserAccount) {
			String accessToken = ((UserAccount)acct).getExtendedProperty("fbaccessToken");
			url = "https://graph.facebook.com/me/picture?type=normal&access_token=" + accessToken;
			
		} else {

			String uid = FacebookUtils.parseFacebookUIDFromHandle(acct.getUsername());
			url = "https://graph.facebook.com/" + uid + "/picture?type=normal";
		}
		
		try {

			if (Log.debugEnabled()) {
				Log.d("FacebookIcons", "requestIcon for " + acct.getUsername());
			}
			
			InputStream in = openHttpConnection(url);
			
			if (in == null) {
				return false;
			}
			
			byte rawBytes[] = readBytes(in);
			in.close();

			// encode bytes to base 64
			String encodedImage = Base64.encode(rawBytes);	

			// create the event for generating a buddy icon
			BuddyIconEvent evt;
			if (acct instanceof UserAccount) {
				// generate user icon events
				evt = new BuddyIconEvent((UserAccount)acct ,null, acct.getUsername(), encodedImage);
			} else {
				// generate buddy icon event
				evt = new BuddyIconEvent(((BuddyAccount)acct).getUserAccount(), acct.getUsername(), acct.getUsername(), encodedImage);
			}

			
			// send this to the server for processing
			Server.getInstance().addEvent(evt);
			
			return true;
			
		} catch (IOException e) {

			Log.e("FacebookIcons", e.getMessage());
			return false;
		}
	}

	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
	
	private InputStream openHttpConnection(String urlString) throws IOException
	{
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString); 
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))                     
			throw new IOException("Not an HTTP connection");

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect(); 
			response = httpConn.getResponseCode();                 
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}                                 
		}
		catch (Exception ex)
		{
			throw new IOException("Error connecting");            
		}
		return in;     
	}
	
	/**
	 * Async task which will request an icon and process next request
	 * when complete
	 */
	private class DownloadIconTask extends AsyncTask<Account, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Account... account) {
			if (Log.debugEnabled()) {
				Log.d("FacebookIcons", "DownloadIconTask executing...");
			}
			
			return instance.requestBuddyIcon(account[0]);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean b) {
			instance.requesting = false;
			
			// start processing the next request
			instance.executeQueue();
		}
		
	}	
}
