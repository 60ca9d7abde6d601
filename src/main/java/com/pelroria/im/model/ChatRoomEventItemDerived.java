package com.pelroria.im.model;

/**
 * One row of a chat room event in a chat: the event for a single member (or for the room).
 */
public class ChatRoomEventItemDerived implements LocalTimeEnabled {

    private final ChatRoomEvent event;
    private final String buddyUsername;
    private final UserAccount userAccount;

    public ChatRoomEventItemDerived(ChatRoomEvent event, String buddyUsername, UserAccount userAccount) {
        this.event = event;
        this.buddyUsername = buddyUsername;
        this.userAccount = userAccount;
    }

    public char getChatRoomEventType() {
        return event.getType();
    }

    public BuddyAccount getBuddyAccount() {
        return buddyUsername == null ? null : User.getInstance().getBuddyAccountByHandleAndUserAccount(buddyUsername, userAccount, true);
    }

    public long getServerTime() {
        return event.getServerTime();
    }

    public long getLocalTime() {
        return event.getLocalTime();
    }
}
