package com.pelroria.im.model;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationMessage;
import com.pelroria.im.splicer.Segment;
import com.pelroria.im.splicer.Splice;
import com.pelroria.im.util.TextUtils;

import java.util.List;

/**
 * Captures an instant message
 *
 */
public class InstantMessage implements LocalTimeEnabled, NotificationMessage {
	static final String LOG_TAG = "InstantMessage";

	public enum ParseState {
		ParseStateNeverParsed(0),
		/** no markup and/or markable text */
		ParseStatePlainText(1),
		ParseStateComplexText(2);	// parsed and has something special in it

		int state;

		ParseState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}

	public enum OutgoingMessageState {
		OutgoingMessageStateSending(0),
		OutgoingMessageStateSent(1),
		OutgoingMessageStateConfirmed(2),
		OutgoingMessageStateSendFailed(100),
		OutgoingMessageStateConfirmationFailed(101);

		int state;

		OutgoingMessageState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}

	/**
	 * in-db identifier
	 */
	long databaseId;

	/**
	 * chat database id
	 */
	long chatDatabaseId;

	/**
	 * message identifier assigned by the server.
	 * can be the identifier of the message part if message text was split into multiple messages
	 */
	String serverMessageId;

	/**
	 * handle of the buddy that was communicated with. It may or may not have an active account at the time of the message
	 */
	String buddyUsername;

	/**
	 * true if message is outgoing from the user, false otherwise (incoming or a legacy message)
	 */
	boolean isOutgoing;

	/**
	 * server time when message arrived or was sent, measured in millis
	 */
	long serverTime;

	/**
	 * local time when message arrive at the client (should be same for outgoing) and was added to the model
	 * measured in millis
	 */
	long localTime;

	/**
	 * text of the message
	 */
	String text;

	/**
	 * parse state of the text
	 */
	ParseState parseState;

	/**
	 * the segments for the text part of the outgoing message
	 */
	List<Segment> segments;

	/**
	 * resource name of the buddy for this message
	 */
	String buddyResourceName;

	/**
	 * for messages from a group chat, this is the name of the room/chat
	 */
	String roomName;

        /**
	 * thread identifier assigned by the server
	 */
	String serverThreadId;

	/**
	 * state for outgoing messages
	 */
	OutgoingMessageState outgoingMessageState;

	/**
	 * error code for the message
	 */
	int errorCode;

	/**
	 * error message for the message
	 */
	String errorMessage;

	/**
	 * flag for auto-reply messages
	 */
	boolean isAutoReply;

	/**
	 * flag for offline messages
	 */
	boolean isOffline;

	/**
	 * the user account that this message is communicated to/from
	 */
	UserAccount userAccount;

	public InstantMessage(UserAccount userAccount, String buddyUsername, String buddyResourceName, boolean isOutgoing, long serverTime, String text) {
		this.userAccount = userAccount;
		this.buddyUsername = buddyUsername;
		this.buddyResourceName = buddyResourceName;
		this.isOutgoing = isOutgoing;
		this.serverTime = serverTime;
		localTime = System.currentTimeMillis();
		this.text = text;
		this.parseState = ParseState.ParseStateNeverParsed;
	}

	/**
	 * constructor for chat room messages
	 *
	 * @param userAccount the user account for the message
	 * @param roomName    name of the group chat
	 * @param isOutgoing  true if outgoing, false otherwise
	 * @param serverTime  time of the message given by the server
	 * @param text        text of the message
	 */
	public InstantMessage(UserAccount userAccount, String roomName, boolean isOutgoing, long serverTime, String text) {
		this.userAccount = userAccount;
		this.roomName = roomName;
		this.isOutgoing = isOutgoing;
		this.serverTime = serverTime;
		localTime = System.currentTimeMillis();
		this.text = text;
		this.parseState = ParseState.ParseStateNeverParsed;
	}

	/**
	 * constructor for outgoing messages
	 *
	 * @param chat the chat the message is sent in
	 * @param text text of the message
	 */
	public InstantMessage(Chat chat, String text) {
		userAccount = chat.getUserAccount();
		if (chat.isGroupChat()) {
			roomName = ((GroupChat) chat).getRoom();
		} else {
			buddyUsername = chat.getBuddyAccount().getUsername();
			buddyResourceName = chat.getLastResource();
		}
		isOutgoing = true;
		serverTime = System.currentTimeMillis();
		localTime = System.currentTimeMillis();
		this.text = text;
		this.parseState = ParseState.ParseStateNeverParsed;
	}

	public InstantMessage() {
	}

	public String configureToAddress() {
		String to;
		if (TextUtils.isEmpty(buddyResourceName)) {
			to = buddyUsername;
		} else {
			BuddyAccount buddyAccount = getBuddyAccount();
			Resource resource = buddyAccount.resourceByName(buddyResourceName);
			if (resource != null && resource.getMode() == buddyAccount.getMode()) {
				to = buddyUsername + "/" + buddyResourceName;
			} else {
				to = buddyUsername;
			}
		}
		return to;
	}

