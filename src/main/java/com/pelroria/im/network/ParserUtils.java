/*
 * Static helpers that turn server XML, read through an XmlPullParser, into the app's event and
 * model objects, plus one helper that builds URL query strings. Most read methods first require
 * the parser to sit on a named start tag. They read every attribute before calling nextText or
 * walking child tags, and they return with the parser on that element's matching end tag, so the
 * caller can carry on with parser.next(). Account keys are resolved through the User singleton,
 * and server timestamps in seconds go through Server.getInstance().toLocalTime. readSessionToken
 * and readAccountInfo return positional String arrays instead of objects, so callers depend on the
 * index order.
 */
package com.pelroria.im.network;

import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.events.ContactEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.FileTransferRequest;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Misc parsing related static methods.
 * 
 */
public class ParserUtils implements XmlConstants {

	static final String LOG_TAG = "ParserUtils";

	/**
	 * Seeded once and shared by every encode call; java.util.Random is thread-safe, so concurrent
	 * callers can use the same instance.
	 */
	private static final Random randomGenerator = new Random(System.currentTimeMillis());

	/**
	 * create query string out of parameters. optionally put a random salt
	 * parameter
	 * 
	 * @param params
	 *            key value pairs to be added to query string
	 * @param putRandom
	 *            if true put a random parameter
	 * @return urlencoded query string created out of parameters
	 */
	public static String encode(Map<String, String> params, boolean putRandom) throws UnsupportedEncodingException {
		// The salt is added first so the separator rule below stays simple: an "&" goes in only
		// when the builder already holds text. For example, params {q="a b"} with putRandom true
		// gives "_r_=12345&q=a+b", and without the salt it gives "q=a+b". Keys are added as they
		// are, and only values are URL-encoded.
		StringBuilder queryString = new StringBuilder();
		if (putRandom) {
			queryString.append("_r_=").append(randomGenerator.nextInt());
		}
		for (String name : params.keySet()) {
			if (queryString.length() > 0) {
				queryString.append("&");
			}
			// Pairs follow the map's own iteration order, and String.valueOf turns a null value
			// into the text "null" before encoding.
			queryString.append(name).append("=").append(URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8"));
		}
		return queryString.toString();
	}

	/**
	 * reads an XML response tag which is used for indicating connection state
	 * to the user
	 * 
	 * @param parser
	 *            XmlPullParser object, assumed to be at the starting tag of
	 *            "cn", which means "connection"
	 */
	public static ConnectionEvent readConnectionEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		String errorText = null;

		// Attributes are only readable while the parser is on the start tag, so all of them are
		// pulled before nextText moves the parser forward.
		parser.require(XmlPullParser.START_TAG, null, "cn");

		String accountKey = parser.getAttributeValue(null, "a");
		// Only the exact value "1" marks an error, and only then is the element text wrapped as
		// exception info.
		boolean error = "1".equals(parser.getAttributeValue(null, "e"));
		String type = parser.getAttributeValue(null, "t");
		// error text if present is in the text
		errorText = parser.nextText();
		parser.require(XmlPullParser.END_TAG, null, "cn");

		// "disconnected" is the only type accepted; any other value, including a missing t
		// attribute, ends parsing with an exception.
		if ("disconnected".equals(type)) {
			UserAccount acct = User.getInstance().getAccount(accountKey);
			if (Log.infoEnabled())
				Log.i(LOG_TAG, "account parsed for disconnection event " + acct);

			// The event is built with connected set to false, and it carries the account that
			// getAccount returned for the key.
			return new ConnectionEvent(acct, false, error ? new JTExceptionInfo(errorText) : null);
		} else {
			throw new XmlPullParserException("Unexpected connectionEvent type: " + type);
		}

	}

	/**
	 * Reads a "ce" element: the account key from a, the contact username from c and the reason
	 * from t, while the element's text becomes the event message.
	 */
	public static ContactEvent readContactEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		String errorText = null;

		parser.require(XmlPullParser.START_TAG, null, "ce");

		String accountKey = parser.getAttributeValue(null, "a");
		String username = parser.getAttributeValue(null, "c");
		String reason = parser.getAttributeValue(null, "t");
		errorText = parser.nextText();
		parser.require(XmlPullParser.END_TAG, null, "ce");

