/*
 * Builds one "signon" request that logs a whole list of accounts in at once and sends it through
 * the given server. run() fills a parameter map with the client key, licence type, per-account
 * fields keyed by the account's position, and security values. When the server has no session, it
 * adds session options and first calls "getDCParams", sending signon only from that call's
 * callback. Replies go to a MultiLoginResponseHandler, and request failures are reported for every
 * account through server.fireAccountsLoginError.
 */
package com.pelroria.im.network.server;

import com.android.vending.licensing.PelroriaGooglePolicy;
import com.android.vending.licensing.Policy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.R;
import com.pelroria.im.model.License;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class MultiLoginTask implements Runnable {
	final static String LOG_TAG = "MultiLoginTask";

	private List<UserAccount> accounts;
	private Mode defaultMode;
	private String defaultStatusMessage;
	private Server server;

	public MultiLoginTask(List<UserAccount> accounts, Mode defaultMode,
			String defaultStatusMessage, Server server) {
		super();
		this.accounts = accounts;
		this.defaultMode = defaultMode;
		this.defaultStatusMessage = defaultStatusMessage;
		this.server = server;
	}

	public void run() {
		// The size is only an initial capacity, and the map still grows past it; for example,
		// three accounts give 3 * 7 + 2 = 23.
		HashMap<String, String> params = new HashMap<String, String>(
				(accounts.size() * 7) + 2);
		String clientKey = PelroriaParams.getInstance().getClientKey();
		PelroriaIM bim = PelroriaIM.getInstance();
		License license = bim.getPolicy().getLicense();
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "clientKey:" + clientKey);
		}
		params.put("key", clientKey);
		// "keytype" is sent only when the policy holds a licence, but "key" is always sent.
		if (license != null) {
			params.put("keytype", license.getLicenseType());
		}
		params.put("accounts", String.valueOf(accounts.size()));
		setAccountParams(params);
		setSecurityParams(params);
		
		// if we already have a session (i.e. refresh (re-login)) there's no
		// need to set these parameters (they are set in the session)
		boolean refresh = server.hasSession();
		// Encryption, compression, device, timeout and feature flags are added only for a fresh
		// login, so a re-login sends just the key, licence, account and security values.
		if (!refresh) {
			if (!Preferences.useEncryption())
				params.put("noencrypt", "true");

			if (Preferences.useCompression())
				params.put("zip", "true");

			params.put("device", PelroriaParams.getInstance().getDeviceName());
			params.put("deviceid", PelroriaParams.getInstance().getDeviceID());
			params.put("dontuseprofile", "true");

			params.put("xf", "1");

			params.put("timeout", Preferences.getSessionTimeout());

			// features supported by this client
			params.put("filetransfer", "true");
			params.put("buddyicon", "true");
		}

		try {
			boolean failover = true;
			if (server.hasSession() || server.isFailedOver()) {
				// if we have a session
				// (already logged in) or if we are logging into the failover
				// SSBD
				// then don't failover if there's an error because that's not
				// going to help
				failover = false;
			}

			Callback.OnResponse response = new MultiLoginResponseHandler(accounts,
					server, failover, this);
			// The same handler serves both paths: the session signon directly, or the signon sent
			// from inside the getDCParams callback below.
			final InvocationBasedPacketHandler handler = new InvocationBasedPacketHandler(
					response, 25, "login");

			try {
				if (server.hasSession()) {
					server.callSessionRequired("signon", params, handler, true);
				} else {
					// not a re-login, need to get the dc url
					String lastUrlOnError = PropertiesDataSource
							.getPropertyValue(PropertiesDataSource.KEY_LAST_SERVER_ERROR);
					if (TextUtils.isNotEmptyTrimmed(lastUrlOnError)) {
						// clear the last server error before logging in again
						PropertiesDataSource
								.removeProperty(PropertiesDataSource.KEY_LAST_SERVER_ERROR);
					}

					// A final alias lets the anonymous callback capture the map; the callback
					// sends this same map later, after getDCParams answers.
					final HashMap<String, String> fparams = params;

					Callback.OnResponse onDCResponse = new Callback.OnResponse() {
						// If getDCParams fails, login still goes ahead with a sessionless signon
						// that has no direct URL.
						public void call(JTExceptionInfo ex) throws Exception {
							server
									.callSessionless("signon", fparams, handler);
						}

						public void call(Packet response) throws Exception {
							// The response code and call result are checked before any XML is
							// read.
							response.validateResponseCodeOK();
							XmlPullParser parser = response
									.assertCallResultSuccessful();
							// Parsing scans events from the result element until the first end tag
							// and stops at the first directConnect start tag. If none is found,
							// directUrl stays null and signon is still sent.
							int type = parser.next();
							String directUrl = null;

							while (type != XmlPullParser.END_TAG) {
								if (type == XmlPullParser.START_TAG
										&& "directConnect".equals(parser
												.getName())) {
									directUrl = parser.getAttributeValue(null,
											"directUrl");
									parser.getAttributeValue(null,
											"socketUrl");
									break;
								}
								type = parser.next();
							}

							server.callSessionless("signon", fparams, handler,
									directUrl);
						}

					};

					final InvocationBasedPacketHandler packetHandler = new InvocationBasedPacketHandler(
							onDCResponse, "getDCParams");

					// getDCParams takes no parameters, so a fresh login costs two round trips:
					// this call, then signon from its callback.
					server.callSessionless("getDCParams", new HashMap(),
							packetHandler);
				}
			} catch (IOException e) {
				// IO errors can occur when we write a network request
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "IOException  on login", e);
				}
				// One IO failure is reported against every account in the batch, because they all
				// share a single request.
				server.fireAccountsLoginError(e, accounts);
			}
		} catch (UnexpectedResponseCodeException e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG,
						"UnexpectedResponseCodeException  on login", e);
			}
			server.fireAccountsLoginError(e, accounts);
		} catch (NetworkException e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "NetworkException on login", e);
			}
			server.fireAccountsLoginError(e, accounts);
		}
	}

	/**
	 * "sec_ver" is always added and "sec_hash" only when a hash exists. The "gl_" values are added
	 * only under Google licensing, and each timestamp is left out when it is -1.
	 */
	private void setSecurityParams(HashMap<String, String> params) {
		PelroriaGooglePolicy policy = PelroriaIM.getInstance().getPolicy();
		boolean usingGoogleLicensing = policy.usingGoogleLicensing();
		long validityTimestamp = policy.getValidityTimestamp();
		Policy.LicenseResponse lastResponse = policy.getLastResponse();

		long lastResponseTimestamp = policy.getLastResponseTimestamp();
		String uid = policy.getUid();
		PelroriaParams bjParams = PelroriaParams.getInstance();
		String securityAppVersion = bjParams.getVersionName();
		params.put("sec_ver", securityAppVersion);
		String securityAppHash = bjParams.getAppHash();
		if (securityAppHash != null)
			params.put("sec_hash", securityAppHash);
		if (usingGoogleLicensing) {
			params.put("gl_using", Boolean.TRUE.toString());
			if (lastResponseTimestamp != -1)
				params.put("gl_lastresponsets", "" + lastResponseTimestamp);

			if (validityTimestamp != -1)
				params.put("gl_validityts", "" + validityTimestamp);

			if (lastResponse != null)
				params.put("gl_response", lastResponse.toString());

			if (uid != null)
				params.put("gl_uid", uid);

		}
	}
	
	/**
	 * If this is a login call, then we need to set the account parameters
	 * (passwords, services, etc).
	 */
	private void setAccountParams(Map<String, String> params) {
		// The parameter name ends with the account's position in the list, so the second account's
		// username goes under "user1". The index grows once per account even when few keys are
		// written for it.
		int accountIndex = 0;
		for (UserAccount account : accounts) {

			setAccountParam(params, "service", accountIndex, account.getService());
			setAccountParam(params, "user", accountIndex, account.getUsername());
			setAccountParam(params, "password", accountIndex, account.getPassword());

			// An XMPP account sends a priority on every login, but a resource only when its
			// resource name is not blank.
			if (account.isXMPP()) {
				if (TextUtils.isNotEmptyTrimmed(account.getResourceName()))
					setAccountParam(params, "resource", accountIndex, account
							.getResourceName());

				setAccountParam(params, "priority", accountIndex, String.valueOf(account
						.getPriority()));
			}

			// For third party servers, such as jabber.

			if (account.isJabber()) {
				if (TextUtils.isNotEmptyTrimmed(account.getHost())) {
					setAccountParam(params, "host", accountIndex, account.getHost());
				}

				setAccountParam(params, "port", accountIndex, String.valueOf(account
						.getPort()));

				setAccountParam(params, "legacyssl", accountIndex,
						account.isLegacySSL() ? "true" : "false");
			}

			// for facebook, if there's an access token, send it through
			if (account.isFBIM()) {
				String fbAccessToken = account
						.getExtendedProperty("fbaccessToken");
				if (TextUtils.isNotEmptyTrimmed(fbAccessToken)) {
					setAccountParam(params, "fbaccessToken", accountIndex, fbAccessToken);
				}
			}
			// MSN accounts always send the app name as the resource. Because this comes later, it
			// overwrites a "resource" value written for the same index above.
			if (account.isMSN()) {
				setAccountParam(params, "resource", accountIndex, ResourceUtils
						.getString(R.string.app_name));
			}
			// The check here only needs a non-empty value, but setAccountParam then drops a
			// whitespace-only value, so no "privacy" key is sent for one.
			if (TextUtils.isNotEmpty(account
					.getExtendedProperty("privacy"))) {
				setAccountParam(params, "privacy", accountIndex, account
						.getExtendedProperty("privacy"));
			}

			Mode mode = defaultMode;
			String statusMessage = defaultStatusMessage;
			if (Log.debugEnabled()) {
				Log.d(LOG_TAG, "acct mode:" + account.getMode() + " mode :"
						+ mode + " statusMessage:" + statusMessage);
			}
			// An offline default means each account goes back to its last online mode and message.
			// If that mode is also offline, neither "mode" nor "msg" is sent for the account.
			if (mode == Mode.MODE_OFFLINE) {
				mode = account.getLastOnlineMode();
				statusMessage = account.getLastOnlineStatusMessage();

			}
			if (mode != Mode.MODE_OFFLINE) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "Mode :" + mode);
				}
				setAccountParam(params, "mode", accountIndex, Mode
						.convertToStringMode(mode));
				// facebook accounts don't get a status message
				if (!account.isFBIM()
						&& TextUtils.isNotEmptyTrimmed(statusMessage)) {
					setAccountParam(params, "msg", accountIndex, statusMessage);
				}
			}
			accountIndex++;
		}
	}

	private void setAccountParam(Map<String, String> params, String paramName,
			int accountNum, String paramValue) {
		// Empty or whitespace-only values add no key at all, so the server sees the field as
		// missing rather than empty.
		if (TextUtils.isNotEmptyTrimmed(paramValue)) {
			params.put(paramName + accountNum, paramValue);
		}

	}
}
