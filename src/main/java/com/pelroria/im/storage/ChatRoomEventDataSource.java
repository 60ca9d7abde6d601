/*
 * Stores group-chat room events in a SQLite table and reads them back for one chat at a time.
 * getContentValues turns an event into a row. saveEvent and saveEvents write rows with
 * replaceOrThrow inside a transaction. loadChatRoomEvents rebuilds events from the rows of one
 * chat, oldest local time first. Database handles come from the inherited getWritableDb and
 * getReadableDb.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomEventDataSource extends PelroriaDatabase {

    private static String id = "id";
    private static String chat_id = "chat_id";
    private static String event_type = "event_type";
    private static String usernames = "usernames";
    private static String time_server = "time_server";
    private static String time_local = "time_local";

    private static String table_name = "chatroomevent";
    private static String[] columns = {id, chat_id, event_type, usernames, time_server, time_local};

    /**
     * The column names here must match the columns array, because queries read values back by
     * those names.
     */
    public static final String CREATE_TABLE = "create table " + table_name + " ( " +
            id + " integer not null primary key autoincrement," +
            chat_id + " real," +
            event_type + " text," +
            usernames + " text," +
            time_server + " real," +
            time_local + " real );";

    private static ContentValues getContentValues(ChatRoomEvent event) {
        ContentValues contentValues = new ContentValues(columns.length);
        // An id of zero or less is stored as null so SQLite's autoincrement picks a new key. A
        // positive id makes the replace overwrite the row that already has that key.
        contentValues.put(id, (event.getDatabaseId() <= 0) ? null : event.getDatabaseId());
        contentValues.put(chat_id, event.getChatDatabaseId());
        contentValues.put(event_type, event.getTypeAsString());
        contentValues.put(usernames, event.getBuddyUsernamesAppendedAsString());
        contentValues.put(time_server, event.getServerTime());
        contentValues.put(time_local, event.getLocalTime());
        return contentValues;
    }

    public static void saveEvent(ChatRoomEvent event) {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        long key;
        try {
            // replaceOrThrow removes any row with the same primary key, then inserts and returns
            // the new rowid. On failure it throws, so the transaction ends without being marked
            // successful and is rolled back before the exception leaves the method.
            key = db.replaceOrThrow(table_name, null, getContentValues(event));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The key is copied back only after the commit, so the event learns its id only once the
        // row is really stored. A later save of the same event then replaces that row.
        event.setDatabaseId(key);
        if (Log.debugEnabled()) {
            Log.d("ChatRoomEventDataSource", "ChatRoomEvent Saved, key: " + event.getDatabaseId());
        }
    }

    /**
     * All events are written in one transaction, so either every row is committed or none is.
     * Unlike saveEvent, the new keys are not copied back to the events.
     */
    public static void saveEvents(List<ChatRoomEvent> events) {
        Clock clk = Clock.start();
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (ChatRoomEvent event : events) {
                db.replaceOrThrow(table_name, null, getContentValues(event));
                Log.e("inserted: " + event);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (Log.debugEnabled()) {
            Log.d("ChatDataSource", "Chats Saved, count: " + events.size() + ", elapsed: " + clk.elapsedInMilliseconds());
        }
    }

    public static List<ChatRoomEvent> loadChatRoomEvents(GroupChat chat) {
        SQLiteDatabase db = getReadableDb();
        // The chat's database id is bound as a string parameter. Ordering by time_local ascending
        // puts the oldest event first in the list.
        Cursor cursor = db.query(table_name, columns, chat_id + "=?",
                new String[]{String.valueOf(chat.getDatabaseId())},
                null, null, time_local + " ASC", null);

        List<ChatRoomEvent> events = new ArrayList<ChatRoomEvent>();
        while (cursor.moveToNext()) {
            ChatRoomEvent event = new ChatRoomEvent();
            event.setDatabaseId(cursor.getInt(cursor.getColumnIndex(id)));
            event.setChatDatabaseId(cursor.getInt(cursor.getColumnIndex(chat_id)));
            String s = cursor.getString(cursor.getColumnIndex(event_type));
            // Only the first character of the stored type text is used, so the string from
            // getTypeAsString must begin with the type character. A null or empty stored value
            // cannot be read back here.
            event.setType(s.charAt(0));
            event.setBuddyUsernamesAppendedAsString(cursor.getString(cursor.getColumnIndex(usernames)));
            event.setServerTime(cursor.getLong(cursor.getColumnIndex(time_server)));
            event.setLocalTime(cursor.getLong(cursor.getColumnIndex(time_local)));

            events.add(event);
        }
        cursor.close();

        return events;
    }

    public static void removeEvents(GroupChat chat) {
    }
}
