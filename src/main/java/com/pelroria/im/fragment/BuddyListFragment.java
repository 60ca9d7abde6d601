/*
 * Shows the buddy list through a BuddyListAdapter whose data source is chosen from group and
 * account selections. Those selections are loaded as JSON properties and replaced by the groups
 * dialog result. Buddy icon, buddy state and unread-count notifications, plus the end of a scroll,
 * all lead to refresh. refresh merges bursts of calls into one delayed adapter update and holds it
 * back while the fragment is hidden, detached or scrolling. A bottom button bar offers groups,
 * add-buddy and search actions, is shown or hidden by a delayed updateBar pass, and disappears
 * while the soft keyboard is up. The host activity must implement Listener.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.adapter.BuddyListAdapter;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.BuddyListDataSource;
import com.pelroria.im.model.GroupDataSource;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.view.ButtonBarView;
import com.pelroria.im.view.KeyboardDetector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BuddyListFragment extends PelroriaListFragment implements Notifiable, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, KeyboardDetector.Listener
{
    @Override
    protected NotificationRegistration[] notificationRegistrations()
    {
        // Registers for three notification types; any of them ends in a call to refresh.
        return new NotificationRegistration[] {new NotificationRegistration(Type.BUDDY_ICON_CHANGE, this),
                                               new NotificationRegistration(Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this),
                                               new NotificationRegistration(Type.BUDDY_STATE_CHANGE, this),};
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (Log.debugEnabled())
            Log.d("BuddyListFragment", "onHiddenChanged, hidden="+hidden);

        super.onHiddenChanged(hidden);
    }

    /**
     * Set when refresh was asked for but could not run; cleared when a scheduled refresh runs, and
     * checked by isScrollCompleted to run the held-back refresh once scrolling stops.
     */
    private boolean listNeedsUpdate;
    /**
     * True from scheduling a delayed refresh until it runs; refresh calls in between return at
     * once.
     */
    private boolean refreshPending;
    /**
     * Last visible item count from onScroll, read by isScrollCompleted to decide whether scrolling
     * has ended.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    private boolean isScrolling;

    public void notificationReceived(IncomingNotification note)
    {
        // Notifications may be delivered off the UI thread, while refresh reads view state and
        // schedules view work, so it is posted to the UI thread.
        PelroriaIM.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                refresh();
            }
        });
    }

    public void onResume() {
        super.onResume();
        if (Log.debugEnabled())
            Log.d("BuddyListFragment", "onResume");


            // The text filter is enabled only while resumed; onPause clears and disables it again.
            getListView().setTextFilterEnabled(true);
            if (listAdapter != null) {
                listAdapter.clearSearch();
                // The compact-list preference captured in onCreateView is compared here, so a
                // change made while the fragment was paused rebuilds the list through reloadList.
                if (pref_compactlist != Preferences.useCompactBuddyList()) {
                    pref_compactlist = Preferences.useCompactBuddyList();
                    reloadList();
                }
        }

        // Refreshing on every resume catches any update skipped while the fragment was away.
        refresh();
    }

    public void onPause() {
        super.onPause();

        if (Log.debugEnabled())
            Log.d("BuddyListFragment", "onPause");

        getListView().clearTextFilter();
        getListView().setTextFilterEnabled(false);
    }

    @Override
    public String getName()
    {
        return "BuddyList";
    }

    private Listener listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The host activity is kept as the Listener; a host of another type fails here with a
            // message naming the activity, not later at the first callback.
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement fragment listener for BuddyListFragment");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Removes the keyboard detector added in onActivityCreated so the top-level view stops
        // calling back into a detached fragment.
        getPelroriaActivity().getTopLevelView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardDetector);
    }

    private LayoutInflater inflater;
    private ListView listView;
    private TextView emptyView;
    private ButtonBarView button_bar;
    private ImageView button_buddy_groups;
    private ImageView button_add_buddy;
    private ImageView button_search;
    private boolean pref_compactlist;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {

        this.inflater = layoutInflater;
        View v = inflater.inflate(R.layout.fragment_buddy_list, container, false);

        this.listView = (ListView)v.findViewById(android.R.id.list);
        this.emptyView = (TextView)v.findViewById(android.R.id.empty);

        this.button_bar = (ButtonBarView)v.findViewById(R.id.button_bar);

        // The three action buttons are created in code and added to the bar with their labels;
        // updateBar later shows or hides them individually.
        this.button_buddy_groups = new ImageView(v.getContext());
        this.button_buddy_groups.setImageResource(R.drawable.a_buddy_groups);
        button_bar.addButton(button_buddy_groups, getString(R.string.buddy_groups));

        this.button_add_buddy = new ImageView(v.getContext());
        this.button_add_buddy.setImageResource(R.drawable.a_add_buddy);
        button_bar.addButton(button_add_buddy, getString(R.string.add_new_buddy));

        this.button_search = new ImageView(v.getContext());
        this.button_search.setImageResource(R.drawable.a_search);
        button_bar.addButton(button_search, getString(R.string.search_buddies));
        button_search.setOnClickListener(new ButtonClick());

        this.button_buddy_groups.setOnClickListener(new ButtonClick());
        this.button_add_buddy.setOnClickListener(new ButtonClick());

        // Cached so onResume can detect a change to the preference.
        this.pref_compactlist = Preferences.useCompactBuddyList();

        return v;

    }

    KeyboardDetector keyboardDetector;

    /**
     * Dispatches on which button was clicked, compared with the stored button fields; search
     * forces the soft keyboard to toggle rather than opening a separate search screen.
     */
    class ButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (view.equals(button_search)) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
            if (view.equals(button_buddy_groups))
                BuddyListFragment.this.showBuddyGroups();
            if (view.equals(button_add_buddy))
                BuddyListFragment.this.addBuddy();
        }
    }

    @Override
    public void onKeyboardUp()
    {
        // While the keyboard is up the bar is gone; onKeyboardDown makes it visible again.
        if (this.button_bar != null)
            this.button_bar.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardDown()
    {
        if (this.button_bar != null)
            this.button_bar.setVisibility(View.VISIBLE);
    }


    /**
     * Both lists empty means all buddies are shown; otherwise reloadList filters by them. They are
     * replaced as a whole by the groups dialog result.
     */
    private List<String> selectedGroups;
    private List<String> selectedAccounts;

    private void showBuddyGroups()
    {
        BuddyGroupsDialogFragment bgdf = new BuddyGroupsDialogFragment();
        // Request code 116 is matched in onActivityResult to apply the chosen groups and accounts.
        bgdf.setTargetFragment(this, 116);
        bgdf.show(getFragmentManager(), "buddy_groups");
    }

    private void addBuddy()
    {
        // No online accounts (Facebook excluded): nothing happens. More than one: a chooser opens
        // with request code 113. Exactly one: its key goes straight to the listener.
        List<UserAccount> accounts = User.getInstance().getOnlineAccountsExceptFacebook();
        if (accounts.size() == 0)
            return;
        else if (accounts.size() > 1) {
            AccountChooserDialogFragment acdf = new AccountChooserDialogFragment(accounts);
            acdf.setTargetFragment(this, 113);
            acdf.show(getFragmentManager(), "account_chooser");
        } else {
            listener.showAddBuddy(accounts.get(0).getKey());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Each stored value is a JSON array of strings; a missing or empty property leaves the
        // matching list empty, which reloadList treats as no filter.
        String json_groups = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_BUDDY_GROUP_GROUPS);
        String json_accounts = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_BUDDY_GROUP_ACCOUNTS);
        this.selectedGroups = new ArrayList<String>();
        this.selectedAccounts = new ArrayList<String>();
        Gson gson = new Gson();
        if (TextUtils.isNotEmpty(json_groups))
            this.selectedGroups = gson.fromJson(json_groups, new TypeToken<List<String>>(){}.getType());
        if (TextUtils.isNotEmpty(json_accounts))
            this.selectedAccounts = gson.fromJson(json_accounts, new TypeToken<List<String>>(){}.getType());

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setOnScrollListener(this);
        // Creates the adapter on first use; this must come after the selection lists are set,
        // since reloadList reads them.
        reloadList();

        // The detector watches global layout changes of the top-level view to report keyboard up
        // and down.
        this.keyboardDetector = new KeyboardDetector(getPelroriaActivity().getTopLevelView(), this);
        getPelroriaActivity().getTopLevelView().getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardDetector);
    }

    /**
     * Force the list view to be updated. The actual update
     * will be delayed by 500ms in case there might be many
     * calls to this method shortly after each other.
     */
    @Override
    public void refresh()
    {
        // Example: a call at 0 ms schedules the update for 500 ms; calls at 100 ms and 300 ms
        // return here, so a single update runs.
        if (this.refreshPending) {
            return;
        }

        // Deferred case: the flag is recorded, and isScrollCompleted or a later refresh call
        // applies the update.
        if (this.isHidden() || this.isScrolling || this.isDetached() || !isAdded()) {
            this.listNeedsUpdate = true;
            return;
        }

        this.refreshPending = true;
        PelroriaIM.getInstance().runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run()
            {
                // Both flags are cleared before the work, so a refresh requested from now on is
                // scheduled again.
                BuddyListFragment.this.refreshPending =
                        BuddyListFragment.this.listNeedsUpdate = false;

                // An existing adapter only has its items invalidated; reloadList is called only
                // when no adapter exists yet.
                if (listAdapter != null) {
                    listAdapter.invalidateItems();
                } else {
                    reloadList();
                }
                updateBar();
                listView.invalidate();
            }
        }, 500);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Buddy rows open a chat; group rows flip their expanded state and rebuild the data
        // source. Null items and other row types are ignored.
        if (listAdapter != null) {
            Object item = listAdapter.getItem(position);
            if (item != null) {
                if (item instanceof BuddyAccount) {
                    listener.showChat((BuddyAccount)item);
                } else if (item instanceof GroupDataSource) {
                    GroupDataSource group = (GroupDataSource) item;
                    group.setExpanded(!group.isExpanded());
                    reloadList();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        // Only buddy rows consume the long click, returning true; any other row returns false so
        // the event is not consumed.
        if (listAdapter != null && listAdapter.getItem(position) != null && listAdapter.getItem(position) instanceof BuddyAccount) {
            listener.showBuddyInfo((BuddyAccount) listAdapter.getItem(position));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        currentScrollState = scrollState;
        this.isScrollCompleted();
    }
    /**
     * When the list is idle with at least one visible item, scrolling is over and a held-back
     * refresh runs; in any other state isScrolling is set, which makes refresh defer.
     */
    private void isScrollCompleted() {
        if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {
            // scrolling has stopped; apply any update that was held back
            this.isScrolling = false;
            if (this.listNeedsUpdate) {
                this.refresh();
            }
        } else {
            this.isScrolling = true;
        }
    }

    private BuddyListAdapter listAdapter;

    public void reloadList()
    {
        BuddyListDataSource dataSource;
        // With no selections every buddy is listed; otherwise the data source is limited to the
        // chosen groups and accounts.
        if (this.selectedGroups.isEmpty() && this.selectedAccounts.isEmpty())
            dataSource = new BuddyListDataSource.AllBuddiesDataSource();
        else
            dataSource = new BuddyListDataSource.SpecificGroupsDataSource(this.selectedGroups, this.selectedAccounts);
        // The adapter is created and attached once; later calls swap its data source and keep the
        // same adapter on the list.
        if (this.listAdapter == null) {
            this.listAdapter = new BuddyListAdapter(getActivity(), dataSource);
            setListAdapter(this.listAdapter);
        } else {
            this.listAdapter.setDataSource(dataSource);
        }
    }

    /**
     * Merges bar updates the same way refreshPending merges refreshes: a call while one is
     * scheduled is dropped.
     */
    private boolean barUpdateScheduled = false;

    public void updateBar()
    {
        // Skipped while an update is already scheduled or when the fragment has no attached
        // activity to post through.
        if (barUpdateScheduled || isDetached() || !isAdded() || getPelroriaActivity() == null)
            return;
        barUpdateScheduled = true;
        getPelroriaActivity().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run()
            {
                barUpdateScheduled = false;
                // Logged out, all three buttons are hidden. Logged in, add-buddy is shown, and
                // search and groups appear only when the adapter has rows.
                if (!Server.getInstance().isLoggedIn()) {
                    button_bar.hideButton(button_add_buddy);
                    button_bar.hideButton(button_search);
                    button_bar.hideButton(button_buddy_groups);
                } else {
                    button_bar.showButton(button_add_buddy);
                    if (listAdapter == null || listAdapter.getCount() == 0) {
                        button_bar.hideButton(button_search);
                        button_bar.hideButton(button_buddy_groups);
                    } else {
                        button_bar.showButton(button_search);
                        button_bar.showButton(button_buddy_groups);
                    }
                }
            }
        }, 250);
    }

    public void showBottomBar()
    {
        // Unlike the keyboard callbacks this does not check for null, so it needs onCreateView to
        // have run.
        this.button_bar.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar()
    {
        this.button_bar.setVisibility(View.GONE);
    }

    public void doBuddyListSearch(String query)
    {
        if (listAdapter != null) {
            // Filters the adapter by the query and shows an info message, built from the query,
            // whose action clears the search and hides the message.
            listAdapter.getFilter().filter(query);
            String msg = String.format(getString(R.string.message_clear_search), query);
            getPelroriaActivity().getMessageView().showInfo(msg, new Runnable() {
                @Override
                public void run()
                {
                    listAdapter.clearSearch();
                    getPelroriaActivity().getMessageView().hideMessage();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.debugEnabled())
            Log.d("BuddyListFragment", "onActivityResult: reqCode="+requestCode+", resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Code 113 comes from the account chooser and carries
        // the account key; code 116 replaces both selection lists and reloads the data source.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 113) {
                String account_key = data.getStringExtra("acct_key");
                this.listener.showAddBuddy(account_key);
            } else if (requestCode == 116) {
                this.selectedGroups = data.getStringArrayListExtra("buddy_group_groups");
                this.selectedAccounts = data.getStringArrayListExtra("buddy_group_accounts");
                reloadList();
            }
        }
    }

    /**
     * Implemented by the host activity, which receives chat, buddy info and add-buddy requests
     * from this list.
     */
    public interface Listener
    {
        void showChat(BuddyAccount buddyAccount);
        void showBuddyInfo(BuddyAccount targetAccount);
        void showAddBuddy(String accountKey);
    }
}
