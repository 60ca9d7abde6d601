package com.pelroria.im.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.preference.Preferences;

import java.io.File;

/**
 * Where pictures and received files go on the media card: the files folder of the settings, a sub folder per
 * kind of media; camera picture files; indexing new files in the media store.
 */
public class MediaStoreUtils {
	private static final String LOG_TAG = "MediaStoreUtils";

	public static boolean canTakePicture(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static void showNotCameraError(PelroriaActivityInterface activity) {
		activity.getMessageView().showError(ResourceUtils.getString(R.string.error_camera_not_available));
	}

	public static boolean checkCanWrite() {
		return Util.isMediaCardWritable();
	}

	public static void showNotWritableError(PelroriaActivityInterface activity) {
		activity.getMessageView().showError(ResourceUtils.getString(R.string.alert_error_mediacard_notwritable));
	}

	// a new file for the camera to write its picture to
	public static Uri getTakePictureUri() {
		return Uri.fromFile(getUniqueFile(getMediaDirectory("image/jpeg"), "photo_" + System.currentTimeMillis() + ".jpg"));
	}

	public static File getMediaDirectory(String mimeType) {
		String sub = "Files";
		if (mimeType != null) {
			if (mimeType.startsWith("image/")) sub = "Pictures";
			else if (mimeType.startsWith("audio/")) sub = "Audio";
			else if (mimeType.startsWith("video/")) sub = "Video";
		}
		File dir = new File(new File(Environment.getExternalStorageDirectory(), Preferences.getFileSaveLocation()), sub);
		if (!dir.exists() && !dir.mkdirs()) {
			if (Log.errorEnabled()) { Log.e(LOG_TAG, "cannot create " + dir); }
		}
		return dir;
	}

	public static File getUniqueFile(File dir, String fileName) {
		return Util.getUniqueFile(dir, fileName);
	}

	public static void indexMedia(Uri uri) {
		MediaScannerConnection.scanFile(PelroriaIM.getInstance(), new String[] { uri.getPath() }, null, null);
	}
}
