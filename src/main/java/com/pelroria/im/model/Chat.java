/*
 * Models a one-to-one chat and keeps its in-memory message pages, counts and draft text in step
 * with storage. Messages load lazily from MessageDataSource in pages of PAGE_SIZE and are held
 * oldest first. addMessage updates the list and counts; postOutgoing then saves the message and
 * the chat and posts CHAT_MESSAGE_POSTED, and text and file sends go through it before delivery
 * starts. The buddy and user accounts are looked up from User by buddyAccountKey on every call
 * rather than held.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.network.server.SendMessageTask;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A one-to-one chat with a buddy account: its messages (loaded a page at a time), counts and draft text.
 */
public class Chat implements PelroriaChat {
    /**
     * Number of messages in the first load and in each further load.
     */
    static final int PAGE_SIZE = 20;

    /**
     * Storage row id; it is copied to every added message, linking the message to this chat.
     */
    long databaseId;
    String buddyAccountKey;
    String lastResource;
    /**
     * messageCount counts all messages and readMessagesCount the read ones; their difference is
     * the unread count.
     */
    int messageCount;
    int readMessagesCount;
    long lastMessageLocalTime;
    /**
     * Creation time defaults to now; the setter replaces it with a stored value.
     */
    long createTimeInAbsoluteTime = System.currentTimeMillis();
    long lastDisplayedInAbsoluteTime;
    String inputText;

    List<InstantMessage> messages;
    boolean allMessagesLoaded;

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getBuddyAccountKey() {
        return buddyAccountKey;
    }

    public void setBuddyAccountKey(String buddyAccountKey) {
        this.buddyAccountKey = buddyAccountKey;
    }

    public String getLastResource() {
        return lastResource;
    }

    public void setLastResource(String lastResource) {
        this.lastResource = lastResource;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getReadMessagesCount() {
        return readMessagesCount;
    }

    public void setReadMessagesCount(int readMessagesCount) {
        this.readMessagesCount = readMessagesCount;
    }

    public long getLastMessageLocalTime() {
        return lastMessageLocalTime;
    }

    public void setLastMessageLocalTime(long lastMessageLocalTime) {
        this.lastMessageLocalTime = lastMessageLocalTime;
    }

    public long getCreateTimeInAbsoluteTime() {
        return createTimeInAbsoluteTime;
    }

    public void setCreateTimeInAbsoluteTime(long createTime) {
        this.createTimeInAbsoluteTime = createTime;
    }

    public Long getLastDisplayedInAbsoluteTime() {
        return lastDisplayedInAbsoluteTime;
    }

    public void setLastDisplayedInAbsoluteTime(long timestamp) {
        lastDisplayedInAbsoluteTime = timestamp;
    }

    public String getChatKey() {
        return buddyAccountKey;
    }

    public BuddyAccount getBuddyAccount() {
        return User.getInstance().getBuddyAccountFromKey(buddyAccountKey, true);
    }

    public UserAccount getUserAccount() {
        BuddyAccount buddy = getBuddyAccount();
        return buddy == null ? null : buddy.getUserAccount();
    }

    public Account getPeerAccount() {
        return getBuddyAccount();
    }

    public String getService() {
        return getUserAccount().getService();
    }

    public String getRoomDisplay() {
        return null;
    }

    public String getTitle() {
        return getPeerAccount().getDisplay();
    }

    public Bitmap iconForDisplay() {
        return getPeerAccount().iconForDisplay();
    }

    public Mode getModeForDisplay() {
        return getPeerAccount().getMode();
    }

    public boolean isGroupChat() {
        return false;
    }

    public boolean isP2PChat() {
        return true;
    }

    public long getLastUpdatedTime() {
        // A chat with no messages yet sorts by its creation time.
        return lastMessageLocalTime > 0 ? lastMessageLocalTime : createTimeInAbsoluteTime;
    }

    public Long getLastMessageTS() {
        return getLastUpdatedTime();
    }

    // draft text kept while the chat is not shown
    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public boolean hasInputText() {
        return TextUtils.isNotEmpty(inputText);
    }

    public void clearInputText() {
        inputText = null;
    }

    public int getUnreadMessageCount() {
        // Clamped at 0, so a read count above the total never gives a negative unread count.
        return Math.max(0, messageCount - readMessagesCount);
    }

    public void markChatRead() {
        // Only when the counts differ does it write the read count and post the unread count
        // change, so repeated calls do no work.
        if (readMessagesCount != messageCount) {
            readMessagesCount = messageCount;
            ChatDataSource.updateReadCount(this);
            NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this, this);
        }
    }

    /** the messages loaded so far, oldest first; the newest page is loaded on first use */
    public List<InstantMessage> getMessages() {
        if (messages == null) {
            // A first page shorter than PAGE_SIZE means storage holds no more: 12 stored messages
            // give a page of 12 and set allMessagesLoaded to true. Exactly 20 set it to false; the
            // next load then returns 0 and sets it to true.
            List<InstantMessage> page = MessageDataSource.loadMessages(this, 0, PAGE_SIZE);
            allMessagesLoaded = page.size() < PAGE_SIZE;
            // Wrapped as a synchronized list, so single calls such as add take the list's lock.
            messages = Collections.synchronizedList(page);
        }
        return messages;
    }

