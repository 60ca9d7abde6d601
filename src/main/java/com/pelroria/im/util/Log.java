/*
 * Sends each log call to android.util.Log and, through add, into a timestamped in-memory buffer of
 * the most recent lines that getLogs joins into one string. The buffer and the shared date
 * formatter are guarded by their own locks, so logging may come from any thread. The enabled
 * checks are constants for callers to test before building messages; the log methods themselves
 * always write. scheduleOnTimer runs work on one lazily created daemon timer thread.
 */
package com.pelroria.im.util;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import android.os.Build;

/**
 * The app's log: every line goes to android.util.Log and to a bounded in-memory buffer that About's
 * "Send log" mails (getLogReport + getLogs).
 */
public class Log {
	/**
	 * Cap on buffered lines; at the cap the oldest line is dropped for each new one.
	 */
	private static final int MAX_LINES = 1000;
	private static final ArrayDeque<String> lines = new ArrayDeque<String>();
	/**
	 * SimpleDateFormat is not thread-safe, so add formats only while holding its lock.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	private static Timer timer;

	public static boolean verboseEnabled() {
		return false;
	}

	public static boolean debugEnabled() {
		return true;
	}

	public static boolean infoEnabled() {
		return true;
	}

	public static boolean warnEnabled() {
		return true;
	}

	public static boolean errorEnabled() {
		return true;
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
		add("V", tag, msg, null);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		add("D", tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		android.util.Log.d(tag, msg, t);
		add("D", tag, msg, t);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		add("I", tag, msg, null);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
		add("W", tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		android.util.Log.w(tag, msg, t);
		add("W", tag, msg, t);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		add("E", tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
		add("E", tag, msg, t);
	}

	// the app also logs with no tag, with a class for the tag, and with a Throwable for the message

	public static void v(Class<?> cls, String msg) {
		v(cls.getSimpleName(), msg);
	}

	public static void d(String msg) {
		d("Log", msg);
	}

	public static void w(String msg) {
		w("Log", msg);
	}

	public static void e(String msg) {
		e("Log", msg);
	}

	/**
	 * The throwable's toString serves as the message.
	 */
	public static void e(String tag, Throwable t) {
		e(tag, String.valueOf(t), t);
	}

	public static void e(Class<?> cls, String msg) {
		e(cls.getSimpleName(), msg);
	}

	public static void e(Class<?> cls, String msg, Throwable t) {
		e(cls.getSimpleName(), msg, t);
	}

	private static void add(String level, String tag, String msg, Throwable t) {
		String line;
		synchronized (format) {
			line = format.format(new Date()) + " " + level + "/" + tag + ": " + msg
					+ (t == null ? "" : "\n" + android.util.Log.getStackTraceString(t));
		}
		synchronized (lines) {
			// Keeps the buffer at MAX_LINES: with 1000 lines held, the first is removed before the
			// new one is appended.
			if (lines.size() >= MAX_LINES) {
				lines.removeFirst();
			}
			lines.addLast(line);
		}
	}

	public static String getLogs() {
		StringBuilder sb = new StringBuilder();
		// Copies under the lock so a concurrent add cannot change the deque while it is iterated.
		synchronized (lines) {
			for (String line : lines) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	public static String getLogReport() {
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + ")\n\n";
	}

	/** Runs r on the log's own timer thread, off the caller's thread. */
	public static synchronized void scheduleOnTimer(final Runnable r) {
		if (timer == null) {
			// A daemon thread, so the timer never keeps the process alive; one timer is reused for
			// all later tasks.
			timer = new Timer("Log", true);
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A task that throws would cancel the Timer and every task queued after it, so
				// runtime exceptions are logged and swallowed here.
				try {
					r.run();
				} catch (RuntimeException ex) {
					e("Log", ex);
				}
			}
		}, 0);
	}
}
