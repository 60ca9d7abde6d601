/*
 * Serves search suggestions as a read-only content provider. query rejects any selection,
 * selection arguments or sort order, then sorts the URI into one of two kinds with a static
 * UriMatcher. For suggestion URIs it keeps the current user's buddy accounts whose display fields
 * contain the query text and returns them as rows in a MatrixCursor. Shortcut-refresh URIs are
 * recognised but return null. getType maps the same two kinds to the SearchManager MIME types, and
 * insert, update and delete always throw.
 */
package com.pelroria.im.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchProvider extends ContentProvider {
	public static String LOG_TAG = "SearchProvider";
	public static String AUTHORITY = "dictionary";
	
	/**
	 * Built once when the class loads; buildUriMatcher reads AUTHORITY, which is declared above
	 * and so is already set by then.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	
	/**
	 * The column order must match the array from columnValuesOfWord: row id, username as text 1,
	 * service name as text 2, account key as intent data.
	 */
	private static final String[] COLUMNS = { 
		"_id",
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA};	
	
	private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
       
        // to refresh a shortcut
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        
        return matcher;
	}
		
	@Override
	public boolean onCreate() {
		getContext().getResources();
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // Only the URI carries the search text, so a selection, non-empty selectionArgs or sort
        // order is rejected rather than silently ignored.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        
        Cursor search_results;
        
		// Use the UriMatcher to see what kind of query we have 
        switch (sURIMatcher.match(uri)) {
           case SEARCH_SUGGEST:
               String query = null;
               
               // A bare suggest URI has one path segment, so query stays null and the cursor comes
               // back empty; a URI ending in "/Ann" has two segments and gives the query "ann".
               if (uri.getPathSegments().size() > 1) {
                   query = uri.getLastPathSegment().toLowerCase();
               }
               
               search_results = getSuggestions(query, projection);
               break;
               
           case SHORTCUT_REFRESH:
               String shortcutId = null;
              
               if (uri.getPathSegments().size() > 1) {
                   shortcutId = uri.getLastPathSegment();
               }
               
               search_results = refreshShortcut(shortcutId, projection);
               break;
               
           default:
               throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return search_results;
	}
	
	private Cursor getSuggestions(String query, String[] projection) {
		// A null query becomes empty, and an empty query skips the scan below, so the cursor has
		// columns but no rows.
		query = (query == null) ? "" : query.toLowerCase();
		
		// keep buddy accounts whose display or display name contains the query
		List<BuddyAccount> filteredBuddyAccounts = new ArrayList<BuddyAccount>();
		
		if(query.length() > 0){
			List<BuddyAccount> allBuddyAccounts = User.getInstance().getAllBuddyAccounts();
			Iterator<BuddyAccount> i = allBuddyAccounts.iterator();
			while(i.hasNext()){
				BuddyAccount account = i.next();	
				// This is a case-insensitive substring test on both display fields, so the query
				// "ann" keeps an account shown as "JoAnna". The "or" adds each account at most
				// once, even when both fields match.
				if (account.getDisplay().toLowerCase().indexOf(query.toLowerCase()) >-1
					|| account.getDisplayName().toLowerCase().indexOf(query.toLowerCase()) > -1) 
					filteredBuddyAccounts.add(account);
			}
		}
        
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Row ids count up from 0 in match order, so they are unique only within this one cursor.
        long id = 0;

		for(BuddyAccount account : filteredBuddyAccounts){
			cursor.addRow(columnValuesOfWord(
					id++, 
					account.getUsernameForDisplay(), 
					Service.displayName(account.getService()), 
					account.getKey()));
        }
        
		return cursor;
	}
	
	private Object[] columnValuesOfWord(long id, String busername, String service, String key) {
        return new Object[] { id, // _id
        		busername, // text1
                service,
                key };
	}
	
	private Cursor refreshShortcut(String shortcutId, String[] projection) {
        // shortcut refresh is not supported, so return a null cursor
            return null;
	}

	@Override
	public String getType(Uri uri) {
		String retval;
        
        // Uses the same URI classification as query, so any URI that query would reject as unknown
        // also throws here.
        switch (sURIMatcher.match(uri)) {
            
        case SEARCH_SUGGEST:
            retval = SearchManager.SUGGEST_MIME_TYPE;
            break;
            
        case SHORTCUT_REFRESH:
            retval = SearchManager.SHORTCUT_MIME_TYPE;
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return retval;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only, and every write operation fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
