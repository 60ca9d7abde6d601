/*
 * Collects the details of a new instant-messaging account for one service and saves it. The
 * service key comes in through the constructor and survives recreation in the saved-instance
 * bundle under "service". That key steers two methods. refresh() adapts the form: the header icon,
 * the jabber host, port and SSL controls, and capital-letter input for ICQ. saveAccount()
 * validates and normalizes the input. Saving starts from the title-bar save button, or from the
 * in-form button inside WelcomeActivity; either way saveAccount() stores the account through
 * AccountDataSource and reports it to the host activity through Listener.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.TitleBarStandardView;

public class AddAccountFragment extends PelroriaFragment implements View.OnClickListener {
	/**
	 * Contract the host activity must fulfil; onAttach casts the activity to it, so hosting this
	 * fragment in any other activity fails at attach time.
	 */
	public interface Listener {
		/** clear out all the fragments from the stack */
		public void clearFragmentStack();

		/** called once a new account has been saved */
		public void accountAdded(UserAccount account);
	}

	/**
	 * The attached activity seen as a Listener; set in onAttach and used either to report the
	 * saved account or to abandon the flow.
	 */
	private Listener listener;

	/**
	 * Service key compared literally throughout, e.g. "jabber", "gtalk", "yahoo", "icq", "msn" or
	 * "msim"; null after the no-arg constructor until restored from saved state.
	 */
	private String service;

	private TextView topText;
	private EditText usernameField, passwordField, descriptionField;
	private EditText hostField, portField;
	private Spinner sslField;
	private Button saveButton;

	public AddAccountFragment() {

	}

	/**
	 * When the framework recreates the fragment through the no-arg constructor, this value comes
	 * back only via onSaveInstanceState.
	 */
	public AddAccountFragment(String service) {
		this.service = service;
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
					+ " must implement fragment listener for AddAccountFragment");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the header and field visibility each time the fragment returns to the
		// foreground.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_add_account, container, false);

		// initialize all the field variables
		topText = (TextView) view.findViewById(R.id.top_text);
		usernameField = (EditText) view.findViewById(R.id.username);
		passwordField = (EditText) view.findViewById(R.id.password);
		descriptionField = (EditText) view.findViewById(R.id.description);
		hostField = (EditText) view.findViewById(R.id.host);
		portField = (EditText) view.findViewById(R.id.port);
		sslField = (Spinner) view.findViewById(R.id.ssl);
		saveButton = (Button) view.findViewById(R.id.save_button);

		// Check if it's on the welcome screen
		if (getActivity() instanceof WelcomeActivity) {
			// Only on the welcome screen does the in-form button save; elsewhere it is hidden and
			// the title-bar save button is the only trigger.
			saveButton.setOnClickListener(this);
		} else {
			saveButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A restored bundle overrides the constructor value, because after recreation the field
		// starts out null.
		if (savedInstanceState != null) {
			service = savedInstanceState.getString("service");
		}

		if (TextUtils.isEmpty(service)) {
			// This in an off chance that the app is restarted
			listener.clearFragmentStack();
		} else {
			// With a known service the title bar gets its save button; without one the stack is
			// cleared instead, since nothing could be tailored or saved.
			updateTitleBar();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under the same "service" key that onActivityCreated reads back.
		outState.putString("service", service);
	}

	@Override
	public void updateTitleBar() {
		TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
		if (titlebar != null) {
			titlebar.initialize(this, getString(R.string.add_account));
			// The title-bar save button runs the same saveAccount path as the in-form button.
			titlebar.setRightButton(R.drawable.b_save, new Runnable() {
				@Override
				public void run() {
					saveAccount();
				}
			});
		}
	}

	@Override
	public String getName() {
		return "AddAccount";
	}

	@Override
	public void refresh() {
		// Inserts the service's short name into the localized prompt format string.
		topText.setText(String.format(getActivity().getString(R.string.enter_account_information),
				Service.shortName(service)));

		// On the welcome screen only the bottom gets 12 units of padding (converted by
		// ScreenUtils.toPixels); elsewhere both top and bottom do.
		if (getActivity() instanceof WelcomeActivity) {
			topText.setPadding(0, 0, 0, ScreenUtils.toPixels(12));
		} else {
			int px = ScreenUtils.toPixels(12);
			topText.setPadding(0, px, 0, px);
		}

		topText.setCompoundDrawablePadding(ScreenUtils.toPixels(7));
		topText.setCompoundDrawablesWithIntrinsicBounds(Service.imageResource(service), 0, 0, 0);

		// Jabber accounts swap the description field for host, port and SSL controls; the spinner
		// choices come from the jabber_ssl array, and position 1 later means legacy SSL.
		if ("jabber".equals(service)) {
			descriptionField.setVisibility(View.GONE);
			hostField.setVisibility(View.VISIBLE);
			portField.setVisibility(View.VISIBLE);
			sslField.setVisibility(View.VISIBLE);

			// specify the layout to use when the list of choices appears
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.jabber_ssl,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sslField.setAdapter(adapter);
		}

		if ("icq".equals(service)) {
			// ICQ usernames get a capital-letters input hint.
			usernameField.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}
	}

	@Override
	public void onClick(View v) {
		saveAccount();
	}

	/**
	 * Checks run in a fixed order: username, password, then the "@" rule for msn/msim. Each
	 * failure shows an error, focuses the offending field and returns without saving.
	 * Normalization happens before the duplicate check, so a gtalk entry "bob" is checked under
	 * its full address.
	 */
	private void saveAccount() {
		String username = usernameField.getText().toString();
		String password;
		UserAccount oldAccount;
		UserAccount newAccount;
		String errorMessage = null;

		// A username of only spaces counts as empty here.
		if (TextUtils.isEmptyTrimmed(username)) {
			if (getPelroriaActivity() != null && getPelroriaActivity().getMessageView() != null) {
				getPelroriaActivity().getMessageView().showError(getString(R.string.error_empty_username));
			}
			usernameField.requestFocus();
			return;
		}

		password = passwordField.getText().toString();
		// The password is not trimmed, so a password made only of spaces passes this check.
		if (TextUtils.isEmpty(password)) {
			if (getPelroriaActivity().getMessageView() != null) {
				getPelroriaActivity().getMessageView().showError(getString(R.string.error_empty_password));
			}
			passwordField.requestFocus();
			return;
		}

		if (("msn".equals(service) || "msim".equals(service)) && !username.contains("@")) {
			if ("msn".equals(service)) {
				errorMessage = getString(R.string.error_username_msn);
			} else {
				errorMessage = getString(R.string.error_username_myspace);
			}

			getPelroriaActivity().getMessageView().showError(errorMessage);
			usernameField.requestFocus();
			return;
		}

		// gtalk names get the gmail domain appended, yahoo names have
		// their domain suffix removed
		if ("gtalk".equals(service) && !username.contains("@")) {
			username += "@gmail.com";
			// Writing the normalized name back lets the user see the name that will actually be
			// stored.
			usernameField.setText(username);
		}

		if ("yahoo".equals(service)) {
			int index = username.indexOf("@yahoo.");
			if (index > -1) {
				username = username.substring(0, index);
				usernameField.setText(username);
			}
		}

		// check for duplication and update.
		if (User.getInstance().hasAccount(username, service)) {
			// pop-up to let them know they're already connected to this
			// account
			if (getPelroriaActivity() != null && getPelroriaActivity().getMessageView() != null) {
				getPelroriaActivity().getMessageView().showError(getString(R.string.error_acount_already_saved));
				usernameField.requestFocus();
			} else {
				// When there is no message view to report the duplicate, the flow is abandoned by
				// clearing the fragment stack.
				listener.clearFragmentStack();
			}

			return;
		}

		// retrieve the account object from the Users.. this will create 1
		// if one doesn't exist yet.
		oldAccount = User.getInstance().getOrCreateAccount(service, username);
		if (Log.debugEnabled()) {
			Log.d("AddAccountFragment", "Account added: " + oldAccount.getKey());
		}

		// now update the account and save it
		newAccount = oldAccount;
		// newAccount and oldAccount are the same object, so these changes modify the account held
		// by User before it is persisted.
		newAccount.setPassword(password);

		// The description becomes the nickname only when visible, that is for every service except
		// jabber.
		if (descriptionField.getVisibility() == View.VISIBLE) {
			newAccount.setNickname(descriptionField.getText().toString());
		}

		if ("jabber".equals(service)) {
			newAccount.setHost(hostField.getText().toString());
			// 0 is passed to Util.toInt as the value to use for the port when the text is not a
			// number.
			newAccount.setPort(Util.toInt(portField.getText().toString(), 0));
			// Position 1 of the jabber_ssl spinner turns legacy SSL on; any other position turns
			// it off.
			newAccount.setLegacySSL(sslField.getSelectedItemPosition() == 1);
		}

		if ("gtalk".equals(service) || "jabber".equals(service)) {
			// For gtalk and jabber the resource name is the app name plus " on " plus the device
			// model.
			newAccount.setResourceName(getString(R.string.app_name) + " on " + Build.MODEL);
		}

		// The account is persisted before the listener is notified, so accountAdded receives an
		// already stored account.
		AccountDataSource.saveAccount(newAccount);

		listener.accountAdded(newAccount);
	}
}
