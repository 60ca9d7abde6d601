/*
 * Sends the app's calls to the server by HTTP POST, fetches any URL by GET, and checks whether
 * URLs answer. httpCall posts encrypted form-encoded parameters to the server's "/c2" path and
 * hands the reply, as a Packet, to an InvocationBasedPacketHandler. getFromHttpUrl hands the raw
 * response to an HttpResponseHandler. Both return false without sending anything when NetworkState
 * reports no connection, and otherwise run their work inline or on a new thread; true means only
 * that the work started, with results and failures delivered through callbacks. NetworkState uses
 * pingWebsite for its internet-access checks.
 */
package com.pelroria.im.network;

import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpConnection {

	/**
	 * Receiver for getFromHttpUrl: responseReceived gets the response only for status 200, and
	 * handleError gets any other status with a null exception, or the last known status (-1 if
	 * none arrived) with the IOException.
	 */
	public static interface HttpResponseHandler {

		void responseReceived(HttpResponse resp);

		void handleError(int responseCode, Exception e);
	}

	/**
	 * Reads the whole body into bytes and copies the status and headers into a Packet; the finally
	 * consumes the entity so the connection is released even when reading fails.
	 */
	private static Packet buildPacket(HttpResponse resp) throws IOException {
		HttpEntity httpEntity = resp.getEntity();
		try {
			byte[] content = EntityUtils.toByteArray(httpEntity);
			int responseCode = resp.getStatusLine().getStatusCode();

			Header[] headers = resp.getAllHeaders();

			Map<String, String> hdrMap = new HashMap<String, String>(headers == null ? 0
					: headers.length);
			if (headers != null) {
				for (Header hdr : headers) {
					// Names are lower-cased so lookups ignore case; when a header name repeats,
					// the last value wins.
					hdrMap.put(hdr.getName().toLowerCase(), hdr.getValue());
				}
			}

			// The cast holds because hdrMap was created as a HashMap just above.
			Packet response = new Packet(responseCode, (HashMap<String, String>) hdrMap, content);

			return response;
		} finally {
			if (httpEntity != null) {
				httpEntity.consumeContent();
			}
		}
	}

	private static HttpPost requestFromUrl(String urlPrefix, String call,
			Map<String, String> params) throws IOException {
		String url = urlPrefix + "/c2";

		HttpPost request = new HttpPost(url);

		if (params == null) {
			// A null map is replaced so there is still somewhere to put the call name.
			params = new HashMap<String, String>(1);
		}

		request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		request.addHeader("Pragma", "no-cache");

		request.addHeader("Cache-Control", "no-cache");

		params.put("call", call);

		// the form-encoded parameters are sent encrypted as the request body
		String urlEncoded = ParserUtils.encode(params, true);
		byte[] dataBytes = Packet.encrypt(urlEncoded);

		ByteArrayEntity bae = new ByteArrayEntity(dataBytes);
		request.setEntity(bae);
		return request;
	}

	public static boolean httpCall(final String url, final String call,
			final Map<String, String> params, final InvocationBasedPacketHandler callback,
			boolean async) {
		return httpCall(url, call, params, callback, async, false);
	}

	public static boolean httpCall(final String url, final String call,
			final Map<String, String> params, final InvocationBasedPacketHandler callback,
			boolean async, boolean doNotValidateNetwork) {

		// Passing doNotValidateNetwork=true lets the call go out even while NetworkState reports
		// offline.
		if (doNotValidateNetwork == false && NetworkState.isNotConnected()) {
			return false;
		}

		Runnable eventShot = new Runnable() {

			public void run() {
				if (Log.debugEnabled()) {
					Log.d(HttpConnection.class.getSimpleName(), "httpCall: " + url);
				}
				try {
					// Any failure while building, sending or parsing ends in the catch: it goes to
					// callback.errorOccured, or to Server.fireExceptionOccured when there is no
					// callback. Each call creates its own DefaultHttpClient.
					HttpPost req = requestFromUrl(url, call, params);

					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(req);
					Packet packet = buildPacket(response);
					if (callback != null) {
						callback.packetResponseReceived(packet);
					}

				} catch (Exception e) {
					if (Log.errorEnabled()) {
						Log.e(HttpConnection.class.getSimpleName(), "httpCall, url=" + url
								+ ", call=" + call, e);
					}
					if (callback != null) {
						callback.errorOccured(new JTExceptionInfo(e));
					} else {
						Server.getInstance().fireExceptionOccured(new JTExceptionInfo(e));
					}
				}
			}
		};

		// With async the work runs on a new thread; otherwise it runs, callbacks included, on the
		// caller's thread before this method returns.
		if (async) {
			new Thread(eventShot).start();
		} else
			eventShot.run();

		return true;
	}

	/*
	 * checks whether the server URL answers.
	 */
	public static boolean pingServer() {
		return pingUrl(Server.getInstance().getServerUrl());
	}

	/**
	 * Tries three fixed sites in order and stops at the first that answers 200, so when none
	 * answers all three are tried.
	 */
	public static boolean pingWebsite() {
		return pingUrl("http://www.google.com") || pingUrl("http://www.yahoo.com")
				|| pingUrl("http://www.pelroria.com");
	}

	public static boolean pingUrl(String urlStr) {
		boolean res = false;
		try {
			if (!urlStr.startsWith("http://")) {
				urlStr = "http://" + urlStr;
			}
			URL url = new URL(urlStr);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "Android Application:");
			urlc.setRequestProperty("Connection", "close");
			// This limit applies only to opening the connection, at 3000 ms.
			urlc.setConnectTimeout(3000);
			urlc.connect();

			if (urlc.getResponseCode() == 200) {
				if (Log.debugEnabled()) {
					Log.d(HttpConnection.class.getSimpleName(), "pingUrl: found " + urlStr);
				}
				res = true;
			} else {
				if (Log.debugEnabled()) {
					Log.d(HttpConnection.class.getSimpleName(), "pingUrl: not found " + urlStr);
				}
				res = false;
			}
		} catch (Exception e) {
			if (Log.debugEnabled()) {
				Log.d(HttpConnection.class.getSimpleName(), "pingUrl: not found " + urlStr, e);
			}
			res = false;
		}

		return res;
	}

	/**
	 * Unlike httpCall, no Packet is built and the entity is not consumed here, so the handler
	 * reads the body itself.
	 */
	public static boolean getFromHttpUrl(final String url, boolean asynch,
			final HttpResponseHandler callback) {

		if (NetworkState.isNotConnected()) {
			return false;
		}

		Runnable eventShot = new Runnable() {
			// Kept in the runnable so the catch can report the status; it stays -1 when execute
			// throws before any response.
			int respCode = -1;

			public void run() {
				if (Log.debugEnabled()) {
					Log.d(HttpConnection.class.getSimpleName(), "httpCall: " + url);
				}
				try {
					HttpGet httpget = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpget);

					respCode = response.getStatusLine().getStatusCode();
					if (respCode != HttpURLConnection.HTTP_OK) {
						Log.e(HttpConnection.class.getSimpleName(),
								"could not download from remote location, respocode " + respCode);

						callback.handleError(respCode, null);

					} else {
						callback.responseReceived(response);
					}
				} catch (IOException e) {
					// Only IOException is caught here; other exceptions leave run without reaching
					// the handler.
					if (Log.errorEnabled()) {
						Log.e(HttpConnection.class.getSimpleName(), "exception while httpCall..[url:"
								+ url + "]", e);
					}

					callback.handleError(respCode, e);
				}
			}
		};
		if (asynch) {
			new Thread(eventShot).start();
		} else
			eventShot.run();

		return true;
	}
}
