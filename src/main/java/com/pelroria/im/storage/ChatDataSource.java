/*
 * Persists chat records in the chats table and rebuilds them at load time. getContentValues maps a
 * Chat onto a row and includes its database id when it has one. saveChat then either overwrites
 * that row or inserts a new one and writes the generated id back to the chat. loadChats reads
 * every row, creating a GroupChat when a room key is present and a plain Chat otherwise, and hands
 * each one to the User singleton. migrateChats attaches an older database and copies its Chat
 * table, mapping columns by position.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelroria.im.model.Chat;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;

import java.util.List;

public class ChatDataSource extends PelroriaDatabase {
    static private String id = "id";
    static private String buddy_key = "buddy_key";
    static private String room_key = "room_key";
    static private String last_resource = "last_resource";
    static private String msg_count = "msg_count";
    static private String read_count = "read_count";
    static private String last_msg_time = "last_msg_time";
    static private String create_time = "create_time";
    static private String table_name = "chats";

    /**
     * migrateChats pairs this array with old_columns by position, so reordering either one would
     * put migrated values in the wrong columns.
     */
    static private String[] columns = {id, buddy_key, room_key, last_resource, msg_count, read_count, last_msg_time, create_time };
    public static final String CREATE_TABLE =
            "create table " + table_name + " ( " +
                id + " integer not null primary key autoincrement," +
                buddy_key + " text," +
                room_key + " text," +
                last_resource + " text," +
                msg_count + " integer," +
                read_count + " integer," +
                last_msg_time + " real," +
                create_time + " real );";

    private static ContentValues getContentValues(Chat chat) {
        ContentValues values = new ContentValues(columns.length);
        // An id of zero or less means the chat has never been stored, and leaving id out lets
        // autoincrement assign one.
        if (chat.getDatabaseId() > 0) values.put(id, chat.getDatabaseId());
        values.put(buddy_key, chat.getBuddyAccountKey());
        values.put(last_resource, chat.getLastResource());
        values.put(msg_count, chat.getMessageCount());
        values.put(read_count, chat.getReadMessagesCount());
        values.put(last_msg_time, chat.getLastMessageLocalTime());
        values.put(create_time, chat.getCreateTimeInAbsoluteTime());
        // Plain chats leave room_key null, and loadChats reads that back as a one-to-one chat.
        if (chat instanceof GroupChat) values.put(room_key, ((GroupChat)chat).getRoomKey());

        return values;
    }

    /**
     * Writes only the read counter, to the row whose id equals the chat's database id.
     */
    public static void updateReadCount(Chat chat) {
        Clock clk = Clock.start();
        ContentValues values = new ContentValues(1);
        values.put(read_count, chat.getReadMessagesCount());
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        db.update(table_name, values, id + "=?", new String[] {String.valueOf(chat.getDatabaseId())});
        db.setTransactionSuccessful();
        db.endTransaction();
        if (Log.debugEnabled()) Log.d("ChatDataSource", "Chat Read Count, key: " + chat.getChatKey() + ", elapsed: " + clk.elapsedInMilliseconds());
    }

    public static void saveChat(Chat chat) {
        SQLiteDatabase db = getWritableDb();
        long id;
        // With a known id, replace overwrites that row. Otherwise the generated row id is copied
        // onto the chat, so later saves take the replace branch.
        if (chat.getDatabaseId() > 0) {
            id = db.replace(table_name, null, getContentValues(chat));
        } else {
            id = db.insertOrThrow(table_name, null, getContentValues(chat));
            if (id > 0) chat.setDatabaseId(id);
        }
        if (id == -1) {
            if (Log.errorEnabled()) Log.e("ChatDataSource", "Chat Not Saved: " + chat.getChatKey());
        } else {
            if (Log.debugEnabled()) Log.d("ChatDataSource", "Chat Saved, key: " + chat.getChatKey());
        }
    }

    /**
     * All rows are written in one transaction, so an exception from any replaceOrThrow rolls back
     * every chat in the list.
     */
    public static void saveChats(List<Chat> chats ) {
        Clock clk = Clock.start();
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (Chat chat : chats) {
                if (Log.debugEnabled()) Log.d("ChatDataSource", "migrate saving... " + chat);
                db.replaceOrThrow(table_name, null, getContentValues(chat));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (Log.debugEnabled()) Log.d("ChatDataSource", "Chats Saved, count: " + chats.size() + ", elapsed: " + clk.elapsedInMilliseconds());
    }

    /**
     * Copies the old Chat rows in a single INSERT ... SELECT. Each old column lands in the column
     * at the same position in columns, for example ChatID into id and ReadMessagesCount into
     * read_count.
     */
    public static void migrateChats(String oldDBPath) {
        String[] old_columns = {"ChatID", "BuddyAccountKey", "RoomKey", "LastResource", "MessageCount", "ReadMessagesCount", "LastMessageTime", "CreateTime" };
        String cols = TextUtils.join(",", columns);
        String old_cols = TextUtils.join(",", old_columns);
        Log.e("ChatDataSource", oldDBPath);
        String sql = "INSERT INTO " + table_name + " (" + cols + ") SELECT " + old_cols + " FROM ocDB.Chat";
        Log.e("ChatDataSource", sql);
        SQLiteDatabase db = getWritableDb();
        // The path is bound as a parameter rather than concatenated into the SQL text.
        db.execSQL("ATTACH DATABASE ? AS ocDB", new String[] {oldDBPath});
        db.execSQL(sql);

    }

    public static void loadChats() {
        Chat chat;
        Clock clk = Clock.start();
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, columns, null, null, null, null, null);

        while (cursor.moveToNext()) {
            String roomKey = cursor.getString(cursor.getColumnIndex(room_key));
            // A non-empty room key marks a group chat, and a null or empty one yields a plain
            // Chat.
            if (com.pelroria.im.util.TextUtils.isNotEmpty(roomKey)) {
                chat = new GroupChat();
                ((GroupChat)chat).setRoomKey(roomKey);
                if (Log.debugEnabled()) Log.d("ChatDataSource, roomKey= " + roomKey);
            } else {
                chat = new Chat();
            }
            chat.setDatabaseId(cursor.getLong(cursor.getColumnIndex(id)));
            chat.setBuddyAccountKey(cursor.getString(cursor.getColumnIndex(buddy_key)));
            chat.setLastResource(cursor.getString(cursor.getColumnIndex(last_resource)));
            chat.setReadMessagesCount(cursor.getInt(cursor.getColumnIndex(read_count)));
            chat.setMessageCount(cursor.getInt(cursor.getColumnIndex(msg_count)));
            // last_msg_time is a real column but is read back with getLong, which drops any
            // fractional part.
            chat.setLastMessageLocalTime(cursor.getLong(cursor.getColumnIndex(last_msg_time)));
            chat.setCreateTimeInAbsoluteTime(cursor.getLong(cursor.getColumnIndex(create_time)));
            if (Log.debugEnabled()) Log.d("ChatDataSource, loaded: ", chat.toString());
            // Each loaded chat is registered with the User singleton in cursor order.
            User.getInstance().addChat(chat, false);
        }
        cursor.close();
        if (Log.debugEnabled()) Log.d("ChatDataSource", "Chats Loaded, elapsed: " + clk.elapsedInMilliseconds());
    }

    public static void removeChat(long chat_id) {
        deleteQuery(table_name, id + " = ?", new String[] {String.valueOf(chat_id)});
        if (Log.debugEnabled()) Log.d("ChatDataSource", "Chat Deleted: " + chat_id);
    }

    /**
     * Passing null as the where clause deletes every row in the table.
     */
    public static void removeAll() {
        deleteQuery(table_name, null, null);
    }
}
