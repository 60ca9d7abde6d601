/*
 * Represents a contact-list group: a named real group, or a virtual one (online, offline or search
 * results, unfiled) whose membership follows the rules in shouldBeInThisGroup. It keeps two
 * synchronized sets, all members and online members, which add, remove and update keep in step,
 * and each change clears a small cache of sorted lists. The sorted getters copy a set and sort the
 * copy; the by-name and by-status orders cache that result until the next change. Equality and
 * hashing use the name and virtual flag, and natural order is case-insensitive by name.
 */
package com.pelroria.im.model;

import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Group extends GroupDataSource implements Comparable<Group> {
    static final String LOG_TAG = "Group";

    String name;
    boolean virtual;

    /**
     * Sorted lists keyed by "all_by_name", "on_by_name", "all_by_status" or "on_by_status".
     * Callers receive the cached instance itself, shared until resetCache runs.
     */
    HashMap<String, List<BuddyAccount>> sortedCachedResults = new HashMap<String, List<BuddyAccount>>(2);

    /**
     * Holds every member; the online set is the subset currently online, kept in step by
     * addBuddyAccount and removeBuddyAccount.
     */
    Set<BuddyAccount> buddyAccounts = Collections.synchronizedSet(new HashSet<BuddyAccount>(5)); // all buddies added
    Set<BuddyAccount> onlineBuddyAccounts = Collections.synchronizedSet(new HashSet<BuddyAccount>(5)); // contains buddies that are online.

    public boolean isVirtual() {
        return virtual;
    }

    public List<BuddyAccount> getAllBuddies() {
        return new ArrayList<BuddyAccount>(buddyAccounts);
    }


    public Group(String name, boolean virtual) {
        this.name = name;
        this.virtual = virtual;
    }

    public String getName() {

        return name;
    }

    public int getBuddyCount() {
        return buddyAccounts.size();
    }

    public int getOnlineBuddyCount() {
        return onlineBuddyAccounts.size();
    }


    /**
     * Sorted by mode only and rebuilt on every call without caching.
     */
    public synchronized List<BuddyAccount> getBuddyAccounts() {
        final List<BuddyAccount> vals = new ArrayList<BuddyAccount>(buddyAccounts);

        Collections.sort( vals,new Comparator<BuddyAccount>() {
            public int compare(BuddyAccount ba1, BuddyAccount ba2) {
                int result = ba1.getMode().compareTo(ba2.getMode());
                return result;
            }
        });

        return vals;
    }

    public List<BuddyAccount> getOnlineBuddyAccounts() {
        final List<BuddyAccount> vals = new ArrayList<BuddyAccount>(onlineBuddyAccounts);

        Collections.sort( vals,new Comparator<BuddyAccount>() {
            public int compare(BuddyAccount ba1, BuddyAccount ba2) {
                int result = ba1.getMode().compareTo(ba2.getMode());
                return result;
            }
        });

        return vals;
    }

    /**
     * Null entries or null display names sort last. Offline and search-result groups list every
     * member; other groups list only online ones.
     */
    public synchronized List<BuddyAccount> getOnlineBuddyAccountsSortedByName() {
        final String keys;
        Comparator<BuddyAccount> dispComparator = new Comparator<BuddyAccount>() {
                public int compare(BuddyAccount buddyAccount, BuddyAccount buddyAccount1) {
                    if ( buddyAccount == null || buddyAccount.getDisplay() == null )
                        return 1;
                    else if ( buddyAccount1 == null || buddyAccount1.getDisplay() == null )
                        return -1;
                    else
                       return buddyAccount.getDisplay().compareToIgnoreCase(buddyAccount1.getDisplay());
                }
        };
        if ( isOfflineGroup() ) {
            keys = "all_by_name";
            return getBuddiesSorted( false, keys, dispComparator );
        }
        else {
            keys = "on_by_name";
            return getBuddiesSorted( true, keys, dispComparator );
        }
    }


    /**
     * Orders by mode, breaking ties by display name ignoring case; offline and search-result
     * groups sort all members, others only online ones.
     */
    public synchronized List<BuddyAccount> getOnlineBuddyAccountsSortedByStatus() {
        final String keys;
        Comparator<BuddyAccount> statusComparator = new Comparator<BuddyAccount>() {
                public int compare(BuddyAccount ba1, BuddyAccount ba2) {

                    int result = ba1.getMode().compareTo(ba2.getMode());
                    if ( result == 0 ) {
                        result = ba1.getDisplay().compareToIgnoreCase(ba2.getDisplay());
                    }

                    return result;
                }
        };
        if ( isOfflineGroup() ) {
            keys = "all_by_status";
            return getBuddiesSorted( false, keys, statusComparator );
        }
        else {
            keys = "on_by_status";
            return getBuddiesSorted( true, keys, statusComparator );
        }
    }

    /**
     * A cached list is returned as is. An empty source gives a new empty list that is not cached,
     * so a later call sorts again once members exist.
     */
    private synchronized List<BuddyAccount> getBuddiesSorted(boolean online, String keys, Comparator<BuddyAccount> comparator) {
        final List<BuddyAccount> vals;
        final Collection<BuddyAccount> source;
        if ( online )
            source = onlineBuddyAccounts;
        else
            source = buddyAccounts;

        vals = sortedCachedResults.get(keys);
        if (vals != null) {
            return vals;
        }
        final List<BuddyAccount> sorted = new ArrayList<BuddyAccount>();
        if (source.isEmpty()) {
            return sorted;
        }
        sorted.addAll(source);

        Collections.sort(sorted, comparator);
        sortedCachedResults.put(keys, sorted);
        return sorted;
    }

    public void resetCache() {
        if ( sortedCachedResults != null )
            sortedCachedResults.clear();
    }
    /**
     * Re-adding a member after its status changes moves it into or out of the online set.
     */
    public void addBuddyAccount(BuddyAccount acct) {
        buddyAccounts.add(acct);
        if ( acct.isOnline() )
            onlineBuddyAccounts.add(acct);
        else
            onlineBuddyAccounts.remove(acct);
        resetCache();
    }

    public void removeBuddyAccount(BuddyAccount newState) {
        buddyAccounts.remove( newState );
        onlineBuddyAccounts.remove( newState );
        resetCache();
    }

    /**
     * Re-runs the membership rules, so a buddy that no longer qualifies is dropped from both sets.
     */
    public void updateBuddyAccount(BuddyAccount newState) {
        if ( !shouldBeInThisGroup(newState) )
            removeBuddyAccount(newState);
        else
            addBuddyAccount(newState);

        resetCache();
    }

    /**
     * Rejects null buddies, buddies whose own account is offline and non-buddies first. Real
     * groups then match by group name; virtual groups apply their own rule, so an online buddy is
     * refused by the offline group.
     */
    public boolean shouldBeInThisGroup(BuddyAccount buddyAccount) {
        if ( buddyAccount == null || !buddyAccount.getUserAccount().isOnline() || buddyAccount.isNonBuddy() )
            return false;


        if ( !virtual )
            return buddyAccount.hasGroupNamed(name);
        else {
            if ( isAllActiveBuddiesGroup() )
                return true;
            else if ( isOfflineGroup() )
                return !buddyAccount.isOnline();
            else if ( isUnfiledGroup() )
                return buddyAccount.getGroupCount() == 0;
            else
                return false;
        }
    }

    public boolean isOfflineGroup() {
        // The search-results group counts as offline too, so its sorted getters list every member
        // rather than only online ones.
        return (virtual && (name.equals(ResourceUtils.getString(R.string.offline)) || name.equals(ResourceUtils.getString(R.string.search_results))));
    }

    public boolean isAllActiveBuddiesGroup() {
        return (virtual && name.equals(ResourceUtils.getString(R.string.online)));
    }


    public boolean isUnfiledGroup() {
        return (virtual && name.equals(ResourceUtils.getString(R.string.no_group)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Group group = (Group)o;

        // Names compare with null handling, so two groups with null names and the same flag are
        // equal.
        return virtual == group.virtual
                && !(name != null ? !name.equals(group.name) : group.name != null);

    }

    @Override
    public int hashCode() {
        int result = virtual ? 1 : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Compares lowercase names, so "Friends" and "friends" order as equal.
     */
    public int compareTo(Group another) {
        return getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }

    @Override
    public String toString() {
        return getName();
    }
}
