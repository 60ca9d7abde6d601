/*
 * Lets the user view and change one stored chat account, drawing the form from the account's
 * service and online state and writing the edits back. onActivityCreated looks up the account by
 * accountKey, and layoutView then shows only the fields that fit that service. saveAccount reads
 * back only the fields that are visible, so layoutView decides what gets saved. Saving stores the
 * account, posts ACCOUNT_DATA_CHANGED and tells the host activity through Listener. Removal, MSN
 * location logout and avatar upload go through Server with callbacks that may come back off the UI
 * thread.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.MSNPointOfPresence;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.BitmapUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.ButtonBarView;
import com.pelroria.im.view.KeyboardDetector;
import com.pelroria.im.view.TitleBarStandardView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Notifiable so the form is redrawn when account data changes, and
 * KeyboardDetector.Listener so the bottom button bar can be hidden while the soft keyboard is up.
 */
public class EditAccountFragment extends PelroriaFragment implements View.OnClickListener, Notifiable, KeyboardDetector.Listener {
    /**
     * Looked up from accountKey in onActivityCreated; stays null if no account matches that key,
     * and layoutView then draws nothing.
     */
    private UserAccount account;
    private ScrollView scrollView;
    private LinearLayout layout_edit_account;
    private Listener listener;
    /**
     * Created only when the account is found; it is added to the scroll view's layout observer and
     * removed again in onDetach.
     */
    KeyboardDetector keyboardDetector;

    private ImageView avatarView;
    private ImageView button_facebook;
    private ImageView button_remove;
    private ButtonBarView button_bar;
    private TextView nameView, serviceView;

    private EditText passwordField;
    private Spinner privacyField;
    private EditText resourceField, priorityField;
    private EditText descriptionField;
    private EditText displayNameField, profileField;
    private EditText hostField, portField;
    private Spinner sslField;

    /**
     * Comes from the constructor or, after recreation, from the saved instance state, and is the
     * only value needed to rebuild the screen.
     */
    private String accountKey;


    /**
     * No-argument constructor for when the framework recreates the fragment; accountKey is then
     * restored in onActivityCreated.
     */
    public EditAccountFragment() {
    }

