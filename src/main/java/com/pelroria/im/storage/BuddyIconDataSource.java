/*
 * Stores and reads icon images in the buddy_icons table, one row per account or buddy key. Each
 * row also keeps the owning user account's key, so all of an account's icons can be removed at
 * once. All four save methods go through one helper, which replaces any existing row for the key,
 * stamps the current time and records a hash, or an empty string when none is given. Reads fetch
 * the image or the hash by key, and deletes go either by single key or by owning account.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.model.Account;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;

public class BuddyIconDataSource extends PelroriaDatabase {
    // Database fields
    static private String key = "akey";
    static private String account_key = "account_key";
    static private String hash = "hash";
    static private String updated = "updated";
    static private String image = "image";
    static private String table_name = "buddy_icons";

    static private String[] columns = { key, account_key, hash, updated, image };
    /**
     * The unique constraint on the key column is what lets replaceOrThrow overwrite an earlier
     * icon for the same account or buddy instead of adding a second row.
     */
    public static final String CREATE_TABLE =
            "create table " + table_name + " ( " +
                key + " string not null unique," +
                account_key + " text," +
                hash + " text," +
                updated + " real," +
                image + " blob );";

    /**
     * For a user account, the row key and the owning account key are the same value, so
     * deleteAllIconsForAccount also removes the account's own icon.
     */
    public static void saveAccountIcon(UserAccount account, byte[] data) {
        saveIcon(account.getKey(), account.getKey(), data, "");
    }

    public static void saveAccountIcon(UserAccount account, final byte[] data, final String hash) {
        saveIcon(account.getKey(), account.getKey(), data, hash);
    }

    /**
     * A buddy's row is tagged with its user account's key, which is the value
     * deleteAllIconsForAccount matches on.
     */
    public static void saveBuddyIcon(BuddyAccount buddy, byte[] data) {
        saveIcon(buddy.getKey(), buddy.getUserAccount().getKey(), data, "");
    }

    public static void saveBuddyIcon(BuddyAccount buddy, final byte[] data, final String hash) {
        saveIcon(buddy.getKey(), buddy.getUserAccount().getKey(), data, hash);
    }

    /**
     * The Runnable is invoked with run() directly, so the write happens synchronously on the
     * caller's thread. Ending the transaction in finally means a thrown SQLException rolls it back
     * instead of leaving it open.
     */
    private static void saveIcon(final String akey, final String acct_key, final byte[] data, final String hash) {
        (new Runnable() {
            @Override
            public void run() {
                Clock clk = Clock.start();
                SQLiteDatabase db = PelroriaDatabase.getWritableDb();
                ContentValues values = new ContentValues(columns.length);
                values.put(key, akey);
                values.put(account_key, acct_key);
                values.put(BuddyIconDataSource.hash, hash);
                // Stored as epoch milliseconds in a real column.
                values.put(updated, System.currentTimeMillis());
                values.put(image, data);
                db.beginTransaction();
                try {
                    db.replaceOrThrow(table_name, null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (Log.debugEnabled()) Log.d("BuddyIconDataSource", "Buddy Icon Saved, elapsed: " + clk.elapsedInMilliseconds());
            }
        }).run();

    }

    public static byte[] getIconData(Account account) {
        Clock clk = Clock.start();
        byte[] data = null;
        SQLiteDatabase db = getReadableDb();
        // When another thread holds the database lock, the query is skipped and null is returned,
        // which is the same result as having no icon stored.
        if (!db.isDbLockedByOtherThreads()) {
            Cursor cursor = db.query(table_name, new String[]{image}, key + "=?", new String[]{account.getKey()}, null, null, null);
            // The key is unique, so at most one row matches, and data ends as that row's blob or
            // stays null.
            while (cursor.moveToNext()) {
                data = cursor.getBlob(cursor.getColumnIndex(image));
            }
            cursor.close();
            if (Log.debugEnabled())
                Log.d("BuddyIconDataSource", "Got Icon, data length=" + (data == null ? "0" : data.length) + " elapsed: " + clk.elapsedInMilliseconds());
        }
        return data;
    }

    /**
     * Returns null when no row exists, while an icon saved without a hash yields an empty string.
     */
    public static String getIconHash(Account account) {
        String hash = null;
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, new String[]{BuddyIconDataSource.hash }, key + "=?", new String[] {account.getKey() }, null, null, null);
        while (cursor.moveToNext()) {
            hash = cursor.getString(cursor.getColumnIndex(BuddyIconDataSource.hash));
        }
        cursor.close();
        return hash;
    }

    public static void deleteBuddyIcon(BuddyAccount buddy) {
        deleteQuery(table_name, key + " = ?", new String[]{buddy.getKey()});
        if (Log.debugEnabled()) Log.d("Icon deleted: " + buddy.getKey());
    }

    public static void deleteAccountIcon(UserAccount account) {
        deleteQuery(table_name, key + " = ?", new String[] {account.getKey()});
        if (Log.debugEnabled()) Log.d("Icon deleted: " + account.getKey());
    }

    /**
     * Matches account_key rather than key, so it removes every buddy icon of the account as well
     * as the account's own icon.
     */
    public static void deleteAllIconsForAccount(UserAccount account) {
        int num = deleteQuery(table_name, account_key + " = ?", new String[] {account.getKey()});
        if (Log.debugEnabled()) Log.d("Icons deleted: " + num);
    }
}
