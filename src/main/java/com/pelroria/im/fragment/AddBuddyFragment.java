/*
 * Form for adding a contact to one existing account. The account's key is passed to the
 * constructor and kept across recreation in the saved-instance bundle. onActivityCreated looks up
 * the account, shows its display name, fills the group spinner with the user's groups behind a
 * leading no-group entry and sets up the title bar. The title-bar save button calls addBuddy,
 * which checks connectivity and input, sends the request through Server and tells the host
 * activity through Listener.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.TitleBarStandardView;

import java.util.List;

public class AddBuddyFragment extends PelroriaFragment {
	/**
	 * Implemented by the host activity; onAttach throws ClassCastException otherwise. buddyAdded
	 * receives the username exactly as typed.
	 */
	public interface Listener {
		public void buddyAdded(String username);
	}

	private Listener listener;

	/**
	 * Null after recreation through the no-arg constructor until onActivityCreated restores it
	 * from the bundle.
	 */
	private String accountKey;
	private TextView accountView;
	private EditText usernameField, nicknameField;
	private Spinner groupField;
	private UserAccount account;
	private ArrayAdapter groupAdapter;

	public AddBuddyFragment() {

	}

	public AddBuddyFragment(String accountKey) {
		this.accountKey = accountKey;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the Listener interface. If not, it throws an exception
		try {
			listener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement fragment listener for AddBuddyFragment");
		}
	}

	/**
	 * The form is built once in onActivityCreated, so refresh has nothing to redo.
	 */
	@Override
	public void refresh() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_add_buddy, container, false);

		// initialize field variables
		usernameField = (EditText) view.findViewById(R.id.username);
		nicknameField = (EditText) view.findViewById(R.id.nickname);
		groupField = (Spinner) view.findViewById(R.id.group);
		accountView = (TextView) view.findViewById(R.id.account);

		return view;
	}

	@Override
	public String getName() {
		return "AddBuddy";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			accountKey = savedInstanceState.getString("accountKey");
		}

		// Only the key is saved; the account object is looked up again each time the activity is
		// created.
		account = User.getInstance().getAccount(accountKey);

		accountView.setText(account.getDisplay());

		List<String> groups = User.getInstance().getGroupNames();
		// The placeholder at index 0 means real groups start at position 1, which addBuddy relies
		// on.
		groups.add(0, "- No Group - ");
		groupAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, groups);
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupField.setAdapter(groupAdapter);

		updateTitleBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("accountKey", accountKey);
	}

	@Override
	public void updateTitleBar() {
		TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
		if (titlebar != null) {
			titlebar.initialize(this, getString(R.string.add_buddy));
			titlebar.setRightButton(R.drawable.b_save, new Runnable() {
				@Override
				public void run() {
					addBuddy();
				}
			});
		}
	}

	private void addBuddy() {
		// When the network check returns false, the add is abandoned before any input is read.
		if (!NetworkState.checkShowMessage()) {
			return;
		}

		String username = usernameField.getText().toString();
		if (TextUtils.isEmpty(username)) {
			getPelroriaActivity().getMessageView().showError("Please enter the buddy's username");
			return;
		}

		String nickname = nicknameField.getText().toString();
		// Position 0 is the placeholder and maps to an empty group; e.g. position 2 sends the
		// second real group's name.
		String group = groupField.getSelectedItemPosition() > 0 ? (String) groupField.getSelectedItem() : "";

		getFragmentActivity().hideKeyboard();

		try {
			// send the "Add Buddy" request to the server
			Server.getInstance().addContact(account, username, nickname, group);

			// The listener hears about the buddy only if addContact returns normally; any
			// exception is logged and shown as an error, leaving the form open.
			listener.buddyAdded(username);
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e("AddBuddyFragment", "addBuddy", e);
			}
			getPelroriaActivity().getMessageView().showError("Sorry, there was a problem adding this buddy");
		}
	}

}
