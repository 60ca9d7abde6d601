/*
 * Stores custom status messages in a two-column SQLite table of presence mode integer and message
 * text, and reads them back grouped by mode. Every writer builds rows through the shared
 * getContentValues helpers and wraps its inserts in a transaction that is committed only after
 * every row succeeds. saveStatus, addCustomStatusesFromGoogle and removeStatus post
 * CUSTOM_STATUSES_CHANGED after writing. The import path calls getStatuses first so it can skip
 * messages already stored. saveStatus and the import run on the app's background thread, while
 * saveStatuses, getStatuses and removeStatus run on the caller's thread.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatusDataSource extends PelroriaDatabase {
	
	private static String mode = "mode";
	private static String msg = "msg";
	private static String table_name = "status";
	
	/**
	 * The same array sizes each ContentValues and serves as the query projection in getStatuses.
	 */
	private static String columns[] = {mode, msg};

	/**
	 * The table declares no key or unique constraint, so replaceOrThrow in saveStatuses adds rows
	 * like a plain insert; only the import path filters out messages that are already stored.
	 */
	public static final String CREATE_TABLE =
	    "create table " + table_name
	    + " ( " + mode + " integer,"
	    + msg + " text );";
	
	private static ContentValues getContentValues(StatusRow status) {
		// Stores the Mode as its integer code, the same value that getStatuses groups on and
		// removeStatus matches against.
		return getContentValues(status.getMode().getMode(), status.getStatusMessage());
	}

	private static ContentValues getContentValues(int mode_int, String message) {
		ContentValues values = new ContentValues(columns.length);
		values.put(mode, mode_int);
		values.put(msg, message);
		
		return values;
	}
	
	public static void saveStatuses(final List<StatusRow> statuses) {
		
		// The Runnable is invoked directly with run(), so this transaction executes synchronously
		// on the calling thread.
		new Runnable(){
			
			@Override
			public void run() {
				final Clock clk = Clock.start();

				final SQLiteDatabase db = PelroriaDatabase.getWritableDb();
				// One transaction covers the whole list: if any replaceOrThrow throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back every row.
				db.beginTransaction();
				try {
					for (StatusRow status : statuses) {
						db.replaceOrThrow(table_name, null, getContentValues(status));
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				if (Log.debugEnabled()) {
					Log.d("Statuses Saved, elapsed: " + clk.elapsedInMilliseconds());
				}
			}
		}.run();
	}

	public static void addCustomStatusesFromGoogle(UserAccount account) {
		// Expected to hold a JSON object whose dnd-items and default-items arrays list message
		// strings; a missing or empty value imports nothing.
		final String sharedStatusList = account.getExtendedProperty("shared-status-list");
		
		if (TextUtils.isEmpty(sharedStatusList)) {
			return;
		}
		
		PelroriaIM
			.getInstance()
			.runOnBackgroundThread(
				new Runnable() {
					
					@Override
					public void run() {
						final JsonParser parser = new JsonParser();
						// Parsing runs on the background thread, and Gson's getAsJsonObject throws
						// if the top-level value is not an object.
						final JsonElement element = parser.parse(sharedStatusList);
						final JsonObject statuses = element.getAsJsonObject();
						
						if (statuses != null) {
							// A single snapshot is taken before both loops, so items are compared
							// only against rows already in the table.
							final HashMap<Integer, List<String>> currentStatuses = getStatuses();
							final List<ContentValues> newStatusContent = new ArrayList<ContentValues>();
							
							if (statuses.get("dnd-items") != null  && statuses.get("dnd-items") instanceof JsonArray) {
								final JsonArray dndItems = (JsonArray)statuses.get("dnd-items");
								for (JsonElement e : dndItems) {
									String val = e.getAsString();
									// Example: dnd-items ["Busy", "", "In a meeting"] with nothing
									// stored queues only "In a meeting" under MODE_BUSY; the
									// built-in label and empty strings are dropped.
									if (!TextUtils.isEmpty(val)
											&& !"Busy".equals(val)
											&& !(currentStatuses.containsKey(Mode.MODE_BUSY.getMode())
													&& currentStatuses.get(Mode.MODE_BUSY.getMode()).contains(val))) {
										newStatusContent.add(getContentValues(Mode.MODE_BUSY.getMode(), val));
									}
								}
							}

							if (statuses.get("default-items") != null  && statuses.get("default-items") instanceof JsonArray) {
								final JsonArray availItems = (JsonArray)statuses.get("default-items");
								for (JsonElement e : availItems) {
									String val = e.getAsString();
									// Same filter as the busy list, but it drops the built-in
									// "Available" label and stores the items under MODE_AVAILABLE.
									if (!TextUtils.isEmpty(val)
											&& !"Available".equals(val)
											&& !(currentStatuses.containsKey(Mode.MODE_AVAILABLE.getMode())
													&& currentStatuses.get(Mode.MODE_AVAILABLE.getMode()).contains(val))) {
										newStatusContent.add(getContentValues(Mode.MODE_AVAILABLE.getMode(), val));
									}
								}
							}

							// When every item was filtered out, nothing is written and no
							// notification is posted.
							if (!newStatusContent.isEmpty()) {
								final Clock clk = Clock.start();
								
								final SQLiteDatabase db = PelroriaDatabase.getWritableDb();
								db.beginTransaction();
								try {
									for (ContentValues content : newStatusContent)
										db.insertOrThrow(table_name, null, content);

									db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}
								
								if (Log.debugEnabled()) {
									Log.d("Statuses Saved, elapsed: " + clk.elapsedInMilliseconds());
								}
								
								// Here the sender is this Runnable, whereas saveStatus and
								// removeStatus pass null.
								NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CUSTOM_STATUSES_CHANGED, this, null);
							}
						}
					}
				});	
	}
	
	public static void saveStatus(final StatusRow status) {
		PelroriaIM
			.getInstance()
			.runOnBackgroundThread(
				new Runnable() {
					
					@Override
					public void run() {
						final Clock clk = Clock.start();
						final SQLiteDatabase db = getWritableDb();
						db.beginTransaction();
						try {
							// insertOrThrow adds the row even when the same mode and message are
							// already stored.
							db.insertOrThrow(table_name, null, getContentValues(status));						

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}

						if (Log.debugEnabled()) {
							Log.d("Status Saved: " + status.getMode().toString() + ", " + status.getStatusMessage()
									+ ", elapsed: " + clk.elapsedInMilliseconds());
						}

						NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CUSTOM_STATUSES_CHANGED, null, null);
					}
				});	
	}

	public static HashMap<Integer, List<String>> getStatuses() {
		final SQLiteDatabase db = getReadableDb();

		// Rows are ordered by mode, then by message ascending, so each per-mode list comes out
		// sorted by message text.
		final Cursor cursor = db.query(
			table_name,
			columns,
			null,
			null,
			null,
			null,
			mode + ", " + msg + " ASC");
		
		// Keys are mode integers, and a mode with no rows gets no key at all, which is why callers
		// test with containsKey before calling get.
		HashMap<Integer, List<String>> statuses = new HashMap<Integer, List<String>>(3);

		while (cursor.moveToNext()) {
			int mode_int = cursor.getInt(cursor.getColumnIndex(mode));
			String message = cursor.getString(cursor.getColumnIndex(msg));
			
			if (!statuses.containsKey(mode_int)) {
				statuses.put(mode_int, new ArrayList<String>(1));
			}
			
			statuses.get(mode_int).add(message);
		}

		if (Log.debugEnabled()) {
			Log.d("Statuses Loaded: " + cursor.getCount());
		}

		// getCount is read before close because the cursor cannot be used afterwards.
		cursor.close();
		return statuses;
	}
	
	public static void removeStatus(StatusRow status) {
		// Deletes every row that matches both mode and message, so duplicates go together; this
		// runs synchronously on the caller's thread.
		deleteQuery(table_name, mode + " = ? AND " + msg + " = ?", new String[] {String.valueOf(status.getMode().getMode()), status.getStatusMessage()});
		if (Log.debugEnabled()) {
			Log.d("Status deleted: " + status.getMode().toString() + ", " + status.getStatusMessage());
		}

		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.CUSTOM_STATUSES_CHANGED, null, null);
	}


}
