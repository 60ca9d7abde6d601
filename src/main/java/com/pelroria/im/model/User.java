/*
 * Holds the app-wide in-memory model as one eagerly created singleton: the user's own service
 * accounts, their buddies, buddy groups, open chats and chat room invitations. It also applies
 * server events to that model as an EventProcessor.Listener. Each event handler updates the maps,
 * writes the change through the storage data sources, and then posts NotificationCenter
 * notifications that the UI reacts to. All buddy state changes pass through
 * updateBuddyAccountForKey, which keeps the named groups and the built-in unfiled, offline and
 * all-buddies groups in step with the buddy table. removeAccount and the save in
 * accountDisconnected share this object's monitor, so an account removed during logout is not
 * written back to storage.
 */
package com.pelroria.im.model;

import android.app.Activity;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.network.server.EventProcessor;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.notification.PelroriaNotification;
import com.pelroria.im.storage.AccountDataSource;
import com.pelroria.im.storage.BuddyDataSource;
import com.pelroria.im.storage.BuddyIconDataSource;
import com.pelroria.im.storage.ChatDataSource;
import com.pelroria.im.storage.ChatRoomEventDataSource;
import com.pelroria.im.storage.ChatRoomInvitationDataSource;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class User implements EventProcessor.Listener {
    
    private static final String LOG_TAG = "User";

    /**
     * Created when the class initializes, so the constructor's ResourceUtils string lookups run on
     * the first touch of User.
     */
    private final static User instance = new User();
    
    /**
     * One entry per buddy across all accounts. Lookups here build the key as the owning account
     * key, "|", then the lowercased contact name. Group contents are derived from these objects by
     * updateBuddyAccountForKey.
     */
    private ConcurrentHashMap<String, BuddyAccount> buddyAcountsTable;
    /**
     * Named groups only, keyed by name. The three built-in groups are kept in their own fields and
     * are never added here, so sortedGroups and getGroupNames leave them out.
     */
    private ConcurrentHashMap<String, Group> groups;
    /**
     * Service names whose online accounts may start a group chat.
     * getAllBuddiesForGroupChatAccounts also uses this set to filter buddies, without checking
     * online state.
     */
    private final static Set<String> start_group_chat_services = new HashSet<String>(Arrays
            .asList(new String[] { "jabber", "aim", "gtalk", "msn", "yahoo" }));

    private final static Set<String> join_group_chat_services = new HashSet<String>(Arrays
            .asList(new String[] { "jabber", "aim", "icq" }));

    /**
     * Used by getOnlineSMSAccounts. getSMSEnabledAccounts tests the same two names inline instead
     * of using this set.
     */
    private final static Set<String> sms_chat_services = new HashSet<String>(Arrays
            .asList(new String[] { "yahoo", "aim" }));

    /**
     * Orders invitations oldest first by getLocalTime and breaks ties by chat key. For example,
     * times 100 and 200 put the 100 invite first; two invites at 100 are ordered by
     * getChatKey().compareTo.
     */
    private Comparator<ChatRoomInvite> inviteComparator = new Comparator<ChatRoomInvite>() {

        public int compare(ChatRoomInvite first, ChatRoomInvite second) {
            long firstDateMillis = first.getLocalTime();
            long secondDateMillis = second.getLocalTime();

            if (secondDateMillis > firstDateMillis) {
                return -1;
            } else if (firstDateMillis > secondDateMillis) {
                return 1;
            } else {
                return first.getChatKey().compareTo(second.getChatKey());
            }
        };
    };

    public static final User getInstance() {
        return instance;
    }

    /**
     * Keyed by account key. loadAccounts swaps in a whole new map instead of clearing this one.
     */
    private ConcurrentHashMap<String, UserAccount> imServiceAccountsMap;

    /**
     * The three built-in groups are built with the flag true, while groups created by name get
     * false. Buddies are placed in them only through updateBuddyAccountForKey and removed in
     * contactRemovedEventReceived.
     */
    Group offlineGroup;
    Group unfiledGroup;
    Group allBuddiesGroup;
    /**
     * Both maps are keyed by chat key and are filled and emptied together by addChat and
     * deleteChat. Peer chats are found by buddy key, and group chats by account key plus "|" plus
     * room.
     */
    ConcurrentHashMap<String, Chat> nonMetaChatsKeyedByPeerAccount;
    ConcurrentHashMap<String, Chat> viewableChats;

    /**
     * Null until setAllOpenInvitations or updateInvitation creates it. Every path that inserts
     * into it re-sorts with inviteComparator.
     */
    List<ChatRoomInvite> invitations;

    /**
     * Allocated only when isFacebookApp is true and left null otherwise.
     */
    List<JSONObject> fbFeed;

    /**
     * Initial map capacities are only sizing hints. The built-in group names come from string
     * resources, so getGroupByName compares against the same no_group resource to recognize the
     * unfiled group.
     */
    private User() {
        imServiceAccountsMap = new ConcurrentHashMap<String, UserAccount>();
        offlineGroup = new Group(ResourceUtils.getString(R.string.offline), true);
        unfiledGroup = new Group(ResourceUtils.getString(R.string.no_group), true);
        allBuddiesGroup = new Group(ResourceUtils.getString(R.string.online), true);
        groups = new ConcurrentHashMap<String, Group>(5);
        nonMetaChatsKeyedByPeerAccount = new ConcurrentHashMap<String, Chat>(3);
        viewableChats = new ConcurrentHashMap<String, Chat>(3);
        buddyAcountsTable = new ConcurrentHashMap<String, BuddyAccount>(5);
        
        if (PelroriaIM.isFacebookApp()) {
            fbFeed = new ArrayList<JSONObject>();
        }
    }

    /**
     * Builds the key with UserAccount.getAccountKey, the same builder used by
     * getOrCreateAccount(service, username).
     */
    public boolean hasAccount(String username, String service) {
        String key = UserAccount.getAccountKey(service, username);
        return hasAccount(key);
    }

    public boolean hasAccount(String key) {
        return imServiceAccountsMap.containsKey(key);
    }

    public boolean hasAccount() {
        return imServiceAccountsMap.size() > 0;
    }

    /**
     * Replaces the map object, so accounts not in the list are dropped. An empty list leaves no
     * accounts.
     */
    public void loadAccounts(List<UserAccount> accounts) {
        imServiceAccountsMap = new ConcurrentHashMap<String, UserAccount>(accounts.size());
        for (UserAccount acct : accounts) {
            Log.d(LOG_TAG, "loadAccounts, put: " + acct.getKey());
            imServiceAccountsMap.put(acct.getKey(), acct);
        }
    }

    /**
     * Returns the stored account, or creates and registers one on first use, so the result is
     * never null. A null, empty or whitespace-only key throws IllegalArgumentException.
     */
    public UserAccount getOrCreateAccount(String key) throws IllegalArgumentException {
        if (TextUtils.isEmptyTrimmed(key)) {
            throw new IllegalArgumentException(key + " cannot be empty");
        }
        UserAccount account = imServiceAccountsMap.get(key);

        if (account == null) {
            // This account does not exist in our list
            String[] serviceAndUserName = key.split(":");
            account = new UserAccount(serviceAndUserName[0], serviceAndUserName[1]);
            Log.d(LOG_TAG, "getOrCreateAccount, put: " + account.getKey());
            // Stored under the key as passed, while the log prints account.getKey().
            imServiceAccountsMap.put(key, account);
        }

        return account;
    }

    public UserAccount getOrCreateAccount(String service, String username) {
        String key = UserAccount.getAccountKey(service, username);
        return getOrCreateAccount(key);
    }

    /**
     * A null or empty key returns null rather than querying the map.
     */
    public UserAccount getAccount(String accountKey) {
        return TextUtils.isNotEmpty(accountKey) ? imServiceAccountsMap.get(accountKey) : null;
    }

    public ArrayList<UserAccount> getAllUserAccounts() {
        return getAllUserAccounts(false);
    }

    public int getUserAccountCount() {
        return imServiceAccountsMap.size();
    }

    /**
     * With sort set, the copy is ordered by getDateAdded with the smaller value first. Without it,
     * the order is whatever the map's values() gives.
     */
    public ArrayList<UserAccount> getAllUserAccounts(boolean sort) {
        ArrayList<UserAccount> list = new ArrayList<UserAccount>(imServiceAccountsMap.values());
        if (sort) {
            Collections.sort(list, new Comparator<UserAccount>() {

                public int compare(UserAccount o1, UserAccount o2) {
                    return o1.getDateAdded() > o2.getDateAdded() ? 1 : -1;
                }
            });
        }
        return list;
    }

    /**
     * Scans every account and keeps those whose isOnline is true. The result is a new list, so
     * callers may modify it.
     */
    public List<UserAccount> getOnlineAccounts(boolean sort) {
        Collection<UserAccount> allAccounts = imServiceAccountsMap.values();
        List<UserAccount> online = new ArrayList<UserAccount>(allAccounts.size());
        for (UserAccount acct : allAccounts) {
            if (acct.isOnline()) {
                online.add(acct);
            }
        }
        // Ordered by service name, then by username within the same service.
        if (sort) {
            Collections.sort(online, new Comparator<UserAccount>() {

                public int compare(UserAccount o1, UserAccount o2) {
                    if (o1.getService().equals(o2.getService())) {
                        return o1.getUsername().compareTo(o2.getUsername());
                    } else {
                        return o1.getService().compareTo(o2.getService());
                    }
                }
            });
        }
        return online;
    }

    /**
     * The no-argument form always sorts; hasOnlineAccount calls the unsorted form because it only
     * needs the count.
     */
    public List<UserAccount> getOnlineAccounts() {
        return getOnlineAccounts(true);
    }

    /**
     * Matches the "fbim" service name whether or not the account is online.
     */
    public ArrayList<UserAccount> getFacebookAccounts() {
        ArrayList<UserAccount> fbAccts = new ArrayList<UserAccount>();
        List<UserAccount> accts = getAllUserAccounts();
        if (!accts.isEmpty()) {
            for (UserAccount acct : accts) {
                if (acct.getService().equals("fbim"))
                    fbAccts.add(acct);
            }
        }
        return fbAccts;
    }

    public boolean hasOnlineAccount() {
        return getOnlineAccounts(false).size() > 0;
    }

    public void removeAccountOld(Account account) {

    }

    /**
     * Synchronized on this object, which is the lock accountDisconnected takes before it saves an
     * account.
     */
    public synchronized void removeAccount(UserAccount account) {
        if (account.isOnline()) {
            account.updateStatus(Mode.MODE_OFFLINE, null);
            // Runs while the buddies are still in the table, because it finds them through
            // getAllBuddiesForAccount. Each one is marked offline and the groups are updated
            // before the buddies are dropped below.
            updateBuddyAccountsOnAccountDisconnect(account);
        }
        // Only the buddy table entries are removed here; group objects are not touched in this
        // method.
        List<BuddyAccount> bas = getAllBuddiesForAccount(account);
        for (BuddyAccount ba : bas) {
            buddyAcountsTable.remove(ba.getKey());
        }

        imServiceAccountsMap.remove(account.getKey());
        Log.d(LOG_TAG, "removeAccount: " + account.getKey());

        // The account row is deleted on the background thread, while the buddy and icon deletions
        // below run on the calling thread.
        PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
            public void run() {
                AccountDataSource.removeAccount(account);     // after a save that a disconnect queued
            }
        });
        BuddyDataSource.removeBuddiesForAccount(account);
        BuddyIconDataSource.deleteAllIconsForAccount(account);
    }

    /**
     * A snapshot copy, so later table changes do not affect the returned list.
     */
    public List<BuddyAccount> getAllBuddyAccounts() {
        return new ArrayList<BuddyAccount>(buddyAcountsTable.values());
    }

    /**
     * Null until getGroupByName creates a named group or getGroupNames runs. hasGroups and
     * getGroupsByGroupWithOfflineOption treat null as "no named groups yet".
     */
    List<Group> sortedGroups;

    public boolean hasGroups() {
        return sortedGroups != null;
    }

    public boolean canSMSOut() {
        return !getSMSEnabledAccounts().isEmpty();
    }

    /**
     * Online accounts on the two SMS-capable service names, the same filter as
     * getOnlineSMSAccounts.
     */
    public List<UserAccount> getSMSEnabledAccounts() {
        List<UserAccount> accounts = new ArrayList<UserAccount>();
        for (UserAccount account : getAllUserAccounts()) {

            if ((account.getService().equals("yahoo") || account.getService().equals("aim"))
                    && account.isOnline()) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Only online accounts whose service is in start_group_chat_services; canStartGroupChat tests
     * this list for emptiness.
     */
    public List<UserAccount> getGroupStartEnabledAccounts() {
        List<UserAccount> allAccounts = getAllUserAccounts();
        List<UserAccount> accounts = new ArrayList<UserAccount>();

        for (UserAccount account : allAccounts) {
            if (account.isOnline() && start_group_chat_services.contains(account.getService())) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Only online accounts whose service is in join_group_chat_services; canJoinGroupChat depends
     * on it.
     */
    public List<UserAccount> getGroupChatJoinableAccounts() {
        List<UserAccount> allAccounts = getAllUserAccounts();
        List<UserAccount> accounts = new ArrayList<UserAccount>();

        for (UserAccount account : allAccounts) {
            if (account.isOnline() && join_group_chat_services.contains(account.getService())) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    public List<UserAccount> getOnlineSMSAccounts() {
        List<UserAccount> allAccounts = getAllUserAccounts();
        List<UserAccount> accounts = new ArrayList<UserAccount>();

        for (UserAccount account : allAccounts) {
            if (account.isOnline() && sms_chat_services.contains(account.getService())) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Online accounts of every service except "fbim".
     */
    public List<UserAccount> getOnlineAccountsExceptFacebook() {
        List<UserAccount> allAccounts = getAllUserAccounts();
        List<UserAccount> accounts = new ArrayList<UserAccount>();

        for (UserAccount account : allAccounts) {
            if (account.isOnline() && !"fbim".equals(account.getService())) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    public boolean canJoinGroupChat() {
        return !getGroupChatJoinableAccounts().isEmpty();
    }

    public boolean canStartGroupChat() {
        return !getGroupStartEnabledAccounts().isEmpty();
    }

    /**
     * Filters by the buddy's own service name only, so buddies of offline accounts are included
     * too.
     */
    public List<BuddyAccount> getAllBuddiesForGroupChatAccounts() {
        List<BuddyAccount> buddies = new ArrayList<BuddyAccount>();

        Collection<BuddyAccount> allBuddies = buddyAcountsTable.values();
        for (BuddyAccount buddy : allBuddies) {
            if (start_group_chat_services.contains(buddy.getService())) {
                buddies.add(buddy);
            }
        }

        return buddies;
    }

    public BuddyAccount getBuddyAccountByHandleAndUserAccount(String contactUsername,
            UserAccount acct) {
        return getBuddyAccountByHandleAndUserAccount(contactUsername, acct, false);
    }

    /**
     * Throws IllegalArgumentException for a null account or a blank contact name. Returns null
     * when the buddy is missing and createIfNotExists is false.
     */
    public BuddyAccount getBuddyAccountByHandleAndUserAccount(String contactUsername,
            UserAccount userAccount, boolean createIfNotExists) {
        if (userAccount == null) {
            throw new IllegalArgumentException("User Account cannot be null for contact " + contactUsername);
        }
        if (TextUtils.isEmptyTrimmed(contactUsername)) {
            throw new IllegalArgumentException("Buddy UserName cannot be null for account "
                    + userAccount);
        }
        // The contact name is lowercased while the account key is used as is. For example, account
        // key "svc:me" and contact "Bob" give "svc:me|bob".
        String key = userAccount.getKey() + "|" + contactUsername.toLowerCase();
        BuddyAccount ba = buddyAcountsTable.get(key);
        if (ba == null && createIfNotExists) {
            ba = new BuddyAccount(userAccount, contactUsername);
            // Buddies created here did not come from the contact list, so they are flagged as
            // non-buddies before they are stored.
            ba.setNonBuddy(true);
            buddyAcountsTable.put(ba.getKey(), ba);
        }
        return ba;
    }

    /**
     * With unfiledAlso set, the buddy is also taken out of the unfiled group, whether or not the
     * named group held it.
     */
    public void removeBuddyFromGroup(BuddyAccount account, String groupName, boolean unfiledAlso) {
        // A name with no matching group creates and registers an empty group here.
        Group group = getGroupByName(groupName);
        if (group != null) {
            group.removeBuddyAccount(account);
        }
        if (unfiledAlso) {
            unfiledGroup.removeBuddyAccount(account);
        }

    }
    
    public BuddyAccount updateBuddyAccountForKey(String key, BuddyAccount newState) {
        return updateBuddyAccountForKey(key, newState, true);
    }
    
    /**
     * Merges a new buddy state into the table, or sets the buddy offline when newState is null,
     * then lets every affected group re-evaluate the buddy. A null newState for an unknown key is
     * logged and returns null. A non-null newState whose key differs from key throws
     * IllegalArgumentException. With postChange false, the caller sends its own batched
     * notification, as updateBuddyAccountsOnAccountDisconnect and contactChangesReceived do.
     */
    public BuddyAccount updateBuddyAccountForKey(String key, BuddyAccount newState, boolean postChange) {
        if (TextUtils.isEmptyTrimmed(key)) {
            throw new IllegalArgumentException(key + " cannot be empty");
        }
        if (newState != null && !key.equals(newState.getKey())) {
            throw new IllegalArgumentException(key
                    + " Buddy key does not match with the new state " + newState);
        }

        // The old values describe the stored buddy and the new values the incoming state. A buddy
        // not yet in the table counts as neither offline nor unfiled, so inserting it cannot
        // trigger a pounce.
        boolean oldOfflineStatus, oldUnfiledStatus, newOfflineStatus, newUnfiledStatus;

        BuddyAccount buddy = getBuddyAccountFromKey(key);

        if (buddy == null && newState == null) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "tried to set offline a buddy that doesn't exist: " + key
                        + ", skipping");
            }
            return null;
        }

        // A null newState counts as offline, which is how disconnects mark every buddy offline.
        oldOfflineStatus = (buddy != null) && !buddy.isOnline();
        newOfflineStatus = (newState == null) || !newState.isOnline();

        ArrayList<String> oldGroups = null;
        ArrayList<String> newGroups = null;

        if (buddy != null)
            oldGroups = buddy.getGroups();

        if (newState != null)
            newGroups = newState.getGroups();

        // A state with a null or empty group list counts as unfiled.
        oldUnfiledStatus = (buddy != null) && (oldGroups == null || oldGroups.size() == 0);
        newUnfiledStatus = (newState != null) && (newGroups == null || newGroups.size() == 0);

        // Groups are collected from both the old and the new membership before the buddy changes,
        // so a group the buddy is leaving still gets updateBuddyAccount and can drop it. Example:
        // a buddy online in "Work" arrives offline in "Home", so Work, Home, offline and
        // all-buddies are checked. A group name can appear twice here, in which case its group is
        // updated twice.
        ArrayList<Group> groupsToCheck = new ArrayList<Group>(5);
        if (oldGroups != null) {
            for (String oldGroup : oldGroups) {
                Group grpByName = getGroupByName(oldGroup);
                if (grpByName != null) {
                    groupsToCheck.add(grpByName);
                }
            }
        }
        if (newGroups != null) {
            for (String newGroup : newGroups) {
                Group grpByName = getGroupByName(newGroup);
                if (grpByName != null) {
                    groupsToCheck.add(grpByName);
                }
            }
        }
        if (oldUnfiledStatus || newUnfiledStatus) {
            groupsToCheck.add(unfiledGroup);
        }
        if (oldOfflineStatus || newOfflineStatus) {
            groupsToCheck.add(offlineGroup);
        }
        // The all-buddies group is checked on every call, whatever changed.
        groupsToCheck.add(allBuddiesGroup);

        // An unknown buddy is inserted as the newState object itself. A known buddy keeps its
        // identity and is updated in place, so references held by chats and groups stay valid.
        if (buddy == null) {
            buddy = newState;
            buddyAcountsTable.put(buddy.getKey(), buddy);
        } else {
        	if (newState == null) {
        		buddy.setOffline();
        	} else {
        		buddy.updateState(newState);
        	}
        }
        
        for (Group grp : groupsToCheck) {
            grp.updateBuddyAccount(buddy);
        }

        if (postChange) {
            NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, this, buddy);
        }

        // A pounce fires only on an offline-to-online transition of a buddy that was already
        // stored and has a pounce set.
        if (oldOfflineStatus && !newOfflineStatus && buddy.hasPounce()) {
            PelroriaIM.getInstance().doBuddyPounce(buddy);
        }

        return buddy;
    }

    /**
     * A null name or the localized no_group name maps to the unfiled group; any other name is
     * looked up and created on first use. As a result, this method always returns a group and
     * never null.
     */
    public Group getGroupByName(String name) {
        Group grp = null;
        if (name == null || name.equals(ResourceUtils.getString(R.string.no_group))) {
            grp = unfiledGroup;
        } else {
            grp = groups.get(name);
            if (grp == null) {
                grp = new Group(name, false);
                addGroup(grp);
                // The sorted list is rebuilt only when a group is created here; getGroupNames
                // rebuilds it on every call.
                sortedGroups = sortGroupsByName(groups.values());
            }
        }

        return grp;
    }

    /**
     * Sorts a copy using Group's natural ordering, so the groups map itself is left as it is.
     */
    private List<Group> sortGroupsByName(Collection<Group> groups) {
        ArrayList<Group> sorted = new ArrayList<Group>(groups);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Refreshes sortedGroups as a side effect, so hasGroups turns true after this runs even when
     * there are no named groups.
     */
    public List<String> getGroupNames() {
        sortedGroups = sortGroupsByName(groups.values());
        ArrayList<String> names = new ArrayList<String>();
        for (Group group : sortedGroups) {
            names.add(group.getName());
        }
        return names;
    }

    private void addGroup(Group grp) {
        groups.put(grp.getName(), grp);
    }

    public BuddyAccount getBuddyAccountFromKey(String key) {
        return getBuddyAccountFromKey(key, false);
    }

    /**
     * The lookup lowercases the whole key. With createIfNotExists, a missing key is parsed as
     * account key "|" username, and a blank key returns null without creating anything.
     */
    public BuddyAccount getBuddyAccountFromKey(String key, boolean createIfNotExists) {
        BuddyAccount ba = null;
        if (!TextUtils.isEmpty(key)) {
            ba = buddyAcountsTable.get(key.toLowerCase());
            if (createIfNotExists && ba == null) {
                String s = key.trim();

                // StringTokenizer skips empty pieces and anything after the second token is
                // ignored. For example, "svc:alice|bob" gives account key "svc:alice" and username
                // "bob". A key with no "|" yields no username and throws.
                StringTokenizer tokenizer = new StringTokenizer(s, "|");
                String accountKey = null;
                String username = null;

                if (tokenizer.hasMoreTokens()) {
                    accountKey = tokenizer.nextToken();
                }
                if (tokenizer.hasMoreTokens()) {
                    username = tokenizer.nextToken();
                }

                if (accountKey == null || username == null) {
                    throw new IllegalArgumentException("BuddyKey " + s + " is invalid ");
                }

                // Creates the owning user account as well when it is not yet known, so a buddy key
                // can bring an unseen account into the map.
                UserAccount existingAccount = getOrCreateAccount(accountKey);

                if (existingAccount == null) {
                    if (Log.errorEnabled()) {
                        Log.e(LOG_TAG, "User Account not found for " + accountKey
                                + "ignoring buddy call");
                    }
                } else {

                    // Unlike getBuddyAccountByHandleAndUserAccount, buddies created here are not
                    // flagged as non-buddies.
                    ba = new BuddyAccount(existingAccount, username);
                    buddyAcountsTable.put(ba.getKey(), ba);
                }
            }
        }
        return ba;
    }

    /**
     * Only the three built-in groups, sorted by the plain string order of their display names.
     */
    public List<Group> getAllGroupsAsList() {
        List<Group> allGroups = new ArrayList<Group>();

        allGroups.add(allBuddiesGroup);
        allGroups.add(unfiledGroup);
        allGroups.add(offlineGroup);

        Collections.sort(allGroups, new Comparator<Group>() {

            public int compare(Group g1, Group g2) {
                return g1.getName().compareTo(g2.getName());
            }
        });

        return allGroups;
    }

    /**
     * Returns null while the all-buddies group is empty. Otherwise it returns all-buddies,
     * followed by the offline group unless hideOffline is set.
     */
    public List<GroupDataSource> getGroupsNoneWithOfflineOption(boolean hideOffline) {
        List<GroupDataSource> retVal;

        if (allBuddiesGroup.getBuddyCount() == 0) {
            retVal = null;
        } else {
            retVal = new ArrayList<GroupDataSource>();

            retVal.add(allBuddiesGroup);
            if (!hideOffline) {
                retVal.add(offlineGroup);
            }
        }

        return retVal;
    }

    /**
     * Returns null until a named group exists. Otherwise it lists the named groups that have
     * online buddies, then unfiled when it has online buddies, then offline when it is not hidden
     * and holds anyone.
     */
    public List<GroupDataSource> getGroupsByGroupWithOfflineOption(boolean hidden) {
        List<GroupDataSource> retVal;

        if (sortedGroups == null) {
            retVal = null;
        } else {

            // A copy, so removing empty groups below leaves sortedGroups untouched.
            retVal = new ArrayList<GroupDataSource>(sortedGroups);

            Iterator<GroupDataSource> grpIterator = retVal.iterator();
            while (grpIterator.hasNext()) {
                GroupDataSource grp = grpIterator.next();
                if (grp.getOnlineBuddyCount() == 0) {
                    grpIterator.remove();
                }
            }

            if (unfiledGroup.getOnlineBuddyCount() > 0) {
                retVal.add(unfiledGroup);
            }

            // The offline group is tested with getBuddyCount and not getOnlineBuddyCount, since it
            // holds only offline buddies.
            if (!hidden && (offlineGroup.getBuddyCount() > 0)) {
                retVal.add(offlineGroup);
            }
        }
        return retVal;
    }

    /**
     * Peer chats are keyed by the buddy key; a new chat is saved before being registered, and
     * addChat then announces the changed chat count.
     */
    public Chat getChatFromBuddyAccountAndCreateIfNotExists(BuddyAccount buddyAccount) {
        Chat chat = nonMetaChatsKeyedByPeerAccount.get(buddyAccount.getKey());
        if (chat == null) {
            chat = new Chat();
            chat.setBuddyAccountKey(buddyAccount.getKey());
            ChatDataSource.saveChat(chat);
            addChat(chat, true);
        }

        return chat;
    }

    /**
     * Group chats are keyed by account key, "|", then room, so lookup needs both and an unseen
     * room returns null.
     */
    public Chat getChatFromRoomAndUserAccount(String room, UserAccount userAccount) {
        return nonMetaChatsKeyedByPeerAccount.get(userAccount.getKey()
                + "|" + room);
    }

    public Chat getChatFromRoomAndUserAccountCreateIfNotExists(String room, UserAccount userAccount) {
        Chat groupChat = getChatFromRoomAndUserAccount(room, userAccount);
        if (groupChat == null) {
            GroupChat chat = new GroupChat();
            groupChat = chat;
            // The chat's key is built from the room and account, and later lookups depend on it
            // matching account key "|" room.
            chat.setChatRoomKeyFromRoom(room, userAccount);
            ChatDataSource.saveChat(groupChat);
            addChat(groupChat, true);
        }

        return groupChat;
    }

    /**
     * Both branches put the chat into both maps under getChatKey and differ only in the log text.
     */
    public void addChat(Chat chat, boolean fireChangedEvent) {
        if (chat instanceof GroupChat) {
            GroupChat groupChat = (GroupChat) chat;
            nonMetaChatsKeyedByPeerAccount.put(groupChat.getChatKey(), chat);
            viewableChats.put(groupChat.getChatKey(), chat);
            if (Log.infoEnabled()) {
                Log.i(LOG_TAG,
                        "added group chat: " + groupChat.getChatKey() + ", totalCount = "
                                + viewableChats.size());
            }
        } else {
            nonMetaChatsKeyedByPeerAccount.put(chat.getChatKey(), chat);
            viewableChats.put(chat.getChatKey(), chat);
            if (Log.infoEnabled()) {
                Log.i(LOG_TAG,
                        "added p2p chat: " + chat.getChatKey() + ", totalCount = "
                                + viewableChats.size());
            }
        }

        // Pass false to register a chat without notifying listeners of the new chat count.
        if (fireChangedEvent) {
            NotificationCenter.sharedCenter().postNotification(
                    Notifiable.Type.NOTIFICATION_CHAT_COUNT_CHANGE, this);
        }
    }

    public Chat getChatForBuddyAccount(BuddyAccount buddy) {
        return nonMetaChatsKeyedByPeerAccount.get(buddy.getKey());
    }

    public Chat getChatFromKey(String chatKey) {
        return TextUtils.isNotEmpty(chatKey) ? nonMetaChatsKeyedByPeerAccount.get(chatKey) : null;
    }

    /**
     * Checks peer chats by the buddy's key. A null account or a null key gives false.
     */
    public boolean hasChat(BuddyAccount account) {
        if (account == null || nonMetaChatsKeyedByPeerAccount == null) {
            return false;
        } else {
            String accountKey = account.getKey();
            if (accountKey != null) {
                return nonMetaChatsKeyedByPeerAccount.containsKey(accountKey);
            }
            return false;
        }
    }

    public boolean hasChats() {
        return !nonMetaChatsKeyedByPeerAccount.isEmpty();
    }

    /**
     * Returns null when there are no chats. Otherwise it sorts a copy with Util.chatComparator and
     * takes its first element.
     */
    public Chat getMostRecentChat() {
        if (viewableChats == null || viewableChats.isEmpty()) {
            return null;
        } else {
            ArrayList<Chat> chats = getViewableChats();
            Collections.sort(chats, Util.chatComparator);
            return chats.get(0);
        }
    }

    public int getViewableChatsCount() {
        return viewableChats.size();
    }

    public ArrayList<Chat> getViewableChats() {
        return new ArrayList<Chat>(viewableChats.values());
    }

    /**
     * The timestamp comparison is negated, so the chat with the newest getLastMessageTS comes
     * first.
     */
    public List<Chat> getViewableChatsSortedLatestFirst() {
        List<Chat> chats = getViewableChats();
        Collections.sort(chats, new Comparator<Chat>() {

            public int compare(Chat c1, Chat c2) {
                return c1.getLastMessageTS().compareTo(c2.getLastMessageTS()) * -1;
            }
        });
        return chats;
    }

    public boolean hasUnreadChatMessage() {
        return getTotalUnreadChatMessageCount() > 0;
    }

    /**
     * Each buddy is marked offline without its own notification, and then a single
     * BUDDY_STATE_CHANGE carries the whole list.
     */
    public void updateBuddyAccountsOnAccountDisconnect(UserAccount acct) {
        // This sets all the buddies of the account to offline
        List<BuddyAccount> bAccts = getAllBuddiesForAccount(acct);

        for (BuddyAccount buddy : bAccts) {
            updateBuddyAccountForKey(buddy.getKey(), null, false);
        }
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, this, bAccts);
    }
    
    /* 
     * This would disconnect groupChats for all chats belonging to 
     * 
     * a particular account.
     */
    public void disconnectGroupChatsForUserAccountOnDisconnect(UserAccount userAccount) {
        List<Chat> chats = getChatsForAccount(userAccount);
        if (chats != null) {
	        for(Chat c : chats) {
	            if (c.isGroupChat()) {
	                ((GroupChat)c).disconnectedOnUserOffline();
	            }
	        }
        }
    }
    
    /**
     * Scans the whole table, comparing each buddy's account with equals. A null account gives an
     * immutable empty list.
     */
    public List<BuddyAccount> getAllBuddiesForAccount(UserAccount userAcct) {
        List<BuddyAccount> buddies;
        if (userAcct == null)
            buddies = Collections.emptyList();
        else {
            buddies = new ArrayList<BuddyAccount>(50);
            Collection<BuddyAccount> allBuddies = buddyAcountsTable.values();
            for (BuddyAccount buddy : allBuddies) {
                if (buddy.getUserAccount().equals(userAcct)) {
                    buddies.add(buddy);
                }
            }

        }
        return buddies;
    }

    public void deleteChat(String chatKey) {
        Chat chat = nonMetaChatsKeyedByPeerAccount.get(chatKey);
        if (chat != null) {
            deleteChat(chat);
        }
    }

    public void deleteChat(Chat chat) {
        deleteChat(chat, true);
    }

    /**
     * Leaving the room is attempted first, and any failure is only logged, so the local chat is
     * removed even when the server call fails.
     */
    public void deleteChat(Chat chat, boolean sendNotifications) {

        // leave the chat room if still in it
        if (chat.isGroupChat() && ((GroupChat) chat).isInRoom()) {
            try {
                Server.getInstance().leaveChatRoom(chat.getUserAccount(),
                        ((GroupChat) chat).getRoom());
            } catch (Exception ex) {
                if (Log.errorEnabled()) {
                    Log.e(LOG_TAG, "leave chat room error", ex);
                }
            }
        }

        // The chat is removed from both maps and then from storage by its database id.
        String chatKey = chat.getChatKey();
        nonMetaChatsKeyedByPeerAccount.remove(chatKey);
        viewableChats.remove(chatKey);
        ChatDataSource.removeChat(chat.getDatabaseId());

        if (sendNotifications) {
            NotificationCenter.sharedCenter().postNotification(
                    Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this, chat);
            NotificationCenter.sharedCenter().postNotification(
                    Notifiable.Type.NOTIFICATION_CHAT_COUNT_CHANGE, this);
        }

        // When the last chat is gone and the app is active with HomeActivity in front, the chat
        // pane is switched to its empty view.
        if (!hasChats() && PelroriaIM.getInstance().isActive()) {
            Activity act = PelroriaIM.getInstance().getActiveActivity();
            if (act != null && act instanceof HomeActivity) {
                ((HomeActivity) act).showEmptyChatRight();
            }
        }
    }

    /**
     * Returns an immutable empty list when no chats exist. Otherwise it scans a copy of the chat
     * map and keeps the chats whose account equals the given one.
     */
    public List<Chat> getChatsForAccount(UserAccount account) {
        List<Chat> retval;
        if (nonMetaChatsKeyedByPeerAccount == null||nonMetaChatsKeyedByPeerAccount.size()==0) {
            retval = Collections.emptyList();
        } else {
            List<Chat> chatsUnderAcct = new ArrayList<Chat>(nonMetaChatsKeyedByPeerAccount.values());
            retval = new ArrayList<Chat>();

            for (Chat chat : chatsUnderAcct) {
                if (account.equals(chat.getUserAccount())) {
                    retval.add(chat);
                }
            }
        }
        return retval;
    }

    /**
     * Adds every chat's unread count plus one per invitation not yet handled. For example, chats
     * with 2 and 3 unread and one unhandled invite give 6.
     */
    public int getTotalUnreadChatMessageCount() {

        int count = 0;
        Collection<Chat> chats = nonMetaChatsKeyedByPeerAccount.values();

        for (Chat chat : chats) {
            count += chat.getUnreadMessageCount();
        }

        if (invitations != null) {
            for (ChatRoomInvite invite : invitations) {
                if (!invite.isHandled()) {
                    count++;
                }
            }
        }

        // A negative total is reported as 0.
        if (count < 0) {
            count = 0;
        }

        return count;
    }

    /**
     * Counts every invitation in the list, handled or not, alongside the viewable chats.
     */
    public int getOpenChatHeadingsCount() {
        return getViewableChatsCount() + getOpenInvitationsCount();
    }

    public int getOpenInvitationsCount() {
        return invitations == null ? 0 : invitations.size();
    }

    /**
     * Returns the stored list itself rather than a copy, or an immutable empty list while none
     * exists.
     */
    public List<ChatRoomInvite> getAllOpenInvitations() {
        return invitations == null ? Collections.<ChatRoomInvite> emptyList() : invitations;
    }

    /**
     * Copies the given list and sorts it, so the caller's list is neither kept nor reordered.
     */
    public void setAllOpenInvitations(List<ChatRoomInvite> invites) {
        invitations = new ArrayList<ChatRoomInvite>(invites);
        Collections.sort(invitations, inviteComparator);
    }

    /**
     * A handled invitation is removed from the list and from storage. Any other invitation is
     * saved, and once its state is past INVITATION_UNINITIALIZED it is added to the sorted list if
     * equals finds no match, and listeners are notified.
     */
    public void updateInvitation(ChatRoomInvite invitation) {
        if (invitation.isHandled() && (invitations != null)) {
            invitations.remove(invitation);
            ChatRoomInvitationDataSource.remove(invitation);

        } else {
            ChatRoomInvitationDataSource.saveInvitation(invitation);

            if (invitation.getInvitationState() != ChatRoomInvite.InvitationState.INVITATION_UNINITIALIZED) {

                if (invitations == null)
                    invitations = new ArrayList<ChatRoomInvite>(2);

                if (!invitations.contains(invitation)) {
                    invitations.add(invitation);
                    Collections.sort(invitations, inviteComparator);
                }

                NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this, invitation);
                NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, this);
            }
        }
    }

    /**
     * Returns the offline name when no account is online. In the isFacebookApp build it returns
     * the online title. Otherwise it returns the shared status message if all non-null messages
     * agree and it is not empty, else the display name of the greatest mode.
     */
    public String getOveallStatus() {
        PelroriaIM.getInstance().getResources();

        List<UserAccount> accts = getOnlineAccounts();

        String status;

        if (accts.size() == 0) {
            status = Mode.displayName(Mode.MODE_OFFLINE);
        } else if (PelroriaIM.isFacebookApp()) {
            status = getInstance().hasOnlineAccount() ? ResourceUtils
                    .getString(R.string.title_status_online) : Mode.displayName(Mode.MODE_OFFLINE);
        } else {
            status = null;
            Mode mode = null;

            boolean useMode = false;

            String thisStatus;
            // Messages stop being compared once two differ. A null message before any text is kept
            // as status, so the next account's text replaces it; for example, null then "hi" gives
            // "hi".
            for (UserAccount acct : accts) {
                if (!useMode) {
                    thisStatus = acct.getStatusMessage();
                    if (status == null) {
                        status = thisStatus;
                    } else if (!TextUtils.equalsNullable(status, thisStatus)) {
                        useMode = true;
                    }
                }
                // Keeps the mode that compares greatest among the online accounts, for use when
                // the messages disagree or are empty.
                if (mode == null) {
                    mode = acct.getMode();
                } else if (acct.getMode().compareTo(mode) > 0) {
                    mode = acct.getMode();
                }
            }
            if (useMode || TextUtils.isEmpty(status)) {
                status = Mode.displayName(mode);
            }
        }
        return status;
    }

    /**
     * Returns the message only when every account has the same non-empty one. Any empty message,
     * any difference, or an empty or null list gives null.
     */
    public String getSingleStatusMessage(List<UserAccount> onlineAccounts) {
        if (onlineAccounts == null || onlineAccounts.size() == 0)
            return null;
        String msg = null;
        for (UserAccount account : onlineAccounts) {
            if (!TextUtils.isEmpty(account.getStatusMessage())) {
                if (msg == null || account.getStatusMessage().equals(msg)) {
                    msg = account.getStatusMessage();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return TextUtils.isEmpty(msg) ? null : msg;
    }
    
    /**
     * Pairs the most common mode with the common status message; the flag is true only when such a
     * message exists.
     */
    public StatusRow getOverallStatusRow() {
    	List<UserAccount> onlineAccounts = getInstance().getOnlineAccounts();

		Mode mode = Mode.getMostCommonMode(onlineAccounts);
		
		String msg = getInstance().getSingleStatusMessage(onlineAccounts);
		
        return new StatusRow(mode, msg, msg != null);
    }

    /**
     * An account that reconnects while marked offline gets its last online mode back, with
     * available used when that mode was offline, and its last message; the change is then saved.
     * The status change is announced in either case.
     */
    public void accountConnected(UserAccount account) {
        if (Log.debugEnabled()) {
            Log.d(LOG_TAG, "accountConnected: " + account);
        }
        if (!account.isOnline()) {
            Mode mode = account.getLastOnlineMode();
            account.updateStatus(mode == Mode.MODE_OFFLINE ? Mode.MODE_AVAILABLE : mode, account.getLastOnlineStatusMessage());
            AccountDataSource.saveAccount(account);
        }
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_STATUS_CHANGED, this, account);
    }

    /**
     * A null account is ignored. Otherwise the order runs: drop it from the server's logged-in
     * set, mark it offline, save, mark its buddies offline, disconnect its group chats, then
     * announce the change.
     */
    public void accountDisconnected(UserAccount account) {
        if (Log.debugEnabled()) {
            Log.d(LOG_TAG, "accountDisconnected: " + account);
        }
        if (account == null) {
            return;
        }
        Server.getInstance().removeLoggedInAccount(account);
        account.updateStatus(Mode.MODE_OFFLINE, null);
        synchronized (this) {
            if (hasAccount(account.getKey())) AccountDataSource.saveAccount(account);     // not one removed while logging out
        }
        updateBuddyAccountsOnAccountDisconnect(account);
        disconnectGroupChatsForUserAccountOnDisconnect(account);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_STATUS_CHANGED, this, account);
    }

    /**
     * Accounts still online go through the full accountDisconnected path, while offline ones only
     * get a status notification. Afterwards one error lists them all.
     */
    public void accountsDisconnected(AccountsDisconnectedOnErrorEvent disconnectedOnErrorEvent) {
        StringBuilder names = new StringBuilder();
        for (UserAccount account : disconnectedOnErrorEvent.getAccts()) {
            if (account.isOnline()) {
                accountDisconnected(account);
            } else {
                NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_STATUS_CHANGED, this, account);
            }
            // Names are joined with ", ". For example, users "a" and "b" with error "timeout" show
            // as "a, b: timeout", and with no error text just "a, b".
            names.append(names.length() == 0 ? "" : ", ").append(account.getUsernameForDisplay());
        }
        String error = disconnectedOnErrorEvent.getException() == null ? null : disconnectedOnErrorEvent.getException().getErrorMessage();
        if (Log.errorEnabled()) {
            Log.e(LOG_TAG, "accountsDisconnected: " + names + ", onlogin=" + disconnectedOnErrorEvent.wasOnLogin() + ", error=" + error);
        }
        PelroriaIM.getInstance().showError(names + (TextUtils.isEmpty(error) ? "" : ": " + error));
    }

    /**
     * Each event is applied, saved and announced one at a time, in array order.
     */
    public void accountStatusChangesReceived(AccountStatusChangeEvent[] accountStatusEvents) {
        for (AccountStatusChangeEvent evt : accountStatusEvents) {
            UserAccount account = evt.getAccount();
            account.updateStatus(evt.getMode(), evt.getStatusMessage());
            AccountDataSource.saveAccount(account);
            NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_STATUS_CHANGED, this, account);
        }
    }

    /**
     * Sets one named property on the account, saves it, and announces the change.
     */
    public void accountPropertyChanged(AccountPropertyEvent accountPropertyEvent) {
        UserAccount account = accountPropertyEvent.userAccount;
        account.setProperty(accountPropertyEvent.name, accountPropertyEvent.value);
        AccountDataSource.saveAccount(account);
        // The same change is posted twice, once with the account and once as a one-element list,
        // so listeners expecting either payload shape receive it.
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_DATA_CHANGED, this, account);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_DATA_CHANGED, this, Collections.singletonList(account));
    }

    /**
     * Each update is merged without a global notification and announced to its chat when one
     * exists. All merged buddies are then saved together and announced in one batch.
     */
    public void contactChangesReceived(BuddyAccount[] contactUpdates) {
        List<BuddyAccount> buddies = new ArrayList<BuddyAccount>(contactUpdates.length);
        for (BuddyAccount contact : contactUpdates) {
            // The update is non-null, so this call never returns null and always gives the stored
            // buddy object.
            BuddyAccount buddy = updateBuddyAccountForKey(contact.getKey(), contact, false);
            buddies.add(buddy);
            Chat chat = getChatForBuddyAccount(buddy);
            if (chat != null) {
                NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, chat, buddy);
            }
        }
        BuddyDataSource.saveBuddies(buddies);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, this, buddies);
    }

    /**
     * Unlike contactChangesReceived, the merge here posts its own BUDDY_STATE_CHANGE before the
     * buddy is saved.
     */
    public void contactAddEventReceived(BuddyAccount contact, String message) {
        if (Log.infoEnabled()) {
            Log.i(LOG_TAG, "contactAddEventReceived: " + contact.getKey() + ", message=" + message);
        }
        BuddyDataSource.saveBuddy(updateBuddyAccountForKey(contact.getKey(), contact));
    }

    public void contactRemoveEventReceived(BuddyAccount contact) {
        contactRemovedEventReceived(contact);
    }

    /**
     * Group removal uses the incoming contact's group list, so it undoes the memberships that
     * object lists. The three built-in groups, the table and storage are then cleared before
     * listeners are notified.
     */
    public void contactRemovedEventReceived(BuddyAccount contact) {
        if (contact.getGroups() != null) {
            for (String group : contact.getGroups()) {
                removeBuddyFromGroup(contact, group, false);
            }
        }
        unfiledGroup.removeBuddyAccount(contact);
        offlineGroup.removeBuddyAccount(contact);
        allBuddiesGroup.removeBuddyAccount(contact);
        buddyAcountsTable.remove(contact.getKey());
        BuddyDataSource.removeBuddy(contact);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_STATE_CHANGE, this, contact);
    }

    /**
     * An event with no icon hash deletes the stored icon, and one with icon data saves it, also
     * recording the hash on a buddy. Any other event is skipped without evicting the cache or
     * notifying.
     */
    public void buddyIconEventsReceived(BuddyIconEvent[] iconEvents) {
        for (BuddyIconEvent evt : iconEvents) {
            Account owner = evt.getOwner();
            if (evt.isNoIconHash()) {
                if (evt.isBuddyAccountEvent()) {
                    BuddyIconDataSource.deleteBuddyIcon((BuddyAccount) owner);
                } else {
                    BuddyIconDataSource.deleteAccountIcon((UserAccount) owner);
                }
            } else if (evt.hasIconData()) {
                if (evt.isBuddyAccountEvent()) {
                    BuddyIconDataSource.saveBuddyIcon((BuddyAccount) owner, evt.getBuddyIconData(), evt.getBuddyIconHash());
                    ((BuddyAccount) owner).setIconHash(evt.getBuddyIconHash());
                } else {
                    BuddyIconDataSource.saveAccountIcon((UserAccount) owner, evt.getBuddyIconData(), evt.getBuddyIconHash());
                }
            } else {
                continue;
            }
            // The cached image is evicted so the next display loads the changed or deleted icon.
            ExternalImage.remove(owner.getIconCacheKey());
            NotificationCenter.sharedCenter().postNotification(evt.isBuddyAccountEvent() ? Notifiable.Type.BUDDY_ICON_CHANGE
                    : Notifiable.Type.ACCOUNT_ICON_CHANGED, this, owner);
        }
    }

    /**
     * Group messages go to the room's chat and all others to the buddy's chat, either of which may
     * be created here. The message and chat are saved before the UI is notified.
     */
    public void instantMessageReceived(InstantMessage msg) {
        Chat chat = msg.isGroupChatMessage() ? getChatFromRoomAndUserAccountCreateIfNotExists(msg.getRoomName(), msg.getUserAccount())
                : getChatFromBuddyAccountAndCreateIfNotExists(msg.getBuddyAccount());
        chat.addMessage(msg);
        MessageDataSource.saveMessage(msg);
        ChatDataSource.saveChat(chat);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_MESSAGE_POSTED, chat, msg);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this, chat);
        // For incoming messages only: the in-app alert plays while the app is active, otherwise
        // PelroriaNotification decides whether to show a system notification.
        if (msg.isIncoming()) {
            if (PelroriaIM.getInstance().isActive()) {
                AlertUtils.receivedMessageAlert();
            } else {
                PelroriaNotification.checkFireNotification(msg);
            }
        }
    }

    /**
     * The request is wrapped in a FileTransfer message from the buddy's account and handled by
     * instantMessageReceived, so it appears in the chat like any other message.
     */
    public void fileTransferRequestReceived(FileTransferRequest fileTransferRequest) {
        BuddyAccount buddy = fileTransferRequest.getBuddyAccount();
        instantMessageReceived(new FileTransfer(buddy.getUserAccount(), fileTransferRequest.getFrom(), fileTransferRequest.getFileName(),
                fileTransferRequest.getSize(), fileTransferRequest.getTransferToken(), fileTransferRequest.getMessage()));
    }

    /**
     * Only changes the state. updateInvitation adds an invitation to the open list once its state
     * is past INVITATION_UNINITIALIZED, as UNANSWERED is.
     */
    public void chatRoomInviteReceived(ChatRoomInvite inv) {
        inv.setInvitationState(ChatRoomInvite.InvitationState.INVITATION_UNANSWERED);
    }

    /**
     * Stores the event under the room's chat, creating the chat if needed. Each item derived from
     * it is posted, then one room state change.
     */
    public void chatRoomEventReceived(ChatRoomEvent eve) {
        // The cast requires the chat held under the room key to be a GroupChat.
        GroupChat chat = (GroupChat) getChatFromRoomAndUserAccountCreateIfNotExists(eve.getRoomName(), eve.getUserAccount());
        eve.setChatDatabaseId(chat.getDatabaseId());
        ChatRoomEventDataSource.saveEvent(eve);
        // addChatRoomEvent returns the items produced from this event, and each is sent as its own
        // CHAT_ROOM_EVENT with the chat as sender.
        for (ChatRoomEventItemDerived item : chat.addChatRoomEvent(eve)) {
            NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_ROOM_EVENT, chat, item);
        }
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CHAT_ROOM_STATE_CHANGE, chat);
    }
}
