/*
 * Feeds a list view with the rows of one chat. Each row is a message item built from one of the
 * chat's instant messages or room events, with timestamp rows inserted between them. The item list
 * is rebuilt in full on the UI thread from the constructor and from loadMoreMessages, while
 * messagePosted appends single items, and every addition notifies the list. While the chat still
 * has older messages to load, position 0 is kept for a load-more row and every item shifts down by
 * one, so getCount, getItem and isLoadMoreButtonPosition must agree on that offset.
 */
package com.pelroria.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.view.MessageItem;
import com.pelroria.im.view.MessageItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * Display time of the last inserted timestamp row. It is reset to 0 on each rebuild, so the
     * first dated item of a rebuild always gets a timestamp row.
     */
    private long lastTimestamp = 0L;

    private LayoutInflater inflater;
    private List<MessageItem> messageItems;
    private Chat chat;

    public MessageAdapter(Chat chat, LayoutInflater inf) {
        this.chat = chat;
        this.inflater = inf;
        // Group chats supply one list that mixes room events and messages in local-time order;
        // other chats supply only messages.
        List sourceList = chat.isGroupChat() ?
                ((GroupChat) chat).getChatRoomEventItemsAndMessagesSortedByLocalTime() : chat.getMessages();
        updateMessageItems(sourceList);
    }

    public void loadMoreMessages() {
        final MessageAdapter thiz = this;
        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole item list is rebuilt from what the chat returns, not merged with the
                // current items.
                List sourceList = chat.loadMoreMessages();
                updateMessageItems(sourceList);
                thiz.notifyDataSetChanged();
            }
        });
    }

    /**
     * The rebuild is posted to the UI thread, so messageItems can still be null right after
     * construction; getCount and getItem guard for that.
     */
    private void updateMessageItems(final List sourceList) {
        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doUpdateMessageItems(sourceList);
            }
        });
    }

    private void doUpdateMessageItems(List sourceList) {
        // A fresh list replaces the old one rather than being cleared in place, and each add below
        // calls notifyDataSetChanged.
        messageItems = Collections.synchronizedList(new ArrayList<MessageItem>(sourceList.size()));
        lastTimestamp = 0L;
        // Holds the source list's lock for the whole loop, so code that locks the same list cannot
        // change it midway.
        synchronized (sourceList) {
            for (Object obj : sourceList) {
                if (obj instanceof InstantMessage) {
                    addItemWithDateTimeCheck(new MessageItem((InstantMessage) obj));
                }
                else {
                    // Anything that is not an InstantMessage is cast to ChatRoomEventItemDerived,
                    // so the source list must hold only these two types.
                    addItemWithDateTimeCheck(new MessageItem((ChatRoomEventItemDerived) obj));
                }
            }
        }
    }

    @Override
    public boolean isEnabled(int i) {
        // No row is selectable or clickable.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        if (messageItems != null) {
            // Example: 3 items with older messages still unloaded give a count of 4, the extra row
            // being the load-more row at position 0.
            return messageItems.size() + (this.chat.allMessagesLoaded() ? 0 : 1);
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (messageItems != null && !isLoadMoreButtonPosition(i)) {
            if (!chat.allMessagesLoaded()) {
                // Skips the load-more row: while it is shown, position 1 maps to item 0, and
                // position 0 itself returns null above.
                i -= 1;
            }
            return messageItems.get(i);
        }
        return null;
    }

    private boolean isLoadMoreButtonPosition(int pos) {
        return !chat.allMessagesLoaded() && pos == 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        MessageItemView v;
        // Reuses the recycled view only if it is a MessageItemView; otherwise it inflates a new
        // one without attaching it to the parent.
        if (view != null && view instanceof MessageItemView) {
            v = (MessageItemView) view;
        } else {
            v = (MessageItemView) inflater.inflate(R.layout.view_messageitem, parent, false);
        }
        v.bind((MessageItem) getItem(i));
        return v;
    }

    /**
     * Appends one item after the existing ones on the UI thread, with the same timestamp check
     * against the last timestamp row.
     */
    public void messagePosted(final MessageItem item) {
        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addItemWithDateTimeCheck(item);
            }
        });
    }

    private void addItemWithDateTimeCheck(MessageItem item) {
        // Divider and timestamp items are added as they are, so they never trigger another
        // timestamp row.
        if (!item.isDateDivider() && !item.isTimestamp()) {
            checkAddDateAndTimestamp(item);
        }
        messageItems.add(item);
        notifyDataSetChanged();
    }

    private void checkAddDateAndTimestamp(MessageItem item) {
        long ts = item.getTimestampForDisplayPurposes();
        // Items with no positive display time never get a timestamp row and leave lastTimestamp
        // unchanged.
        if (ts > 0) {
            // The gap is measured from the last timestamp row, not from the previous message. With
            // a row at t, messages at t+2 min and t+4 min add a row only before the second one
            // (240000 > 180000).
            long diff = ts - lastTimestamp;
            // insert a timestamp item when more than three minutes have passed
            if (diff > 180000L) {
                messageItems.add(new MessageItem(ts));
                lastTimestamp = ts;
            }
        }
    }
}
