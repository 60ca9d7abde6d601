package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Resource;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists buddy accounts in the "contacts" table, one row per buddy_key. Groups, resources and
 * extended properties are stored as Gson JSON text and parsed back on load.
 */
public class BuddyDataSource extends PelroriaDatabase {
    static private String buddy_key = "buddy_key";
    static private String account_key = "account_key";
    static private String username = "username";
    static private String nickname = "nickname";
    static private String online = "online";
    static private String blocked = "blocked";
    static private String subscription = "subscription";
    static private String pending = "pending";
    static private String groups = "groups";
    static private String extended_props = "extended_props";
    static private String resources = "resources";
    static private String non_buddy = "non_buddy";
    static private String pounce = "pounce";
    static private String table_name = "contacts";

    /**
     * Used both as the query projection in loadBuddies and to size ContentValues, so a new column
     * must be added here as well as to CREATE_TABLE.
     */
    static private String[] columns = {buddy_key, account_key, username, nickname, online, blocked, pounce, non_buddy, pending, subscription, groups, extended_props, resources};
    /**
     * buddy_key is unique, so replace deletes any row with the same key and inserts a new one.
     * Every save rewrites the whole row.
     */
    public static final String CREATE_TABLE =
            "create table " + table_name + " ( " +
                 buddy_key + " text not null unique," +
                 account_key + " text," +
                 username + " text," +
                 nickname + " text," +
                 online + " integer," +
                 blocked + " integer," +
                 pounce + " integer," +
                 non_buddy + " integer," +
                 pending + " text," +
                 subscription + " text," +
                 groups + " text," +
                 extended_props + " text," +
                 resources + " text );";

   /**
    * Null collections are written as SQL null. loadBuddies skips the setter for empty text, so
    * such a buddy keeps its constructor defaults.
    */
   private static ContentValues getContentValues(BuddyAccount buddy, Gson gson) {
       String extended_properties = null;
       if (buddy.hasExtendedProperties()) {
           extended_properties = gson.toJson(buddy.getExtendedProperties());
       }
       String grps = null;
       if (buddy.getGroups() != null) {
           grps = gson.toJson(buddy.getGroups());
       }
       String res = null;
       // An empty resource list is stored as null rather than "[]", unlike groups, where an empty
       // list is written as "[]".
       if (buddy.getResources() != null && !buddy.getResources().isEmpty()) {
           res = gson.toJson(buddy.getResources());
       }
       ContentValues values = new ContentValues(columns.length);
       values.put(buddy_key, buddy.getKey());
       values.put(account_key, buddy.getUserAccount().getKey());
       values.put(username, buddy.getUsername());
       values.put(nickname, buddy.getNickname());
       // Booleans are stored as 1/0. loadBuddies treats only 1 as true.
       values.put(online, buddy.isOnline() ? 1 : 0);
       values.put(blocked, buddy.isBlocked() ? 1 : 0);
       values.put(pounce, buddy.getPounce());
       values.put(non_buddy, buddy.isNonBuddy() ? 1 : 0);
       values.put(pending, buddy.getPending());
       values.put(subscription, buddy.getSubscription());
       values.put(groups, grps);
       values.put(extended_props, extended_properties);
       values.put(resources, res);
       return values;
   }

    /**
     * Saves every buddy account currently held by User.
     */
    public static void saveBuddies() {
        final List<BuddyAccount> buddies = User.getInstance().getAllBuddyAccounts();
        saveBuddies(buddies);
    }

    /**
     * Runs on a background thread. All rows go in one transaction, so if one replaceOrThrow fails,
     * the whole batch rolls back. Only SQLiteDiskIOException is caught here. Other SQL exceptions
     * leave the runnable after endTransaction has run.
     */
    public static void saveBuddies(final List<BuddyAccount> buddies) {
        PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
            @Override public void run() {
                try {
                    Clock clk = Clock.start();
                    SQLiteDatabase db = PelroriaDatabase.getWritableDb();
                    final Gson gson = new Gson();
                    db.beginTransaction();
                    try {
                        for (BuddyAccount buddy : buddies) {
                            db.replaceOrThrow(table_name, null, getContentValues(buddy, gson));
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    if (Log.debugEnabled()) Log.d("BuddyDataSource", "Buddies Saved: " + buddies.size() + ", elapsed: " + clk.elapsedInMilliseconds());
                } catch (SQLiteDiskIOException e) {
                    Log.e("BuddyDataSource", "saveBuddies", e);
                }
            }
        });
    }

