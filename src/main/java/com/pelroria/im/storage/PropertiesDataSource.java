/*
 * Stores string key/value pairs in a single SQLite table, `props`, whose key column is unique, so
 * each key holds at most one value. `saveProperty` queues its write on the app's background thread
 * and returns before the row is written. Reads and deletes run at once on the caller's thread, so
 * a read right after a save may still see the old value. Database handles come from the static
 * helpers inherited from `PelroriaDatabase`.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.util.Log;

public class PropertiesDataSource extends PelroriaDatabase {
	/* keys/values/preferences */
	public static String KEY_CONNECTION_STATE = "connstate";
	public static String KEY_CHAT_INPUT = "chat_input";
	public static String KEY_LAST_SERVER_ERROR = "lastSvrUrlOnErr";
	public static String KEY_C2DM = "C2DMREGKEY";
	public static String KEY_BUDDY_GROUP_GROUPS = "buddy_group_groups";
	public static String KEY_BUDDY_GROUP_ACCOUNTS = "buddy_group_accounts";
	public static String KEY_MIGRATED = "migrated";
	public static String KEY_CHECK_ADS_PURCHASE_LAST_VERSION = "check_ads_vers";
	public static String KEY_TERMS_AGREE = "terms_agree";

	private static String prop_key = "prop_key";
	private static String prop_value = "prop_value";
	private static String table_name = "props";

	private static String columns[] = { prop_key, prop_value };

	/**
	 * The unique constraint on the key column is what lets `replace` overwrite an existing row
	 * instead of adding a second row with the same key.
	 */
	public static final String CREATE_TABLE = "create table " + table_name + " ( "
			+ prop_key + " text not null unique," + prop_value
			+ " text );";

	private static ContentValues getContentValues(String key, String value) {
		ContentValues values = new ContentValues(columns.length);
		values.put(prop_key, key);
		values.put(prop_value, value);

		return values;
	}

	public static void saveProperty(final String key, final String value) {
		PelroriaIM
			.getInstance()
			.runOnBackgroundThread(
				new Runnable() {
					@Override
					public void run() {
						final SQLiteDatabase db = getWritableDb();
						// `replace` inserts the row, or replaces a row that has the same key, and
						// returns -1 if the write fails.
						if (db.replace(table_name, null, getContentValues(key, value)) == -1) {
							if (Log.errorEnabled()) {
								Log.e("PropertiesDataSource", "Property Not Saved: " + key + "=" + value);
							}
						} else {
							if (Log.debugEnabled()) {
								Log.d("PropertiesDataSource", "Property Saved: " + key + "=" + value);
							}
						}
					}
				});
	}

	public static String getPropertyValue(String key) {
		final SQLiteDatabase db = getReadableDb();
		final Cursor cursor = db.query(
			table_name,
			columns,
			prop_key + " = ?",
			new String[] { key },
			null,
			null,
			null);

		String val = null;

		// An absent key gives zero rows and leaves `val` null; the unique key keeps the count at
		// zero or one. A stored null value also comes back as null.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			val = cursor.getString(cursor.getColumnIndex(prop_value));
		}

		cursor.close();
		return val;
	}

	public static void removeProperty(String key) {
		// This delete runs synchronously, unlike `saveProperty`.
		deleteQuery(table_name, prop_key + " = ?", new String[] { key });
		if (Log.debugEnabled()) {
			Log.d("PropertiesDataSource", "Property Deleted: " + key);
		}
	}

}
