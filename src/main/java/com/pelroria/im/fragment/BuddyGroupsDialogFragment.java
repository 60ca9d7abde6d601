/*
 * Builds a dialog of checkboxes that lets the user limit the buddy list to chosen groups and
 * accounts, or show every buddy. onCreateView reads the previous choice from stored properties as
 * JSON string lists, then adds a "show all" row and one row per group and per account, and
 * pre-checks rows whose name or key was saved. A click on "show all" clears the other boxes, and a
 * click on any other box clears "show all", so the two kinds of choice stay exclusive. The title
 * bar's right button saves the choice, hands the same lists to the target fragment under request
 * code 116, and dismisses the dialog.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.GroupDataSource;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BuddyGroupsDialogFragment extends PelroriaDialogFragment implements View.OnClickListener {
	private MessageView messageView;
	private TitleBarDialogView title_bar;
	private LinearLayout groups_layout;
	/**
	 * Only the group and account boxes; the "show all" box is kept apart in allBuddies, so loops
	 * over this list never touch it.
	 */
	private List<CheckBox> checkBoxes;
	private CheckBox allBuddies;
	private LayoutInflater inflater;
	private ViewGroup topLayout;
	/**
	 * Saved group names and account keys that addGroup reads to pre-check rows; updateGroups
	 * replaces both with the new selection.
	 */
	private ArrayList<String> groups, accounts;

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		View view = inf.inflate(R.layout.fragment_buddy_groups, container, false);

		inflater = inf;

		topLayout = (ViewGroup) view.findViewById(R.id.layout);
		groups_layout = (LinearLayout) view.findViewById(R.id.groups_layout);
		messageView = (MessageView) view.findViewById(R.id.message_view);
		title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);

		title_bar.initialize(this, getString(R.string.buddy_groups));
		title_bar.setRightButtonAction(new Runnable() {
			@Override
			public void run() {
				updateGroups();
			}
		});

		groups = new ArrayList<String>();
		accounts = new ArrayList<String>();
		checkBoxes = new ArrayList<CheckBox>();

		// Either value may be missing or empty when nothing was saved or when updateGroups stored
		// null; the field then stays an empty list, so no row starts checked.
		String json_groups = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_BUDDY_GROUP_GROUPS);
		String json_accounts = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_BUDDY_GROUP_ACCOUNTS);
		Gson gson = new Gson();

		if (TextUtils.isNotEmpty(json_groups)) {
			groups = gson.fromJson(json_groups, new TypeToken<List<String>>() {
			}.getType());
		}

		if (TextUtils.isNotEmpty(json_accounts)) {
			accounts = gson.fromJson(json_accounts, new TypeToken<List<String>>() {
			}.getType());
		}

		// all buddies
		allBuddies = addGroup("Show All Buddies");

		// add buddy groups (optional)
		boolean offlineBuddies = true;
		// This local list hides the groups field, but addGroup still reads the field of saved
		// names. Groups are listed only when there are at least two, and the same rule holds for
		// accounts below.
		List<GroupDataSource> groups = User.getInstance().getGroupsByGroupWithOfflineOption(offlineBuddies);
		if (groups != null && groups.size() > 1) {
			addHeader("Show Only Buddies In These Groups:");
			for (GroupDataSource group : groups) {
				checkBoxes.add(addGroup(group));
			}
		}

		// add accounts (optional)
		List<UserAccount> accounts = User.getInstance().getAllUserAccounts();
		if (accounts != null && accounts.size() > 1) {
			addHeader("Show Only Buddies For These Accounts:");
			for (UserAccount account : accounts) {
				checkBoxes.add(addGroup(account));
			}
		}

		// set all buddies to checked unless user has groups/accounts selected
		boolean showAllBuddies = true;
		// Example: saved groups ["Work"] and an existing "Work" group leave that box checked, so
		// "show all" stays unchecked. If no saved name or key matches a current row, nothing is
		// checked and "show all" is checked instead.
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				showAllBuddies = false;
				break;
			}
		}

		if (showAllBuddies) {
			allBuddies.setChecked(true);
		}

		return view;
	}

	/**
	 * Rows are appended to groups_layout in call order, and each checkbox is tagged with its item
	 * so onClick and updateGroups can tell rows apart. A String item gets a null tag, which marks
	 * the "show all" row. The groups and accounts fields must be filled before this runs.
	 */
	private CheckBox addGroup(Object item) {
		View group = inflater.inflate(R.layout.view_buddy_groups, groups_layout, false);
		TextView text = (TextView) group.findViewById(R.id.text);
		CheckBox check = (CheckBox) group.findViewById(R.id.checkbox);

		group.setBackgroundDrawable(new SelectBackground(R.color.screen_background_light));
		check.setOnClickListener(this);

		if (item instanceof UserAccount) {
			UserAccount account = (UserAccount) item;
			text.setText(account.getDisplay());
			Drawable icon = Service.imageDrawable(account.getService());
			// setCompoundDrawables draws with the bounds the drawable already has, so a 24dp
			// square is set first.
			icon.setBounds(0, 0, ScreenUtils.toPixels(24), ScreenUtils.toPixels(24));
			text.setCompoundDrawables(icon, null, null, null);
			text.setCompoundDrawablePadding(ScreenUtils.toPixels(6));
			check.setTag(account);

			// Accounts are matched by key, while groups are matched by name below.
			if (accounts.contains(account.getKey())) {
				check.setChecked(true);
			}
		} else if (item instanceof GroupDataSource) {
			GroupDataSource gds = (GroupDataSource) item;
			text.setText(gds.getName());
			check.setTag(gds);

			if (groups.contains(gds.getName())) {
				check.setChecked(true);
			}
		} else {
			text.setText((String) item);
			check.setTag(null);
		}

		groups_layout.addView(group);
		return check;
	}

	/**
	 * Adds a plain section label with no tag or listener, so it takes no part in the checkbox
	 * logic.
	 */
	private void addHeader(String label) {
		int dip_6 = ScreenUtils.toPixels(6);
		int dip_15 = ScreenUtils.toPixels(15);

		TextView header = new TextView(getActivity());
		header.setText(label);
		header.setBackgroundColor(getResources().getColor(R.color.list_divider));
		header.setPadding(dip_15, dip_6, dip_15, dip_6);
		header.setTextAppearance(getActivity(), R.style.buddy_groups_header);
		groups_layout.addView(header);
	}

	@Override
	public void onClick(View view) {
		// Fires on every click, including one that unchecks a box. Unchecking every box is
		// possible, and updateGroups then saves null for both keys.
		if (view.getTag() == null) {
			for (CheckBox checkBox : checkBoxes) {
				checkBox.setChecked(false);
			}
		} else {
			allBuddies.setChecked(false);
		}
	}

	/**
	 * When "show all" is checked, both lists stay empty and null is saved under both keys, which
	 * clears any stored filter.
	 */
	private void updateGroups() {
		String json_groups = null;
		String json_accounts = null;
		groups = new ArrayList<String>();
		accounts = new ArrayList<String>();

		if (!allBuddies.isChecked()) {
			Gson gson = new Gson();

			for (CheckBox checkBox : checkBoxes) {
				// The null-tag check skips any untagged box, and only checked boxes are kept.
				if (checkBox.isChecked() && checkBox.getTag() != null) {
					if (checkBox.getTag() instanceof UserAccount) {
						accounts.add(((UserAccount) checkBox.getTag()).getKey());
					}
					if (checkBox.getTag() instanceof GroupDataSource) {
						groups.add(((GroupDataSource) checkBox.getTag()).getName());
					}
				}
			}

			// An empty list is saved as null rather than as a JSON "[]".
			if (!accounts.isEmpty()) {
				json_accounts = gson.toJson(accounts);
			}

			if (!groups.isEmpty()) {
				json_groups = gson.toJson(groups);
			}
		}

		PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_BUDDY_GROUP_GROUPS, json_groups);
		PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_BUDDY_GROUP_ACCOUNTS, json_accounts);

		// return result code back to target fragment
		Intent intent = new Intent();
		// The extras always carry both lists, which may be empty, so the receiver gets the
		// selection without reading properties again.
		intent.putStringArrayListExtra("buddy_group_groups", groups);
		intent.putStringArrayListExtra("buddy_group_accounts", accounts);
		// The code that showed this dialog must have set a target fragment. Its onActivityResult
		// is called directly with request code 116, before dismiss.
		getTargetFragment().onActivityResult(116, Activity.RESULT_OK, intent);
		dismiss();
	}

	/**
	 * Hands the base dialog class the root layout and message area found in onCreateView; both are
	 * null until onCreateView has run.
	 */
	@Override
	public ViewGroup getTopLevelView() {
		return topLayout;
	}

	@Override
	public MessageView getMessageView() {
		return messageView;
	}
}
