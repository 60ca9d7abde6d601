/*
 * Shows one buddy's details and lets the user edit its nickname and group, block or unblock it,
 * remove it, toggle a pounce, open a chat, or open a Facebook profile. The fragment is built with
 * a buddy key. onCreateView finds the views, and onActivityCreated resolves the BuddyAccount from
 * User, builds the group list and the button bar, and attaches a keyboard detector. If the key no
 * longer resolves, it asks the host to clear the fragment stack instead. onResume and buddy state
 * notifications call refresh, which runs layoutView to copy the buddy's current state into the
 * views. Actions call Server first and change local state only when the server call returns true.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Resource;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.BuddyDataSource;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.ButtonBarView;
import com.pelroria.im.view.KeyboardDetector;
import com.pelroria.im.view.TitleBarStandardView;

import java.util.List;

/**
 * Registered notifications arrive through Notifiable, button bar clicks through OnClickListener,
 * and keyboard show/hide events through KeyboardDetector.Listener, which hide the button bar while
 * the keyboard is up.
 */
public class BuddyInfoFragment extends PelroriaFragment implements Notifiable, View.OnClickListener, KeyboardDetector.Listener {
    /**
     * Callbacks the host Activity must implement; onAttach casts the activity to this type and
     * fails fast if it does not implement it.
     */
    public interface Listener {
        void showChatFromBuddyInfo(BuddyAccount buddy);
        /**
         * saveBuddy passes false here, while a successful removal passes true.
         */
        void buddyEdited(boolean deleted);
        /**
         * Called from onActivityCreated when buddyKey no longer maps to a BuddyAccount.
         */
        void clearFragmentStack();
    }

    Listener                        listener;

    /**
     * Replaced by the incoming instance whenever a state-change notification carries an account
     * equal to it, so later reads see the newer state.
     */
    BuddyAccount                    buddy;
    ArrayAdapter<String>            groupAdapter;
    /**
     * Spinner entries: User's group names plus a trailing "- add group -" command entry, and a
     * leading " " placeholder when the buddy had no group; the last position is treated as a
     * command, not a group.
     */
    List<String>                    groups;

    private ScrollView              scrollView;
    private KeyboardDetector        keyboardDetector;

    private LinearLayout            layout_buddy_info;
    private ImageView               avatarView;
    private TextView                nameView;
    private TextView                serviceView;
    private TextView                onlineView;
    private EditText                nicknameField;
    private Spinner                 groupField;
    private TextView                statusField;
    private TextView                displayNameField;
    private TextView                subscriptionField;
    private TextView                profileField;
    private TextView                buddyForField;

    private ButtonBarView           button_bar;
    private ImageView               button_chat;
    private ImageView               button_pounce;
    private ImageView               button_facebook;
    private ImageView               button_block;
    private ImageView               button_remove;


    /**
     * Looks up the buddy in User and is the only thing saved in instance state, under "buddyKey".
     */
    private String buddyKey;
    private boolean skipLayoutOnResume; // set while the new group dialog is showing, so resuming doesn't re-layout the view

    /**
     * Public no-argument constructor that Android fragment re-creation relies on; buddyKey then
     * comes from the saved Bundle in onActivityCreated.
     */
    public BuddyInfoFragment() {
    }

    public BuddyInfoFragment(String buddy_key) {
        this.buddyKey = buddy_key;
    }

    @Override
    protected NotificationRegistration[] notificationRegistrations() {
        // Only BUDDY_STATE_CHANGE is acted on in notificationReceived, and its data may be either
        // one BuddyAccount or a List of them.
        return new NotificationRegistration[] {
                new NotificationRegistration (Type.BUDDY_STATE_CHANGE, this),
                new NotificationRegistration(Type.BUDDY_ICON_CHANGE, this),
        };
    }

    @Override
    public void notificationReceived(IncomingNotification note) {
        // Set when the single account, or any account in a list, equals the displayed buddy;
        // otherwise the notification is ignored.
        boolean referesh = false;

        if (note.isTypeAndDataIsBuddyAccount(Type.BUDDY_STATE_CHANGE)) {
            BuddyAccount account = (BuddyAccount)note.getData();
            if (account.equals(buddy)) {
                buddy = account;
                referesh = true;
            }
        } else if (note.isTypeAndDataIsList(Type.BUDDY_STATE_CHANGE)) {
            List<BuddyAccount> buddies = (List<BuddyAccount>)note.getData();
            for (BuddyAccount account : buddies) {
                if (account.equals(buddy)) {
                    buddy = account;
                    referesh = true;
                }
            }
        }

        if (referesh) {
            // refresh touches views, so it is posted to the UI thread through the application
            // instance instead of running on the notifying thread.
            PelroriaIM.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Listener fails at attach time with a message naming
            // the activity, not later at the first callback.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException (activity.toString() + " must implement fragment listener for BuddyInfoFragment");
        }
    }

