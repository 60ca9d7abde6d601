/*
 * Handles the server's reply to a login request made for several accounts at once. call(Packet,
 * String) checks the response code and walks the XML body, reading a sessionToken element and
 * account elements that are matched to the accounts list by position. It then opens a socket
 * session if the server has none and reports each failed account through handleDisconnect. Account
 * removals and proxy-login prompts are posted to the application handler instead of running
 * inline. Request failures arrive through call(JTExceptionInfo), which either marks failover and
 * reruns the reattempt task or reports a login error for all accounts.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.DataLengthException;
import org.xmlpull.v1.XmlPullParser;

public class MultiLoginResponseHandler implements Callback.OnResponse, XmlConstants {
	/**
	 * Kept in request order, because the nth account element in the reply is paired with the nth
	 * entry here.
	 */
	private List<UserAccount> accounts;
	private Server server;
	/**
	 * When true, a request-level failure reruns taskOnReattempt instead of failing every account.
	 */
	private boolean canFailOver;
	private MultiLoginTask taskOnReattempt;

	public MultiLoginResponseHandler(List<UserAccount> accounts, Server server, boolean canFailOver, MultiLoginTask taskOnReattempt) {
		this.accounts = accounts;
		this.server = server;
		this.canFailOver = canFailOver;
		this.taskOnReattempt = taskOnReattempt;
	}

	public void call(Packet packet) throws Exception {
		// With a null socketUrl, the URL carried in the session token is used.
		call(packet, null);
	}
	
	public void call(Packet packet, String socketUrl) throws Exception {
		try {
			 packet.validateResponseCodeOK();

			XmlPullParser xmlPullParser = packet.openParser();
			// Moves to the root element; the loop below ends at the first END_TAG that next()
			// returns, which must be the closing body tag.
			xmlPullParser.nextTag();

				// assert valid response code
			 packet.assertCallResultSuccessful();

			 String serverToken = null;
			 long timeStamp = 0;
			 int startStanzaId = 0;
			 
			 int eventType = xmlPullParser.next();
			 int accountIdx = 0;
			 // Parallel lists: the error at each index belongs to the failed account at the same
			 // index.
			 List<UserAccount> failedAccounts = new ArrayList(accounts.size());
			 List<JTExceptionInfo> failedAccountErrors = new ArrayList(accounts.size());
			 
				
			while (eventType != XmlPullParser.END_TAG) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlPullParser.getName();
					
					if("sessionToken".equals(tagName)) {
					
						String[] sessionToken = ParserUtils.readSessionToken(xmlPullParser);
						
						// A socketUrl passed by the caller takes precedence over the token's URL.
						if(socketUrl == null) {
							socketUrl = sessionToken[0];
						}
						String port = sessionToken[1];
						serverToken = sessionToken[2];
						String timeStampStr = sessionToken[3];
						// A malformed timestamp throws NumberFormatException, which the outer
						// catch turns into a login error for all accounts.
						timeStamp = Long.parseLong(timeStampStr);
						String startingStanzaIdString = sessionToken[4];
						if (TextUtils.isNotEmpty(startingStanzaIdString)) {
							try {
								startStanzaId = Integer
										.parseInt(startingStanzaIdString);
								if (Log.verboseEnabled()) {
									Log
											.v("MultiLoginResponseHandler",
													"starting stanzaId: "
															+ startStanzaId);
								}
							} catch (Exception e) {
								if (Log.errorEnabled()) {
									Log.e("MultiLoginResponseHandler",
											"Invalid starting stanzaId: "
													+ startingStanzaIdString);
								}
							}
						}
					} else {
						if("account".equals(tagName)) {
							
							// If the reply has more account elements than were requested, get
							// throws IndexOutOfBoundsException, which the outer catch reports as a
							// login error.
							UserAccount account = accounts.get(accountIdx);
		
							final UserAccount returnedAccount = account;
							
							String accountInfo[] = ParserUtils.readAccountInfo(xmlPullParser);
							
							if (Log.verboseEnabled())
								Log.v("MultiLoginResponseHandler", "accountInfo[0]:"+accountInfo[0]);
								
							// Boolean.valueOf yields true only for "true" in any case; null or
							// other text gives false.
							boolean error = Boolean.valueOf(accountInfo[0]);
							
							final String msg = accountInfo[1];
							String accountKey = accountInfo[2];
							boolean isPhone = Boolean.valueOf(accountInfo[3]);
							boolean requiresProxy = Boolean.valueOf(accountInfo[4]);
							final String redirectUrl = accountInfo[5];
			
							// On a key mismatch, a removal is posted and a login error is fired
							// for all accounts, but processing of this element still continues
							// below.
							if (!account.getKey().equals(accountKey)) {
																
								PelroriaIM.getInstance().getHandler().post(new Runnable() {
									public void run() {
										server.removeLoggedInAccount(returnedAccount);
									}
								});



								if (Log.errorEnabled()) {
									Log.e("MultiLoginResponseHandler", "UNEXPECTED ACCOUNT KEY RETURED ON LOGIN, expected="+account.getKey()+", returned="+accountKey);
								}
								
								server.fireAccountsLoginError(
										new Exception("unexpected account key "),
										accounts);
							}
							
							if (error) {
								failedAccounts.add(account);
								if (requiresProxy && redirectUrl != null) {	
									// The null entry keeps failedAccountErrors aligned with
									// failedAccounts.
									failedAccountErrors.add(null); // the proxy login dialog tells the user
									PelroriaIM.getInstance().getHandler().post(new Runnable() {
										public void run() {
											Util.launchProxyLogin(msg, redirectUrl, returnedAccount);
										}
									});
									
								} else {
									failedAccountErrors.add(new JTExceptionInfo("login.error", msg));
									
									PelroriaIM.getInstance().getHandler().post(new Runnable() {
										public void run() {
											server.removeLoggedInAccount(returnedAccount);
										}
									});
								}
							} else {
								if (Log.debugEnabled()) {
									Log.d("MultiLoginResponseHandler", "accountTag: addLoggedInAccount, addEvent");
								}
								server.addLoggedInAccount(account);
								server.addEvent(new ConnectionEvent(account, true, null));
							}
							
							accountIdx++;
						} 
					}
				}
		
				eventType = xmlPullParser.next();
			}
			// Throws if the element being closed is not body; the generic catch reports it.
			xmlPullParser.require(XmlPullParser.END_TAG, null, "body");
			
		
			//if we have not yet connected open session
			if(!server.hasSession()
			  && TextUtils.isNotEmptyTrimmed(socketUrl) 
			  && TextUtils.isNotEmptyTrimmed(serverToken)) 
			{
				server.startSession(socketUrl, serverToken, startStanzaId, timeStamp);
			}
			
			for (UserAccount acct : failedAccounts) {
				// indexOf looks up each account's position, so the second failed account gets the
				// second recorded error.
				server.handleDisconnect(acct, failedAccountErrors.get(failedAccounts.indexOf(acct)));
			}
			
		} catch (InvalidLicenseKeyException e) {
			if (Log.errorEnabled()) {
				Log.e("MultiLoginResponseHandler", "LICENSE KEY EVENT", e);
			}
			// License and data-length failures are passed to the server as events, not as
			// per-account login errors.
			server.addEvent(e);
		} catch (DataLengthException dle) {
			if (Log.errorEnabled()) {
				Log.e("MultiLoginResponseHandler", "exception occured on login", dle);
			}
			server.addEvent(dle);
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e("MultiLoginResponseHandler", "exception occured on login", e);
			}

			if (e instanceof UnexpectedResponseCodeException) {
				// For an unexpected response code, the server first tries to log in again, and the
				// error is reported only if it says recovery is impossible.
				boolean recoverableException = server.tryReloginOnInvalidResponseCode((UnexpectedResponseCodeException) e);
				
				if(!recoverableException) {
					server.fireAccountsLoginError(e, accounts);
				}
			} else {
				if (Log.errorEnabled()) {
					Log.e("MultiLoginResponseHandler", "login error", e);
				}
				
				server.fireAccountsLoginError(e, accounts);
			}
		}
	}

	public void call(JTExceptionInfo exception) {
		if (Log.errorEnabled()) {
			Log.e("MultiLoginResponseHandler", "login response error  " + exception);
		}

		// Without failover, every account in this request receives the same error.
		if (canFailOver) {
			server.setFailedOver(true);
			taskOnReattempt.run();
		} else {
			server.fireAccountsLoginError(exception, accounts);
		}
	}
}
