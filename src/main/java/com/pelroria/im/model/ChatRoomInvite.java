/*
 * Represents a pending invitation to a chat room as both an Account and a chat entry. Most display
 * and presence queries go to the inviter's buddy account, which is looked up through User on every
 * call. State changes made through setInvitationState are reported to User.updateInvitation, and
 * only when the state actually differs. decline moves the invite to DENIED once the server reports
 * the deny as sent, while accept changes no state itself. The invite is persisted through
 * Externalizable as a string-keyed HashMap, with the user account stored by key and resolved again
 * through User on read.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;

import com.pelroria.im.network.server.Server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * pending invite to join a chat room
 * <p>
 * this can be handled by either accepting the invite or by declining it
 */
public class ChatRoomInvite implements Account, PelroriaChat, Externalizable {
    private final static long serialVersionUID = 1L;
    private final static String LOG_TAG = ChatRoomInvite.class.getName();

    private long databaseId;
    private UserAccount userAccount;
    private String buddyUsername;
    private String roomName;
    private String token;
    private String invitationMessage;
    private InvitationState state;
    private long localTimestamp;

    /**
     * Lazily built caches that are rebuilt on first use after construction or readExternal. They
     * are derived from userAccount, roomName, token, invitationMessage and localTimestamp, so
     * changing those fields after first use does not update them.
     */
    private transient InstantMessage inviteAsMessage;
    private transient String inviteKey;

    /**
     * Externalizable needs a public no-argument constructor. All persisted fields are then filled
     * by readExternal.
     */
    public ChatRoomInvite() {
        // for deserialiser
    }