    /**
     * Single-row save on a background thread. replace returns -1 on failure instead of throwing,
     * so the failure is only logged.
     */
    public static void saveBuddy(final BuddyAccount buddy) {
        PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
            @Override public void run() {
                SQLiteDatabase db = PelroriaDatabase.getWritableDb();
                final Gson gson = new Gson();
                long id = db.replace(table_name, null, getContentValues(buddy, gson));
                if (id == -1) {
                    if (Log.errorEnabled()) Log.e("BuddyDataSource", "Buddy Not Saved: " + buddy.getKey());
                } else {
                    if (Log.debugEnabled()) Log.d("BuddyDataSource", "Buddy Saved");
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. Accounts must already be loaded into User: a row
     * whose account_key matches no loaded account is skipped, and it stays in the table.
     */
    public static void loadBuddies() {
        Clock clk = Clock.start();
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, columns, null, null, null, null, null);
        Log.e("Loading buddies... " + cursor.getCount());
        final Gson gson = new Gson();
        while (cursor.moveToNext()) {
            String un = cursor.getString(cursor.getColumnIndex(username));
            String acct_key = cursor.getString(cursor.getColumnIndex(account_key));
            UserAccount acct = User.getInstance().getAccount(acct_key);
            if (acct != null) {
                BuddyAccount buddy = new BuddyAccount(acct, un);
                buddy.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
                buddy.setOnline((cursor.getInt(cursor.getColumnIndex(online)) == 1));
                buddy.setBlocked((cursor.getInt(cursor.getColumnIndex(blocked)) == 1));
                buddy.setNonBuddy((cursor.getInt(cursor.getColumnIndex(non_buddy)) == 1));
                buddy.setPounce(cursor.getInt(cursor.getColumnIndex(pounce)));
                buddy.setPending(cursor.getString(cursor.getColumnIndex(pending)));
                buddy.setSubscription(cursor.getString(cursor.getColumnIndex(subscription)));
                String gps = cursor.getString(cursor.getColumnIndex(groups));
                if (TextUtils.isNotEmpty(gps)) {
                    buddy.setGroups(loadGroups(gps, gson));
                }
                String res = cursor.getString(cursor.getColumnIndex(resources));
                if (TextUtils.isNotEmpty(res)) {
                    buddy.setResources(loadResources(res, gson));
                }
                String ep = cursor.getString(cursor.getColumnIndex(extended_props));
                if (TextUtils.isNotEmpty(ep)) {
                    buddy.setExtendedProperties(loadExtendedProperties(ep, gson));
                }
                User.getInstance().updateBuddyAccountForKey(buddy.getKey(), buddy, false);
            }
        }
        if (Log.debugEnabled()) Log.d("BuddyDataSource", "Buddies Loaded: " + cursor.getCount() + ", elapsed: " + clk.elapsedInMilliseconds());
        cursor.close();
    }

    /**
     * Returns the keys of buddies with pounce > 0, joined by "|". For example, rows "a" and "b"
     * build "a|b|", which is trimmed to "a|b". With no matching rows the result is "".
     */
    public static String getPounceKeys() {
        String keys = "";
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, new String[]{buddy_key}, pounce + ">0", null, null, null, null);
        while (cursor.moveToNext()) {
            keys += cursor.getString(0) + "|";
        }
        cursor.close();
        if (Log.debugEnabled()) Log.d("BuddyDataSource", "Loaded pounce keys: count=" + cursor.getCount() + ", keys=" + keys);
        // The length check keeps "" untouched. A single key "x|" has length 2 and becomes "x".
        if (keys.length() > 1) keys = keys.substring(0, keys.length() - 1);
        return keys;
    }

    public static void removeBuddy(BuddyAccount buddy) {
        deleteQuery(table_name, buddy_key + " = ?", new String[] {buddy.getKey()});
        if (Log.debugEnabled()) Log.d("BuddyDataSource", "Buddy deleted: " + buddy.getUsernameForDisplay());
    }

    public static void removeBuddiesForAccount(UserAccount account) {
        int count = deleteQuery(table_name, account_key + " = ?", new String[] {account.getKey()});
        if (Log.debugEnabled()) Log.d("BuddyDataSource", "Buddies deleted for account: " + count + ", account:" + account.getUsernameForDisplay());
    }

    /**
     * Text that cannot be parsed as either list type yields an empty list instead of throwing, so
     * one bad row does not stop loadBuddies.
     */
    private static List<Resource> loadResources(String res, Gson gson) {
        List<Resource> list;
        try {
            list = gson.fromJson(res, new TypeToken<List<Resource>>(){}.getType());
        } catch (Exception e) {
            // fall back to loading as a LinkedList
            try {
                LinkedList<Resource> lres = gson.fromJson(res, new TypeToken<LinkedList<Resource>>(){}.getType());
                list = new ArrayList<>(); // ArrayList with all the same items
                list.addAll(lres);
            } catch (Exception e2) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Always hands back an ArrayList; when the first parse fails, a LinkedList parse is copied
     * into one.
     */
    private static ArrayList<String> loadGroups(String gps, Gson gson) {
        ArrayList<String> list;
        try {
            list = gson.fromJson(gps, new TypeToken<ArrayList<String>>(){}.getType());
        } catch (Exception e) {
            // fall back to loading as a LinkedList
            try {
                LinkedList<String> lgroups = gson.fromJson(gps, new TypeToken<LinkedList<String>>() {
                }.getType());
                list = new ArrayList<>(); // ArrayList with all the same items
                list.addAll(lgroups);
            } catch (Exception e2) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * The result must be a ConcurrentHashMap. In the fallback, putAll throws on a null value, and
     * that case ends in the empty-map branch.
     */
    private static ConcurrentHashMap<String, String> loadExtendedProperties(String ep, Gson gson) {
        ConcurrentHashMap<String, String> map;
        try {
            map = gson.fromJson(ep, new TypeToken<ConcurrentHashMap<String, String>>(){}.getType());
        } catch (Exception e) {
            // fall back to loading as a LinkedHashMap
            try {
                LinkedHashMap<String, String> lprops = gson.fromJson(ep, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
                map = new ConcurrentHashMap<>(lprops.size());
                map.putAll(lprops);
            } catch (Exception e2) {
                map = new ConcurrentHashMap<>();
            }
        }
        return map;
    }

}
