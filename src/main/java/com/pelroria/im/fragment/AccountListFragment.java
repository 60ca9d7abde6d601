/*
 * Shows the user's chat accounts as a scrolling list, lets the user change each account's presence
 * from a fold-out status menu, and offers buttons to add an account, open settings or shut down.
 * layoutView builds one item view per account, tags each with its UserAccount, and adds a group
 * row on top when there are two or more accounts. Clicks and long clicks on items, status rows and
 * buttons all come back to this fragment, which routes them by the view's tag. A chosen status
 * goes through statusSelected to the server, and incoming account notifications refresh the
 * matching item views in place. Only one status menu is open at a time, tracked by selectedView
 * and status_list_layout.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.controller.SettingsActivity;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.StatusDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.AccountListGroupView;
import com.pelroria.im.view.AccountListItemView;
import com.pelroria.im.view.AccountListView;
import com.pelroria.im.view.ButtonBarView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for the item views, the group view, the button bar buttons and server
 * notifications, so every user action and every account event ends up in one of its methods.
 */
public class AccountListFragment extends PelroriaFragment 
        implements AccountListItemView.Listener, AccountListGroupView.Listener, Notifiable, View.OnClickListener, View.OnLongClickListener {
   
    /**
     * Must be implemented by the hosting activity, which onAttach checks; editing and adding
     * accounts are handed to the host rather than done here.
     */
    public interface Listener {
        public void editAccount(UserAccount user);
        public void addAccount();
    }

    private Listener listener;
    
    private LayoutInflater inflater;
    private ScrollView scrollLayout;
    private LinearLayout list_layout;
    /**
     * The single status menu currently built by showStatusList; it is reused as the thing to
     * remove, so only one menu can be attached to any view at once.
     */
    private LinearLayout status_list_layout;
    /**
     * Account or group view whose status menu is open; null when no menu is shown, which onClick
     * and onLongClick check before acting on a status row.
     */
    private AccountListView selectedView;
    private TextView tip;
    private ButtonBarView button_bar;
    private ImageView button_add_account;
    private ImageView button_shutdown;
    private ImageView button_settings;

    private AccountListGroupView accountListGroupView;
    
    /**
     * Standard rows without a message, used both as menu entries and, through equals, to skip the
     * entry that matches the account's current status.
     */
    protected StatusRow offlineStatus = new StatusRow(Mode.MODE_OFFLINE, null, false);
    protected StatusRow availableStatus = new StatusRow(Mode.MODE_AVAILABLE, null, false);
    protected StatusRow awayStatus = new StatusRow(Mode.MODE_AWAY, null, false);
    protected StatusRow busyStatus = new StatusRow(Mode.MODE_BUSY, null, false);
    protected StatusRow invisibleStatus = new StatusRow(Mode.MODE_INVISIBLE, null, false);

    /**
     * Saved custom messages keyed by the int value of a Mode, read by showStatusList to add rows
     * under each mode; reloaded by updateCustomStatuses.
     */
    protected HashMap<Integer, List<String>> customStatuses;
    
    /**
     * Account the open custom status dialog was started for, kept because the dialog's result
     * carries only mode, message and a deleted flag; null means the group row.
     */
    private UserAccount customStatusAccount;
    /**
     * Set while a custom status dialog is open so the resume that follows it does not rebuild the
     * list and throw away the open menu and the view being updated.
     */
    private boolean skipLayoutOnResume;


    /**
     * Subscribes to account data, status, icon and custom status changes; each arrives in
     * notificationReceived.
     */
    protected NotificationRegistration[] notificationRegistrations() {
        return new NotificationRegistration[] {
            new NotificationRegistration(Notifiable.Type.ACCOUNT_DATA_CHANGED, this), 
            new NotificationRegistration(Notifiable.Type.ACCOUNT_STATUS_CHANGED, this), 
            new NotificationRegistration(Notifiable.Type.ACCOUNT_ICON_CHANGED, this),
            new NotificationRegistration(Notifiable.Type.CUSTOM_STATUSES_CHANGED, this) 
        };
    }
    
    /**
     * Notifications may arrive on another thread, so the work is posted to the UI thread before
     * any view is touched.
     */
    public void notificationReceived(final IncomingNotification note) {
        getActivity().runOnUiThread(new Runnable() { public void run() { updateOnNotification(note); } });
    }
    
    /**
     * Does nothing while the fragment is hidden. Item views are found by tag because layoutView
     * tags each one with its UserAccount, so the notification's account data finds its row
     * directly; a missing row is skipped.
     */
    private void updateOnNotification(IncomingNotification note) {
        if(!isHidden()) {
            if(note.is(Notifiable.Type.CUSTOM_STATUSES_CHANGED)) {
                updateCustomStatuses();
            } else {
                if(note.isTypeAndDataIsUserAccount(Notifiable.Type.ACCOUNT_ICON_CHANGED)) {
                    AccountListItemView view = (AccountListItemView)list_layout.findViewWithTag(note.getData());
                    if(view!=null) view.updateIcon();
                }
                if(note.isTypeAndDataIsUserAccount(Notifiable.Type.ACCOUNT_DATA_CHANGED)) { 
                    AccountListItemView view = (AccountListItemView)list_layout.findViewWithTag(note.getData());
                    if(view!=null) view.updateInfo();
                }
                if(note.isTypeAndDataIsUserAccount(Notifiable.Type.ACCOUNT_STATUS_CHANGED)) {
                    AccountListItemView view = (AccountListItemView)list_layout.findViewWithTag(note.getData());
                    if(view!=null) view.accountStatusChanged();
                    // The group row stands for all accounts together, so any single account's
                    // status change is passed to it as well.
                    if(accountListGroupView!=null) accountListGroupView.accountStatusChanged();
                }
            }
        }
    }
    
    /**
     * Reloads the saved custom statuses on the UI thread; the new map is only seen the next time a
     * status menu is built.
     */
    public void updateCustomStatuses() {
        PelroriaIM.getInstance().runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                customStatuses = StatusDataSource.getStatuses();
            }
        });
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(Log.debugEnabled()) Log.d("AccountListFragment", "onHiddenChanged, hidden="+hidden);
        super.onHiddenChanged(hidden);
    }
    /**
     * Routes an edit request from an item view or a tap on an account row to the host activity.
     */
    public void editAccount(UserAccount account) {
        listener.editAccount(account);
    }
    @Override
    public void onAttach(Activity activity) {
        // Fails early with a clearer message if the host does not implement Listener, since every
        // edit and add request depends on it.
        super.onAttach(activity);
        try { listener = (Listener)activity; } 
        catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement fragment listener for AccountListFragment"); }
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for later use by layoutView and addStatusRow, which run after this
        // method returns.
        inflater = layoutInflater;
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);
        scrollLayout = (ScrollView) view.findViewById(R.id.layout);
        list_layout = (LinearLayout) view.findViewById(R.id.list_layout);
        tip = (TextView)view.findViewById(R.id.tip);
        
        // Buttons are added to the bar in the order shutdown, add account, settings; each uses
        // this fragment as click listener and onClick tells them apart by identity.
        button_bar = (ButtonBarView)view.findViewById(R.id.button_bar);
        button_shutdown = new ImageView(view.getContext());
        button_shutdown.setImageResource(R.drawable.a_shutdown);
        button_bar.addButton(button_shutdown, "Logout & shutdown PelroriaIM");
        button_add_account = new ImageView(view.getContext());
        button_add_account.setImageResource(R.drawable.a_add_account);
        button_bar.addButton(button_add_account, "Add an account");
        button_settings = new ImageView(view.getContext());
        button_settings.setImageResource(R.drawable.a_settings);
        button_bar.addButton(button_settings, "Settings");
        
        button_add_account.setOnClickListener(this);
        button_shutdown.setOnClickListener(this);
        button_settings.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads custom statuses once the activity exists, so the map is ready before a status menu
        // is first opened.
        updateCustomStatuses();
    }

    @Override
    public void updateTitleBar() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Log.debugEnabled()) Log.d("AccountListFragment", "onResume, skipLayoutOnResume="+skipLayoutOnResume);
        // Rebuilds the list on every resume except the one that follows a custom status dialog,
        // which onActivityResult handles instead.
        if(!skipLayoutOnResume) refresh();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(Log.debugEnabled()) Log.d("AccountListFragment", "onPause");
    }
    
    public String getName() {
        return "AccountList";
    }
    
    /**
     * Rebuilds the whole list from scratch. Each item is inserted at index 0, so the on-screen
     * order is the reverse of the returned list: for accounts A, B, C the children become C, B, A,
     * and with more than one account the group row is then inserted above them, giving group, C,
     * B, A. The tip is shown only when there is at least one account and tips are enabled.
     */
    public void layoutView() {
        list_layout.removeAllViews();
        ArrayList<UserAccount> accounts = User.getInstance().getAllUserAccounts(true);
        if(accounts.size()>0) {
            for(UserAccount account: accounts) {
                AccountListItemView item = (AccountListItemView)inflater.inflate(R.layout.view_account_list_item, list_layout, false);
                item.init(account, this);
                // The account tag is what updateOnNotification, getAccountListView and onClick use
                // to find and identify this row.
                item.setTag(account);
                item.setOnClickListener(this);
                item.setOnLongClickListener(this);
                item.setBackgroundDrawable(new SelectBackground(R.color.account_list_background));
                list_layout.addView(item, 0);
            }
        }
        if(accounts.size()>1) {
            accountListGroupView = (AccountListGroupView)inflater.inflate(R.layout.view_account_list_group, list_layout, false);
            accountListGroupView.init(this);
            list_layout.addView(accountListGroupView, 0);
            accountListGroupView.setBackgroundResource(R.color.account_list_background);
        }
        tip.setVisibility((accounts.size()==0 || !Preferences.showTips()) ? View.GONE : View.VISIBLE);
        scrollToTop();
    }
    
    /**
     * After relayout, logs in an account whose key the add-account flow placed in the activity's
     * intent under "login_account". The extra is removed only when the network is connected, so
     * with no connection it stays and a later refresh with a connection still logs the account in.
     */
    public void refresh() {                                     // if account freshly created, this will contain username
        layoutView();
        if(NetworkState.isConnected()) {                        // don't try to login accounts if we have no network connection
            String account_added_key = getActivity().getIntent().getStringExtra("login_account");
            if(TextUtils.isNotEmpty(account_added_key)) {
                UserAccount account = User.getInstance().getAccount(account_added_key);
                if(account != null) {
                    loginAccountOnAdd(account);
                    if(account.isFBIM()) ExternalImage.getBitmapIconForAccount(account);        // start loading FB icon
                }
            }
            // Removing the key keeps a later resume from logging the same account in again.
            getActivity().getIntent().removeExtra("login_account");
        }
    }
    
    /**
     * Button clicks are matched by identity; any other view is handled by its tag, an account row
     * opening the editor and a status row applying that status to the account whose menu is open.
     */
    public void onClick(View view) {
        if(view.equals(button_add_account)) {
            listener.addAccount();
        } else if(view.equals(button_shutdown)) {
            logoutAndShutdown();
        } else if(view.equals(button_settings)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SettingsActivity.class);
            startActivity( intent );
        } else {
            if(view.getTag() instanceof UserAccount) editAccount((UserAccount)view.getTag());
            if(selectedView != null && view.getTag() != null && view.getTag() instanceof StatusRow) {
                StatusRow status = (StatusRow)view.getTag();
                String msg = statusSelected(selectedView.getAccount(), status.getMode(), status.getStatusMessage());
                // A null result means nothing was sent (no network, an error or no change needed),
                // so the row is left as is and the menu stays open.
                if(msg != null) {
                    selectedView.showUpdatingStatus(msg, status);
                    hideStatusList(selectedView.getAccount(), true);
                }
            }
        }
    }
    
    /**
     * Asks for confirmation first; the message says logout and shutdown when the server reports a
     * login, plain shutdown otherwise.
     */
    private void logoutAndShutdown() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Server.getInstance().isLoggedIn() ? R.string.logout_and_shutdown_pelroria : R.string.shutdown_pelroria)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    PelroriaIM.getInstance().logoutAndShutdown();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the custom status dialog with this fragment as target, request code 100, so its result
     * comes back to onActivityResult; edit is true when an existing custom row was long-pressed.
     */
    public void updateCustomStatus(UserAccount account, StatusRow statusRow, boolean edit) {
        skipLayoutOnResume = true;
        customStatusAccount = account;
        CustomStatusDialogFragment customStatusDialog = new CustomStatusDialogFragment(statusRow.getMode().getMode(), statusRow.getStatusMessage(), edit);
        customStatusDialog.setTargetFragment(this, 100);
        customStatusDialog.show(getFragmentManager(), "voice_note_dialog");
    }
    
    /**
     * Handles only request 100 from updateCustomStatus. On OK with deleted false the chosen mode
     * and message are applied and the menu closes; with deleted true the menu is rebuilt for the
     * same account. The resume skip is cleared for any result code.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if(Log.debugEnabled()) Log.d("AccountListFragment", "onActivityResult: reqCode="+reqCode+", resultCode="+resultCode);
        super.onActivityResult(reqCode, resultCode, data);

        switch(reqCode) {
            case 100:
                if(resultCode == Activity.RESULT_OK){
                    boolean deleted = data.getBooleanExtra("deleted",false);
                    String message = data.getStringExtra("cstat_msg");
                    // Defaults used when the dialog leaves out the extras: no deletion, no
                    // message, and mode value 4.
                    int modeInt = data.getIntExtra("cstat_mode",4);
                    Mode mode = Mode.getMode(modeInt);
                    AccountListView view = getAccountListView(customStatusAccount);
                    if(view!=null) {
                        if(!deleted) {
                            String msg = statusSelected(customStatusAccount, mode, message);
                            hideStatusList(customStatusAccount, true);
                            view.showUpdatingStatus(msg, new StatusRow(mode, message, true));
                        } else {
                            showStatusList(customStatusAccount);
                        }
                    }
                }
                skipLayoutOnResume = false;
                break;
        }
    }

    /**
     * Sends a status change and returns a short progress text, or null when nothing was sent. A
     * null account means every account, as the group row does. Cases: no network shows an error;
     * online and asked for offline logs out; online and asked for another mode sets the status on
     * that account or on all online accounts; offline and asked for an online mode logs in that
     * account or all accounts; offline and asked for offline does nothing. Each listed server
     * failure shows its own error message and returns null.
     */
    public String statusSelected(UserAccount account, Mode mode, String statusMessage) {
        String statusDescription = null;
        // For the group row, being online is judged by whether the server reports a login, not by
        // any single account.
        boolean currentlyOnline = (account!=null && account.isOnline()) || (account==null && Server.getInstance().isLoggedIn());
        if(NetworkState.isNotConnected()) {     // do nothing if there is no connection
            getPelroriaActivity().getMessageView().showError("Status could not be updated: " + NetworkState.getErrorMessage());
        } else {
            try {
                if(currentlyOnline && mode==Mode.MODE_OFFLINE) {
                    Server.getInstance().logoutAccount(account);
                    statusDescription = "Logging out...";
                } else {  
                    List<UserAccount> accts = new ArrayList<UserAccount>(1);
                    if(account == null) {
                        accts = User.getInstance().getOnlineAccounts();
                    } else {
                        accts.add(account);
                    }
                    
                    if(currentlyOnline) {
                        // The progress text is set only when the server call reports success, so a
                        // false result returns null as well.
                        if(Server.getInstance().setStatusForAccounts(accts, mode, statusMessage)) {
                            statusDescription = "Changing your status...";
                        }
                    } else {
                        if(mode!=Mode.MODE_OFFLINE) {
                            List<UserAccount> acctsToAdd = account == null ? User.getInstance().getAllUserAccounts() : accts;        // no account given: log in all accounts
                            if(Server.getInstance().loginAccounts(acctsToAdd, mode, statusMessage)) {
                                // Marks that a login is in progress across the app before the
                                // progress text is returned.
                                PelroriaIM.getInstance().setAccountsLoggingIn(true);
                                statusDescription = "Logging in...";
                            }
                        }
                    }
                }
            }catch(NetworkException ne){
                getPelroriaActivity().getMessageView().showError("Sorry, PelroriaIM is not connected & could not update your status.");
                if(Log.errorEnabled()){
                    Log.e("AccountList", "setStatus", ne);
                }
            }catch(UnexpectedResponseCodeException urce){
                getPelroriaActivity().getMessageView().showError("Sorry, there was an unexpected response from the Pelroria servers.");
                if(Log.errorEnabled()){
                    Log.e("AccountList", "setStatus", urce);
                }
            }catch(InvalidLicenseKeyException ilke){
                getPelroriaActivity().getMessageView().showError("Sorry, there was an issue with your pelroria / google license. Please check your internet connection and exit the app and re-launch.");
                if(Log.errorEnabled()){
                    Log.e("AccountList", "setStatus", ilke);
                }
            }catch(IOException ioe){
                getPelroriaActivity().getMessageView().showError("Sorry, there was an issue connecting to the internet.");
                if(Log.errorEnabled()){
                    Log.e("AccountList", "setStatus", ioe);
                }
            }
        }
        return statusDescription;
    }
    
    /**
     * Posted rather than run directly, so the scroll happens after the views just added by
     * layoutView are handled on the UI thread.
     */
    public void scrollToTop() {
        scrollLayout.post( new Runnable() {
            public void run() {
                scrollLayout.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }
    
    /**
     * Scrolls so the given view's top edge sits at the top of the scroll area, 150 ms after the
     * call; a null view is ignored when the task runs.
     */
    public void scrollTo(final View view) {
        scrollLayout.postDelayed( new Runnable() {
            public void run() {
                if(view != null) scrollLayout.smoothScrollTo(0, view.getTop());
            }
        }, 150);
    }

    /**
     * Maps an account to its row: null gives the group row; otherwise the row is found by its
     * account tag, and null comes back when the fragment has no view yet or no row carries that
     * account.
     */
    private AccountListView getAccountListView(UserAccount account) {
        return (account==null) ? accountListGroupView : (getView()!=null ? ((AccountListView)getView().findViewWithTag(account)) : null);
    }

    /**
     * Logs a newly added account in as available and, if that was sent, shows the progress on its
     * row with the offline row as the status being replaced.
     */
    private void loginAccountOnAdd(UserAccount account) {
        String msg = statusSelected(account, Mode.MODE_AVAILABLE, null);
        AccountListView view = getAccountListView(account);
        if(msg != null && view != null) view.showUpdatingStatus(msg, offlineStatus);
    }
    
    /**
     * Closes the menu on the given row: clears selectedView, turns the arrow back from 180 to 0
     * degrees when animated, and detaches status_list_layout. Nothing happens when no row matches
     * the account.
     */
    public void hideStatusList(UserAccount account, boolean animate) {
        AccountListView view = getAccountListView(account);
        if(view != null) {
            selectedView = null;
            if(animate) {
                RotateAnimation rotate = new RotateAnimation(180, 0, view.getStatusArrowView().getWidth()/2, view.getStatusArrowView().getHeight()/2);
                rotate.setFillAfter(true);
                rotate.setDuration(200);
                view.getStatusArrowView().startAnimation(rotate);
            }
            view.removeView(status_list_layout);
        }
    }

    /**
     * Opens the menu when none is open, closes it when the same row is tapped again, and when
     * another row's menu is open closes that one first before opening this one.
     */
    public void toggleStatusList(UserAccount account) {
        AccountListView view = getAccountListView(account);
        if(view != null) {
            if(selectedView == null) showStatusList(account);
            else if(selectedView.equals(view)) hideStatusList(account, true);
            else {
                AccountListView otherAccountView = getAccountListView(selectedView.getAccount());
                if(otherAccountView != null) hideStatusList(selectedView.getAccount(), true);      // hide if open for other account
                showStatusList(account);
            }
        }
    }

    /**
     * Builds a fresh menu for the row: a label, then every status except the one matching the
     * account's current status. The current status is built from the account's mode and message,
     * an empty message counting as none, or taken from the overall status for the group row.
     * Service "fbim" gets only offline and available; other services also get away and busy, each
     * followed by its saved custom messages, and invisible except for "jabber".
     */
    public void showStatusList(UserAccount account) {
        AccountListView view = getAccountListView(account);
        if(view != null) {
            // Any previous menu is detached from this row first, since a view can only have one
            // parent and the field is about to be replaced.
            if(status_list_layout != null) view.removeView(status_list_layout);
            selectedView = view;
            status_list_layout = new LinearLayout(getActivity());
            status_list_layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            status_list_layout.setLayoutParams(params);
            status_list_layout.setBackgroundColor(ResourceUtils.getColor(R.color.status_list_statuses_background));
            
            // The border view is built but not added to the menu.
            View border = new View(getActivity());
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
            border.setLayoutParams(borderParams);
            border.setBackgroundColor(ResourceUtils.getColor(R.color.list_divider));
            
            // populate menu
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.update_your_status)+"...");
            textView.setBackgroundColor(ResourceUtils.getColor(R.color.status_list_statuses_background));
            textView.setPadding(ScreenUtils.toPixels(8.0f), ScreenUtils.toPixels(7.0f), 0, ScreenUtils.toPixels(0.0f));
            textView.setTextColor(ResourceUtils.getColor(R.color.status_list_statuses_label_text));
            status_list_layout.addView(textView);

            // populate statuses, skipping the current one
            String service = null;
            StatusRow status;
            if(account != null) {
                String msg = TextUtils.isEmpty(account.getStatusMessage()) ? null : account.getStatusMessage(); 
                // The row counts as custom when the account has a message, so equals can match it
                // against a saved custom row of the same mode and text.
                status = new StatusRow(account.getMode(), msg, msg!=null);
                service = account.getService();
            }
            else status = User.getInstance().getOverallStatusRow();                   
            
            if(!offlineStatus.equals(status)) addStatusRow(offlineStatus);
            if(!availableStatus.equals(status)) addStatusRow(availableStatus);
            if(!"fbim".equals(service)){
                if(customStatuses.containsKey(Mode.MODE_AVAILABLE.getMode()))
                    for(String statMsg : customStatuses.get(Mode.MODE_AVAILABLE.getMode())) {
                        StatusRow row = new StatusRow(Mode.MODE_AVAILABLE, statMsg, true);
                        if(!row.equals(status)) addStatusRow(row);
                    }
                if(!awayStatus.equals(status)) addStatusRow(awayStatus);
                if(customStatuses.containsKey(Mode.MODE_AWAY.getMode()))
                    for(String statMsg : customStatuses.get(Mode.MODE_AWAY.getMode())) {
                        StatusRow row = new StatusRow(Mode.MODE_AWAY, statMsg, true);
                        if(!row.equals(status)) addStatusRow(row);
                    }
                if(!busyStatus.equals(status)) addStatusRow(busyStatus);
                if(customStatuses.containsKey(Mode.MODE_BUSY.getMode()))
                    for(String statMsg : customStatuses.get(Mode.MODE_BUSY.getMode())) {
                        StatusRow row = new StatusRow(Mode.MODE_BUSY, statMsg, true);
                        if(!row.equals(status)) addStatusRow(row);
                    }
                if(!invisibleStatus.equals(status) && !"jabber".equals(service)) addStatusRow(invisibleStatus);
            }

            // fold out animation
            RotateAnimation rotate = new RotateAnimation(0, 180, view.getStatusArrowView().getWidth()/2, view.getStatusArrowView().getHeight()/2);
            // Fill after keeps the arrow turned 180 degrees once the animation ends, until
            // hideStatusList turns it back.
            rotate.setFillAfter(true);
            rotate.setFillEnabled(true);
            rotate.setDuration(200);
            TranslateAnimation slide = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setDuration(200);
            view.getStatusArrowView().startAnimation(rotate);
            // Inserted at the index the row gives, so the menu appears inside the row at its
            // chosen place rather than at the end.
            view.addView(status_list_layout, view.getStatusListInsertIndex());

            // Scrolls the opened row to the top of the list, so the new menu below it is in view.
            scrollTo(view);
        }
    }

    /**
     * Adds one tappable 40 dp row to the open menu. A row without a mode gets left padding on its
     * text in place of an icon; custom rows show their message, others the mode's display name.
     * The StatusRow tag is what onClick and onLongClick read.
     */
    private void addStatusRow(StatusRow statusRow) {
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.view_status, null, false);
        layout.setBackgroundDrawable(new SelectBackground(R.color.status_list_statuses_background));
        if(statusRow.getMode()!=null) {
            ImageView icon = (ImageView)layout.findViewById(R.id.status_image);
            icon.setImageResource(ResourceUtils.getModeIconResource(statusRow.getMode()));
        } else {
            layout.findViewById(R.id.status_text).setPadding(ScreenUtils.toPixels(16.0f), 0, 0, 0);
        }
        String displayText = statusRow.isCustom() ? statusRow.getStatusMessage() : Mode.displayName(statusRow.getMode());
        TextView statusText = (TextView)layout.findViewById(R.id.status_text);
        statusText.setText(displayText);
        layout.setTag(statusRow);
        layout.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ScreenUtils.toPixels(40.0f));
        layout.setLayoutParams(params);
        status_list_layout.addView(layout);
        layout.setOnLongClickListener(this);
    }

    /**
     * A long press on an account row opens the editor; on a status row, while a menu is open, it
     * opens the custom status dialog for that account, editing when the row is custom. Returns
     * true only in these cases, so any other long press is reported as not handled.
     */
    public boolean onLongClick(View v) {
        boolean handled = false;
        if(v.getTag() != null) {
            if(v.getTag() instanceof UserAccount) {
                editAccount((UserAccount)v.getTag());
                handled = true;
            } else if(v.getTag() instanceof StatusRow && selectedView != null) {
                StatusRow row = (StatusRow)v.getTag();
                updateCustomStatus(selectedView.getAccount(), row, row.isCustom());
                handled = true;
            }
        } 
        return handled;
    }
}