    public EditAccountFragment(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * Subscribes only to ACCOUNT_DATA_CHANGED, which saveAccount also posts, so a save redraws
     * this screen too.
     */
    @Override
    protected NotificationRegistration[] notificationRegistrations() {
        return new NotificationRegistration[]{
                new NotificationRegistration(Type.ACCOUNT_DATA_CHANGED, this)
        };
    }

    /**
     * May be called off the UI thread, so a matching account causes layoutView to run on the UI
     * thread.
     */
    @Override
    public void notificationReceived(IncomingNotification note) {
        if (note.isTypeAndDataIsList(Type.ACCOUNT_DATA_CHANGED)) {
            // The note's data is taken to be a list of accounts, as checked by isTypeAndDataIsList
            // just above.
            List<UserAccount> accounts = (List<UserAccount>) note.getData();
            for (UserAccount account : accounts) {
                // Matches by equals rather than identity, so a changed copy of the same account
                // still triggers a redraw.
                if (account.equals(this.account)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutView();
                        }
                    });
                }
            }
        }
    }

    // Container Activity must implement this interface
    public interface Listener {
        /**
         * removed is true after the account is deleted and false after a normal save.
         */
        public void accountEdited(boolean removed);

        public void clearFragmentStack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host activity doesn't implement Listener, rather than later
        // when the first callback is made.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement fragment listener for EditAccountFragment");
        }
    }

    @Override
    public void onDetach() {
        // Takes the keyboard detector off the scroll view's layout observer so it isn't called
        // after the fragment leaves.
        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardDetector);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    /**
     * Redraws the form from the current account and then lets NetworkState show any connectivity
     * message.
     */
    public void refresh() {
        layoutView();

        NetworkState.checkShowMessage(getPelroriaActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        // inflater is a field of the base fragment class, stored here for later use.
        inflater = inf;
        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.layout);
        layout_edit_account = (LinearLayout) view.findViewById(R.id.layout_edit_account);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        nameView = (TextView) view.findViewById(R.id.name);
        serviceView = (TextView) view.findViewById(R.id.service);

        descriptionField = (EditText) view.findViewById(R.id.description);
        passwordField = (EditText) view.findViewById(R.id.password);

        displayNameField = (EditText) view.findViewById(R.id.displayname);
        profileField = (EditText) view.findViewById(R.id.profile);
        privacyField = (Spinner) view.findViewById(R.id.privacy);

        resourceField = (EditText) view.findViewById(R.id.resource);
        priorityField = (EditText) view.findViewById(R.id.priority);

        hostField = (EditText) view.findViewById(R.id.host);
        portField = (EditText) view.findViewById(R.id.port);
        sslField = (Spinner) view.findViewById(R.id.ssl);


        // The facebook and remove buttons are built in code and added to the button bar; the
        // facebook one is hidden later for non-facebook accounts.
        button_bar = (ButtonBarView) view.findViewById(R.id.button_bar);
        button_facebook = new ImageView(view.getContext());
        button_facebook.setImageResource(R.drawable.a_facebook);
        button_bar.addButton(button_facebook, "View your facebook profile");

        button_remove = new ImageView(view.getContext());
        button_remove.setImageResource(R.drawable.a_delete);
        button_bar.addButton(button_remove, "Remove this account");

        // Both buttons are dispatched through this fragment's onClick, which compares the clicked
        // view with these fields.
        button_facebook.setOnClickListener(this);
        button_remove.setOnClickListener(this);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the key comes from the bundle written in onSaveInstanceState, since the
        // no-argument constructor left it null.
        if (savedInstanceState != null) {
            accountKey = savedInstanceState.getString("accountKey");
        }

        account = User.getInstance().getAccount(accountKey);
        // If the account no longer exists, for example after it was removed, the fragment stack is
        // cleared instead of showing an empty form.
        if (account == null) {
            listener.clearFragmentStack();
        } else {
            if (!account.isFBIM()) {
                button_bar.hideButton(button_facebook);
            }

            // The detector watches the activity's top-level view and calls onKeyboardUp and
            // onKeyboardDown on this fragment.
            keyboardDetector = new KeyboardDetector(getPelroriaActivity().getTopLevelView(), this);

            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardDetector);

            updateTitleBar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current params in case we need to reconstruct
        savedInstanceState.putString("accountKey", accountKey);
    }

    /**
     * Shows the standard title bar with a save button on its right that runs saveAccount, the same
     * path as the save_button click.
     */
    public void updateTitleBar() {
            TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
            titlebar.initialize(this, getString(R.string.edit_account));
            titlebar.setRightButton(R.drawable.b_save, new Runnable() {
                @Override
                public void run() {
                    saveAccount();
                }
            });
    }

    @Override
    public String getName() {
        return "EditAccount";
    }

    /**
     * Hides the button bar while the keyboard is shown so it doesn't take up the space left for
     * the fields.
     */
    @Override
    public void onKeyboardUp() {
        if (button_bar != null) {
            button_bar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardDown() {
        if (button_bar != null) {
            button_bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guarded because it is also reached through notificationReceived, when the fragment may no
     * longer be attached or may have no account.
     */
    private void layoutView() {
        if (!isDetached() && isAdded() && account != null) {
            String service = account.getService();
            // Uses the account's display icon when there is one, otherwise the shared no-icon
            // resource.
            Bitmap icon = account.iconForDisplay();
            if (icon != null) {
                avatarView.setImageBitmap(icon);
            } else {
                avatarView.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
            }

            nameView.setText(account.getUsernameForDisplay());

            // The service line reads as service name, a dash, then mode, for example a service
            // name followed by " - " and the display name of the current mode.
            String statusDisplay = Mode.displayName(account.getMode());

            serviceView.setText(Service.displayName(service) + " - " + statusDisplay);


            descriptionField.setText(account.getNickname());

            passwordField.setText(account.getPassword());

            // The tip is hidden for fbim and msim or when tips are off; otherwise it shows only
            // while the account is online.
            if ("fbim".equals(service) || "msim".equals(service) || !Preferences.showTips()) {
                getView().findViewById(R.id.tip).setVisibility(View.GONE);
                // For fbim and msim the avatar click listener is removed, so setBuddyIcon can't be
                // reached for those services.
                if ("fbim".equals(service) || "msim".equals(service)) {
                    avatarView.setOnClickListener(null);
                }
            } else {
                getView().findViewById(R.id.tip).setVisibility(account.isOnline() ? View.VISIBLE : View.GONE);
            }

            getView().findViewById(R.id.note).setVisibility(account.isOnline() ? View.VISIBLE : View.GONE);

            // Facebook accounts have no password field, and because saveAccount checks visibility,
            // no password is validated or saved for them.
            if ("fbim".equals(service)) {
                passwordField.setVisibility(View.GONE);
                getView().findViewById(R.id.password_label).setVisibility(View.GONE);

                button_facebook.setVisibility(View.VISIBLE);
            }

            // Resource and priority are shown for both gtalk and jabber; host, port and SSL in the
            // next block are for jabber only.
            if ("gtalk".equals(service) || "jabber".equals(service)) {
                resourceField.setVisibility(View.VISIBLE);
                priorityField.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.resource_label).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.priority_label).setVisibility(View.VISIBLE);

                resourceField.setText(account.getResourceName());
                // A priority of 0 leaves the field empty instead of showing "0".
                if (account.getPriority() != 0) {
                    priorityField.setText("" + account.getPriority());
                }
            }

            // The SSL adapter is built on each redraw, so its selection is set again from the
            // account every time.
            if ("jabber".equals(service)) {
                hostField.setVisibility(View.VISIBLE);
                portField.setVisibility(View.VISIBLE);
                sslField.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.host_label).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ssl_label).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.port_label).setVisibility(View.VISIBLE);

                ArrayAdapter<CharSequence> adapter =
                        ArrayAdapter.createFromResource(getActivity(), R.array.jabber_ssl, android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sslField.setAdapter(adapter);

                hostField.setText(account.getHost());
                // A port of 0 or less leaves the field empty; saveAccount may then save whatever
                // the parser returns for empty text.
                if (account.getPort() > 0) {
                    portField.setText("" + account.getPort());
                }

                // Select the legacy SSL option when it is enabled
                sslField.setSelection(account.isLegacySSL() ? 1 : 0);
            }

            // Privacy is offered only for online aim, msn and yahoo accounts; aim has its own
            // option list and the other two share the msn list.
            if (account.isOnline() && ("aim".equals(service) || "msn".equals(service) || "yahoo".equals(service))) {
                privacyField.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.privacy_label).setVisibility(View.VISIBLE);

                int arrayRes = "aim".equals(service) ? R.array.aim_privacy : R.array.msn_privacy;

                ArrayAdapter<CharSequence> adapter =
                        ArrayAdapter.createFromResource(getActivity(), arrayRes, android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                privacyField.setAdapter(adapter);

                // The stored privacy value is 1-based and spinner positions are 0-based: a stored
                // "2" selects position 1, and saveAccount turns position 1 back into "2".
                String privacy = account.getExtendedProperty("privacy");
                if (TextUtils.isNotEmpty(privacy)) {
                    int privacyInt = Util.toInt(privacy);
                    privacyField.setSelection(privacyInt - 1);
                }
            }

            // Display name and the points of presence list are shown only for online msn accounts.
            if (account.isOnline() && "msn".equals(service)) {
                displayNameField.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.displayname_label).setVisibility(View.VISIBLE);

                String displayname = account.getExtendedProperty("displayName");
                if (TextUtils.isNotEmpty(displayname)) {
                    displayNameField.setText(displayname);
                }

                layoutPoP();
            }

            // The aim profile text is stored under the extended property key "property", the same
            // key saveAccount compares and writes.
            if (account.isOnline() && "aim".equals(service)) {
                profileField.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.profile_label).setVisibility(View.VISIBLE);

                String profile = account.getExtendedProperty("property");
                if (TextUtils.isNotEmpty(profile)) {
                    profileField.setText(profile);
                }
            }
        }
    }

    /**
     * Rebuilds the list of places where the msn account is signed in, clearing the container first
     * so repeated calls don't add duplicate links.
     */
    private void layoutPoP() {
        LinearLayout popContainer = (LinearLayout) getView().findViewById(R.id.pop);
        popContainer.removeAllViews();

        ArrayList<MSNPointOfPresence> pops = MSNPointOfPresence.parse(account.getMSNPoP());
        // The section is shown only when more than one place is parsed; with one or none it is
        // hidden entirely.
        if (pops.size() > 1) {
            getView().findViewById(R.id.pop_label).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.pop).setVisibility(View.VISIBLE);

            for (MSNPointOfPresence pop : pops) {
                // Places where isApp is true get no link, so the user can't log this app out from
                // here.
                if (!pop.isApp()) {
                    TextView view = createPopLinkView(pop, pop.getName());
                    popContainer.addView(view);
                }
            }
        } else {
            getView().findViewById(R.id.pop_label).setVisibility(View.GONE);
            getView().findViewById(R.id.pop).setVisibility(View.GONE);
        }

        // With three or more places, a link tagged with a null place is added to log out all other
        // places; with exactly two only the single-place links appear.
        if (pops.size() > 2) {
            popContainer.addView(createPopLinkView(null, getString(R.string.log_out_other_locations)));
        }
    }

    /**
     * Builds a clickable "- label" row; the place is kept in the view tag, and a null tag means
     * log out all other places.
     */
    private TextView createPopLinkView(MSNPointOfPresence pop, String label) {
        TextView view = new TextView(getActivity());
        view.setTextSize(ScreenUtils.toPixels(12));

        SpannableString content = new SpannableString("- " + label);
        // The underline starts at index 2 so the "- " prefix stays plain and only the label looks
        // like a link.
        content.setSpan(new UnderlineSpan(), 2, content.length(), 0);
        view.setText(content);

        view.setClickable(true);
        view.setPadding(ScreenUtils.toPixels(15), ScreenUtils.toPixels(5), 0, ScreenUtils.toPixels(5));
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);

        // The click handler reads the place back from the tag instead of capturing it, so one
        // handler shape serves both single places and the null "others" link.
        view.setTag(pop);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMSNPoP((MSNPointOfPresence) view.getTag());
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id for the save button and avatar, and by object equality
        // for the two buttons created in code.
        if (view.getId() == R.id.save_button) {
            saveAccount();
        } else if (view.equals(button_remove)) {
            removeAccount();
        } else if (view.getId() == R.id.avatar) {
            setBuddyIcon();
        } else if (view.equals(button_facebook)) {
            Util.facebookUserProfile(getActivity(), account.getUsername());
        }
    }

    /**
     * Each block saves a field only when layoutView made it visible, so hidden fields for other
     * services never overwrite account data.
     */
    private void saveAccount() {
        if (passwordField.getVisibility() == View.VISIBLE) {
            String password = passwordField.getText().toString();
            // An empty password stops the whole save before anything is changed, focusing the
            // field and showing an error.
            if (TextUtils.isEmpty(password)) {
                getPelroriaActivity().getMessageView().showError(getString(R.string.error_empty_password));
                passwordField.requestFocus();

                return;
            }

            account.setPassword(password);
        }

        if (descriptionField.getVisibility() == View.VISIBLE) {
            account.setNickname(descriptionField.getText().toString());
        }

        if (resourceField.getVisibility() == View.VISIBLE) {
            account.setResourceName(resourceField.getText().toString());
        }

        // Priority is clamped to the range -127 to 127: an entry of 200 is saved as 127 and -300
        // as -127.
        if (priorityField.getVisibility() == View.VISIBLE) {
            int priority = Util.toInt(priorityField.getText().toString(), 0);
            if (priority > 127) {
                priority = 127;
            }
            if (priority < -127) {
                priority = -127;
            }

            account.setPriority(priority);
        }

        if (hostField.getVisibility() == View.VISIBLE) {
            account.setHost(hostField.getText().toString());
        }

        if (portField.getVisibility() == View.VISIBLE) {
            account.setPort(Util.toInt(portField.getText().toString(), 0));
        }

        if (sslField.getVisibility() == View.VISIBLE) {
            // The spinner position is stored as a boolean, with position 1 meaning legacy SSL.
            account.setLegacySSL(sslField.getSelectedItemPosition() == 1);
        }

        if (profileField.getVisibility() == View.VISIBLE) {
            String profile = profileField.getText().toString();
            String oldProfile = account.getExtendedProperty("property");

            // Profile, display name and privacy are sent to the server only when they differ from
            // the stored value, treating null and empty as equal.
            if (!TextUtils.equalsNullableEmpty(oldProfile, profile)) {
                updateProperty(profile, "property", "profile");

                // The local property is set even if updateProperty failed or the account was
                // offline, so the new value is saved locally regardless.
                account.setProperty("property", profile);
            }

        }

        if (displayNameField.getVisibility() == View.VISIBLE) {
            String displayName = displayNameField.getText().toString();
            String oldDisplayName = account.getExtendedProperty("displayName");

            if (!TextUtils.equalsNullableEmpty(oldDisplayName, displayName)) {
                updateProperty(displayName, "displayName", "display name");

                account.setProperty("displayName", displayName);
            }
        }

        if (privacyField.getVisibility() == View.VISIBLE) {
            // Converts the 0-based spinner position back to the 1-based stored value: position 0
            // becomes "1".
            String privacy = String.valueOf(privacyField.getSelectedItemPosition() + 1);
            String oldPrivacy = account.getExtendedProperty("privacy");

            if (!TextUtils.equalsNullableEmpty(oldPrivacy, privacy)) {
                updateProperty(privacy, "privacy", "privacy");

                account.setProperty("privacy", privacy);
            }
        }

        // Stores the account first, then posts the change, which also reaches notificationReceived
        // here and redraws the form, then hands control back to the activity.
        AccountDataSource.saveAccount(account);
        NotificationCenter.sharedCenter().postNotification(Type.ACCOUNT_DATA_CHANGED, this, account);

        listener.accountEdited(false);
    }

    /**
     * Asks for confirmation first, warning when chats exist, and then takes one of three paths
     * depending on whether the account is online and the network is connected.
     */
    private void removeAccount() {
        if (account != null) {
            // Chats are collected before the dialog opens, and these are the ones deleted if the
            // user confirms.
            final List<Chat> chats = User.getInstance().getChatsForAccount(account);

            String title = "Remove " + account.getDisplay() + "?";
            String msg = null;
            if (chats.size() > 0) {
                msg = "All chats with this account will be removed.";
            }
            GUIUtil.showOkCancelDialog(title, msg, getActivity(), new Runnable() {
                @Override
                public void run() {
                    // Deletes the chats, removes the account, closes any wait dialog and reports
                    // removal; it is shared by the logout-success path and the offline path.
                    final Runnable doRemove = new Runnable() {
                        @Override
                        public void run() {
                            for (Chat chat : chats) {
                                User.getInstance().deleteChat(chat);
                            }
                            User.getInstance().removeAccount(account);

                            PelroriaIM.getInstance().cancelWaitDialog();
                            listener.accountEdited(true);
                        }
                    };

                    // An online account is logged out on the server first; the local delete runs
                    // only in the success callback, and failure shows an error and keeps the
                    // account.
                    if (account.isOnline() && NetworkState.isConnected()) {
                        PelroriaIM.getInstance().showWaitDialog("", "Removing account...");
                        Server.getInstance().logoutAccount(account, new Runnable() {
                            @Override
                            public void run() {
                                // The success callback may arrive off the UI thread, so the
                                // removal is moved onto it.
                                PelroriaIM.getInstance().runOnUiThread(doRemove);     // after the disconnect event, on the UI thread
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                PelroriaIM.getInstance().cancelWaitDialog();
                                getPelroriaActivity().getMessageView().showError("Sorry, could not remove this account at this time. Please check your connection and try again later.");
                            }
                        });
                    } else if (!account.isOnline()) {
                        doRemove.run();
                    } else {
                        // An online account with no network is never removed, because it can't be
                        // logged out first.
                        getPelroriaActivity().getMessageView().showError("Sorry, could not remove this account at this time. Please check your connection and try again later.");
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation and then signs the msn account out of one place or, for a null place,
     * out of all the others, redrawing the list when the server reports success.
     */
    private void updateMSNPoP(final MSNPointOfPresence pop) {
        // a null pop is the "log out other locations" link: every location but this app
        String question = (pop != null) ? "Log out of the location \"" + pop.getName() + "\"?" : getString(R.string.log_out_other_locations) + "?";
        {
            GUIUtil.showOkCancelDialog(null, question, getActivity(), new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null id is passed for the "others" link; the list is rebuilt
                                // only when logoutMSNPoP returns true.
                                if (Server.getInstance().logoutMSNPoP(account, (pop != null) ? pop.getId() : null)) {
                                    layoutPoP();
                                }
                            } catch (Exception e) {
                                // Any exception from the logout becomes a message, shown only if
                                // the message view still exists.
                                if (getPelroriaActivity().getMessageView() != null) {
                                    getPelroriaActivity().getMessageView().showError("Sorry, we could not log you out of this location.");
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends one account property to the server only when the network is up and the account is
     * online; otherwise, or if the call throws, errorName is used to tell the user what wasn't
     * updated.
     */
    private void updateProperty(String value, String property, String errorName) {
        if (!NetworkState.isNotConnected() && account.isOnline()) {
            try {
                Server.getInstance().setAccountProperty(account, property, value);
            } catch (Exception e) {
                getPelroriaActivity().getMessageView().showError("Sorry, we could not update your " + errorName + ".");
            }
        } else {
            getPelroriaActivity().getMessageView().showError("Sorry, we could not update your " + errorName + " because you are not online.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 is the request code both launchAlbum and launchCamera use, and the bitmap comes
        // back in the "data" extra because they ask for return-data.
        if(requestCode == 101){
            if(resultCode == Activity.RESULT_OK){
                if(data != null && data.getExtras() != null) {
                    Bitmap img = data.getExtras().getParcelable("data");
                    changeAvatar(img);
                }
            }
        }
    }

    /**
     * Encodes the image as JPEG at quality 100 and decodes those bytes again, so the cached and
     * shown bitmap comes from the same bytes that are uploaded.
     */
    protected void changeAvatar(Bitmap newImage) {
        if (newImage != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            newImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            byte[] bytes = out.toByteArray();
            final Bitmap bitmap = BitmapUtils.getBitmapFromBytes(bytes);

            // Cache it
            ExternalImage.cache(account.getIconCacheKey(), bitmap);

            // The preview is set on the UI thread, with 500 passed as the second argument, before
            // the upload result is known.
            PelroriaIM.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    avatarView.setImageBitmap(bitmap);
                }
            }, 500);

            Server.getInstance().setBuddyIconOnAccount(account, bytes,
                    new Server.ProgressCallback() {
                        @Override
                        public void onTaskCompleted(boolean success, Object data) {
                            if (!success) {
                                if (Log.debugEnabled()) {
                                    Log.d("EditAccountFragment", "changeAvatar: " + data);
                                }
                                // A failed upload only logs and shows an error; the cached and
                                // shown image stay as they are.
                                PelroriaIM.getInstance().runOnUiThread(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // The callback may come after the fragment has left its
                                        // activity, so the activity and message view are checked
                                        // before showing the error.
                                        if (!isDetached() && getPelroriaActivity() != null && getPelroriaActivity().getMessageView() != null) {
                                            getPelroriaActivity().getMessageView().showError("Sorry, there was an issue setting your icon.");
                                        }
                                    }
                                });
                            }
                        }
                    }
            );

            // Scrolls up so the user sees the changed avatar at the top of the form.
            scrollToTop();
        } else {
            getPelroriaActivity().getMessageView().showError("Sorry, there was an issue setting your icon.");
        }
    }

    /**
     * Checks network first and login second, then offers album and, when a camera exists, camera
     * as sources.
     */
    private void setBuddyIcon() {
        if (NetworkState.isNotConnected()) {
            getPelroriaActivity().getMessageView().showError("Sorry, can't set your buddy icon: " + NetworkState.getErrorMessage());
        } else if (!account.isOnline()) {
            getPelroriaActivity().getMessageView().showError("Sorry, you need to log in before you can set your buddy icon.");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(ResourceUtils.getString(R.string.alert_dialog_set_icon));
            String[] options;
            if (Util.hasCamera()) {
                options = new String[]{
                        ResourceUtils.getString(R.string.alert_dialog_set_icon_option_album),
                        ResourceUtils.getString(R.string.alert_dialog_set_icon_option_camera)
                };
            } else {
                options = new String[]{
                        ResourceUtils.getString(R.string.alert_dialog_set_icon_option_album)
                };

            }

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Index 1 exists only when the camera option was added, so launchCamera is
                    // reached only on devices with a camera.
                    switch (i) {
                        case 0:
                            launchAlbum();
                            break;
                        case 1:
                            launchCamera();
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Requests a square crop returned as bitmap data, 64 pixels per side for AIM accounts and 128
     * for others, with result code 101.
     */
    private void launchAlbum() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);

        int outputSize = account.isAIM() ? 64 : 128;
        photoPickerIntent.putExtra("outputX", outputSize);
        photoPickerIntent.putExtra("outputY", outputSize);

        photoPickerIntent.putExtra("return-data", true);
        photoPickerIntent.putExtra("scale", true);
        // Wrapped in a chooser so the user can pick which app supplies the picture.
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 101);
    }

    /**
     * Uses the same crop and size extras as launchAlbum, but starts image capture directly with no
     * chooser.
     */
    private void launchCamera() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);

        int outputSize = account.isAIM() ? 64 : 128;
        photoPickerIntent.putExtra("outputX", outputSize);
        photoPickerIntent.putExtra("outputY", outputSize);

        photoPickerIntent.putExtra("return-data", true);
        photoPickerIntent.putExtra("scale", true);
        startActivityForResult(photoPickerIntent, 101);
    }

    /**
     * Posted to the scroll view so the scroll runs after pending layout, such as the new avatar,
     * has been applied.
     */
    public void scrollToTop() {
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }
}
