/*
 * Maps a file extension to a MIME type: a fixed table of common types first, then Android's
 * MimeTypeMap for anything the table lacks.
 */
package com.pelroria.im.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

/**
 * Mime type of a file from its extension (when the content resolver has none).
 */
public class MimeUtils {
	private static final HashMap<String, String> TYPES = new HashMap<String, String>();

	static {
		// Alternating extension and type, so the length must stay even.
		String[] pairs = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "amr", "audio/amr", "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg",
				"m4a", "audio/mp4", "3gp", "video/3gpp", "mp4", "video/mp4", "txt", "text/plain", "html", "text/html",
				"pdf", "application/pdf", "vcf", "text/x-vcard" };
		for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
	}

	public static String getMimeType(String extension) {
		// Lowercased with a fixed locale, so "JPG" finds the "jpg" entry.
		String ext = extension.toLowerCase(Locale.US);
		String type = TYPES.get(ext);
		// May still be null when neither the table nor the platform knows the extension.
		return (type != null) ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
}