    public List<?> loadMoreMessages() {
        List<InstantMessage> loaded = getMessages();
        if (!allMessagesLoaded) {
            // The oldest loaded message is at index 0, and its database id marks where the older
            // page starts. Example: 45 stored messages load as pages of 20, 20 and 5, and the
            // third page sets allMessagesLoaded.
            long oldestId = loaded.isEmpty() ? 0 : loaded.get(0).getDatabaseId();
            List<InstantMessage> older = MessageDataSource.loadMessages(this, oldestId, PAGE_SIZE);
            allMessagesLoaded = older.size() < PAGE_SIZE;
            // Older messages go in at the front, keeping the list oldest first.
            loaded.addAll(0, older);
        }
        return loaded;
    }

    public boolean allMessagesLoaded() {
        // Forces the first page to load so the flag reflects storage.
        getMessages();
        return allMessagesLoaded;
    }

    /** adds a sent or received message to the loaded messages and the chat's counts (the caller saves and posts it) */
    public void addMessage(InstantMessage msg) {
        getMessages().add(msg);
        // The chat id is set here, before postOutgoing saves the message.
        msg.setChatDatabaseId(databaseId);
        // Only incoming messages that carry a resource name update lastResource; other messages
        // keep the previous value.
        if (msg.isIncoming() && TextUtils.isNotEmpty(msg.getBuddyResourceName())) {
            lastResource = msg.getBuddyResourceName();
        }
        messageCount++;
        if (msg.isOutgoing()) {
            // Own messages count as read at once, so sending never raises the unread count.
            // Example: 5 total and 3 read; an incoming message gives 6 and 3 (3 unread), then an
            // outgoing one gives 7 and 4 (still 3 unread).
            readMessagesCount++;
        }
        lastMessageLocalTime = msg.getLocalTime();
    }

    /**
     * The order is: add (which sets the chat id and counts), save the message, save the chat with
     * its new counts, then notify, so listeners find the stored state.
     */
    private void postOutgoing(InstantMessage msg) {
        addMessage(msg);
        MessageDataSource.saveMessage(msg);
        ChatDataSource.saveChat(this);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_MESSAGE_POSTED, this, msg);
    }

    public boolean generateMessage(String text) throws Exception {
        // An offline account throws before the message is created, so nothing is stored or shown.
        if (!getUserAccount().isOnline()) {
            throw new NotConnectedException(NotConnectedException.NOT_LOGGED_IN, getUserAccount().getKey() + " is not online");
        }
        InstantMessage msg = new InstantMessage(this, text);
        // The message is marked sending and shown before SendMessageTask runs on the background
        // thread, so the chat shows it at once.
        msg.setOutgoingMessageState(InstantMessage.OutgoingMessageState.OutgoingMessageStateSending, false);
        postOutgoing(msg);
        PelroriaIM.getInstance().runOnBackgroundThread(new SendMessageTask(msg));
        return true;
    }

    public FileTransfer sendFile(Uri fileUri) throws Exception {
        return send(new FileTransfer(this, fileUri));
    }

    public FileTransfer sendFile(File input, String fileName, int length, String mimeType) throws Exception {
        return send(new FileTransfer(this, input, fileName, length, mimeType));
    }

    private FileTransfer send(FileTransfer transfer) throws Exception {
        // The transfer is posted and stored before sending, so on failure it stays in the chat,
        // marked FILE_TRANSFER_FAILED, and the exception still reaches the caller.
        postOutgoing(transfer);
        try {
            transfer.doSend();
        } catch (Exception e) {
            transfer.updateState(FileTransfer.FILE_TRANSFER_FAILED, 0);
            throw e;
        }
        return transfer;
    }

    public InstantMessage getLatestUnreadMessage() {
        // Returns the latest incoming message only while something is unread; otherwise returns
        // null.
        return getUnreadMessageCount() > 0 ? getLastMessageFromBuddy() : null;
    }

    public InstantMessage getLastMessageFromBuddy() {
        // The list is copied first, so the backward scan works on a snapshot while other code may
        // add to the synchronized list.
        List<InstantMessage> loaded = new ArrayList<InstantMessage>(getMessages());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (loaded.get(i).isIncoming()) {
                return loaded.get(i);
            }
        }
        // When no incoming message is among the loaded pages, storage is asked for the latest one;
        // the result is null if the buddy never wrote.
        List<InstantMessage> last = MessageDataSource.loadLastMessagesFromBuddy(this, 1);
        return last.isEmpty() ? null : last.get(0);
    }

    public String getChatHeadingAsText() {
        return "Chat with " + getTitle();
    }

    public String getChatBodyAsText() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        StringBuilder body = new StringBuilder();
        // Reads the messages from storage through MessageDataSource, not from the loaded pages.
        // Each line is "[date time] sender: text", with an empty sender name when the sender
        // account is unknown.
        for (InstantMessage msg : MessageDataSource.loadMessages(this, 0, -1)) {
            Account from = msg.fromIMAccount();
            body.append('[').append(format.format(new Date(msg.getLocalTime()))).append("] ")
                    .append(from == null ? "" : from.getDisplay()).append(": ")
                    .append(msg.textForChatLog()).append('\n');
        }
        return body.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{key=" + getChatKey() + ", id=" + databaseId + ", messages=" + messageCount
                + ", read=" + readMessagesCount + "}";
    }
}