	public BuddyAccount getBuddyAccount() {
		if (buddyUsername == null) {
			return null;
		}
		return User.getInstance().getBuddyAccountByHandleAndUserAccount(buddyUsername, userAccount, true);
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public long getChatDatabaseId() {
		return chatDatabaseId;
	}

	public void setChatDatabaseId(long chatDatabaseId) {
		this.chatDatabaseId = chatDatabaseId;
	}

	public String getService() {
		return userAccount.getService();
	}

	public OutgoingMessageState getOutgoingMessageState() {
		return outgoingMessageState;
	}

	public boolean isOutgoingStateFinal() {
		// if the message is not incoming, return true if it is either Confirmed or Failed
		return isOutgoing && (outgoingMessageState == OutgoingMessageState.OutgoingMessageStateConfirmed ||
				outgoingMessageState == OutgoingMessageState.OutgoingMessageStateSendFailed ||
				outgoingMessageState == OutgoingMessageState.OutgoingMessageStateConfirmationFailed);
	}

	public boolean isSendOrConfirmationFailure() {
		return (outgoingMessageState == OutgoingMessageState.OutgoingMessageStateConfirmationFailed ||
				outgoingMessageState == OutgoingMessageState.OutgoingMessageStateSendFailed);
	}

	public void setOutgoingMessageState(OutgoingMessageState outgoingMessageState, boolean postEvent) {
		if (this.outgoingMessageState == outgoingMessageState) {
			return;
		}

		this.outgoingMessageState = outgoingMessageState;

		if (postEvent) {
			NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_OUTGOING_STATE_CHANGE, this);
		}
	}

	public String getRoomName() {
		return roomName;
	}

	public boolean isGroupChatMessage() {
		return TextUtils.isNotEmpty(roomName);
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(String messageId) {
		this.serverMessageId = messageId;
	}

	public boolean isOutgoing() {
		return isOutgoing;
	}

	public boolean isIncoming() {
		return !isOutgoing;
	}

	public void setOutgoing(boolean isOutgoing) {
		this.isOutgoing = isOutgoing;
	}

	public UserAccount getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(UserAccount userAccount) {
		this.userAccount = userAccount;
	}

	public String getBuddyUsername() {
		return buddyUsername;
	}

	public void setBuddyUsername(String buddyUsername) {
		this.buddyUsername = buddyUsername;
	}

	public String getBuddyResourceName() {
		return buddyResourceName;
	}

	public void setBuddyResourceName(String buddyResourceName) {
		this.buddyResourceName = buddyResourceName;
	}

	public CharSequence getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getServerThreadId() {
		return this.serverThreadId;
	}

	public void setServerThreadId(String id) {
		this.serverThreadId = id;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public boolean isAutoReply() {
		return isAutoReply;
	}

	public void setAutoReply(boolean isAutoReply) {
		this.isAutoReply = isAutoReply;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public long getLocalTime() {
		return localTime;
	}

	public void setLocalTime(long localTime) {
		this.localTime = localTime;
	}

	public ParseState getParseState() {
		return parseState;
	}

	public void setParseState(ParseState parseState, List<Segment> segments) {
		this.parseState = parseState;
		this.segments = segments;
	}

	public void setError(int errorCode, String errorMsgString) {
		this.errorCode = errorCode;
		this.errorMessage = errorMsgString;
	}

	public boolean isError() {
		return errorCode != 0;
	}

	/**
	 * parse text and prepare for convertion to html.
	 *
	 * @return true if the text was parsed now, false if it had been parsed before
	 */
	public boolean parse() {
		boolean needsRefresh = false;
		if (parseState == ParseState.ParseStateNeverParsed) {
			String text = getText().toString();
			List<Segment> segments = Splice.splice(text, userAccount.getService());
			if (Segment.isPlainTextOnly(segments)) {
				setParseState(ParseState.ParseStatePlainText, null);
			} else {
				setParseState(ParseState.ParseStateComplexText, segments);
			}
			needsRefresh = true;
		}
		return needsRefresh;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public static ParseState getParseStateFor(int value) {
		ParseState parseState = null;
		switch (value) {
			case 0:
				parseState = ParseState.ParseStateNeverParsed;
				break;
			case 1:
				parseState = ParseState.ParseStatePlainText;
				break;
			case 2:
				parseState = ParseState.ParseStateComplexText;
				break;
			default:
				throw new Error("parse state " + value + " undefined");
		}
		return parseState;
	}

	public static OutgoingMessageState getMessageStateFor(int value) {
		OutgoingMessageState state = null;
		switch (value) {
			case 0:
				state = OutgoingMessageState.OutgoingMessageStateSending;
				break;
			case 1:
				state = OutgoingMessageState.OutgoingMessageStateSent;
				break;
			case 2:
				state = OutgoingMessageState.OutgoingMessageStateConfirmed;
				break;
			case 100:
				state = OutgoingMessageState.OutgoingMessageStateSendFailed;
				break;
			case 101:
				state = OutgoingMessageState.OutgoingMessageStateConfirmationFailed;
				break;
			default:
				throw new Error("message state " + value + " undefined");
		}

		return state;
	}

	public Account fromIMAccount() {
		return isOutgoing ? userAccount : getBuddyAccount();
	}

	public String textForChatLog() {
		return text;
	}

	@Override
	public String toString() {
		return "InstantMessage{" +
				"databaseId=" + databaseId +
				", chatDatabaseId=" + chatDatabaseId +
				", serverMessageId='" + serverMessageId + '\'' +
				", buddyUsername='" + buddyUsername + '\'' +
				", isOutgoing=" + isOutgoing +
				", serverTime=" + serverTime +
				", localTime=" + localTime +
				", text='" + text + '\'' +
				", buddyResourceName='" + buddyResourceName + '\'' +
				", roomName='" + roomName + '\'' +
				", errorCode=" + errorCode +
				", errorMessage='" + errorMessage + '\'' +
				", isAutoReply=" + isAutoReply +
				", isOffline=" + isOffline +
				", serverThreadId='" + serverThreadId + '\'' +
				", userAccount=" + (userAccount == null ? null : userAccount.getKey()) +
				'}';
	}

	public String getTitle() {
		BuddyAccount ba = User.getInstance().getBuddyAccountByHandleAndUserAccount(buddyUsername, userAccount);
		return ba == null ? "" : ba.getDisplay();
	}

	public int getBadgeCount() {
		return User.getInstance().getTotalUnreadChatMessageCount();
	}
}
