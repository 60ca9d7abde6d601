/*
 * Opens the app's SQLite database through one shared helper, which is created on first use and
 * creates every data source's table when the database file is first built.
 */
package com.pelroria.im.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelroria.im.PelroriaIM;

public class PelroriaDatabaseOpener extends SQLiteOpenHelper {

    private static String DATABASE = "bj.db";
    /**
     * Raising this makes the framework call onUpgrade, rather than onCreate, on devices that
     * already have the file.
     */
    private static int VERSION = 1;

    private static PelroriaDatabaseOpener instance;

    public static PelroriaDatabaseOpener getInstance() {
        // The first call builds the helper with the PelroriaIM instance as its context; later
        // calls return that same object.
        if (instance == null) {
            instance = new PelroriaDatabaseOpener(PelroriaIM.getInstance());            
        }
        return instance;
    }
    
    public PelroriaDatabaseOpener(Context context) {
        super(context, DATABASE, null, VERSION);        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; each statement is the table
        // definition kept in its data source class.
        db.execSQL(AccountDataSource.CREATE_TABLE);
        db.execSQL(BuddyDataSource.CREATE_TABLE);
        db.execSQL(PropertiesDataSource.CREATE_TABLE);
        db.execSQL(StatusDataSource.CREATE_TABLE);
        db.execSQL(BuddyIconDataSource.CREATE_TABLE);

        db.execSQL(ChatDataSource.CREATE_TABLE);
        db.execSQL(MessageDataSource.CREATE_TABLE);
        
        db.execSQL(ChatRoomEventDataSource.CREATE_TABLE);
        db.execSQL(ChatRoomInvitationDataSource.CREATE_TABLE);
        db.execSQL(PounceDataSource.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    }

}
