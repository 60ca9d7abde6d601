/*
 * Static helpers that send SQL through the shared PelroriaDatabaseOpener singleton. Each call
 * fetches a writable or readable SQLiteDatabase from it. They are protected, so subclasses and the
 * storage package call them directly.
 */
package com.pelroria.im.storage;

import android.database.sqlite.SQLiteDatabase;

public class PelroriaDatabase {
        
    /**
     * A named thread created at class load and not started anywhere in this class.
     */
    protected static Thread dbThread = new Thread("db");
    
    protected static SQLiteDatabase getWritableDb() {
        return PelroriaDatabaseOpener.getInstance().getWritableDatabase();
    }
    
    protected static SQLiteDatabase getReadableDb() {
        return PelroriaDatabaseOpener.getInstance().getReadableDatabase();
    }    
    
    protected static void executeQuery(String sql) {
        SQLiteDatabase db = getWritableDb();
        db.execSQL(sql);
    }
    
    /**
     * The values in args bind, in order, to the ? placeholders in sql.
     */
    protected static void executeQuery(final String sql, final Object[] args) {
        SQLiteDatabase db = getWritableDb();
        db.execSQL(sql, args);
    }
    
    /**
     * Returns the row count from SQLiteDatabase.delete; a null where clause deletes every row.
     */
    protected static int deleteQuery(String table, String where, String[] args) {
        SQLiteDatabase db = getWritableDb();
        int deleted = db.delete(table, where, args);
        return deleted;
    }

}
