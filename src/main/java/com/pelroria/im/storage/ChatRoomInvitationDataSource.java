/*
 * Persists chat room invitations in a SQLite table and loads all of them into the open-invitation
 * list of the User singleton. Each row keeps only the buddy's username and the user account's key,
 * not the account objects. Loading therefore sets those plain values back on each rebuilt invite.
 * Saves replace rows by primary key inside a transaction, and remove deletes one row by its
 * database id.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.User;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomInvitationDataSource extends PelroriaDatabase {

    private static String id = "id";
    private static String message = "message";
    private static String token = "token";
    private static String buddy_username = "buddy_username";
    private static String account_key = "account_key";
    private static String room = "room";
    private static String state = "state";
    private static String time_local = "time_local";

    private static String table_name = "chatroominvitation";
    private static String[] columns = {id, message, token, buddy_username, account_key, room, state, time_local};

    public static final String CREATE_TABLE = "create table " + table_name + " ( " +
            id + " integer not null primary key autoincrement," +
            message + " text," +
            token + " text," +
            buddy_username + " text," +
            account_key + " text," +
            room + " text," +
            state + " integer," +
            time_local + " real );";

    private static ContentValues getContentValues(ChatRoomInvite invitation) {
        ContentValues contentValues = new ContentValues(columns.length);
        // A non-positive id becomes null so autoincrement assigns a key. A positive id overwrites
        // the existing row on replace.
        contentValues.put(id, (invitation.getDatabaseId() <= 0) ? null : invitation.getDatabaseId());
        contentValues.put(message, invitation.getInvitationMessage());
        contentValues.put(token, invitation.getToken());
        // Only the buddy's username and the account's key are stored, so getBuddyAccount and
        // getUserAccount must both return an object here.
        contentValues.put(buddy_username, invitation.getBuddyAccount().getUsername());
        contentValues.put(account_key, invitation.getUserAccount().getKey());
        contentValues.put(room, invitation.getRoomName());
        // The state is stored as its int value and turned back into a state by fromIntValue when
        // loading. Those two mappings must stay inverse, or reloaded invites change state.
        contentValues.put(state, invitation.getInvitationState().getIntValue());
        contentValues.put(time_local, invitation.getLocalTime());
        return contentValues;
    }

    public static void saveInvitation(ChatRoomInvite invitation) {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        long key;
        try {
            // replaceOrThrow returns the rowid of the written row or throws. A throw rolls back
            // the transaction and skips the id assignment below.
            key = db.replaceOrThrow(table_name, null, getContentValues(invitation));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The stored key is written back, so a later saveInvitation or remove refers to this same
        // row.
        invitation.setDatabaseId(key);
        if (Log.debugEnabled()) {
            Log.d("ChatRoomInvitationDataSource", "ChatRoomEvent Saved, key: " + invitation.getDatabaseId());
        }
    }

    /**
     * Every invitation goes into one transaction, committed only if all rows succeed. The
     * generated ids are not copied back to the objects.
     */
    public static void saveInvitations(List<ChatRoomInvite> invitations) {
        Clock clk = Clock.start();
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (ChatRoomInvite invitation : invitations) {
                db.replaceOrThrow(table_name, null, getContentValues(invitation));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (Log.debugEnabled()) {
            Log.d("ChatRoomInvitationDataSource", "Chats Saved, count: " + invitations.size() + ", elapsed: " + clk.elapsedInMilliseconds());
        }
    }

    /**
     * No where clause and no ordering, so every stored invitation is loaded in the order SQLite
     * returns it. Nothing is returned; the result is handed to the User singleton instead.
     */
    public static void loadInvitations() {
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(table_name, columns, null, null,
                null, null, null, null);

        List<ChatRoomInvite> invitations = new ArrayList<ChatRoomInvite>();
        while (cursor.moveToNext()) {
            ChatRoomInvite invitation = new ChatRoomInvite();
            invitation.setDatabaseId(cursor.getInt(cursor.getColumnIndex(id)));
            invitation.setInvitationMessage(cursor.getString(cursor.getColumnIndex(message)));
            invitation.setToken(cursor.getString(cursor.getColumnIndex(token)));
            // Plain strings are restored in place of the account objects that getContentValues
            // read them from.
            invitation.setBuddyUsername(cursor.getString(cursor.getColumnIndex(buddy_username)));
            invitation.setLocalTime(cursor.getLong(cursor.getColumnIndex(time_local)));
            invitation.setUserAccountKey(cursor.getString(cursor.getColumnIndex(account_key)));
            invitation.setRoomName(cursor.getString(cursor.getColumnIndex(room)));
            invitation.setInvitationState(ChatRoomInvite.InvitationState.fromIntValue(cursor.getInt(cursor.getColumnIndex(state))));

            invitations.add(invitation);
        }
        cursor.close();
        // This runs even when the table is empty, so User then receives an empty list.
        User.getInstance().setAllOpenInvitations(invitations);
    }

    public static void remove(ChatRoomInvite invitation) {
        // Deletes by database id. An invite that was never saved has id zero or less, which no
        // autoincrement key matches, so nothing is deleted.
        deleteQuery(table_name, id + " = ?", new String[]{String.valueOf(invitation.getDatabaseId())});
        if (Log.debugEnabled()) {
            Log.d("ChatRoomInvitationDataSource", "ChatRoomInvite Deleted: " + invitation.getUsernameForDisplay());
        }
    }
}
