/*
 * Holds one row of a chat transcript: an instant message, normal or error, a time label, a date
 * divider, a mode change for a buddy account, or a chat room event. Each constructor fills one
 * kind, and the is methods find the kind by testing fields for null or zero.
 */
package com.pelroria.im.view;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;

import java.util.Date;

public class MessageItem {

	/**
	 * Zero means unset, so a label at epoch time 0 would not be seen as a timestamp or date.
	 */
	long labelTimeStamp;
	long labelDate;
	
	InstantMessage message;
	ChatRoomEventItemDerived chatRoomEvent;
	
	Mode modeChange;
	long modeChangeTimeStamp;
	BuddyAccount modeForBuddyAccount;
	
	public MessageItem(InstantMessage msg) {
		this.message = msg;
	}
	public MessageItem(long timestamp) {
		labelTimeStamp = timestamp;
	}
	
	public MessageItem(Mode mode, long timestamp, BuddyAccount buddyAccount) {
		modeChange = mode;
		modeChangeTimeStamp = timestamp;
		modeForBuddyAccount = buddyAccount;
	}
	
	public MessageItem(ChatRoomEventItemDerived ev) {
		chatRoomEvent = ev;
	}
	
	public boolean isError() {
		return message != null && message.isError();
	}
	
	public boolean isNormalMessage() {
		return message != null && !message.isError();
	}

	public boolean isTimestamp() {
		return labelTimeStamp != 0;
	}
	
	public boolean isDateDivider() {
		return labelDate != 0;
	}	
	
	public boolean isModeChange() {
		return modeChange != null;
	}	
	
	public Date getLabelDate() {
		return labelDate == 0L ? null : new Date(labelDate);
	}
	
	public Date getLabelTimestamp() {
		return labelTimeStamp == 0L ? null : new Date(labelTimeStamp);
	}	
	
	public BuddyAccount getBuddyAccountForModeChange() {
		return modeForBuddyAccount;
	}
	
	public Mode getModeChange() {
		return modeChange;
	}
	
	public boolean isChatRoomEvent() {
		return chatRoomEvent != null;
	}
	
	/**
	 * Needs a message item; for example error code 5 with text "timeout" gives "[Error 5 ]
	 * timeout".
	 */
	public String getErrorMessage() {
		return "[Error " + message.getErrorCode() + " ] " + message.getErrorMessage();
	}

	public InstantMessage getMessage() {
		return message;
	}
	
	public ChatRoomEventItemDerived getChatRoomEvent() {
		return chatRoomEvent;
	}
	
	/**
	 * Uses the first that applies: message server time, event server time, mode change time, date
	 * label, then timestamp label.
	 */
	public long getTimestampForDisplayPurposes() {
		return message != null ? message.getServerTime() : chatRoomEvent != null ? chatRoomEvent.getServerTime() : isModeChange() ? modeChangeTimeStamp : isDateDivider() ? labelDate : labelTimeStamp;
	}
}
