/*
 * Stores chat messages in one SQLite table and rebuilds them as InstantMessage or FileTransfer
 * objects. Saving turns a message into ContentValues through getContentValues. It then either
 * replaces the row keyed by the message's database id, or inserts a new row and writes the new row
 * id back onto the message. Both public load methods build a where clause and hand it to the
 * private loader, which reads newest-first by id and reverses the result into ascending id order.
 * The counting and removal methods match on chat id, buddy username or row id, and migrateMessages
 * copies rows from an attached older database.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.model.Chat;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every member is static, so callers use the class directly; the column-name strings below act as
 * the schema, the ContentValues keys and the cursor lookup keys.
 */
public class MessageDataSource extends PelroriaDatabase {
    /**
     * Each value must match the column name in the existing table, because inserts, queries and
     * getColumnIndex lookups all use these same strings.
     */
    private static String id = "id";
    private static String chat_id = "chat_id";
    private static String server_id = "server_id";
    private static String buddy_username = "buddy_username";
    private static String outgoing = "outgoing";
    private static String time_server = "time_server";
    private static String time_local = "time_local";
    private static String error_code = "error_code";
    private static String error_msg = "error_msg";
    private static String auto_reply = "auto_reply";
    private static String offline = "offline";
    private static String message = "message";
    private static String outgoing_state = "outgoing_state";
    private static String parse_state = "parse_state";
    private static String file_name = "file_name";
    private static String file_token = "file_token";
    private static String file_mime = "file_mime";
    private static String file_length = "file_length";
    private static String file_completed_length = "file_completed_length";
    private static String file_transfer_state = "file_transfer_state";
    private static String file_path = "file_path";
    private static String file_link = "file_link";

    private static String table_name = "messages";
    /**
     * This order is used as the query projection and as the insert target list in migrateMessages,
     * where it must line up position by position with old_columns; note that file_path comes
     * before file_token here, unlike the field declarations.
     */
    private static String[] columns = {id, chat_id, server_id, buddy_username, outgoing,
            time_server, time_local, error_code, error_msg, auto_reply, offline, message,
            outgoing_state, parse_state, file_name, file_path, file_mime, file_token,
            file_length, file_completed_length, file_transfer_state, file_link};

    public static final String CREATE_TABLE = "create table " + table_name + " ( " +
            id + " integer not null primary key autoincrement," +
            chat_id + " real," +
            server_id + " text," +
            buddy_username + " text," +
            outgoing + " integer," +
            time_server + " real," +
            time_local + " real," +
            error_code + " integer," +
            error_msg + " text," +
            auto_reply + " integer," +
            offline + " integer," +
            message + " text," +
            outgoing_state + " integer," +
            parse_state + " integer," +
            file_name + " text," +
            file_path + " text," +
            file_mime + " text," +
            file_token + " text," +
            file_length + " integer," +
            file_completed_length + " integer," +
            file_transfer_state + " integer," +
            file_link + " text );";


    /**
     * The id is included only when positive, so an unsaved message (id 0) is inserted without an
     * id and SQLite assigns the next autoincrement value, while a saved one carries its id into
     * the replace.
     */
    private static ContentValues getContentValues(InstantMessage message) {
        ContentValues contentValues = new ContentValues(columns.length);

        if (message.getDatabaseId() > 0) {
            contentValues.put(id, message.getDatabaseId());
        }
        contentValues.put(chat_id, message.getChatDatabaseId());
        contentValues.put(server_id, message.getServerMessageId());
        contentValues.put(buddy_username, message.getBuddyUsername());
        contentValues.put(outgoing, message.isOutgoing() ? 1 : 0);
        contentValues.put(time_server, message.getServerTime());
        contentValues.put(time_local, message.getLocalTime());
        contentValues.put(error_code, message.getErrorCode());
        contentValues.put(error_msg, message.getErrorMessage());
        contentValues.put(auto_reply, message.isAutoReply() ? 1 : 0);
        contentValues.put(offline, message.isOffline() ? 1 : 0);
        contentValues.put(MessageDataSource.message, message.getText().toString());
        contentValues.put(outgoing_state, message.getOutgoingMessageState() == null ? null : message.getOutgoingMessageState().getState());
        contentValues.put(parse_state, message.getParseState() == null ? null : message.getParseState().getState());
        // File columns are filled only for FileTransfer; for a plain message only file_name is
        // set, and the other file columns stay unset in the row.
        if (message instanceof FileTransfer) {
            FileTransfer fmsg = (FileTransfer) message;
            contentValues.put(file_name, fmsg.getFileName());
            contentValues.put(file_path, fmsg.getFilePath());
            contentValues.put(file_mime, fmsg.getMimeType());
            contentValues.put(file_token, fmsg.getTransferToken());
            contentValues.put(file_length, fmsg.getLength());
            contentValues.put(file_completed_length, fmsg.getCompletedLength());
            contentValues.put(file_transfer_state, fmsg.getFileTransferState());
            contentValues.put(file_link, fmsg.getLinkUrl());
        } else {
            // The empty file name is how the loader later tells a plain message apart from a file
            // transfer.
            contentValues.put(file_name, "");
        }

        return contentValues;
    }

