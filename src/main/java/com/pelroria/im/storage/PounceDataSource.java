/*
 * Stores each buddy's pounce type in the pounce table, keyed by buddy key, and mirrors the table
 * in a softly referenced map. The map is loaded lazily by a full table scan whenever it is absent
 * or has been reclaimed by the garbage collector. updatePounce writes or deletes the row and then
 * edits the map; checkPounce copies a cached value onto an account.
 */
package com.pelroria.im.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.model.BuddyAccount;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class PounceDataSource extends PelroriaDatabase {

    /**
     * The unique constraint on buddy_key lets INSERT OR REPLACE overwrite a buddy's earlier row
     * instead of adding a second one.
     */
    public static final String CREATE_TABLE =
            "create table pounce ( buddy_key text not null unique,pounce_type integer );";

    private static String table_name = "pounce";
    private static String buddy_key = "buddy_key";
    private static String pounce_type = "pounce_type";

    /**
     * The garbage collector may clear this map under memory pressure, so each read re-checks it
     * and reloads from the table.
     */
    private static SoftReference<HashMap<String, Integer>> cache;

    public static void updatePounce(BuddyAccount buddy) {

        if (cache == null || cache.get() == null) {
            loadAllPounces();
        }
        HashMap<String, Integer> cache_map = cache.get();
        // The map can be reclaimed right after loading, so a fresh map is used and the database
        // write still goes ahead.
        if (cache_map == null) {
            cache_map = new HashMap<String, Integer>(1);
        }
        if (buddy.hasPounce()) {
            String query = "INSERT OR REPLACE INTO " + table_name + " (" + buddy_key + ", " + pounce_type + ") VALUES (?,?);";
            Object[] insert_values = new Object[]{buddy.getKey(), buddy.getPounce()};
            executeQuery(query, insert_values);
            cache_map.put(buddy.getKey(), buddy.getPounce());
        } else {
            deleteQuery(table_name, buddy_key + " = ?", new String[]{buddy.getKey()});
            cache_map.remove(buddy.getKey());
        }
        // Rewrapping makes the cache point at the edited map.
        cache = new SoftReference<HashMap<String, Integer>>(cache_map);

    }

    public static void checkPounce(BuddyAccount account) {
        if (cache == null || cache.get() == null) {
            loadAllPounces();
        }
        HashMap<String, Integer> cache_map = cache.get();
        if (cache_map != null) {
            // A buddy with no stored row keeps its current pounce value.
            if (cache_map.containsKey(account.getKey())) {
                account.setPounce(cache_map.get(account.getKey()));
            }
        }
    }

    private static void loadAllPounces() {
        HashMap<String, Integer> cache_map = new HashMap<String, Integer>();
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, new String[]{buddy_key, pounce_type}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            cache_map.put(cursor.getString(cursor.getColumnIndex(buddy_key)),
                    cursor.getInt(cursor.getColumnIndex(pounce_type)));
        }
        cache = new SoftReference<HashMap<String, Integer>>(cache_map);
        cursor.close();
    }
}
