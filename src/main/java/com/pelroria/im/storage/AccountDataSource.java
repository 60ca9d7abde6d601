/*
 * Stores user accounts in an SQLite table named accounts, with one row per account. Each account
 * is turned into ContentValues and written with a replace. The write runs inside a transaction on
 * a background thread, so a save with an existing key overwrites that row. Loading runs on the
 * calling thread. It reads every row back into a UserAccount and hands the full list to the User
 * singleton. Extended properties are kept as a JSON string through Gson. Removal deletes the row
 * whose account_key matches.
 */
package com.pelroria.im.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AccountDataSource extends PelroriaDatabase {
    
    /**
     * Column names are shared by CREATE_TABLE, the columns projection and every ContentValues put
     * and cursor lookup, so renaming one changes the schema and all reads and writes together.
     */
    private static String account_key = "account_key";
    private static String username = "username";
    private static String service = "service";
    private static String password = "password";
    private static String nickname = "nickname";
    private static String status_message = "status_message";
    private static String mode = "mode";
    private static String resource = "resource";
    private static String priority = "priority";
    private static String host = "host";
    private static String port = "port";
    private static String ssl = "ssl";
    private static String custom_message = "custom_message";
    private static String last_online_mode = "last_online_mode";
    private static String extended_props = "extended_props";
    
    private static String date_added = "date_added";
    
    private static String table_name = "accounts";
    
    /**
     * This projection of 16 columns is used for the load query, and its length sizes the
     * ContentValues in getContentValues.
     */
    private static String[] columns = {
        account_key, username, service, password, nickname, status_message, mode, resource, 
        priority, host, port, ssl, custom_message, last_online_mode, date_added, extended_props};
    
    /**
     * Because account_key is unique, replaceOrThrow with a key already in the table deletes the
     * old row and inserts the new one; this is how a save updates an existing account.
     */
    public static final String CREATE_TABLE =
        "create table " + table_name + " ( " +
        account_key + " text not null unique," + 
        username + " text not null," +
        service + " text not null," +
        password + " text," +
        nickname + " text," +
        status_message + " text," +
        mode + " integer," +
        resource + " text," + 
        priority + " integer," + 
        host + " text," +
        port + " integer," + 
        ssl + " integer," +
        custom_message + " text," +
        last_online_mode + " integer," +
        date_added + " real," +
        extended_props + " text" +        
        " );";
    
    
    /**
     * Builds one row with the same 16 columns as the projection. Modes are stored as their int
     * codes, and legacy SSL is stored as 1 or 0. Extended properties stay null when the account
     * has none, and loadAccounts then skips them through its isNotEmpty check.
     */
    private static ContentValues getContentValues(UserAccount account, Gson gson) {
        
        String extended_properties = null;
        if (account.hasExtendedProperties()) {
            extended_properties = gson.toJson(account.getExtendedProperties());
        }
        
        ContentValues values = new ContentValues(columns.length);
        values.put(AccountDataSource.account_key, account.getKey());
        values.put(AccountDataSource.username, account.getUsername());
        values.put(AccountDataSource.service, account.getService());
        values.put(AccountDataSource.password, account.getEncryptedPassword());
        values.put(AccountDataSource.nickname, account.getNickname());
        values.put(AccountDataSource.status_message, account.getStatusMessage());
        values.put(AccountDataSource.mode, account.getMode().getMode());
        values.put(AccountDataSource.resource, account.getResourceName());
        values.put(AccountDataSource.priority, account.getPriority());
        values.put(AccountDataSource.host, account.getHost());
        values.put(AccountDataSource.port, account.getPort());        
        values.put(AccountDataSource.ssl, account.isLegacySSL() ? 1 : 0);
        values.put(AccountDataSource.custom_message, account.getCustomMessage() );
        values.put(AccountDataSource.last_online_mode, account.getLastOnlineMode().getMode() );
        values.put(AccountDataSource.date_added, account.getDateAdded());
        values.put(AccountDataSource.extended_props, extended_properties);
        return values;
    }
    
    /**
     * Takes the account list from the User singleton and delegates to the list overload, so it
     * also returns before anything is written.
     */
    public static void saveAccounts() {
        List<UserAccount> accounts = User.getInstance().getAllUserAccounts();
        saveAccounts(accounts);
    }
    
    /**
     * Returns at once, and the write happens later on the background thread. The list is iterated
     * only then, so changes made to it after this call can affect what is stored.
     */
    public static void saveAccounts(final List<UserAccount> accounts) {
        PelroriaIM im = PelroriaIM.getInstance();
        
        im.runOnBackgroundThread(new Runnable() {
            public void run() {
                Clock clk = Clock.start();

                SQLiteDatabase db = AccountDataSource.getWritableDb();
                Gson gson = new Gson();

                // All accounts go into one transaction. If replaceOrThrow throws for any account,
                // setTransactionSuccessful is skipped and endTransaction rolls back every row of
                // the batch, not just the failing one.
                db.beginTransaction();
                try {
                    for (UserAccount account : accounts) {
                        db.replaceOrThrow(table_name, null, getContentValues(account, gson));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The elapsed time covers opening the database and the whole transaction, measured
                // on the background thread.
                if (Log.debugEnabled()) {
                    Log.d(
                            AccountDataSource.class.getSimpleName(), 
                            "Accounts Saved: " + accounts.size() 
                            + ", elapsed: " + clk.elapsedInMilliseconds());
                }                    
            }
        } );
    }
    
    /**
     * Same flow as saveAccounts for a single account: queued to the background thread, replace by
     * key, and rolled back if the replace throws.
     */
    public static void saveAccount(final UserAccount account) {
        PelroriaIM im = PelroriaIM.getInstance();

        im.runOnBackgroundThread(new Runnable() {
            public void run() {
                Clock clk = Clock.start();

                SQLiteDatabase db = AccountDataSource.getWritableDb();
                Gson gson = new Gson();

                db.beginTransaction();
                try {
                    db.replaceOrThrow(table_name, null, getContentValues(account, gson));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                if (Log.debugEnabled()) {
                    Log.d(
                            AccountDataSource.class.getSimpleName(), 
                            "Accounts Saved, elapsed: " + clk.elapsedInMilliseconds());
                }                    
            }
        } );
    }
    
    /**
     * Unlike the save methods, this runs synchronously on the calling thread. It queries every row
     * with no selection or ordering.
     */
    public static void loadAccounts() {
        
        Clock clk = Clock.start();

        SQLiteDatabase db = AccountDataSource.getReadableDb();
        Cursor cursor = db.query(table_name, columns, null, null, null, null, null);
        Gson gson = new Gson();
        
        // The initial capacity comes from the column count (16), not the row count, so it is only
        // a sizing hint and the list grows as rows are added.
        List<UserAccount> accounts = new ArrayList<UserAccount> (cursor.getColumnCount());
        
        while (cursor.moveToNext()) {
            
            String un = cursor.getString(cursor.getColumnIndex(AccountDataSource.username));
            String srvc = cursor.getString(cursor.getColumnIndex(AccountDataSource.service));
            // The account is built from the service and username columns; the account_key column
            // is in the projection but is not read here.
            UserAccount account = new UserAccount(srvc, un);
            
            account.setEncryptedPassword( cursor.getString(cursor.getColumnIndex(AccountDataSource.password)) );
            account.setNickname( cursor.getString(cursor.getColumnIndex(AccountDataSource.nickname)) );
            account.setStatusMessage( cursor.getString(cursor.getColumnIndex(AccountDataSource.status_message)) );
            int mode_int = cursor.getInt(cursor.getColumnIndex(AccountDataSource.mode));
            // Mode.getMode turns the stored int code back into a Mode, the reverse of
            // getMode().getMode() in getContentValues.
            account.setMode( Mode.getMode(mode_int) );
            account.setLastOnlineMode(Mode.getMode(cursor.getInt(cursor.getColumnIndex(AccountDataSource.last_online_mode))));
            account.setResourceName( cursor.getString(cursor.getColumnIndex(AccountDataSource.resource)) );
            account.setPriority( cursor.getInt(cursor.getColumnIndex(AccountDataSource.priority)) );
            account.setHost( cursor.getString(cursor.getColumnIndex(AccountDataSource.host)) );
            account.setPort( cursor.getInt(cursor.getColumnIndex(AccountDataSource.port)) );
            // Legacy SSL is true only when the stored value is exactly 1, which matches the 1 or 0
            // that getContentValues writes.
            account.setLegacySSL (cursor.getInt(cursor.getColumnIndex(AccountDataSource.ssl)) == 1 );
            account.setCustomMessage( cursor.getString(cursor.getColumnIndex(AccountDataSource.custom_message)) );
            account.setDateAdded (cursor.getLong(cursor.getColumnIndex(AccountDataSource.date_added)) );
            
            String ep = cursor.getString(cursor.getColumnIndex(AccountDataSource.extended_props));
            // A null or empty JSON string leaves the account's extended properties as the
            // constructor set them.
            if (TextUtils.isNotEmpty(ep) ) {
                ConcurrentHashMap<String,String> properties = loadExtendedProperties(ep, gson);
                account.setExtendedProperties(properties);                
            }
                        
            if (Log.debugEnabled()) {            
                Log.d(AccountDataSource.class.getSimpleName(), account.toString());
            }            
            
            accounts.add(account);
        }
        cursor.close();
        
        if (Log.debugEnabled()) {        
            Log.d(
                    AccountDataSource.class.getSimpleName(), 
                    "Accounts Loaded, elapsed: " + clk.elapsedInMilliseconds());
        }

        // The accounts reach the User singleton only after every row has been read and the cursor
        // closed.
        User.getInstance().loadAccounts(accounts);
    }
    
    /**
     * Parses the JSON into a ConcurrentHashMap. Only a ClassCastException leads to the
     * LinkedHashMap fallback; any other exception from the first parse goes up to loadAccounts.
     */
    private static ConcurrentHashMap<String,String> loadExtendedProperties(String ep, Gson gson) {
        ConcurrentHashMap<String, String> map;
        try {
            // try the ConcurrentHashMap first.
            map = gson.fromJson(ep, new TypeToken<ConcurrentHashMap<String,String>>() {}.getType()); 
        } catch (ClassCastException e) {
            try {
                // fall back to a LinkedHashMap and copy it over.
                LinkedHashMap<String, String> lprops = gson.fromJson(ep, new TypeToken<LinkedHashMap<String,String>>() {}.getType());
                // The copy is sized to the parsed map. ConcurrentHashMap rejects null values, so
                // JSON such as {"a":null} makes putAll throw a NullPointerException. The catch
                // below then turns that into an empty map.
                map = new ConcurrentHashMap<String, String> (lprops.size());
                map.putAll(lprops);                            
            } catch (Exception ee) {
                // give up and use an empty map.
                map = new ConcurrentHashMap<String, String> ();
            }
        }                
        return map;
    }

    /**
     * Runs synchronously on the calling thread, unlike the saves. It deletes by account_key,
     * passing the key as a bound argument rather than joining it into the SQL.
     */
    public static void removeAccount(UserAccount account) {
        deleteQuery(table_name, account_key + " = ?", new String[] { account.getKey() });
        
        if (Log.debugEnabled()) {        
            Log.d(AccountDataSource.class.getSimpleName(), "Accounts Deleted: " + account.getUsernameForDisplay());
        }        
    }
    
	
}