		ContactEvent evt = new ContactEvent(User.getInstance().getOrCreateAccount(accountKey), username, reason);
		evt.setMessage((errorText));
		return evt;
	}

	/**
	 * reads an XML response tag for a contact and its first level child tags
	 * Pre requirement: parser.getTagName() == "c"
	 * 
	 * @param parser
	 *            pointer to start tag for the contact tag
	 * 
	 */
	public static BuddyAccount readContact(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "c");

		UserAccount userAccount = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));
		String username = parser.getAttributeValue(null, "u");
		BuddyAccount contact = new BuddyAccount(userAccount, username);
		contact.setNickname(parser.getAttributeValue(null, "n"));

		// Both "1" and "true" count as online or blocked; any other value, or no attribute at all,
		// counts as false.
		contact.setOnline("1".equals(parser.getAttributeValue(null, "o"))
				|| "true".equals(parser.getAttributeValue(null, "o")));
		contact.setBlocked("true".equals(parser.getAttributeValue(null, "blk"))
				|| "1".equals(parser.getAttributeValue(null, "blk")));
		contact.setSubscription(parser.getAttributeValue(null, "sp"));
		contact.setPending(parser.getAttributeValue(null, "pd"));

		// Any attribute with the x_ prefix is kept as a contact property with the prefix removed,
		// so x_color="red" is stored as color=red.
		for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
			String attrName = parser.getAttributeName(idx);
			if (attrName.startsWith("x_")) {
				contact.setProperty(attrName.substring(2), parser.getAttributeValue(idx));
				if (Log.verboseEnabled())
					Log.v(LOG_TAG, "Contact: " + Thread.currentThread() + " " + contact.getUsername() + ", "
							+ attrName.substring(2) + "=" + parser.getAttributeValue(idx));
			}
		}

		// Child elements are read until the first END_TAG this loop sees. Each branch consumes its
		// own child up to that child's end tag, so the END_TAG that stops the loop belongs to "c".
		int eventType = parser.next();
		boolean atLeastOneGroup = false;
		while (eventType != XmlPullParser.END_TAG) {

			if (eventType == XmlPullParser.START_TAG) {
				if ("p".equals(parser.getName())) {
					String resource = parser.getAttributeValue(null, "r");
					// A presence with no r attribute is stored under the empty resource name.
					if (resource == null) {
						resource = "";
					}
					int priority = 0;
					// Integer.parseInt throws NumberFormatException for a null or non-numeric
					// value, so a missing or bad p attribute leaves the priority at 0.
					try {
						priority = Integer.parseInt(parser.getAttributeValue(null, "p"));
					} catch (NumberFormatException nfe) {
						// no  changes, priority remains 0
					}
					Mode mode = Mode.getModeFromString(parser.getAttributeValue(null, "m"));
					String statusMessage = parser.getAttributeValue(null, "s");
					contact.addResource(resource, mode, statusMessage, priority);
					// A "p" element must be empty: the very next event has to be its end tag, or
					// require throws.
					parser.next();
					parser.require(XmlPullParser.END_TAG, null, "p");

				} else if ("g".equals(parser.getName())) {

					// add the contact to each non-empty group
					String groupName = parser.nextText();
					// Blank or whitespace-only group names are skipped and do not count as a
					// group.
					if (TextUtils.isNotEmptyTrimmed(groupName)) {
						contact.addGroup(groupName);  
						atLeastOneGroup = true;
					}
				} else {
					// Unknown children are skipped with their whole subtree, which keeps the
					// loop's end-tag check aligned with "c".
					handleUnexpectedTag(parser, parser.getName());
				}

			}
			eventType = parser.next();
		}

		parser.require(XmlPullParser.END_TAG, null, "c");
		// A contact with no usable group is placed in the "Online" group, so it always ends up in
		// at least one group.
		if (!atLeastOneGroup) {
			contact.addGroup("Online");	
		}
		return contact;
	}

	/**
	 * Precondition: the parser is on the start tag of tagName. The method skips everything up to
	 * and including that element's end tag.
	 */
	public static void handleUnexpectedTag(XmlPullParser parser, String tagName) throws XmlPullParserException,
			IOException {
		if (Log.errorEnabled())
			Log.e(LOG_TAG, "UNEXPECTED TAG INSIDE CALLBACK: " + tagName);

		// The counter drops on each nested start tag and rises on each end tag, and it reaches 1
		// only at the end tag that closes the element the parser started on. For <x><y/></x>
		// starting at x, the steps are y start -1, y end 0, x end 1, and the loop stops there.
		int endValue = 0;
		while (endValue != 1) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG)
				endValue--;
			else if (tag == XmlPullParser.END_TAG)
				endValue++;
		}
		// end value is 1 so we are on the correct end tag
		parser.require(XmlPullParser.END_TAG, null, tagName);

	}

	public static BuddyIconEvent readIconEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "bi");

		String accountKey = parser.getAttributeValue(null, "a");
		UserAccount userAccount = User.getInstance().getOrCreateAccount(accountKey);
		String username = parser.getAttributeValue(null, "c");
		String buddyIconHash = parser.getAttributeValue(null, "h");
		// Icon data comes from the d attribute and not from the element body.
		String buddyIconData = parser.getAttributeValue(null, "d");

		// The body text is discarded; nextText is called only to move the parser onto the end tag.
		parser.nextText();

		parser.require(XmlPullParser.END_TAG, null, "bi");

		return new BuddyIconEvent(userAccount, username, buddyIconHash, buddyIconData);
	}

	public static AccountPropertyEvent readAccountProperty(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, "ap");

		AccountPropertyEvent prop = new AccountPropertyEvent();
		prop.userAccount = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));
		prop.name = parser.getAttributeValue(null, "n");
		prop.value = parser.getAttributeValue(null, "v");

		// Discards the element text only to land on the "ap" end tag.
		parser.nextText();

		parser.require(XmlPullParser.END_TAG, null, "ap");

		return prop;
	}

	public static AccountStatusChangeEvent readAccountStatusChange(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, "s");

		String accountKey = parser.getAttributeValue(null, "a");
		
		UserAccount userAccount = User.getInstance().getOrCreateAccount(accountKey);
		// The mode string in m is mapped to a Mode through Mode.getModeFromString.
		Mode accountMode = Mode.getModeFromString(parser.getAttributeValue(null, "m"));
		String statusMessage = parser.getAttributeValue(null, "s");
		if (Log.verboseEnabled())
			Log.v(LOG_TAG, "status, acct=" + userAccount + ", mode=" + accountMode + ", status=" + statusMessage);

		// Advances past any text to the "s" end tag; the text itself is not used.
		parser.nextText();

		parser.require(XmlPullParser.END_TAG, null, "s");

		AccountStatusChangeEvent evt = new AccountStatusChangeEvent(userAccount, accountMode, statusMessage);

		return evt;
	}

	/**
	 * Reads the message body and returns the file URL in its url tag.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static String readFileUrlFt(XmlPullParser parser) throws XmlPullParserException, IOException {
		/******** PARSE BODY FT FORMAT ***************************************
		 * <body>
		 * <url>*URL of your content</url>
		 * </body>
		 ************************************************************************/
		parser.nextTag();
		// nextTag skips whitespace between tags, so the body start tag may be preceded only by
		// whitespace.
		parser.require(XmlPullParser.START_TAG, null, "body");

		parser.nextTag();
		// The url element must be the first child of body.
		parser.require(XmlPullParser.START_TAG, null, "url"); // need to atleast have url tag
		String url = parser.nextText();
		// After nextText the parser is on the url end tag, so the next tag must close body; any
		// element after url makes require throw.
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "body");
		return url;
	}

	/**
	 * reads an XML response for a message and its first level child tags
	 * Pre requirement: parser.getTagName() == "m"
	 * 
	 * @param parser
	 *            pointer to start tag for the message tag
	 * 
	 */
	public static InstantMessage readMessage(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "m");

		boolean error = false;

		String errorCodeString = parser.getAttributeValue(null, "mec");
		String errorDescriptionString = parser.getAttributeValue(null, "mem");

		// A non-empty mec attribute marks the message as an error, and its value is later parsed
		// as an int error code.
		error = TextUtils.isNotEmpty(errorCodeString);

		boolean autoReply = "1".equals(parser.getAttributeValue(null, "ma"))
				|| "true".equals(parser.getAttributeValue(null, "ma"));

		UserAccount userAccount = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));

		String from = parser.getAttributeValue(null, "f");
		
		// group
		String roomName = parser.getAttributeValue(null, "rm");

		if (roomName != null && Log.verboseEnabled())
			Log.v(LOG_TAG, "****SWITCHBOARD " + roomName);
		
		// thread id
		String threadId = parser.getAttributeValue(null, "tid");
		
		if (threadId != null && Log.verboseEnabled())
			Log.v(LOG_TAG, "****THREADID " + threadId);

		boolean selfMessage = "1".equals(parser.getAttributeValue(null, "self"))
				|| "true".equals(parser.getAttributeValue(null, "self"));

		String serverMessageID = parser.getAttributeValue(null, "msgid");

		String buddyName = null;
		String buddyResource = null;
		// parse the from field to get buddy username & resource
		String[] bname = from.split("/");
		buddyName = bname[0];
		if (bname.length > 1)
			buddyResource = bname[1];

		// ts is in server seconds and is converted to local time only after the body text has been
		// read.
		long timestampInSeconds = Long.parseLong(parser.getAttributeValue(null, "ts"));
		boolean offline = "1".equals(parser.getAttributeValue(null, "mo"))
				|| "true".equals(parser.getAttributeValue(null, "mo"));
		
		String ftURL = parser.getAttributeValue(null, "ft_url");
		String ftName = parser.getAttributeValue(null, "ft_name");
		// A missing ft_length becomes 0 through getIntegerValue.
		int ftTotalSize = getIntegerValue(parser, "ft_length");

		// This is the last read that needs attributes to be available; the parser moves onto the
		// "m" end tag here, as the require at the end of the method checks.
		String messageText = parser.nextText();

		long timestamp = Server.getInstance().toLocalTime(timestampInSeconds);

		InstantMessage message;
		// An ft_url attribute turns the message into a FileTransfer that carries the link and file
		// details. That constructor takes no resource, self flag or timestamp, so these are used
		// only for plain messages.
		if (ftURL != null) {
			message = new FileTransfer(userAccount, buddyName, ftName, ftTotalSize, null, messageText);
			((FileTransfer) message).setLinkUrl(ftURL);
			((FileTransfer) message).updateState(6, 0);
		} else {
			message = new InstantMessage(userAccount, buddyName, buddyResource, selfMessage, timestamp, messageText);

		}
		// Room, server message id and thread id are set only when non-empty, so blank attributes
		// leave the message's defaults in place.
		if (TextUtils.isNotEmpty(roomName)) {
			message.setRoomName(roomName);
		}
		if (error) {
			message.setError(Integer.parseInt(errorCodeString), errorDescriptionString);
		}
		if (TextUtils.isNotEmpty(serverMessageID)) {
			message.setServerMessageId(serverMessageID);
		}
		
		if (TextUtils.isNotEmpty(threadId)) {
			message.setServerThreadId(threadId);
		}

		message.setOffline(offline);
		message.setAutoReply(autoReply);
		parser.require(XmlPullParser.END_TAG, null, "m");

		return message;
	}

	/**
	 * Returns the integer value for given attribute, if attribute was not
	 * present returns 0
	 */
	private static int getIntegerValue(XmlPullParser parser, String attrName) {
		// A missing attribute gives 0, and a present value must parse as an int.
		String val = parser.getAttributeValue(null, attrName);
		return val != null ? Integer.parseInt(val) : 0;
	}

	/**
	 * Expects the parser on the "sessionToken" start tag and leaves it on the matching end tag.
	 * The element text is the token.
	 */
	public static String[] readSessionToken(XmlPullParser parser) throws IOException, XmlPullParserException {
		String directHttpUrl = parser.getAttributeValue(null, "directUrl");
		String directSocketUrl = parser.getAttributeValue(null, "socketUrl");

		String startingStanzaIdString = parser.getAttributeValue(null, "startingStanzaId");
		String serverTimestampAsString = parser.getAttributeValue(null, "timestamp");

		String tokenReturned = parser.nextText();
		if (Log.debugEnabled())
			Log.d(LOG_TAG, "directHttpUrl=" + directHttpUrl + ", directSocketUrl="
					+ directSocketUrl);

		parser.require(XmlPullParser.END_TAG, null, "sessionToken");

		// The array order differs from the order the attributes are read: socket URL, HTTP URL,
		// token, timestamp text, then starting stanza id text. Callers read these by index.
		String[] retVal = new String[] {
				directSocketUrl,
				directHttpUrl,
				tokenReturned,
				serverTimestampAsString,
				startingStanzaIdString
		};

		return retVal;
	}

	public static String[] readAccountInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Only the exact text "true" sets the error flag; the message, proxy and rate-limit
		// attributes are read only when it is set.
		boolean error = "true".equals(parser.getAttributeValue(null, "error"));

		String message = null;
		String proxyRedircetUrl = null;
		boolean proxyRequired = false;
		boolean aimRateLimit = false;

		if (error) {
			message = parser.getAttributeValue(null, "msg");
			proxyRequired = "true".equals(parser.getAttributeValue(null, "proxyRequired"));
			proxyRedircetUrl = parser.getAttributeValue(null, "redirectURL");
			aimRateLimit = "true".equals(parser.getAttributeValue(null, "aimRL"));
		}

		// The element text is the account key, whether or not an error is reported.
		String accountKey = parser.nextText();
		parser.require(XmlPullParser.END_TAG, null, "account");

		// The order is error, message, account key, rate limit, proxy required, redirect URL.
		// Booleans are stored as "true" or "false" strings, and fields left unread stay null.
		String[] retVal = new String[] {
				Boolean.toString(error),
				message,
				accountKey,
				Boolean.toString(aimRateLimit),
				Boolean.toString(proxyRequired),
				proxyRedircetUrl
		};

		if (Log.debugEnabled())
			Log.d(LOG_TAG, "readAccountInfo: error=" + retVal[0] + ", msg=" + retVal[1] + ", accountKey=" + retVal[2] + ", aimRateLimit=" + retVal[3] + ", proxyRequired="+ retVal[4] + ", proxyRedircetUrl="
					+ retVal[5]);

		return retVal;
	}

	public static ChatRoomEvent readChatRoomEvent(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "re");

		// '\0' is the default so that an empty or missing reason falls through to the default
		// branch.
		char eventType = '\0';

		ChatRoomEvent roomEvent = null;

		UserAccount account = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));
		
		String room = parser.getAttributeValue(null, "rm");
		String reason = parser.getAttributeValue(null, "t");
		long timestamp = Server.getInstance().toLocalTime(Long.parseLong(parser.getAttributeValue(null, "ts")));
		List<String> buddies = null;

		// A self-closing <re .../> has no buddy list; the else branch only moves the parser to its
		// end tag.
		if (!parser.isEmptyElementTag()) {
			// collect the buddy usernames listed in the event
			int evt = parser.next();

			while (evt != XmlPullParser.END_TAG) {
				// Only "b" children are collected, each by its text.
				if (evt == XmlPullParser.START_TAG && "b".equals(parser.getName())) {
					String buddy = parser.nextText();
					parser.require(XmlPullParser.END_TAG, null, "b");
					// Empty buddy names are dropped, and the list stays null when there are none.
					if (TextUtils.isNotEmpty(buddy)) {
						if (buddies == null)
							buddies = new ArrayList<String>();
						buddies.add(buddy);
					}
				}
				evt = parser.next();
			}
			parser.require(XmlPullParser.END_TAG, null, "re");
		} else {
			parser.nextText();
		}

		if (!TextUtils.isEmpty(reason)) {
			// Only the first character of the reason selects the event, so "joined" and "j" both
			// give a joined event.
			eventType = reason.charAt(0);
		}

		switch (eventType) {

			case 'a':
				roomEvent = ChatRoomEvent.createChatRoomEventMembersAdded(account, room, buddies, timestamp);
				break;
			case 'r':
				roomEvent = ChatRoomEvent.createChatRoomEventMembersLeft(account, room, buddies, timestamp);

				break;
			case 'j':
				roomEvent = ChatRoomEvent.createChatRoomEventJoined(account, room, timestamp);

				break;

			case 'e':
				roomEvent = ChatRoomEvent.createChatRoomEventEnded(account, room, timestamp);

				break;

			// Any other reason is logged, and the method returns null.
			default:
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "INVALID ChatRoomEvent type: " + reason);
				}
		}

		return roomEvent;
	}

	public static ChatRoomInvite readRoomInvite(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ri");

		UserAccount account = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));
		String room = parser.getAttributeValue(null, "rm");
		String buddy = parser.getAttributeValue(null, "f");
		String token = parser.getAttributeValue(null, "tk");
		String message = parser.getAttributeValue(null, "mg");

		parser.nextText();

		parser.require(XmlPullParser.END_TAG, null, "ri");

		// The constructor takes the inviting buddy before the room name, the reverse of the order
		// the attributes are read in.
		return new ChatRoomInvite(account, buddy, room, message, token);
	}

	/**
	 * Checks to see callResult passed is success or not. If it is not success
	 * throws an exception.
	 * 
	 * @param parser
	 *            XMLPullParser to read values from
	 * @throws Exception
	 */
	public static void checkCallResultIsSuccessful(XmlPullParser parser) throws Exception {
		/****************** CALLRESULT ON SUCCESS **************
		 * <body callResult="success"/>
		 * **********************************************************/
		/*********************** CALL RESULT ON ERROR ******************
		 * <body callResult="general"
		 * msg="License key is not authorized to perform requested operation." />
		 * ***************************************************************************/

		parser.nextTag();
		// The parser is left on the body start tag, so the caller still has to move past body.
		parser.require(XmlPullParser.START_TAG, null, "body"); // body tag
		String callResult = parser.getAttributeValue(null, "callResult");
		// There are three outcomes: "success" returns normally, "invalidKey" throws
		// InvalidLicenseKeyException with the reason attribute, and anything else, including a
		// missing callResult, throws XmlPullParserException.
		if ("success".equals(callResult)) {
			// ok
		} else if ("invalidKey".equals(callResult)) {
			String reason = parser.getAttributeValue(null, "reason");
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "CALL RESULT INVALID KEY, REASON=" + reason);
			throw new InvalidLicenseKeyException(reason);
		} else {
			String msg = parser.getAttributeValue(null, "msg");
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "call result error, callResult=" + callResult + ", msg=" + msg);

			// With no msg the exception still names the result, for example callResult="general"
			// gives the message "callResult=general".
			if (msg == null || msg.length() == 0)
				msg = "callResult=" + callResult;

			throw new XmlPullParserException(msg);
		}
	}

	public static FileTransferRequest readFileTransferRequest(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ft");

		UserAccount account = User.getInstance().getOrCreateAccount(parser.getAttributeValue(null, "a"));
		String fileName = parser.getAttributeValue(null, "n");
		String fromUserName = parser.getAttributeValue(null, "f");
		String transferToken = parser.getAttributeValue(null, "tk");
		// sz must be present and a valid int, or Integer.parseInt throws NumberFormatException
		// before the event is built.
		int fileLength = Integer.parseInt(parser.getAttributeValue(null, "sz"));
		// The element text is the message sent with the request.
		String message = parser.nextText();
		parser.require(XmlPullParser.END_TAG, null, "ft");

		return new FileTransferRequest(account, fileName, fromUserName, transferToken, fileLength, message);
	}

	/**
	 * Holds the session values as typed fields: starting stanza id as int and server timestamp as
	 * long. The fields have package access.
	 */
	public static class SessionInfo {
		String directHttpUrl;
		String socketUrl;
		int startingStanzaId;
		long serverTimestamp;
		String token;

		public SessionInfo(String directHttpUrl, String directSocketUrl, int startingStanzaId, long timestamp,
				String tokenReturned) {
			this.directHttpUrl = directHttpUrl;
			// The directSocketUrl argument is stored in socketUrl.
			this.socketUrl = directSocketUrl;
			this.startingStanzaId = startingStanzaId;
			this.serverTimestamp = timestamp;
			this.token = tokenReturned;
		}
	}

}