    /**
     * With start_id > 0 this loads the page just older than start_id; for example, with ids 1..50,
     * start_id 21 and limit 10, the query returns 20..11, which is reversed to 11..20. With
     * start_id <= 0 it loads the newest messages.
     */
    public static List<InstantMessage> loadMessages(Chat chat, long start_id, int limit) {
        String where = MessageDataSource.chat_id + " = ?";
        String[] whereArgs;
        if (start_id > 0) {
            where += " AND " + MessageDataSource.id + " < ?";
            // The argument order must follow the placeholders: chat id first, then start id.
            whereArgs = new String[]{(String.valueOf(chat.getDatabaseId())), String.valueOf(start_id)};
        } else {
            whereArgs = new String[]{String.valueOf(chat.getDatabaseId())};
        }
        return loadMessages(chat, limit, where, whereArgs);
    }

    /**
     * Restricts to incoming messages, since outgoing is stored as 0 or 1 by getContentValues.
     */
    public static List<InstantMessage> loadLastMessagesFromBuddy(Chat chat, int limit) {
        String where = chat_id + "=? AND " + outgoing + "='0'";
        String[] whereArgs = new String[]{String.valueOf(chat.getDatabaseId())};
        return loadMessages(chat, limit, where, whereArgs);
    }

    private static List<InstantMessage> loadMessages(Chat chat, int limit, String where, String[] whereArgs) {
        // queries the newest messages first (desc order with limit) and reverses the results afterwards
        Clock clk = Clock.start();

        SQLiteDatabase db = getReadableDb();

        // A limit of -1 means no LIMIT clause at all; any other value, including 0, is passed
        // through as the row cap.
        String limitStr = (limit == -1) ? null : String.valueOf(limit);
        // Ordering by the autoincrement id gives insertion order, so DESC with a limit picks the
        // most recent rows.
        String orderBy = id + " DESC";
        UserAccount account = chat.getUserAccount();

        Cursor cur = db.query(table_name, columns, where, whereArgs, null, null, orderBy, limitStr);

        List<InstantMessage> messages = new ArrayList<InstantMessage>();
        while (cur.moveToNext()) {
            InstantMessage msg = null;
            // a non-empty file name marks a file transfer
            String fname = cur.getString(cur.getColumnIndex(MessageDataSource.file_name));
            // Rows whose file_name is the empty string written by getContentValues become plain
            // InstantMessage objects; any other name rebuilds a FileTransfer with its file fields.
            if (TextUtils.isNotEmpty(fname)) {
                msg = new FileTransfer();
                ((FileTransfer) msg).setFileName(fname);
                ((FileTransfer) msg).setFilePath(cur.getString(cur.getColumnIndex(MessageDataSource.file_path)));
                ((FileTransfer) msg).setMimeType(cur.getString(cur.getColumnIndex(MessageDataSource.file_mime)));
                ((FileTransfer) msg).setTransferToken(cur.getString(cur.getColumnIndex(MessageDataSource.file_token)));
                ((FileTransfer) msg).setLength(cur.getInt(cur.getColumnIndex(MessageDataSource.file_length)));
                ((FileTransfer) msg).setCompletedLength(cur.getInt(cur.getColumnIndex(MessageDataSource.file_completed_length)));
                ((FileTransfer) msg).setFileTransferState(cur.getInt(cur.getColumnIndex(MessageDataSource.file_transfer_state)));
                ((FileTransfer) msg).setLinkUrl(cur.getString(cur.getColumnIndex(MessageDataSource.file_link)));
            } else {
                msg = new InstantMessage();
            }
            // Every loaded message gets the chat's account, which is not stored in the table.
            msg.setUserAccount(account);
            msg.setDatabaseId(cur.getLong(cur.getColumnIndex(MessageDataSource.id)));
            msg.setChatDatabaseId(cur.getLong(cur.getColumnIndex(MessageDataSource.chat_id)));
            msg.setServerMessageId(cur.getString(cur.getColumnIndex(MessageDataSource.server_id)));
            msg.setBuddyUsername(cur.getString(cur.getColumnIndex(MessageDataSource.buddy_username)));
            msg.setOutgoing(cur.getInt(cur.getColumnIndex(MessageDataSource.outgoing)) == 1);
            msg.setServerTime(cur.getLong(cur.getColumnIndex(MessageDataSource.time_server)));
            msg.setLocalTime(cur.getLong(cur.getColumnIndex(MessageDataSource.time_local)));
            // The error code and its text are restored together in one setter call.
            msg.setError(cur.getInt(cur.getColumnIndex(MessageDataSource.error_code)), cur.getString(cur.getColumnIndex(MessageDataSource.error_msg)));
            msg.setAutoReply(cur.getInt(cur.getColumnIndex(MessageDataSource.auto_reply)) == 1);
            msg.setOffline(cur.getInt(cur.getColumnIndex(MessageDataSource.offline)) == 1);
            msg.setText(cur.getString(cur.getColumnIndex(MessageDataSource.message)));
            // The stored integer states are mapped back to enum values through the InstantMessage
            // lookup helpers, mirroring getState() on save.
            InstantMessage.OutgoingMessageState messageState = InstantMessage.getMessageStateFor(cur.getInt(cur.getColumnIndex(MessageDataSource.outgoing_state)));
            msg.setOutgoingMessageState(messageState, false);
            InstantMessage.ParseState parseState = InstantMessage.getParseStateFor(cur.getInt(cur.getColumnIndex(MessageDataSource.parse_state)));
            msg.setParseState(parseState, null);
            messages.add(msg);
            if (Log.debugEnabled()) {
                Log.d("MessageDataSource", "loaded: " + msg.toString());
            }
        }
        // The loop has read every row, so the cursor count equals the number of messages built.
        int msgCount = cur.getCount();
        cur.close();
        if (Log.debugEnabled()) {
            Log.d("MessageDataSource", "Messages Loaded: " + msgCount + ", elapsed: " + clk.elapsedInMilliseconds());
        }

        // reverse the messages as they are in descending order
        Collections.reverse(messages);

        return messages;
    }

