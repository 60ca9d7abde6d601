/*
 * Decodes picture bytes or files into bitmaps no larger than a given size and encodes bitmaps as
 * JPEG. Each resize decodes twice: first only the bounds, to choose a power-of-two sample size,
 * then the pixels, which scale shrinks further to the exact limit. The file version runs on the
 * app's background thread and reports through the listener on the app handler.
 */
package com.pelroria.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelroria.im.PelroriaIM;

import java.io.ByteArrayOutputStream;

/**
 * Decoding and down-sizing of pictures (icons, wallpapers, chat image previews).
 */
public class BitmapUtils {
	private static final String LOG_TAG = "BitmapUtils";

	public interface BitmapResizedListener {
		public void bitmapResized(byte[] resizedBytes);
	}

	public static Bitmap getBitmapFromBytes(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// decodes the picture so that its longer side is at most size pixels
	public static Bitmap resizeBitmap(byte[] data, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the dimensions are read here, so outWidth and outHeight are set without allocating
		// pixel memory.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts, size);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeByteArray(data, 0, data.length, opts), size);
	}

	// resizes the picture file on a background thread and hands its JPEG bytes to the listener on the UI thread
	public static void resizeBitmap(final String filePath, final int size, final BitmapResizedListener listener) {
		PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
			public void run() {
				byte[] bytes = null;
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, opts);
					opts.inSampleSize = sampleSize(opts, size);
					opts.inJustDecodeBounds = false;
					Bitmap bitmap = scale(BitmapFactory.decodeFile(filePath, opts), size);
					if (bitmap != null) bytes = toJpeg(bitmap);
				} catch (OutOfMemoryError e) {
					if (Log.errorEnabled()) { Log.e(LOG_TAG, "resizeBitmap " + filePath, e); }
				}
				// Stays null if decoding failed or memory ran out, so the listener must handle a
				// null result.
				final byte[] result = bytes;
				// Posting through the app handler puts the callback back on the UI thread.
				PelroriaIM.getInstance().getHandler().post(new Runnable() {
					public void run() { listener.bitmapResized(result); }
				});
			}
		});
	}

	public static byte[] toJpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Doubles while halving again would still leave the longer side at least size; for a 3000x2000
	 * picture and size 640: 1500, then 750, still at least 640, but 375 is not, so the sample is
	 * 4.
	 */
	private static int sampleSize(BitmapFactory.Options opts, int size) {
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= size) sample *= 2;
		return sample;
	}

	private static Bitmap scale(Bitmap bitmap, int size) {
		if (bitmap == null) return null;
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= size) return bitmap;
		// Keeps the aspect ratio with integer division; the 750x500 decode from a sample of 4 with
		// size 640 becomes 640x426.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / max, bitmap.getHeight() * size / max, true);
	}
}