    /**
     * A new invite starts in INVITATION_UNINITIALIZED with the current clock time. databaseId
     * stays 0 until setDatabaseId is called.
     */
    public ChatRoomInvite( UserAccount account, String inviterHandle, String chatRoomName, String invitationMessage, String token ) {
        super();
        this.userAccount = account;
        this.buddyUsername = inviterHandle;
        this.roomName = chatRoomName;
        this.invitationMessage = invitationMessage;
        this.token = token;
        this.state = InvitationState.INVITATION_UNINITIALIZED;
        this.localTimestamp = System.currentTimeMillis();
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public void setInvitationMessage(String invitationMessage) {
        this.invitationMessage = invitationMessage;
    }

    public String getInvitationMessage() {
        return this.invitationMessage;
    }

    public String getToken() {
        return token;
    }

    public void setToken( String token ) {
        this.token = token;
    }

    public String getFrom() {
        return this.buddyUsername;
    }

    public void setBuddyUsername( String buddyUsername ) {
        this.buddyUsername = buddyUsername;
    }

    public String getRoomName() {
        return this.roomName;
    }

    public void setRoomName( String roomName ) {
        this.roomName = roomName;
    }

    /* PelroriaChat/Account interface */

    @Override
    public long getLastUpdatedTime() {
        return localTimestamp;
    }

    public long getLocalTime() {
        return localTimestamp;
    }

    public void setLocalTime( long localTime ) {
        this.localTimestamp = localTime;
    }

    public InvitationState getInvitationState() {
        return state;
    }

    /**
     * Only a real change is stored and reported. Calling this twice with DENIED triggers a single
     * updateInvitation call.
     */
    public void setInvitationState( InvitationState state ) {
        if ( this.state != state ) {
            this.state = state;
            User.getInstance().updateInvitation( this );
        }
    }

    /* PelroriaChat interface */

    @Override
    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * Replaces the account with whatever User returns for the key. A chat key that was already
     * cached still holds the old account key.
     */
    public void setUserAccountKey(String accountKey) {
        userAccount = User.getInstance().getAccount(accountKey);
    }

    /**
     * Looked up on each call rather than stored, so every delegating Account method below reads
     * User's current record for the inviter.
     */
    public BuddyAccount getBuddyAccount() {
        return User.getInstance().getBuddyAccountByHandleAndUserAccount(buddyUsername, userAccount, true);
    }

    /**
     * Accepted, accept-failed and denied count as handled. UNINITIALIZED, UNANSWERED and
     * ACCEPT_PENDING leave the invite open, and that decides the unread count and the latest
     * message.
     */
    public boolean isHandled() {
        return ( state == InvitationState.INVITATION_ACCEPTED ) ||
                ( state == InvitationState.INVITATION_ACCEPT_FAILED ) ||
                ( state == InvitationState.INVITATION_DENIED );
    }

    public boolean accept() {
        return Server.getInstance().acceptChatRoomInvite(this);
    }

    /**
     * The state becomes DENIED only when the server call returns true. On false the invite keeps
     * its current state and stays open.
     */
    public boolean decline() {
        boolean sent = Server.getInstance().denyChatRoomInvite(this);
        if ( sent ) {
            setInvitationState( ChatRoomInvite.InvitationState.INVITATION_DENIED );
        }
        return sent;
    }

    /* Account interface passthrough */

    @Override
    public String getUsername() {
        // Returns the inviter's handle, not the room name.
        return buddyUsername;
    }

    @Override
    public String getUsernameForDisplay() {
        // this is the inviter's handle display, and does not do group chat-specific display
        return getBuddyAccount().getUsernameForDisplay();
    }

    /**
     * Uses the chat key, so the invite has the same identity whether it is treated as an Account
     * or as a chat.
     */
    @Override
    public String getKey() {
        return getChatKey();
    }

    @Override
    public String getService() {
        return userAccount.getService();
    }

    @Override
    public String getNickname() {
        return getBuddyAccount().getNickname();
    }

    @Override
    public String getStatusMessage() {
        return getBuddyAccount().getStatusMessage();
    }

    @Override
    public String getDisplay() {
        return getBuddyAccount().getDisplay();
    }

    @Override
    public boolean isOnline() {
        return getBuddyAccount().isOnline();
    }

    @Override
    public boolean isIdle() {
        return getBuddyAccount().isIdle();
    }

    @Override
    public boolean isMobile() {
        return getBuddyAccount().isMobile();
    }

    @Override
    public boolean isBlocked() {
        return getBuddyAccount().isBlocked();
    }

    @Override
    public boolean isXMPP() {
        return getBuddyAccount().isXMPP();
    }

    @Override
    public boolean isJabber() {
        return getBuddyAccount().isJabber();
    }

    @Override
    public boolean isAIM() {
        return getBuddyAccount().isAIM();
    }

    @Override
    public boolean isFBIM() {
        return getBuddyAccount().isFBIM();
    }

    @Override
    public boolean isAddressBookObject() {
        return false;
    }

    @Override
    public Mode getMode() {
        return getBuddyAccount().getMode();
    }

    @Override
    public android.graphics.Bitmap iconForDisplay() {
        // Returns null when User finds no buddy account. The account is looked up twice here.
        return getBuddyAccount() == null ? null : getBuddyAccount().iconForDisplay();
    }

    @Override
    public String getIconCacheKey() {
        return getBuddyAccount().getIconCacheKey();
    }

    /* PelroriaChat */

    @Override
    public String getTitle() {
        return getBuddyAccount().getDisplay();
    }

    @Override
    public String getChatKey() {
        // Built once from the account key and the token. For example, account key "acct" and token
        // "t1" give "acct|i|t1".
        if ( inviteKey == null ) {
            inviteKey = this.userAccount.getKey() + "|i|" + token;
        }
        return inviteKey;
    }

    @Override
    public String getRoomDisplay() {
        return GroupChat.displayableRoomName(roomName, userAccount);
    }

    @Override
    public Mode getModeForDisplay() {
        return getBuddyAccount().getMode();
    }

    @Override
    public int getMessageCount() {
        // The invite itself is the chat's only message, so this is 1 even after the invite is
        // handled, although the unread count drops to 0.
        return 1;
    }

    /**
     * Wraps the invite as a message to the room, from the inviter, at localTimestamp. The text is
     * the invitation message, or "..." when that message is null.
     */
    private InstantMessage getInviteAsMessage() {
        if ( inviteAsMessage == null ) {
            inviteAsMessage = new InstantMessage(
                userAccount,
                roomName,
                false,
                localTimestamp,
                (invitationMessage == null) ? "..." : invitationMessage );
            inviteAsMessage.setBuddyUsername(buddyUsername);
        }
        return inviteAsMessage;
    }

    @Override
    public int getUnreadMessageCount() {
        // 1 while the invite is open and 0 once isHandled is true.
        return isHandled() ? 0 : 1;
    }

    @Override
    public InstantMessage getLatestUnreadMessage() {
        return isHandled() ? null : getInviteAsMessage();
    }

    @Override
    public InstantMessage getLastMessageFromBuddy() {
        // Same as the latest unread message, so this is null once the invite is handled.
        return getLatestUnreadMessage();
    }

    @Override
    public boolean isP2PChat() {
        return false;
    }

    @Override
    public boolean isGroupChat() {
        return true;
    }

    @Override
    public Account getPeerAccount() {
        // The invite acts as its own peer account, so Account calls on the peer reach the
        // passthroughs above.
        return this;
    }

    /**
     * Two invites are equal when inviter, room, token and user account match. Message, state,
     * timestamp and databaseId are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatRoomInvite)) return false;

        ChatRoomInvite that = (ChatRoomInvite) o;

        if (buddyUsername != null ? !buddyUsername.equals(that.buddyUsername) : that.buddyUsername != null)
            return false;
        if (roomName != null ? !roomName.equals(that.roomName) : that.roomName != null) return false;
        if (token != null ? !token.equals(that.token) : that.token != null) return false;
        if (userAccount != null ? !userAccount.equals(that.userAccount) : that.userAccount != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal invites always hash the same.
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (buddyUsername != null ? buddyUsername.hashCode() : 0);
        result = 31 * result + (userAccount != null ? userAccount.hashCode() : 0);
        result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChatRoomInvite{" +
                "userAccount=" + userAccount +
                ", buddyUsername='" + buddyUsername + '\'' +
                ", roomName='" + roomName + '\'' +
                ", token='" + token + '\'' +
                ", invitationMessage='" + invitationMessage + '\'' +
                ", localTimestamp=" + localTimestamp +
                ", state=" + state +
                '}';
    }

    /**
     * Keys must match those written by writeExternal. A missing "time" or "state" fails on
     * unboxing, and an unknown state code throws IllegalArgumentException. databaseId is not
     * persisted and stays 0.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        HashMap<String, Object> map = (HashMap<String, Object>) in.readObject();

        this.invitationMessage = (String) map.get("msg");
        this.token = (String) map.get("token");
        this.buddyUsername = (String) map.get("buddy");
        this.localTimestamp = (Long) map.get("time");
        // The account is resolved from its stored key and created if User does not have it yet.
        this.userAccount = User.getInstance().getOrCreateAccount((String) map.get("userAccount"));
        this.roomName = (String) map.get("room");
        int stateValue = (Integer) map.get("state");
        this.state = InvitationState.fromIntValue(stateValue);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Sized for the seven entries below. userAccount and state must be non-null here because
        // their getters are called.
        HashMap<String, Object> map = new HashMap<String, Object>(7);

        map.put("msg", invitationMessage);
        map.put("token", token);
        map.put("buddy", buddyUsername);
        map.put("time", localTimestamp);
        map.put("userAccount", userAccount.getKey());
        map.put("room", roomName);
        map.put("state", state.getIntValue());

        out.writeObject(map);
    }

    /**
     * The integer codes are what gets persisted, so fromIntValue has to map the same numbers back.
     */
    public enum InvitationState {
        INVITATION_UNINITIALIZED(0),
        INVITATION_UNANSWERED(1),
        INVITATION_ACCEPT_PENDING(2),
        INVITATION_ACCEPTED(3),
        INVITATION_DENIED(4),
        INVITATION_ACCEPT_FAILED(5);

        int state;

        InvitationState(int state) {
            this.state = state;
        }

        public  int getIntValue() {
            return this.state;
        }

        /**
         * convert integer value for invitation state to enum value
         * @param value integer
         * @return enum
         */
        public static InvitationState fromIntValue(int value) {
            InvitationState state;
            // For example, 3 gives INVITATION_ACCEPTED. Any value outside 0 to 5 throws.
            switch (value) {
                case 0: state = INVITATION_UNINITIALIZED; break;
                case 1: state = INVITATION_UNANSWERED; break;
                case 2: state = INVITATION_ACCEPT_PENDING; break;
                case 3: state = INVITATION_ACCEPTED; break;
                case 4: state = INVITATION_DENIED; break;
                case 5: state = INVITATION_ACCEPT_FAILED; break;
                default: throw new IllegalArgumentException("invalid state value: "  + value);
            }

            return state;
        }
    }
}
