/*
 * Builds the chat list rows from User's open group chat invitations and viewable chats, and binds
 * each row to a heading view or a chat view. refreshChats builds a complete new row list and swaps
 * it in before notifying the list, so the list always reads a whole snapshot. getItemViewType and
 * isEnabled tell headings from chats by their type, and getView relies on that split to reuse a
 * recycled view of the matching kind.
 */
package com.pelroria.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelroria.im.R;
import com.pelroria.im.model.PelroriaChat;
import com.pelroria.im.model.User;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.ChatListBuddyView;
import com.pelroria.im.view.ChatListGroupView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list rows: open group chat invitations, then the chats, latest first. While invitations are open,
 * each part gets a heading row with its count.
 */
public class ChatListAdapter extends BaseAdapter {
	/**
	 * View type codes must stay within 0 to getViewTypeCount() - 1, here 0 and 1.
	 */
	private static final int TYPE_HEADING = 0;
	private static final int TYPE_CHAT = 1;

	private final LayoutInflater inflater;
	/**
	 * Heading rows and chat objects in display order; the list is replaced as a whole, never
	 * edited in place.
	 */
	private List<Object> items = new ArrayList<Object>();

	private static class Heading {
		final String name;
		final int count;

		Heading(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	public ChatListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		refreshChats();
	}

	/**
	 * Example: 2 invitations and 3 chats give 7 rows: the invitations heading with count 2, the 2
	 * invitations, the chats heading with count 3, then the 3 chats. With no invitations only the
	 * chats appear, with no heading at all.
	 */
	public void refreshChats() {
		List<Object> rows = new ArrayList<Object>();
		List<?> invitations = User.getInstance().getAllOpenInvitations();
		List<?> chats = User.getInstance().getViewableChatsSortedLatestFirst();
		if (!invitations.isEmpty()) {
			rows.add(new Heading(ResourceUtils.getString(R.string.group_chat_invitation), invitations.size()));
			rows.addAll(invitations);
			// The chats heading appears only when both parts have rows.
			if (!chats.isEmpty()) rows.add(new Heading(ResourceUtils.getString(R.string.chats), chats.size()));
		}
		rows.addAll(chats);
		items = rows;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are positions, so an item's id changes whenever rows shift on refresh.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (items.get(position) instanceof Heading) ? TYPE_HEADING : TYPE_CHAT;
	}

	@Override
	public boolean isEnabled(int position) {
		// Heading rows cannot be clicked or selected.
		return !(items.get(position) instanceof Heading);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		if (item instanceof Heading) {
			ChatListGroupView view = (convertView != null) ? (ChatListGroupView) convertView : (ChatListGroupView) inflater.inflate(R.layout.view_chat_list_group, parent, false);
			view.bindView(((Heading) item).name, ((Heading) item).count);
			return view;
		}
		// Every non-heading row, invitations included, is cast to PelroriaChat here; convertView
		// is a buddy view because the list recycles views by type.
		ChatListBuddyView view = (convertView != null) ? (ChatListBuddyView) convertView : (ChatListBuddyView) inflater.inflate(R.layout.view_chat_list_buddy, parent, false);
		view.bindView((PelroriaChat) item, position);
		return view;
	}
}
