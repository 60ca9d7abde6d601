package com.pelroria.im.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.pelroria.im.PelroriaIM;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility file methods for files and uri's.
 * 
 *
 */

public class FileUtils {

	private static String LOG_TAG = "FileUtils";
	
	/**
	 * Converts a file path string into a URI. Handles:
	 * (1) Path to a file managed by the app
	 * (2) Path to media database
	 * 
	 * @param filePath
	 * @return URI for the given file path
	 */
	public static Uri getFileUri(String filePath) {
		
		// see if we are a full file path reference with our app name in it
		final String packageName = PelroriaIM.getInstance().getPackageName();		
		// A path counts as app-managed if the package name appears anywhere in it, not just as a
		// directory name.
		boolean localToApp = filePath != null && filePath.indexOf(packageName) > -1;
		
		return TextUtils.isNotEmpty(filePath) 
							? 
							// This is an app managed file path
							localToApp ? Uri.fromFile(new File(filePath)) : 
								// regular old media DB path			     
								Uri.parse("content://media" + filePath) 
							: null;
	}

	/**
	 * Creates a temporary file in the app's internal files directory
	 * @param filename The name of the file
	 * @param ctx context
	 * @return Returns the temporary file, null if not succeeded
	 */
	public static File createTempFileOnLocalStorage(final String filename, Context ctx) {
		File file = null;

		try {
			file = ctx.getFilesDir();
			final String subDir = "temp";
			final File tempDir = new File(file, subDir);
			if (!tempDir.exists()) {
				boolean result = tempDir.mkdir();
				if (!result) {
					return null;
				}
			}
			file = Util.getUniqueFile(tempDir, filename);
			// An existing file counts as success; only a missing one is created.
			boolean success = file.exists();
			if (!success) {
				success = file.createNewFile();
			}
			if (!success) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "Cannot create temp file on internal file dir");
				}
				file = null;
			}
		} catch (Exception e) {
			file = null;
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "IO Exception while creating temp file on external storage", e);
			}
		}

		return file;
	}

	/**
	 * Creates a temporary file on the external storage with given path
	 * 
	 * @param filePath
	 *            The name of the file on external storage
	 * @return Returns the temporary file on the external storage, null if not succeeded
	 */
	public static File createTempFileOnExternalStorage(final String filePath) {
		File file = null;

		// if media card is not writable, simply return
		if (!Util.isMediaCardWritable()) {
			return file;
		}

		try {
			// get the media card directory
			File sdCardDir = Environment.getExternalStorageDirectory();

			// With no storage directory the method returns null.
			if (sdCardDir == null) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "External Storage directory not found will send the chat log in line (no attachment)..");
				}
			} else {

				// get main directory
				String basePath = PelroriaIM.getInstance().getPackageName();
				File pelroriaStorageRoot = new File(sdCardDir, basePath);

				// let's make sure we have directory
				if (!pelroriaStorageRoot.exists()) {
					pelroriaStorageRoot.mkdir();
				}

				// create temp file
				file = Util.getUniqueFile(pelroriaStorageRoot, filePath);
				boolean success = file.exists();
				if (!success) {

					success = file.createNewFile();
				}

				if (!success) {
					if (Log.errorEnabled()) {
						Log.e(LOG_TAG, "Cannot create temp file on external storage file dir");
					}
					file = null;
				}

			}
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "IO Exception while creating temp file on external storage", e);
			}
			file = null;
		}

		return file;
	}

	/**
	 * Extracts the file path from a URI.
	 * 
	 * @param uri
	 * @param activity
	 * @return
	 */
	public static String getFilePathFromUri(Uri uri, Activity activity) {
		String fileName = uri.toString();

		if (fileName.indexOf("file://") != -1) {
			fileName = uri.getPath();
		} else if (uri.toString().indexOf("content://") != -1) {
			// use the content provider
			String[] proj = { "_data" };
			// Only the first row's "_data" column is read.
			Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			cursor.moveToFirst();
			int file_col = cursor.getColumnIndexOrThrow(proj[0]);
			fileName = cursor.getString(file_col);
			cursor.close();
		}

		return fileName;
	}

	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips "\n", "\r" or "\r\n", and each line gets "\n" back. So "a\r\nb"
				// becomes "a\nb\n", and any non-empty result ends with a newline.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			if (Log.errorEnabled()) {
				Log.e("AdManager", "convertStreamToString", e);
			}
			// A read failure returns null, never partial text.
			return null;
		} finally {
			try {
				// The stream is closed on every path, so callers must not reuse it.
				is.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		return sb.toString();
	}
}
