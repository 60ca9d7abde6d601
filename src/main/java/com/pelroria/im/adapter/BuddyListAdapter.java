/*
 * Flattens the buddy data into one list, items, that mixes GroupDataSource rows and BuddyAccount
 * rows. getCount, getItem, getItemViewType and getView all read it, and invalidateItems rebuilds
 * it. Each setDataSource clears the other source, so only one is in use at a time. The filter
 * computes matches on its worker thread and stores them in searchGroups on the UI thread; these
 * replace the data source's groups until the search is cleared.
 */
package com.pelroria.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.BuddyListDataSource;
import com.pelroria.im.model.Group;
import com.pelroria.im.model.GroupDataSource;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The buddy list rows: each group (tap to collapse or expand) followed by its buddies, from a
 * BuddyListDataSource and the buddy list settings (groups, hide offline, sort, compact rows); or a plain list
 * of buddies (NewChatFragment). A search (getFilter) shows the matching buddies as one "Search Results" group.
 */
public class BuddyListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Type ids must run from 0 to getViewTypeCount() - 1, so that recycled views are only handed
	 * to rows of the same kind.
	 */
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_BUDDY = 1;

	private final LayoutInflater inflater;
	private BuddyListDataSource dataSource;
	private List<BuddyAccount> buddies;
	/**
	 * Non-null while a search is shown; it takes the place of the data source's groups and is
	 * ignored in plain-list mode.
	 */
	private List<GroupDataSource> searchGroups;
	private List<Object> items = Collections.emptyList();
	private Filter filter;

	public BuddyListAdapter(Context context, BuddyListDataSource source) {
		inflater = LayoutInflater.from(context);
		setDataSource(source);
	}

	public BuddyListAdapter(Context context, List<BuddyAccount> buddyList) {
		inflater = LayoutInflater.from(context);
		setDataSource(buddyList);
	}

	public void setDataSource(BuddyListDataSource source) {
		dataSource = source;
		buddies = null;
		invalidateItems();
	}

	public void setDataSource(List<BuddyAccount> buddyList) {
		buddies = buddyList;
		dataSource = null;
		invalidateItems();
	}

	// rebuilds the rows from the data source and the current settings
	public void invalidateItems() {
		List<Object> rows = new ArrayList<Object>();
		if (buddies != null) {
			rows.addAll(buddies);
		} else {
			// Example: Friends expanded with two online buddies and Work collapsed give the rows
			// [Friends, a, b, Work], so getCount is 4 and positions 1 and 2 are buddy rows.
			List<GroupDataSource> groups = (searchGroups != null) ? searchGroups
					: dataSource.getGroupsForBuddyListGrouped(Preferences.useBuddyGroups(), Preferences.hideOfflineBuddies());
			boolean byName = "name".equals(Preferences.getBuddySort());
			for (GroupDataSource group : groups) {
				rows.add(group);
				if (group.isExpanded()) {
					// The cast requires every expanded group to be a Group; only its online
					// buddies are listed, and any sort value other than "name" sorts them by
					// status.
					Group g = (Group) group;
					rows.addAll(byName ? g.getOnlineBuddyAccountsSortedByName() : g.getOnlineBuddyAccountsSortedByStatus());
				}
			}
		}
		items = rows;
		// items is replaced as a whole before the list is told to redraw.
		notifyDataSetChanged();
	}

	public void clearSearch() {
		if (searchGroups != null) {
			searchGroups = null;
			invalidateItems();
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the rows are rebuilt.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (items.get(position) instanceof BuddyAccount) ? TYPE_BUDDY : TYPE_GROUP;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The compact setting only picks the layout when a new view is inflated; a recycled view
		// keeps the layout it was made with.
		boolean compact = Preferences.useCompactBuddyList();
		Object item = items.get(position);
		if (item instanceof BuddyAccount) {
			View view = (convertView != null) ? convertView : inflater.inflate(compact ? R.layout.view_buddy_list_buddy_compact : R.layout.view_buddy_list_buddy, parent, false);
			bindBuddy(view, (BuddyAccount) item);
			return view;
		}
		View view = (convertView != null) ? convertView : inflater.inflate(compact ? R.layout.view_buddy_list_group_compact : R.layout.view_buddy_list_group, parent, false);
		// The count shows online buddies over all buddies, for example 3/10 when three of ten are
		// online.
		GroupDataSource group = (GroupDataSource) item;
		((TextView) view.findViewById(R.id.text)).setText(group.getName());
		((TextView) view.findViewById(R.id.count)).setText(group.getOnlineBuddyCount() + "/" + group.getAllBuddies().size());
		((ImageView) view.findViewById(R.id.arrow_image)).setImageResource(group.isExpanded() ? R.drawable.groupopen : R.drawable.groupclose);
		return view;
	}

	private void bindBuddy(View view, BuddyAccount buddy) {
		((TextView) view.findViewById(R.id.name)).setText(buddy.getDisplay());
		// An empty status message falls back to the display name of the buddy's mode.
		String status = buddy.getStatusMessage();
		((TextView) view.findViewById(R.id.status_text)).setText(TextUtils.isEmpty(status) ? Mode.displayName(buddy.getMode()) : status);
		((ImageView) view.findViewById(R.id.status_image)).setImageResource(ResourceUtils.getModeIconResource(buddy));
		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		Bitmap icon = buddy.iconForDisplay();
		if (icon != null) avatar.setImageBitmap(icon);
		else avatar.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
		ImageView service = (ImageView) view.findViewById(R.id.service);
		if (PelroriaIM.isSingleServiceApp()) service.setVisibility(View.GONE);
		else service.setImageResource(Service.imageResource(buddy.getService()));
		view.findViewById(R.id.chatImg).setVisibility(User.getInstance().hasChat(buddy) ? View.VISIBLE : View.GONE);
	}

	public Filter getFilter() {
		if (filter == null) {
			// Created on first use and then reused for every search.
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint becomes the empty string, which every name contains, so
					// all buddies match.
					String query = (constraint == null) ? "" : constraint.toString().toLowerCase();
					Group results = new Group(ResourceUtils.getString(R.string.search_results), true);
					for (BuddyAccount buddy : User.getInstance().getAllBuddyAccounts()) {
						// Case-insensitive substring match on either the display name or the
						// username.
						if (buddy.getDisplay().toLowerCase().contains(query) || buddy.getUsername().toLowerCase().contains(query)) {
							results.addBuddyAccount(buddy);
						}
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = results;
					filterResults.count = results.getBuddyCount();
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					List<GroupDataSource> groups = new ArrayList<GroupDataSource>();
					groups.add((Group) results.values);
					// An empty query clears the search and restores the normal rows; otherwise the
					// single results group replaces them.
					searchGroups = (constraint == null || constraint.length() == 0) ? null : groups;
					invalidateItems();
				}
			};
		}
		return filter;
	}
}
