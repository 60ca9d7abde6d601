/*
 * Dialog that collects a room name, plus a server and password for jabber accounts, and returns
 * them to its target fragment as an Intent result. The account key comes from the constructor or
 * saved state and is resolved in onActivityCreated, which also hides the server and password
 * fields for other services. The title bar's save button runs joinGroupChat. That method validates
 * the fields, builds the intent and delivers it with request code 115 and RESULT_OK, then
 * dismisses the dialog. A target fragment has to be set before the save button is pressed.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelroria.im.R;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

public class JoinGroupChatDialogFragment extends PelroriaDialogFragment {

	private LinearLayout layout;
	private MessageView message_view;
	private EditText roomField;
	private EditText serverField;
	private EditText passwordField;
	/**
	 * Carried across recreation through the "accountKey" bundle entry; the no-argument constructor
	 * leaves it null until it is restored.
	 */
	private String accountKey;
	private UserAccount account;
	private TitleBarDialogView title_bar;

	public JoinGroupChatDialogFragment(String accountKey) {
		this.accountKey = accountKey;
	}

	public JoinGroupChatDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_join_group_chat, container, false);		
		layout =  (LinearLayout) view.findViewById(R.id.layout);
		message_view= (MessageView) view.findViewById(R.id.message_view);
		roomField = (EditText) view.findViewById(R.id.room_name);
		serverField = (EditText) view.findViewById(R.id.server);
		passwordField = (EditText) view.findViewById(R.id.password);

		title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);
		title_bar.initialize(this, getString(R.string.join_group_chat));
		// The save button is the only path that submits the form.
		title_bar.setRightButton(R.drawable.b_save, new Runnable() {
			@Override
			public void run() {
				joinGroupChat();
			}
		});
		
		return view;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("accountKey", accountKey);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved key replaces the constructor value when the dialog is recreated.
		if (savedInstanceState != null) {
			accountKey = savedInstanceState.getString("accountKey");
		}
		
		account = User.getInstance().getAccount(accountKey);
		// For non-jabber services both fields are hidden, so joinGroupChat skips them and sends
		// empty strings; the account's "mucdomain" property, if present, is still copied into the
		// server field.
		if (!"jabber".equals(account.getService())) {
			serverField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
			if (account.hasExtendedProperty("mucdomain")) {
				serverField.setText(account.getExtendedProperty("mucdomain"));
			}
		}
	}
	
	private void joinGroupChat() {
		String room = roomField.getText().toString();
		// An empty room name shows an error on the activity's message view and leaves the dialog
		// open with nothing sent.
		if (TextUtils.isEmpty(room)) {
			getFragmentActivity().getMessageView().showError("Please enter a room name.");
		} else {
			// Defaults sent when the matching field is hidden.
			String server = "";
			String password = "";
			
			// Visibility decides whether the server is required; a visible but empty server aborts
			// with an error.
			if (serverField.getVisibility() == View.VISIBLE) {
				server = serverField.getText().toString();
				if (TextUtils.isEmpty(server)) {
					getFragmentActivity().getMessageView().showError(
							"Please enter the jabber server.");
					return;
				}
			}
			// A visible password may be empty and is sent as typed.
			if (passwordField.getVisibility() == View.VISIBLE) {
				password = passwordField.getText().toString();
			}
			
			// The extras "room_name", "server", "password" and "acct_key" are what the receiving
			// fragment reads.
			Intent intent = new Intent();
			intent.putExtra("room_name", room);
			intent.putExtra("server", server);
			intent.putExtra("password", password);
			intent.putExtra("acct_key", account.getKey());
			
			getFragmentActivity().hideKeyboard();
			// The result goes straight to the target fragment's onActivityResult with the literal
			// request code 115, which the receiver has to match.
			getTargetFragment().onActivityResult(
					115, Activity.RESULT_OK, intent);
			this.dismiss();				
		}
	}

	/**
	 * Exposes this dialog's own root layout and message view through the base class overrides.
	 */
	@Override
	public ViewGroup getTopLevelView() {
		return layout;
	}

	@Override
	public MessageView getMessageView() {
		return message_view;
	}
	
}
