/*
 * Records one room event: its type code, the members it concerns, the server's time and the local
 * time it was created. The factory methods set the code for each kind and stamp the local time
 * from the current clock. The no-argument constructor and the setters rebuild stored events, and
 * storage holds the member list as one comma-joined string. The member list is never null: it
 * defaults to empty, and both the constructor and the string setter turn missing input into an
 * empty list.
 */
package com.pelroria.im.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Something that happened in a chat room: members added ('a') or left ('r'), the user joined ('j'),
 * the room ended ('e') or was closed when the account went offline ('c').
 */
public class ChatRoomEvent implements LocalTimeEnabled {

    private long databaseId;
    private long chatDatabaseId;
    private char type;
    /**
     * A shared empty list by default; events without members (join, end, close) keep it.
     */
    private List<String> buddyUsernames = Collections.emptyList();
    private long serverTime;
    private long localTime;
    private String roomName;
    private UserAccount userAccount;

    public ChatRoomEvent() {
    }

    /**
     * Package-private, so GroupChat can create the 'c' event, which has no factory method.
     */
    ChatRoomEvent(char type, UserAccount account, String room, List<String> usernames, long serverTime) {
        this.type = type;
        this.userAccount = account;
        this.roomName = room;
        if (usernames != null) {
            buddyUsernames = usernames;
        }
        this.serverTime = serverTime;
        // Local time is when this object is created, not when the server saw the event; GroupChat
        // orders chat rows by it.
        this.localTime = System.currentTimeMillis();
    }

    public static ChatRoomEvent createChatRoomEventMembersAdded(UserAccount account, String room, List<String> usernames, long serverTime) {
        return new ChatRoomEvent('a', account, room, usernames, serverTime);
    }

    public static ChatRoomEvent createChatRoomEventMembersLeft(UserAccount account, String room, List<String> usernames, long serverTime) {
        return new ChatRoomEvent('r', account, room, usernames, serverTime);
    }

    public static ChatRoomEvent createChatRoomEventJoined(UserAccount account, String room, long serverTime) {
        return new ChatRoomEvent('j', account, room, null, serverTime);
    }

    public static ChatRoomEvent createChatRoomEventEnded(UserAccount account, String room, long serverTime) {
        return new ChatRoomEvent('e', account, room, null, serverTime);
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

    public char getType() {
        return type;
    }

    public void setType(char type) {
        this.type = type;
    }

    public String getTypeAsString() {
        return String.valueOf(type);
    }

    public List<String> getBuddyUsernames() {
        return buddyUsernames;
    }

    public String getBuddyUsernamesAppendedAsString() {
        // Example: [ann, bo] gives "ann,bo", and an empty list gives "".
        return TextUtils.join(",", buddyUsernames);
    }

    /**
     * The inverse of the join: "ann,bo" gives [ann, bo], while null or "" gives the empty list
     * rather than a list holding one empty name.
     */
    public void setBuddyUsernamesAppendedAsString(String usernames) {
        buddyUsernames = TextUtils.isEmpty(usernames) ? Collections.<String>emptyList()
                : new ArrayList<String>(Arrays.asList(usernames.split(",")));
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

    public String getRoomName() {
        return roomName;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    @Override
    public String toString() {
        return "ChatRoomEvent{type=" + type + ", room='" + roomName + "', usernames=" + buddyUsernames
                + ", chatDatabaseId=" + chatDatabaseId + ", serverTime=" + serverTime + "}";
    }
}
