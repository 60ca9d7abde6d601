/*
 * Adapts a GroupChat to the Account interface so a room can stand where a peer account is
 * expected. Username, display name, key and service come from the room, and the protocol checks
 * ask the chat's user account. Mode is available while the user is in the room and offline
 * otherwise. Nickname, status message and icon are null, and idle, mobile, blocked and
 * address-book checks are false.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;

/**
 * The room of a group chat seen as the chat's peer account: its name, and available while the user is in it.
 */
public class GroupChatAccount implements Account {

    private final GroupChat chat;

    public GroupChatAccount(GroupChat chat) {
        this.chat = chat;
    }

    public String getUsername() {
        return chat.getRoom();
    }

    public String getUsernameForDisplay() {
        return getDisplay();
    }

    public String getNickname() {
        return null;
    }

    public String getDisplay() {
        return chat.getRoomDisplay();
    }

    public String getKey() {
        return chat.getChatKey();
    }

    public String getService() {
        return chat.getService();
    }

    public Mode getMode() {
        return chat.isInRoom() ? Mode.MODE_AVAILABLE : Mode.MODE_OFFLINE;
    }

    public boolean isOnline() {
        return chat.isInRoom();
    }

    public String getStatusMessage() {
        return null;
    }

    public Bitmap iconForDisplay() {
        return null;
    }

    /**
     * The "img.room." prefix keeps room icon keys apart from UserAccount keys, which start "img."
     * followed by the service.
     */
    public String getIconCacheKey() {
        return "img.room." + getKey();
    }

    public boolean isXMPP() {
        return chat.getUserAccount().isXMPP();
    }

    public boolean isJabber() {
        return chat.getUserAccount().isJabber();
    }

    public boolean isAIM() {
        return chat.getUserAccount().isAIM();
    }

    public boolean isFBIM() {
        return chat.getUserAccount().isFBIM();
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isMobile() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

    public boolean isAddressBookObject() {
        return false;
    }
}
