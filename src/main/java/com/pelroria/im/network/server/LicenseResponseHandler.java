/*
 * Parses the server's reply to a license request and keeps the resulting License for getLicense.
 * call(Packet) checks the call result and expects a body element. Unless the operation is
 * "delete", it then expects a key element whose client key, expiration time and type attributes
 * become the License. Any failure while parsing is routed to call(JTExceptionInfo), which only
 * logs it. getLicense therefore returns null after a failure, after a delete, or when the reply
 * has no client key.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.model.License;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class LicenseResponseHandler implements Callback.OnResponse, XmlConstants {

	static final String LOG_TAG = "LicenseResponseHandler";

	License license;
	
	String operation;
	
	public LicenseResponseHandler(String operation)
	{
		this.operation = operation;
	}
	
	public void call(JTExceptionInfo exception) {		
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "license call error " + exception);
		}
	}

	public void call(Packet packet) throws Exception {

		try {
	 		XmlPullParser xmlPullParser = packet.openParser();
	
			// assert valid response code
			packet.assertCallResultSuccessful();
			
			xmlPullParser.nextTag();
			xmlPullParser.require(XmlPullParser.START_TAG, null, "body");
			
			if("delete".equals(operation) ) { // no key tag if operation is delete
				return;
			}
	
			xmlPullParser.nextTag();
			xmlPullParser.require(XmlPullParser.START_TAG, null, "key");
			String validClientKey= xmlPullParser.getAttributeValue(null, "clientkey");
	
			String expirationTimeStr = xmlPullParser.getAttributeValue(null, "expirationtime");
			
			// A missing expiration attribute gives 0. A non-numeric value makes parseLong throw,
			// and the catch below handles it.
			long expirationTime = 0;

			if (expirationTimeStr != null)
				expirationTime = Long.parseLong(expirationTimeStr);
			
			String licenseType = xmlPullParser.getAttributeValue(null, "type");
			
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "license type:"+licenseType+" expiration from server .."+expirationTime);
			}
				
			// The type overrides the server's expiration: Perpetual becomes Long.MAX_VALUE,
			// NoTransfer becomes one less than that, and Beta becomes 0. Any other type keeps the
			// parsed value, so "Trial" with 1700 stays 1700.
			if ("Perpetual".equals(licenseType)) {
				expirationTime = Long.MAX_VALUE;
			} else {
				if ("NoTransfer".equals(licenseType)) {
					expirationTime = Long.MAX_VALUE - 1;
				} else {
					if ("Beta".equals(licenseType)) {
						expirationTime = 0;
					}
				}
			}
				
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "Valid client key retrieved " + validClientKey);
			}
	
			if (validClientKey != null) {
				license = new License(validClientKey, expirationTime, licenseType);
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "License retrieved " + license+" type:"+licenseType);
				}
			}
		} catch (Exception e) {
			call(new JTExceptionInfo(e));
		}
	}

	public License getLicense() {
		return license;
	}
}
