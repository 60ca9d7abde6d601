/*
 * Moves data kept by an earlier storage scheme into the current data sources, then removes the old
 * copies. migrateOldStorageToDB is the single entry point. For each serialized file found in the
 * app's private files directory, it runs a matching reader that deserializes the file with
 * ObjectInputStream and hands the result to a data source, then deletes the file. After that it
 * checks for the old SQLite database. oldDatabaseExists records that database's path in a static
 * field the message step reads later, so it must run before migrateOldDb, and the open helper's
 * callbacks set a shared flag that cancels the table copy.
 */
package com.pelroria.im.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class Migrate {

    /**
     * Old file names, resolved against the app's private files directory by fileExists and
     * openFileInput; the same name is passed to deleteFile once its block finishes.
     */
    private static final String OLD_BUDDY_ACCOUNTS_FILE = "buddies";
    private static final String OLD_USER_ACCOUNTS_FILE = "accounts";
    private static final String OLD_CONNECTION_STATE_FILE = "pelroriaIMNetwork";
    private static final String OLD_CUSTOM_STATUSES_FILE = "pelroriaIMCustomStatus";
    private static final String OLD_ADS_FILE = "statuses";
    private static final String OLD_CHATROOMINVITATIONS_FILE = "openInvites";
    
    /**
     * Each block migrates and then deletes its file. The readers catch their own exceptions, so a
     * file that fails to parse is still deleted and its data is dropped rather than retried on a
     * later run. The connection state file is only deleted, with nothing copied.
     */
    public static void migrateOldStorageToDB() {
        if (fileExists(OLD_USER_ACCOUNTS_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating accounts...");
            }
            migrateUserAccounts();
            PelroriaIM.getInstance().deleteFile(OLD_USER_ACCOUNTS_FILE);
        }
        if (fileExists(OLD_BUDDY_ACCOUNTS_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating buddies...");
            }
            migrateBuddyAccounts();
            PelroriaIM.getInstance().deleteFile(OLD_BUDDY_ACCOUNTS_FILE);
        }
        if (fileExists(OLD_CONNECTION_STATE_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating connection state...");
            }
            PelroriaIM.getInstance().deleteFile(OLD_CONNECTION_STATE_FILE);
        }
        if (fileExists(OLD_CUSTOM_STATUSES_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating statuses...");
            }
            migrateStatuses();
            PelroriaIM.getInstance().deleteFile(OLD_CUSTOM_STATUSES_FILE);
        }
        if (fileExists(OLD_CHATROOMINVITATIONS_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating chat room invites...");
            }
            migrateOpenInvites();
            PelroriaIM.getInstance().deleteFile(OLD_CHATROOMINVITATIONS_FILE);
        }
        if (fileExists(OLD_ADS_FILE)) {
            if (Log.debugEnabled()) {
                Log.d("Migrate", "Migrating ads...");
            }
            // Paid builds skip the ad flag but the file is still deleted.
            if (!PelroriaIM.isPaidApp()) {
                migrateAds();
            }
            PelroriaIM.getInstance().deleteFile(OLD_ADS_FILE);
        }
        // Runs last; oldDatabaseExists also sets oldDabasePath, which doDatabaseMigration needs
        // for the message step.
        if (oldDatabaseExists()) {
            migrateOldDb();
        }
    }

    /**
     * Opening through the helper is what sets no_db_migration. If the file has no schema
     * (onCreate) or a version below 4 (onUpgrade), the tables are not copied. For example, a
     * version 3 file triggers onUpgrade, so nothing is migrated, yet the database is still deleted
     * below.
     */
    private static void migrateOldDb() {
        OldDatabaseHelper db_helper = new OldDatabaseHelper();
        SQLiteDatabase db = db_helper.getWritableDatabase();
        if (!no_db_migration) {
            doDatabaseMigration(db);
        }
        db_helper.close();
        PelroriaIM.getInstance().deleteDatabase("PelroriaIM.db");
    }

    /**
     * Copies three groups in order: chats, then messages through MessageDataSource, then variables
     * and chat room events. The chat step runs outside the try, so an error there propagates to
     * the caller and skips the rest. Errors in the later steps are only logged, and anything
     * already saved stays saved.
     */
    private static void doDatabaseMigration(SQLiteDatabase db) {
        // Load Chats
        Cursor cursor = db.query("Chat", null, null, null, null, null, null);
        List<Chat> chats = new ArrayList<Chat>(cursor.getCount());
        // IDs of the active chats only; they are passed with the old file path to migrateMessages.
        List<Long> chat_ids = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            int active = cursor.getInt(cursor.getColumnIndex("Active"));
            long id = cursor.getLong(cursor.getColumnIndex("ChatID"));
            // Rows whose Active is 0 are dropped, and their IDs never reach chat_ids.
            if (active != 0) {
                String key = cursor.getString(cursor.getColumnIndex("RoomKey"));
                Chat c = null;
                // When TextUtils.isEmpty reports the RoomKey empty, the row becomes a plain Chat;
                // otherwise it becomes a GroupChat carrying that key.
                if (TextUtils.isEmpty(key)) {
                    c = new Chat();
                } else {
                    c = new GroupChat();
                    ((GroupChat) c).setRoomKey(key);
                }
                // Keeps the old ChatID, the same column that event rows below pass to
                // setChatDatabaseId.
                c.setDatabaseId(id);
                c.setBuddyAccountKey(
                        cursor.getString(cursor.getColumnIndex("BuddyAccountKey")));
                c.setLastResource(
                        cursor.getString(cursor.getColumnIndex("LastResource")));
                c.setReadMessagesCount(
                        cursor.getInt(cursor.getColumnIndex("ReadMessagesCount")));
                c.setMessageCount(
                        cursor.getInt(cursor.getColumnIndex("MessageCount")));
                c.setLastMessageLocalTime(
                        cursor.getLong(cursor.getColumnIndex("LastMessageTime")));
                c.setCreateTimeInAbsoluteTime(
                        cursor.getLong(cursor.getColumnIndex("CreateTime")));
                chats.add(c);
                chat_ids.add(id);
            }
        }
        cursor.close();
        ChatDataSource.saveChats(chats);
        chats.clear();

        // Load Messages
        MessageDataSource.migrateMessages(oldDabasePath, chat_ids);

        // Load Variables
        try {
            cursor = db.query("Variables", null, null, null, null, null, null);
            // Collected in a map first, so if two rows share a Key, the one read later overwrites
            // the earlier and only one property is saved per key.
            HashMap<String, String> vars = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                vars.put(cursor.getString(cursor.getColumnIndex("Key")),
                        cursor.getString(cursor.getColumnIndex("Value")));
            }
            cursor.close();
            for (String key : vars.keySet()) {
                PropertiesDataSource.saveProperty(key, vars.get(key));
            }


            // Load ChatRoom Events
            cursor = db.query("ChatRoomEvent", null, null, null, null, null, null);
            List<ChatRoomEvent> events = new ArrayList<ChatRoomEvent>();
            while (cursor.moveToNext()) {
                ChatRoomEvent c = new ChatRoomEvent();
                c.setDatabaseId(cursor.getInt(cursor.getColumnIndex("ChatRoomEventID")));
                c.setChatDatabaseId(cursor.getInt(cursor.getColumnIndex("ChatID")));
                String event_type = cursor.getString(cursor.getColumnIndex("EventType"));
                // Only the first character of EventType is kept. An empty or null value throws
                // here; the catch below logs it and saveEvents is never reached, so no events are
                // saved.
                c.setType(event_type.charAt(0));
                c.setBuddyUsernamesAppendedAsString(cursor.getString(cursor.getColumnIndex("UserNames")));
                c.setServerTime(cursor.getLong(cursor.getColumnIndex("ServerTime")));
                c.setLocalTime(cursor.getLong(cursor.getColumnIndex("LocalTime")));
                events.add(c);
                Log.i("Migrate", "loaded: " + c.toString());
            }
            cursor.close();
            ChatRoomEventDataSource.saveEvents(events);
            events.clear();
        } catch (Exception e) {
            Log.e("Migrage", "doDatabaseMigration", e);
        } catch (OutOfMemoryError oe) {
            Log.e("Migrage", "doDatabaseMigration", oe);
        }

    }

    /**
     * Set by oldDatabaseExists; null until that has run.
     */
    private static String oldDabasePath;

    /**
     * Probes by opening the file read-only. A failed open throws SQLiteException and leaves chk
     * null, so the result is false. A successful open is closed at once and yields true, since
     * exists is never changed from true.
     */
    private static boolean oldDatabaseExists() {
        boolean exists = true;
        SQLiteDatabase chk = null;
        oldDabasePath = "/data/data/" + PelroriaIM.getInstance().getPackageName()
                + "/databases/" + OldDatabaseHelper.DATABASE_NAME;
        try {
            chk = SQLiteDatabase.openDatabase(oldDabasePath,
                    null, SQLiteDatabase.OPEN_READONLY);
            chk.close();
        } catch (SQLiteException ex) {
        }
        if (chk == null) {
            return false;
        } else {
            return exists;
        }
    }

    /**
     * Opens the old database at version 4. Its callbacks do no schema work; they only flag that
     * the file was not already at version 4.
     */
    public static class OldDatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "PelroriaIM.db";
        public static final int DATABASE_VERSION = 4;

        public OldDatabaseHelper() {
            super(PelroriaIM.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            no_db_migration = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            no_db_migration = true;
        }

    }

    /**
     * Set only by OldDatabaseHelper's callbacks and read by migrateOldDb; nothing here resets it
     * to false.
     */
    private static boolean no_db_migration = false;

    private static boolean fileExists(String file) {
        File f = PelroriaIM.getInstance().getFileStreamPath(file);
        return f.exists();
    }

    /**
     * The file holds a map from integer keys to status lists; the lists are merged into one and
     * the keys discarded. For example, {1: [a, b], 2: [c]} is saved as [a, b, c]. A missing or
     * unreadable file makes loadObject return null, and nothing is saved.
     */
    @SuppressWarnings("unchecked")
    private static void migrateStatuses() {
        HashMap<Integer, List<StatusRow>> custom_statuses =
                (HashMap<Integer, List<StatusRow>>) loadObject(OLD_CUSTOM_STATUSES_FILE);
        if (custom_statuses == null) {
            return;
        }
        List<StatusRow> statuses = new ArrayList<StatusRow>();
        for (List<StatusRow> status_list : custom_statuses.values()) {
            statuses.addAll(status_list);
        }
        StatusDataSource.saveStatuses(statuses);
    }

    @SuppressWarnings("unchecked")
    private static void migrateAds() {
        Hashtable<String, String> statuses = (Hashtable<String, String>) loadObject(OLD_ADS_FILE);
        if (statuses != null) {
            // Hashtable cannot hold null values, so once the key is present, get returns a string.
            // The value "1" turns server ads on and any other value turns them off; a missing key
            // leaves the setting untouched.
            if (statuses.containsKey("en")) {
                AdManager.getInstance().setServerFlagShowAds(statuses.get("en").equals("1"));
            }
        }
    }

    /**
     * Reads the file directly rather than through loadObject, so a missing file is silent while
     * other failures are logged at error level. The whole list goes to saveInvitations in one
     * call.
     */
    @SuppressWarnings("unchecked")
    private static void migrateOpenInvites() {
        FileInputStream file_in = null;
        ObjectInputStream obj_in = null;
        try {
            file_in = PelroriaIM.getInstance().openFileInput(OLD_CHATROOMINVITATIONS_FILE);
            obj_in = new ObjectInputStream(file_in);
            List<ChatRoomInvite> invites = (List<ChatRoomInvite>) obj_in.readObject();
            ChatRoomInvitationDataSource.saveInvitations(invites);
        } catch (FileNotFoundException ex) {
            // nothing to migrate
        } catch (Exception ex) {
            if (Log.errorEnabled()) {
                Log.e("Migrate", OLD_CHATROOMINVITATIONS_FILE, ex);
            }
        } finally {
            // The file stream is closed before the object stream; an IOException from the first
            // close skips the second.
            try {
                if (file_in != null) {
                    file_in.close();
                }
                if (obj_in != null) {
                    obj_in.close();
                }
            } catch (IOException ex) {
                if (Log.errorEnabled()) {
                    Log.e("Migrate", OLD_CHATROOMINVITATIONS_FILE + " finally block", ex);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void migrateUserAccounts() {
        FileInputStream file_in = null;
        ObjectInputStream obj_in = null;
        try {
            file_in = PelroriaIM.getInstance().openFileInput(OLD_USER_ACCOUNTS_FILE);
            obj_in = new ObjectInputStream(file_in);
            List<UserAccount> accounts = (List<UserAccount>) obj_in.readObject();
            // Accounts are saved one at a time. If an element fails, for example with a
            // ClassCastException from the unchecked list cast, the accounts saved before it
            // remain.
            for (UserAccount acc : accounts) {
                AccountDataSource.saveAccount(acc);
            }
        } catch (FileNotFoundException ex) {
            // nothing to migrate
        } catch (Exception ex) {
            if (Log.errorEnabled()) {
                Log.e("Migrate", OLD_USER_ACCOUNTS_FILE, ex);
            }
        } finally {
            try {
                if (file_in != null) {
                    file_in.close();
                }
                if (obj_in != null) {
                    obj_in.close();
                }
            } catch (IOException ex) {
                if (Log.errorEnabled()) {
                    Log.e("Migrate", OLD_USER_ACCOUNTS_FILE + " finally block", ex);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void migrateBuddyAccounts() {
        FileInputStream file_in = null;
        ObjectInputStream obj_in = null;
        try {
            file_in = PelroriaIM.getInstance().openFileInput(OLD_BUDDY_ACCOUNTS_FILE);
            obj_in = new ObjectInputStream(file_in);
            ArrayList<BuddyAccount> ba_list = (ArrayList<BuddyAccount>) obj_in.readObject();
            // The whole list is handed to saveBuddies in one call.
            BuddyDataSource.saveBuddies(ba_list);
        } catch (FileNotFoundException ex) {
            // nothing to migrate
        } catch (Exception ex) {
            if (Log.errorEnabled()) {
                Log.e("Migrate", OLD_BUDDY_ACCOUNTS_FILE, ex);
            }
        } finally {
            try {
                if (file_in != null) {
                    file_in.close();
                }
                if (obj_in != null) {
                    obj_in.close();
                }
            } catch (IOException ex) {
                if (Log.errorEnabled()) {
                    Log.e("Migrate", OLD_USER_ACCOUNTS_FILE + " finally block", ex);
                }
            }
        }
    }

    /**
     * Returns the deserialized object, or null for any failure including a missing file. The
     * exception is logged only when verbose logging is on, so callers cannot tell a missing file
     * from a corrupt one.
     */
    public static Object loadObject(String name) {
        FileInputStream file_in = null;
        ObjectInputStream obj_in = null;
        Object obj = null;
        try {
            file_in = PelroriaIM.getInstance().openFileInput(name);
            obj_in = new ObjectInputStream(file_in);
            obj = obj_in.readObject();
        } catch (Exception ie) {
            obj = null;
            if (Log.verboseEnabled()) {
                Log.v("Migrate", "IOException " + ie);
            }
        } finally {
            try {
                if (file_in != null) {
                    file_in.close();
                }
                if (obj_in != null) {
                    obj_in.close();
                }
            } catch (IOException ex) {
                if (Log.errorEnabled()) {
                    Log.e("Migrate", "loadObject finally block", ex);
                }
            }
        }
        return obj;
    }
}