    @Override
    public void onDetach() {
        // Removes the global layout listener added in onActivityCreated so the detector stops
        // observing this view tree.
        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardDetector);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the new-group dialog closes, onActivityResult clears the flag, so the next resume
        // lays the view out again.
        if (!skipLayoutOnResume) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // buddy stays null when the key lookup in onActivityCreated failed, and then nothing is
        // laid out; the detach and add checks keep layoutView from touching an unattached
        // fragment.
        if (!isDetached() && isAdded() && buddy != null) {
            layoutView();

            NetworkState.checkShowMessage(getPelroriaActivity());
        }
    }

    // KeyboardDetector.Listener methods --------------------------------------------------------------

    @Override
    public void onKeyboardUp() {
        // The button bar is hidden while the soft keyboard is up and restored on onKeyboardDown;
        // the null checks cover callbacks that come before the bar is bound.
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


    // View Methods -----------------------------------------------------------------------


    // One-time view setup, before restoring instance state in onActivityCreated
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_buddy_info, container, false);
        // The ScrollView is the root container and is reused to find the label views, as the
        // Context for buttons made in code, and as the target of scrollToTop.
        scrollView = (ScrollView)view.findViewById(R.id.layout);

        layout_buddy_info = (LinearLayout)view.findViewById(R.id.layout_buddy_info);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name);
        serviceView = (TextView) view.findViewById(R.id.service);
        onlineView = (TextView) view.findViewById(R.id.online);
        nicknameField = (EditText) view.findViewById(R.id.nickname);
        groupField = (Spinner) view.findViewById(R.id.group);
        statusField = (TextView) view.findViewById(R.id.status);
        subscriptionField = (TextView) view.findViewById(R.id.subscription);
        displayNameField = (TextView) view.findViewById(R.id.display_name);
        profileField = (TextView) view.findViewById(R.id.profile);
        buddyForField = (TextView)view.findViewById(R.id.buddy_for);
        button_bar = (ButtonBarView) view.findViewById(R.id.button_bar);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the key is persisted; the BuddyAccount is looked up again from User on restore.
        savedInstanceState.putString("buddyKey", this.buddyKey);
    }

    // Do initialization that relies on state restored from saved instance state, called after onCreateView
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // After re-creation through the no-argument constructor, this restored key is the only
            // source of buddyKey.
            this.buddyKey = savedInstanceState.getString("buddyKey");
        }

        // When the buddy is gone (for example, removed), only clearFragmentStack runs; groups,
        // buttons and the keyboard detector stay unset, and refresh then does nothing because
        // buddy is null.
        this.buddy = User.getInstance().getBuddyAccountFromKey(buddyKey);
        if (buddy == null) {
            listener.clearFragmentStack();
        } else {
            buddy = User.getInstance().getBuddyAccountFromKey(buddyKey);

            groups = User.getInstance().getGroupNames();

            // Example: names ["Friends","Work"] become ["Friends","Work","- add group -"], or ["
            // ","Friends","Work","- add group -"] for an ungrouped buddy, so position 3 of 4 opens
            // the dialog.
            groups.add("- " + getString(R.string.add_group) + " -");
            if (buddy.getGroup() == null) {
                groups.add(0, " ");
            }

            // monitor keyboard
            keyboardDetector = new KeyboardDetector(getPelroriaActivity().getTopLevelView(), this);
            // The detector observes the activity's top-level view but is driven by this
            // ScrollView's global layout events, which onDetach unregisters.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardDetector);

            // Buttons are added in this order: chat and pounce always, Facebook only for FBIM
            // buddies, block only when canBlock, and remove only when canDelete; layoutView later
            // changes their visibility, icons and tags.
            button_chat = new ImageView(scrollView.getContext());
            button_chat.setImageResource(R.drawable.a_chat);
            button_bar.addButton(button_chat, getString(R.string.tip_buddy_chat));
            button_chat.setOnClickListener(this);

            button_pounce = new ImageView(scrollView.getContext());
            button_pounce.setImageResource(R.drawable.a_buddy_pounce);
            button_bar.addButton(button_pounce, getString(R.string.tip_buddy_pounce));
            button_pounce.setOnClickListener(this);

            if (buddy.isFBIM()) {
                button_facebook = new ImageView(scrollView.getContext());
                button_facebook.setImageResource(R.drawable.a_facebook);
                button_bar.addButton(button_facebook, getString(R.string.tip_buddy_facebook));
                button_facebook.setOnClickListener(this);
            }
            if (canBlock()) {
                button_block = new ImageView(scrollView.getContext());
                button_block.setImageResource(R.drawable.a_block);
                button_bar.addButton(button_block, getString(R.string.tip_buddy_block));
                button_block.setOnClickListener(this);
            }
            if (canDelete()) {
                button_remove = new ImageView(scrollView.getContext());
                button_remove.setImageResource(R.drawable.a_delete);
                button_bar.addButton(button_remove, getString(R.string.tip_buddy_remove));
                button_remove.setOnClickListener(this);
            }

            updateTitleBar();
        }
    }

    @Override
    public void updateTitleBar() {
        TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
        titlebar.initialize(this, getString(R.string.buddy_info));
        // FBIM buddies get no save button because layoutView hides their nickname and group
        // fields, the only things saveBuddy edits.
        if (!buddy.isFBIM()) {
            titlebar.setRightButton(R.drawable.b_save, new Runnable() {
                @Override
                public void run() {
                    saveBuddy();
                }
            });
        }
        // Back hides the keyboard before popping the fragment, then switches a HomeActivity host
        // to its buddy list tab.
        titlebar.setLeftButtonAction(new Runnable() {
            @Override
            public void run() {
                getFragmentActivity().hideKeyboard();
                getFragmentActivity().onBackPressed();
                if (getFragmentActivity() instanceof HomeActivity) {
                    ((HomeActivity)getFragmentActivity()).showBuddyListTab();
                }
            }
        });
    }

    @Override
    public String getName() {
        return "BuddyInfo";
    }



    /**
     * Copies the buddy's current state into every view; it runs on each refresh, so every branch
     * sets both the shown and the hidden state of its views.
     */
    private void layoutView() {
        if (!isDetached() && isAdded()) {
            // button_block exists only when canBlock is true, so the same check guards its use;
            // the icon and tag flip between block and unblock.
            if (canBlock()) {
                if (buddy.isBlocked()) {
                    button_block.setImageResource(R.drawable.a_unblock);
                    button_block.setTag(getString(R.string.tip_buddy_unblock));
                } else {
                    button_block.setImageResource(R.drawable.a_block);
                    button_block.setTag(getString(R.string.tip_buddy_block));
                }
            }

            // Chat is offered only while the buddy is online.
            if (buddy.isOnline()) {
                button_bar.showButton(button_chat);
            } else {
                button_bar.hideButton(button_chat);
            }
            if (buddy.hasPounce()) {
                button_pounce.setImageResource(R.drawable.a_buddy_pounce_cancel);
                button_pounce.setTag(getString(R.string.tip_buddy_pounce_cancel));
            } else {
                button_pounce.setImageResource(R.drawable.a_buddy_pounce);
                button_pounce.setTag(getString(R.string.tip_buddy_pounce));
            }

            String service = buddy.getService();

            Bitmap icon = buddy.iconForDisplay();
            if (icon != null) {
                avatarView.setImageBitmap(icon);
            } else {
                avatarView.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
            }
            nameView.setText(buddy.getUsernameForDisplay());
            String statusDisplay = Mode.displayName(buddy.getMode());
            serviceView.setText(Service.displayName(service) + " - " + statusDisplay);
			// Left drawable marks a pounce and right drawable marks a block; both are shown when
			// both apply, and the last branch clears stale icons from an earlier layout.
			if (buddy.isBlocked() && buddy.hasPounce()) {
				serviceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buddy_pounce_list, 0, R.drawable.blocked, 0);
			} else if (buddy.isBlocked()) {
				serviceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blocked, 0);
			} else if (buddy.hasPounce()) {
				serviceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buddy_pounce_list, 0, 0, 0);
			} else {
				serviceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

            String duration = buddy.getOnlineDuration();
            String idle = buddy.getIdleDurationDisplay();
            // The line is shown only for an online buddy with a duration or an idle time, and
            // duration wins: duration "2h" gives the online string plus " 2h"; an empty duration
            // with idle "5m" gives the idle string directly followed by "5m".
            if (buddy.isOnline() && (TextUtils.isNotEmpty(duration) || TextUtils.isNotEmpty(idle))) {
                onlineView.setVisibility(View.VISIBLE);
                if (TextUtils.isNotEmpty(duration)) {
                    onlineView.setText(getString(R.string.online) + " " + duration);
                } else {
                    onlineView.setText(getString(R.string.idle) + idle);
                }
            } else {
                onlineView.setVisibility(View.GONE);
            }

            // For FBIM buddies the nickname and group rows are hidden, and the status, display
            // name, subscription and profile sections are skipped.
            if (buddy.isFBIM()) {
                nicknameField.setVisibility(View.GONE);
                ((View)scrollView.findViewById(R.id.nickname_label)).setVisibility(View.GONE);
                groupField.setVisibility(View.GONE);
                ((View)scrollView.findViewById(R.id.group_label)).setVisibility(View.GONE);
            } else {
                // An empty stored nickname leaves the field's current text as it is.
                if (TextUtils.isNotEmpty(buddy.getNickname())) {
                    nicknameField.setText(buddy.getNickname());
                }

                // The adapter is built only once, so later refreshes do not reset the user's
                // pending spinner choice or add a second listener.
                if (groupAdapter == null) {
                    String group = buddy.getGroup();

                    groupAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, groups);
                    groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    groupField.setAdapter(groupAdapter);
                    if (group != null) {
                        groupField.setSelection(groups.indexOf(group));
                    }

                    groupField.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Choosing the last entry, the add-group command, opens the new-group
                            // dialog instead of picking a group.
                            if ((groupField.getCount() - 1) == position) {
                                addGroup();
                            }
                        }
                    });
                }

                // Status is listed when there are several resources or one whose message differs
                // from its mode; for example, "phone" with no message in away mode and "desktop"
                // with "At lunch" give "phone: " plus away's display name, then "desktop: At
                // lunch".
                if (buddy.getResources() != null && !buddy.getResources().isEmpty()) {
                    String status = "";
                    List<Resource> resources = buddy.getResources();
                    if (resources.size() > 1 || Mode.hasMessageThatIsNotMode(resources.get(0).getMode(), resources.get(0).getStatusMessage())) {
                        for (Resource res : resources) {
                            if (res.getName() != null || res.getStatusMessage() != null || res.getMode() != null) {
                                if (TextUtils.isNotEmpty(res.getName())) {
                                    status += res.getName() + ": ";
                                }

                                String msg = res.getStatusMessage();
                                if (TextUtils.isEmpty(msg)) {
                                    // A resource with no message shows its mode's display name, or
                                    // the available mode's name when it has no mode.
                                    if (res.getMode() == null) {
                                        msg = Mode.displayName(Mode.MODE_AVAILABLE);
                                    } else {
                                        msg = Mode.displayName(res.getMode());
                                    }
                                }

                                status += msg + "\n";
                            }
                        }
                    }

                    if (TextUtils.isNotEmpty(status)) {
                        scrollView.findViewById(R.id.status_label).setVisibility(View.VISIBLE);
                        // Every appended line ends in "\n", so dropping the last character removes
                        // only the trailing newline.
                        status = status.substring(0, status.length() - 1);
                        statusField.setText(status);
                        // Links in status messages, such as URLs, become clickable.
                        Linkify.addLinks(statusField, Linkify.ALL);
                        statusField.setVisibility(View.VISIBLE);
                    } else {
                        scrollView.findViewById(R.id.status_label).setVisibility(View.GONE);
                        statusField.setVisibility(View.GONE);
                    }
                }

                // Display name, subscription and profile each show their label and value only when
                // they have content, and hide both otherwise.
                String displayName = buddy.getProperty("displayName");
                if (TextUtils.isEmpty(displayName)) {
                    displayNameField.setVisibility(View.GONE);
                    scrollView.findViewById(R.id.display_name_label).setVisibility(View.GONE);
                } else {
                    displayNameField.setVisibility(View.VISIBLE);
                    scrollView.findViewById(R.id.display_name_label).setVisibility(View.VISIBLE);
                    displayNameField.setText(displayName);
                }

                String subscription = buddy.getSubscription();
                // A subscription of "both", in any case, is hidden like an empty one.
                if (TextUtils.isEmpty(subscription) || subscription.toLowerCase().equals("both")) {
                    subscriptionField.setVisibility(View.GONE);
                    scrollView.findViewById(R.id.subscription_label).setVisibility(View.GONE);
                } else {
                    subscriptionField.setVisibility(View.VISIBLE);
                    scrollView.findViewById(R.id.subscription_label).setVisibility(View.VISIBLE);
                    subscriptionField.setText(subscription);
                }

                String profile = buddy.getProperty("property");
                if (TextUtils.isEmpty(profile)) {
                    profileField.setVisibility(View.GONE);
                    scrollView.findViewById(R.id.profile_label).setVisibility(View.GONE);
                } else {
                    profileField.setVisibility(View.VISIBLE);
                    scrollView.findViewById(R.id.profile_label).setVisibility(View.VISIBLE);
                    profileField.setText(profile);
                }
            }

            // Shows which of the user's own accounts this buddy belongs to.
            buddyForField.setText(buddy.getUserAccount().getUsernameForDisplay());
        }
    }

    private void addGroup() {
        // Set before the dialog appears so the resume that follows does not re-layout the view;
        // onActivityResult clears it.
        skipLayoutOnResume = true;
        NewGroupDialogFragment dialog = new NewGroupDialogFragment();
        // Request code 102 sends the dialog's result back to this fragment's onActivityResult.
        dialog.setTargetFragment(this, 102);
        dialog.show(getFragmentManager(), "new_group");
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (Log.debugEnabled()) Log.d ("BuddyInfoFragment", "onActivityResult: reqCode=" + reqCode + ", resultCode=" + resultCode);

        super.onActivityResult(reqCode, resultCode, data);
        switch(reqCode) {
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // A new group is inserted at position 1 and selected, which keeps the
                    // add-group command last; for example, [" ","Work","- add group -"] plus
                    // "Home" becomes [" ","Home","Work","- add group -"].
                    String group = data.getStringExtra("group");
                    if (!groups.contains(group)) {
                        groups.add(1, group);
                        groupAdapter.notifyDataSetChanged();
                        groupField.setSelection(1);
                    } else {
                        // An existing name is simply selected, so no duplicate entry is added.
                        setGroupSelection(group);
                    }

                } else {
                    // On cancel the spinner goes back to the buddy's saved group so it does not
                    // stay on the add-group command.
                    setGroupSelection(buddy.getGroup());
                }
                skipLayoutOnResume = false;
                break;
            default:
                break;
        }
    }

    private void setGroupSelection(String group) {
        // A null or unknown group selects index 0, which is the " " placeholder when the buddy had
        // no group at setup.
        int index = group == null ? 0 : groups.indexOf(group);
        if (index == -1) {
            index = 0;
        }
        groupField.setSelection(index);
    }

    // ----------------------------------- Actions --------------------------------------------------


    public void saveBuddy() {
        // The group move and the nickname edit are sent independently; either can fail with an
        // error shown while the other still runs, and changed is true if either server call
        // returns true.
        boolean changed = false;

        // The group field is hidden for FBIM buddies, so no move is sent for them.
        if (groupField.getVisibility() == View.VISIBLE) {
            String currentGroup = (String)groupField.getSelectedItem();
            String previousGroup = buddy.getGroup();
            // Without a previous group, both sides are normalized to "", so leaving the " "
            // placeholder selected is not treated as a change.
            if (previousGroup == null) {
              previousGroup = "";
              if (" ".equals(currentGroup)) {
                  currentGroup = "";
              }
            }
            if (!currentGroup.equals(previousGroup)) {
                try {
                    // Local state changes only on a true result: the buddy takes the new group and
                    // User drops it from the old one.
                    if (Server.getInstance().moveContact(buddy, previousGroup, currentGroup)) {
                        buddy.setGroup(currentGroup);
                        User.getInstance().removeBuddyFromGroup(buddy, previousGroup, true);
                        changed = true;
                    }
                } catch (Exception e) {
                    if (Log.errorEnabled()) Log.e ("BuddyInfoFragment", "Edit Group: " + buddy.getKey(), e);
                    getPelroriaActivity().getMessageView().showError("Sorry, there was a problem updating this buddy.");
                    scrollToTop();
                }
            }
        }

        String nickname = nicknameField.getText().toString();
        // A null stored nickname never equals the field text, so in that case editContact is
        // called.
        if (!nickname.equals(buddy.getNickname())) {
            try {
                if (Server.getInstance().editContact(buddy, nickname)) {
                    buddy.setNickname(nickname);
                    changed = true;
                }
            } catch (Exception e) {
                if (Log.errorEnabled()) Log.e ("BuddyInfoFragment", "Edit Nickname: " + buddy.getKey(), e);
                getPelroriaActivity().getMessageView().showError("Sorry, there was a problem updating this buddy.");
                scrollToTop();
            }
        }

        if (changed) {
            // Writes the edited buddy back into User under its key.
            User.getInstance().updateBuddyAccountForKey(buddy.getKey(), buddy);
            PelroriaIM.getInstance().showMessage("Buddy updated.");
        }

        // Called whether or not anything changed or a call failed.
        listener.buddyEdited(false);
    }

    @Override
    public void onClick(View view)  {
        if (view.equals(button_block)) {
            try {
                // Requests the opposite of the current blocked state; on success it shows a
                // confirmation and refreshes, and both paths scroll to the top where messages
                // appear.
                if (Server.getInstance().setBuddyBlock(buddy, !buddy.isBlocked())) {
                    String b = (buddy.isBlocked() ? "Un-block" : "Block");
                    PelroriaIM.getInstance().showMessage(b+" request sent.");
                    refresh();
                }
                scrollToTop();
            } catch (Exception e) {
                if (Log.errorEnabled()) Log.e ("BuddyInfoFragment", "Blocking Buddy: " + buddy.getKey(), e);
                String ub = buddy.isBlocked() ? "un-blocking" : "blocking";
                getPelroriaActivity().getMessageView().showError("Sorry, there was a problem " + ub + " this buddy.");
                scrollToTop();
            }

        } else if (view.equals(button_remove)) {
            // The confirmation dialog warns about the chat only when one exists with this buddy.
            String optional = User.getInstance().hasChat(buddy) ? "The chat with this buddy will also be deleted." : null;
            GUIUtil.showOkCancelDialog("Remove "+buddy.getDisplay()+"?", optional, getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        // After the server accepts the removal, the chat is deleted, the buddy is
                        // cleared from User by storing null under its key, and the host is told
                        // the buddy was deleted.
                        if (Server.getInstance().removeContact(buddy)) {
                            if (User.getInstance().hasChat(buddy)) {
                                User.getInstance().deleteChat(buddy.getKey());
                            }
                            User.getInstance().updateBuddyAccountForKey(buddy.getKey(), null);
                            PelroriaIM.getInstance().showMessage("Remove request sent.");
                            listener.buddyEdited(true);
                        }
                    } catch (Exception e) {
                        if (Log.errorEnabled()) Log.e ("BuddyInfoFragment", "Removing Buddy: " + buddy.getKey(), e);
                        getPelroriaActivity().getMessageView().showError("Sorry, there was a problem removing this buddy.");
                        scrollToTop();
                    }
                }
            });

        } else if (view.equals(button_chat)) {
            listener.showChatFromBuddyInfo(buddy);
        } else if (view.equals(button_facebook)) {
            Util.facebookFriendProfile(getActivity(), buddy.getUsername());
        } else if (view.equals(button_pounce)) {
            Log.e("setting pounce: " + (buddy.hasPounce() ? 0 : 2));
            // Toggles between 0 when a pounce exists and 2 otherwise, saves the buddy through
            // BuddyDataSource, and refreshes so the pounce icon and tag update.
            buddy.setPounce(buddy.hasPounce() ? 0 : 2);
            BuddyDataSource.saveBuddy(buddy);
            refresh();
        }
    }

    /**
     * Blocking is offered only for the five service ids listed; onActivityCreated and layoutView
     * both use this to decide whether button_block exists.
     */
    private boolean canBlock() {
        String service = buddy.getService();
        return ("msn".equals(service) ||
                "aim".equals(service) ||
                "msim".equals(service) ||
                "yahoo".equals(service) ||
                "icq".equals(service));
    }

    private boolean canDelete() {
        // Every service except "fbim" gets the remove button.
        return !"fbim".equals(buddy.getService());
    }


    public void scrollToTop() {
        // Posting delays the scroll until pending layout work has run, so it acts on the content
        // as laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }
}
