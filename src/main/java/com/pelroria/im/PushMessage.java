/*
 * Builds a notification message from a push Intent's string extras and picks its title and text by
 * kind. fromIntent reads the sender, body, badge count, contact key, account and chat room. It
 * then sets the kind: an account marks a disconnect, otherwise a chat room marks an invite,
 * otherwise it is an instant message.
 */
package com.pelroria.im;

import android.content.Intent;

import com.pelroria.im.util.Log;

public class PushMessage implements NotificationMessage 
{
	
	 static final String LOG_TAG = "PushMessage";
	 
	 static final int PUSH_MESSAGE_TYPE_IM = 1;
	 static final int PUSH_MESSAGE_TYPE_ACCOUNT_DISCONNECTED = 2;
	 static final int PUSH_MESSAGE_TYPE_CHATROOM_INVITE = 3;
	 
	 int badgeCount;
	 String from;
	 String body;
	 String contactKey;
	 String account;
	 String chatRoom;
	 int pushMessageType;
	 
	 static PushMessage fromIntent(Intent intent)
	 {
		 // Every field is read from the intent's extras as a String, so the intent must carry
		 // extras.
		 String from = intent.getExtras().getString("fr");
		 String message = intent.getExtras().getString("msg");
		 PushMessage msg = new PushMessage();
		 msg.from = from;
		 msg.body = message;
		 String bdgCount = intent.getExtras().getString("bdgCnt");
		 // The badge count arrives as text: "5" gives 5, while a missing or non-numeric value
		 // throws, is logged, and leaves badgeCount at 0.
		 try
		 {
			 msg.badgeCount = Integer.parseInt(bdgCount);
		 }
		 catch (Exception e)
		 {
			 Log.e(LOG_TAG, "Exception while parsing badgecount param from intent " + bdgCount, e);
		 }
		 
		 msg.contactKey = intent.getExtras().getString("ctk");
		 msg.account = intent.getExtras().getString("acct");
		 msg.chatRoom = intent.getExtras().getString("cr");
		 // The account is tested first, so a message with both an account and a chat room counts
		 // as a disconnect.
		 if (msg.account != null)
		 {
			 msg.pushMessageType = PUSH_MESSAGE_TYPE_ACCOUNT_DISCONNECTED;
		 }
		 else if (msg.chatRoom != null)
		 {
			 msg.pushMessageType = PUSH_MESSAGE_TYPE_CHATROOM_INVITE;
		 }
		 else
		 {
			 msg.pushMessageType = PUSH_MESSAGE_TYPE_IM;
		 }
		 return msg;
	 }
	 
	 public String toString()
	 {
		 StringBuilder builder = new StringBuilder();
		 builder.append("PushMessage [from=");
		 builder.append(from).append("],");
		 builder.append("[badgeCount=").append(badgeCount).append("] ,");
		 builder.append("[contactKey=").append(contactKey).append("] ,");
		 builder.append("[account=").append(account);
		 return builder.toString();
	 }

		@Override
		public String getTitle()
		{
			String title;
			if (pushMessageType == PUSH_MESSAGE_TYPE_CHATROOM_INVITE)
			{
				// For sender "a" and room "r" this gives "ChatRoom Invite from a room r".
				title = "ChatRoom Invite from " + from + " room " +  chatRoom;
			}
			else if (pushMessageType == PUSH_MESSAGE_TYPE_ACCOUNT_DISCONNECTED)
			{
				title = account;
			}
			else
			{
				title = from;
			}
			return title;
		}

		@Override
		public CharSequence getText()
		{
			CharSequence text;
			if (pushMessageType == PUSH_MESSAGE_TYPE_IM)
			{
				text = body;
			}
			else if (pushMessageType == PUSH_MESSAGE_TYPE_ACCOUNT_DISCONNECTED)
			{
				text = "Disconnected";
			}
			else
			{
				// Chat room invites have no text; their details are all in the title.
				text = "";
			}
			return text;
		}

		@Override
		public int getBadgeCount()
		{
			return badgeCount;
		}
	 
	 
}
