/*
 * Handles the server's reply to a logout request by validating the packet, recording each
 * connection event on the shared Server instance, and running the success callback when an event
 * reports disconnection or the failure callback otherwise.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.network.Callback;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class LogoutResponseHandler implements Callback.OnResponse, XmlConstants {

	static final String LOG_TAG = "LoginResponseHandler";
	
	/**
	 * Both callbacks are optional; the no-argument constructor leaves them null, so both are
	 * skipped.
	 */
	private Runnable success;
	private Runnable failure;
	
	public LogoutResponseHandler() {
	}
	
	public LogoutResponseHandler(Runnable success, Runnable failure) {
		this.success = success;
		this.failure = failure;
	}

	public void call(Packet packet) throws Exception {
		
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "Invoiking call method on "+this);
		}
		
		Server server = Server.getInstance();

		// assert valid response code
		packet.validateResponseCodeOK();

		XmlPullParser xmlPullParser = packet.assertCallResultSuccessful();

		int eventType = xmlPullParser.next();
		
		// Records whether any event reported disconnection, so failure runs only when none did.
		boolean disconnectOccured = false;
		
		// Reads until an END_TAG, which the require below expects to close body.
		while (eventType != XmlPullParser.END_TAG) {

			if (eventType == XmlPullParser.START_TAG
					&& "cn".equals(xmlPullParser.getName())) {

				ConnectionEvent evt = ParserUtils
						.readConnectionEvent(xmlPullParser);
				server.addEvent(evt);
				
				if (!evt.isConnected()) {
					Log.e("LogoutResponseHandler", "Logout success");
					
					if(success != null) {
						// This can run more than once if several events report disconnection.
						success.run();
					}
					
					disconnectOccured = true;
				}	
			}

			eventType = xmlPullParser.next();
		}

		xmlPullParser.require(XmlPullParser.END_TAG, null, "body");

		if (!disconnectOccured) {
			if(failure != null) {
				failure.run();
			}
		}
	}

	/**
	 * Error path: runs only failure, never success.
	 */
	public void call(JTExceptionInfo exception) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "Logout call error " + exception);
		}		
		if(failure != null) {
			failure.run();
		}
	}
}