    /**
     * Counts by fetching only the id column for the chat and taking the cursor's row count; a chat
     * with no rows yields 0.
     */
    public static int getMessageCount(long chatDatabaseId) {
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, new String[]{id}, chat_id + "=?",
                new String[]{String.valueOf(chatDatabaseId)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Exceptions from replaceOrThrow or insertOrThrow propagate to the caller after endTransaction
     * runs. In that case the message's database id is left unchanged.
     */
    public static void saveMessage(InstantMessage message) {
        long key = 0;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            if (message.getDatabaseId() > 0) {
                // REPLACE overwrites the row that has this id, or inserts it under that id if it
                // is missing.
                db.replaceOrThrow(table_name, null, getContentValues(message));
            } else {
                // Only a positive returned row id is copied back, so later saves of the same
                // object take the replace path.
                key = db.insertOrThrow(table_name, null, getContentValues(message));
                if (key > 0)
                    message.setDatabaseId(key);
            }
            // Without this mark, endTransaction would roll the write back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (Log.debugEnabled()) {
            Log.d("MessageDataSource", "Message Saved, id: " + message.getDatabaseId());
        }
    }

    /**
     * Matches on buddy username alone, so it removes that buddy's messages across all chats.
     */
    public static void removeMessagesForBuddy(String buddyUsername) {
        deleteQuery(table_name, MessageDataSource.buddy_username + " = ?", new String[]{buddyUsername});
    }

    public static void removeMessagesForChat(long chatDatabaseId) {
        deleteQuery(table_name, MessageDataSource.chat_id + " = ?", new String[]{String.valueOf(chatDatabaseId)});
    }

    public static void removeMessage(long messageId) {
        deleteQuery(table_name, MessageDataSource.id + " = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Attaches the older database as oDB and runs one INSERT ... SELECT per chat id, copying
     * old_columns[i] into columns[i] (MessageID into id, MessageNo into server_id, and so on). Any
     * exception is logged and swallowed; the statements run without an explicit transaction, so
     * chats copied before a failure keep their rows.
     */
    public static void migrateMessages(String oldDBPath, List<Long> chatIds) {

        try {
            final String[] old_columns = {"MessageID", "ChatID", "MessageNo", "Username", "Outgoing",
                    "ServerTime", "LocalTime", "ErrorCode", "ErrorMessage", "AutoReply", "Offline",
                    "Message", "OutgoingState", "ParseState", "FileName", "FilePath", "FileMimeType",
                    "FileTransferToken", "FileLength", "FileCompletedLength", "FileTransferState",
                    "LinkURL"};

            // The framework TextUtils is fully qualified because the imported TextUtils is the
            // app's own util class.
            final String cols = android.text.TextUtils.join(",", columns);
            final String old_cols = android.text.TextUtils.join(",", old_columns);
            final String sql = "INSERT INTO " + table_name + " (" + cols + ") SELECT " +
                    old_cols + " FROM oDB.Message WHERE ChatID = ?";

            SQLiteDatabase db = getWritableDb();
            // The old database path is bound as an argument rather than concatenated into the SQL.
            db.execSQL("ATTACH DATABASE ? AS oDB", new String[]{oldDBPath});

            for (Long chatid : chatIds) {
                // The same statement is reused for each chat, with only the ChatID placeholder
                // changing.
                db.execSQL(sql, new Long[]{chatid});
            }
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e("MessageDataSource", "Messages Not Migrated: " + oldDBPath, e);
        }
    }
}
