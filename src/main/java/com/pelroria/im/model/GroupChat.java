/*
 * Extends Chat for a room. The chat key is "accountKey|room"; the room and the user account are
 * parsed from it on each call, and the peer is a lazily built GroupChatAccount. Membership comes
 * from replaying room events: loadEvents reads the stored events once and apply folds each into
 * the participant set and the inRoom flag. addChatRoomEvent applies new events without applying a
 * stored one twice. Messages and event rows are merged by local time for display.
 */
package com.pelroria.im.model;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.storage.ChatRoomEventDataSource;
import com.pelroria.im.storage.MessageDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A chat in a room, keyed "accountKey|room". Its members and whether the user is in the room
 * follow the room events it receives (and has stored).
 */
public class GroupChat extends Chat {

    /**
     * Everything before the first '|' is the account key; everything after it is the room.
     */
    String roomKey;
    private List<ChatRoomEvent> events;
    /**
     * Insertion ordered, with no duplicates: a member added twice appears once, in the position
     * where it was first added.
     */
    private final Set<String> participants = new LinkedHashSet<String>();
    /**
     * Valid only after loadEvents has run; read it through isInRoom.
     */
    private boolean inRoom;
    private GroupChatAccount groupChatAccount;

    public static String displayableRoomName(String room, UserAccount account) {
        if (room == null) {
            return "";
        }
        int at = room.indexOf('@');
        // Example: "team@rooms" gives "team"; a name with no '@', or one that starts with it, is
        // returned whole.
        return at > 0 ? room.substring(0, at) : room;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public void setChatRoomKeyFromRoom(String room, UserAccount account) {
        roomKey = account.getKey() + "|" + room;
    }

    @Override
    public String getChatKey() {
        return roomKey;
    }

    public String getRoom() {
        return roomKey.substring(roomKey.indexOf('|') + 1);
    }

    public String getRoomShortName() {
        return displayableRoomName(getRoom(), getUserAccount());
    }

    public String getRoomServer() {
        String room = getRoom();
        int at = room.indexOf('@');
        // "team@rooms" gives "rooms"; without '@' the result is null.
        return at > 0 ? room.substring(at + 1) : null;
    }

    @Override
    public UserAccount getUserAccount() {
        return User.getInstance().getAccount(roomKey.substring(0, roomKey.indexOf('|')));
    }

    @Override
    public BuddyAccount getBuddyAccount() {
        // A room has no single buddy; getPeerAccount returns the group account instead.
        return null;
    }

    public GroupChatAccount getGroupChatAccount() {
        if (groupChatAccount == null) {
            groupChatAccount = new GroupChatAccount(this);
        }
        return groupChatAccount;
    }

    @Override
    public Account getPeerAccount() {
        return getGroupChatAccount();
    }

    @Override
    public String getRoomDisplay() {
        return displayableRoomName(getRoom(), getUserAccount());
    }

    @Override
    public boolean isGroupChat() {
        return true;
    }

    @Override
    public boolean isP2PChat() {
        return false;
    }

    public boolean isInRoom() {
        loadEvents();
        return inRoom;
    }

    public boolean isLeaveAvailable() {
        return isInRoom();
    }

    public boolean isRejoinAvailable() {
        UserAccount account = getUserAccount();
        // Rejoining needs the room to be left and the account to be online; a missing account
        // counts as unavailable.
        return !isInRoom() && account != null && account.isOnline();
    }

    public int getParticipantCount() {
        loadEvents();
        return participants.size();
    }

    public List<BuddyAccount> getChatParticipants() {
        loadEvents();
        List<BuddyAccount> buddies = new ArrayList<BuddyAccount>(participants.size());
        for (String username : participants) {
            // Each stored handle is resolved through User for this room's account.
            buddies.add(User.getInstance().getBuddyAccountByHandleAndUserAccount(username, getUserAccount(), true));
        }
        return buddies;
    }

    private void loadEvents() {
        // A null events list means nothing is loaded yet. The replay runs only once, so later
        // events must arrive through addChatRoomEvent.
        if (events == null) {
            events = new ArrayList<ChatRoomEvent>();
            for (ChatRoomEvent event : ChatRoomEventDataSource.loadChatRoomEvents(this)) {
                apply(event);
            }
        }
    }

    private void apply(ChatRoomEvent event) {
        events.add(event);
        // Order matters: 'a' then 'r' for the same member leaves that member out, and 'e' or 'c'
        // wipes the member set. A type with no case is recorded but changes nothing.
        switch (event.getType()) {
            case 'a':
                participants.addAll(event.getBuddyUsernames());
                break;
            case 'r':
                participants.removeAll(event.getBuddyUsernames());
                break;
            case 'j':
                inRoom = true;
                break;
            case 'e':
            case 'c':
                inRoom = false;
                participants.clear();
                break;
        }
    }

    private List<ChatRoomEventItemDerived> itemsOf(ChatRoomEvent event) {
        List<ChatRoomEventItemDerived> items = new ArrayList<ChatRoomEventItemDerived>();
        // An event without members still yields one row, for the room as a whole, with no buddy.
        if (event.getBuddyUsernames().isEmpty()) {
            items.add(new ChatRoomEventItemDerived(event, null, getUserAccount()));
        }
        for (String username : event.getBuddyUsernames()) {
            items.add(new ChatRoomEventItemDerived(event, username, getUserAccount()));
        }
        return items;
    }

    /** applies a room event (stored by the caller, or not yet) to the members; returns its chat rows */
    public List<ChatRoomEventItemDerived> addChatRoomEvent(ChatRoomEvent event) {
        boolean loaded = events != null;
        loadEvents();
        // If events were not loaded before this call, loadEvents has just replayed storage, which
        // already holds any stored event (database id above 0), so applying it again would count
        // it twice. Example: stored event 7 arriving before loading is replayed once and not
        // applied here; if events were already loaded, it is applied here.
        if (loaded || event.getDatabaseId() <= 0) {
            apply(event);
        }
        return itemsOf(event);
    }

    public void disconnectedOnUserOffline() {
        if (isInRoom()) {
            // The 'c' event is saved first and then applied; isInRoom has already loaded the
            // events, so addChatRoomEvent applies it in memory.
            ChatRoomEvent closed = new ChatRoomEvent('c', getUserAccount(), getRoom(), null, System.currentTimeMillis());
            closed.setChatDatabaseId(databaseId);
            ChatRoomEventDataSource.saveEvent(closed);
            for (ChatRoomEventItemDerived item : addChatRoomEvent(closed)) {
                NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_ROOM_EVENT, this, item);
            }
            // One CHAT_ROOM_EVENT is posted per row, then one room state change.
            NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_ROOM_STATE_CHANGE, this);
        }
    }

    public List<Object> getChatRoomEventItemsAndMessagesSortedByLocalTime() {
        loadEvents();
        // Only the loaded message pages are merged, but every event is; loading more pages adds
        // older messages to the merge.
        List<Object> items = new ArrayList<Object>(getMessages());
        for (ChatRoomEvent event : events) {
            items.addAll(itemsOf(event));
        }
        Collections.sort(items, LocalTimeEnabled.COMPARATOR_EARLIEST_FIRST);
        return Collections.synchronizedList(items);
    }

    @Override
    public List<?> loadMoreMessages() {
        super.loadMoreMessages();
        return getChatRoomEventItemsAndMessagesSortedByLocalTime();
    }

    public void deleteAllMessages() {
        MessageDataSource.removeMessagesForChat(databaseId);
        ChatRoomEventDataSource.removeEvents(this);
        // An empty list with allMessagesLoaded set to true stops getMessages and loadMoreMessages
        // from reading storage again.
        messages = Collections.synchronizedList(new ArrayList<InstantMessage>());
        allMessagesLoaded = true;
        // Loading before clearing keeps events non-null, so a later loadEvents does not replay
        // storage; participants and inRoom keep their current values.
        loadEvents();
        events.clear();
        messageCount = 0;
        readMessagesCount = 0;
        // Stores the zeroed counts.
        ChatDataSource.saveChat(this);
    }
}
