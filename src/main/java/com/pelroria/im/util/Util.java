/*
 * Static helpers for an Android messaging client: number and string parsing, size, duration and
 * chat-time formatting, file hashing and unique file naming, device and build checks, and Intents
 * that open app stores, web pages, email and another app's profile screens. Most helpers read the
 * application singleton from PelroriaIM for resources, the package manager or the content
 * resolver, so they assume that instance is already available. The chat time formatters share
 * mutable static state: the is24HoursTime flag set through setIsTime24Hours, and a set of shared
 * SimpleDateFormat instances. Build flavour checks read the BUILD_FOR manifest meta-data through
 * getPackageInfo, and the store and upgrade Intents branch on those checks.
 */
package com.pelroria.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.View;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.controller.ProxyWebviewActivity;
import com.pelroria.im.model.PelroriaChat;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.preference.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static. The class implements Constants only to reach
 * its values without qualification.
 */
public class Util implements Constants {

    private static final String LOG_TAG = Util.class.getName();

    /**
     * Pattern "#0.00" prints at least one integer digit and exactly two decimals, so 0.5 prints as
     * "0.50" and 1536 as "1536.00".
     */
    public static DecimalFormat format_filelength = new DecimalFormat("#0.00");

    public static DateFormat date_format_long = new SimpleDateFormat(
            "MMMM d yyyy, h:m a");

    /**
     * Durations in milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    public static int MINUTE = 1 * 60 * 1000;

    public static int HOUR = 60 * MINUTE;

    public static int DAY = 24 * HOUR;

    public static int YEAR = 365 * DAY;

    // for parsing "@username"
    final static Pattern AT_SIGNS = Pattern.compile("[@＠]");
    /**
     * Group 1 is the character before the handle, the start of the text or an "RT" prefix; group 2
     * is one or more ASCII or full-width at signs; group 3 is a 1 to 20 character name; group 4 is
     * an optional "/list" part; group 5 is end of text or the next character. Matching ignores
     * case.
     */
    final static Pattern TWIITER_USERNAMES_OR_LISTS = Pattern.compile("([^a-z0-9_]|^|RT:?)("
            + AT_SIGNS + "+)([a-z0-9_]{1,20})"
            + "(/[a-z][a-z0-9_\\-\\x80-\\xFF-]{0,24})?" + "($|.)", Pattern.CASE_INSENSITIVE);
    static TransformFilter twitterUsernameFilter = new TransformFilter() {
        public final String transformUrl(final Matcher match, String url) {
            return match.group(3) + (match.group(4) != null ? match.group(4) : "");
        }
    };

    public static String FACEBOOK_URL = "http://touch.facebook.com/";

    /**
     * Add links to a text view with "@username" twitter handles
     */
    public static void addTwitterLinks(TextView view) {
        // Linkify prefixes each transformed match with the base profile URL; the null match filter
        // accepts every regex match.
        Linkify.addLinks(view, TWIITER_USERNAMES_OR_LISTS, "http://twitter.com/", null,
                twitterUsernameFilter);
    }

    /**
     * Returns true for any API level above 2.
     */
    public static boolean isOS2dot2orHigher() {
        if (android.os.Build.VERSION.SDK_INT > 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for API level 12 and above; level 11 gives false.
     */
    public static boolean isOS3orHigher() {
        if (android.os.Build.VERSION.SDK_INT > 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for API level 14 and above.
     */
    public static boolean isOS4orHigher() {
        if (android.os.Build.VERSION.SDK_INT > 13) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Seeds the builder with the first element so the delimiter goes only between elements:
     * ["a","b","c"] with ", " gives "a, b, c"; an empty iterable gives "" and a null one throws.
     */
    public static String join(Iterable<? extends CharSequence> s, String delimiter) {
        Iterator<? extends CharSequence> iter = s.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next());
        }
        return buffer.toString();
    }

    /**
     * def is overwritten only when parsing succeeds; a null or non-numeric string leaves the
     * caller's default, since Integer.parseInt throws NumberFormatException for both.
     */
    public static int toInt(String intVal, int def) {
        try {
            def = Integer.parseInt(intVal);
        } catch (NumberFormatException e) {
        }

        return def;
    }

    /**
     * Returns the current local time of day as a zero-padded "HH:mm:ss.SSS" string.
     */
    public static String timestamp() {
        Calendar date = Calendar.getInstance();
        int hr = date.get(Calendar.HOUR_OF_DAY);
        int min = date.get(Calendar.MINUTE);
        int sec = date.get(Calendar.SECOND);
        int milli = date.get(Calendar.MILLISECOND);

        // Each field is split into digits by division so that single digits get a leading zero: 9
        // h 5 min 3 s 7 ms gives "09:05:03.007". Milliseconds take three digits as hundreds, tens
        // and units.
        return "" + hr / 10 + hr % 10 + ":" + min / 10 + min % 10 + ":" + sec / 10 + sec % 10 + "."
                + milli / 100 + milli % 100 / 10 + milli % 10;
    }

    /**
     * Measures the text with a fresh Paint set to the view's typeface, scale and size, so the
     * result is the drawn width in pixels of one unwrapped line. Empty text returns 0 without
     * creating a Paint.
     */
    public static int stringWidth(TextView textView) {
        int stringWidth = 0;

        String str = textView.getText().toString();
        if (!TextUtils.isEmpty(str)) {
            Paint paint = new Paint();
            paint.setTypeface(textView.getTypeface());
            paint.setTextScaleX(textView.getTextScaleX());
            paint.setTextSize(textView.getTextSize());
            stringWidth = (int) paint.measureText(str);
        }

        return stringWidth;
    }

    private static Resources resources;

    /**
     * Fetches the application's Resources once and caches them in the static field for every later
     * call.
     */
    public static Resources getResources() {
        if (resources == null) {
            resources = PelroriaIM.getInstance().getResources();
        }
        return resources;
    }

    /**
     * Returns null when minutes is zero or negative. Days are shown only from two days up; for
     * 1500 minutes numDays is 1, so the result is "25 hours 0 minutes". For 3000 minutes it is "2
     * days 2 hours 0 minutes".
     */
    public static String formatDuration(int minutes) {
        String formattedOnTime = null;

        if (minutes > 0) {
            String days = "";

            // numHours starts as the total hours; it is reduced to the remainder only in the
            // two-or-more-days branch below.
            int numDays = minutes / 1440;
            int numHours = minutes / 60;
            int numMinutes = minutes % 60;
            // with only one day, the time is shown in hours
            if (numDays > 1) {
                // Removes the whole days from the hour count: 3000 minutes gives 50 hours minus
                // 48, leaving 2.
                numHours = numHours - (numDays * 24);
                days = numDays + " "
                        + ((numDays > 1) ? getResources().getString(R.string.days) : getResources()
                                .getString(R.string.day)) + " ";
            }

            // Plural is chosen for any count above one, so 0 and 1 both take the singular word; a
            // zero hour count is left out of the result entirely below.
            String hours = (numHours > 1) ? getResources().getString(R.string.hours) : getResources()
                    .getString(R.string.hour);

            String minutestr = (numMinutes == 1) ? getResources().getString(R.string.minute)
                    : getResources().getString(R.string.minutes);

            // Minutes are always appended, even when zero, so an exact hour gives "1 hour 0
            // minutes".
            formattedOnTime = days + ((numHours == 0) ? "" : (numHours + " " + hours + " "))
                    + numMinutes + " " + minutestr;

        }

        return formattedOnTime;
    }

    /**
     * Returns 0 for null, empty or non-numeric input; unlike toInt there is no caller-supplied
     * default.
     */
    public static long toLong(String longVal) {
        long def = 0;
        try {
            if (!TextUtils.isEmpty(longVal)) {
                def = Long.parseLong(longVal);
            }
        } catch (NumberFormatException e) {
        }

        return def;
    }

    public static int toInt(String intVal) {
        return toInt(intVal, 0);
    }

    /**
     * The text is placed inside the HTML tags unescaped, so any markup characters in it are parsed
     * as HTML too.
     */
    public static Spanned italics(CharSequence listItem) {
        return Html.fromHtml("<i>" + listItem + "</i>");
    }

    public static Spanned italics(String listItem) {
        return Html.fromHtml("<i>" + listItem + "</i>");
    }

    /**
     * The unit is chosen by thresholds of 1024 bytes and 1,024,000 bytes, while MB divides by 1024
     * * 1024: 2048 gives "2.00 KB" and 2,097,152 gives "2.00 MB".
     */
    public static String formatFileLength(float filelength) {
        String filelengthText = null;
        if (filelength < 1024) {
            String length = format_filelength.format(filelength);
            filelengthText = length + " bytes";
        } else if (filelength < (1024 * 1000)) {
            // 1,023,999 bytes stays in this branch and prints as "999.94 KB".
            String length = format_filelength.format(((float) filelength) / 1024);
            filelengthText = length + " KB";
        } else {
            String length = format_filelength.format(((float) filelength) / (1024 * 1024));
            filelengthText = length + " MB";
        }
        return filelengthText;
    }

    /**
     * The unit is chosen from the total alone so both numbers share it: 512,000 of 2,097,152 bytes
     * gives "0.49 of 2.00 MB".
     */
    public static String formatLengthOfLength(float filelength, float fileTotalLength) {
        String filelengthText = null;
        if (fileTotalLength < 1024) {
            String length = format_filelength.format(filelength);
            String total = format_filelength.format(fileTotalLength);
            filelengthText = length + " of " + total + " bytes";
        } else if (fileTotalLength < (1024 * 1000)) {
            String length = format_filelength.format(((float) filelength) / 1024);
            String total = format_filelength.format(((float) fileTotalLength) / 1024);
            filelengthText = length + " of " + total + " KB";
        } else {
            String length = format_filelength.format(((float) filelength) / (1024 * 1024));
            String total = format_filelength.format(((float) fileTotalLength) / (1024 * 1024));
            filelengthText = length + " of " + total + " MB";
        }
        return filelengthText;
    }

    /**
     * Returns the Base64 text of the file's MD5 digest, or null when the file is null, does not
     * exist or any error occurs while reading; errors are logged, not thrown.
     */
    public static String md5Hash(File file) {
        String output = null;
        if (file != null) {
            InputStream input = null;
            try {
                if (!file.exists()) {
                    Log.e(LOG_TAG, "file doesn't exist for hash");
                } else {
                    input = new FileInputStream(file);

                    // Reads in 1024-byte chunks so large files never need to fit in memory;
                    // zero-length reads are skipped and the loop ends when read returns -1.
                    byte[] buffer = new byte[1024];
                    MessageDigest complete = MessageDigest.getInstance("MD5");
                    int numRead = 0;

                    do {
                        numRead = input.read(buffer);
                        if (numRead > 0) {
                            complete.update(buffer, 0, numRead);
                        }
                    } while (numRead != -1);

                    byte[] hash = complete.digest();

                    // Base64 encoding comes from the Bouncy Castle encoder, not from Android's own
                    // Base64 class.
                    output = new String(org.bouncycastle.util.encoders.Base64.encode(hash));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error hashing file", e);
            } finally {
                // The stream is closed in finally on every path after it was opened; a failure on
                // close is ignored so it cannot replace the result.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return output;
    }

    /**
     * Returns false if either calendar is null. Each calendar's own era, year and day-of-year
     * fields are compared, so two calendars in different time zones are judged by their local
     * dates.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1 != null && cal2 != null && cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isMediaCardWritable() {
        // Only the MEDIA_MOUNTED state counts as writable; read-only mounts and every other state
        // give false.
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }

    /**
     * Returns the file for fileName in folder if it does not exist yet, otherwise tries numbered
     * names until one is free: with "photo.jpg" and "photo-1.jpg" taken the result is
     * "photo-2.jpg". Returns null only when fileName is null. The name is only chosen here, not
     * created.
     */
    public static File getUniqueFile(File folder, String fileName) {
        File file = null;
        if (fileName != null) {
            int count = 0;
            file = new File(folder, fileName);
            String extn = getFileExtension(fileName);

            // Each pass checks the disk again, so the count keeps rising until an unused name is
            // found; another writer could still take that name before the caller creates it.
            while (file.exists()) {
                count++;
                if (extn != null) {
                    // Strips the extension and its dot from the original name each time, so the
                    // counter replaces the previous one rather than stacking: "photo-1" does not
                    // become "photo-1-2".
                    String fileNameWithoutExtn = fileName.substring(0, fileName.length()
                            - extn.length() - 1);
                    String tFileName = String.format("%s-%d.%s", fileNameWithoutExtn, count, extn);
                    file = new File(folder, tFileName);
                } else {
                    String tFileName = String.format("%s-%d", fileName, count);
                    file = new File(folder, tFileName);
                }
            }
        }
        return file;
    }

    /**
     * Takes the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives null,
     * and getUniqueFile then appends the counter to the whole name.
     */
    public static String getFileExtension(String fileName) {
        String extn = null;
        if (fileName != null) {
            int iextn = fileName.lastIndexOf(".");
            if (iextn >= 0) {
                extn = fileName.substring(iextn + 1);
            }
        }
        return extn;
    }

    /**
     * Orders chats by last update time, newest first; equal times compare as 0, so a stable sort
     * keeps their existing order.
     */
    public static Comparator<PelroriaChat> chatComparator = new Comparator<PelroriaChat>() {
        public int compare(PelroriaChat c1, PelroriaChat c2) {
            return (c1.getLastUpdatedTime() > c2.getLastUpdatedTime() ? -1
                    : (c1.getLastUpdatedTime() < c2.getLastUpdatedTime() ? 1 : 0));
        }
    };

    /**
     * Shared by getChatListTime and getChatTime to pick the 24-hour or 12-hour pattern; it stays
     * false until setIsTime24Hours is called.
     */
    public static boolean is24HoursTime;

    public static void setIsTime24Hours(boolean time24hours) {
        is24HoursTime = time24hours;
    }

    /**
     * Shared SimpleDateFormat instances; SimpleDateFormat is not synchronized, so calls to the
     * time formatters from several threads at once need outside coordination.
     */
    static public DateFormat time = new SimpleDateFormat("h:mm a");

    static public DateFormat time_24 = new SimpleDateFormat("H:mm");

    static public DateFormat day = new SimpleDateFormat("EEEE h:mm a");

    static public DateFormat day_24 = new SimpleDateFormat("EEEE H:mm");

    static public DateFormat chat_month = new SimpleDateFormat("MMM d h:mm a");

    static public DateFormat chat_month_24 = new SimpleDateFormat("MMM d H:mm");

    static public DateFormat chatlist_month = new SimpleDateFormat("MMM d");

    /**
     * For the chat list, times older than eight days show only month and day. Newer times show
     * just the clock time when the weekday is the same, adjacent or wraps across the week (diff 0,
     * 1 or 6), and the weekday name with the time otherwise.
     */
    public static String getChatListTime(long ts) {
        String retVal = null;

        Calendar msg = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        msg.setTimeInMillis(ts);

        // 8 * 86,400,000 is 691,200,000 ms, which still fits in an int. Timestamps in the future
        // give a negative difference and so count as recent.
        boolean fewdaysold = (now.getTimeInMillis() - msg.getTimeInMillis() <= 8 * 86400000);

        if (!fewdaysold) {
            retVal = chatlist_month.format(ts);
        } else {
            // Calendar weekdays run from 1 (Sunday) to 7 (Saturday), so a Sunday now against a
            // Saturday message gives 6 and is treated like the day before.
            int diff = Math.abs(now.get(Calendar.DAY_OF_WEEK) - msg.get(Calendar.DAY_OF_WEEK));
            if (diff <= 1 || diff == 6) {
                retVal = (is24HoursTime ? time_24.format(ts) : time.format(ts));
            } else {
                retVal = (is24HoursTime ? day_24.format(ts) : day.format(ts));
            }
        }

        return retVal;
    }

    /**
     * Inside a chat, times older than eight days show month, day and time. Newer times show only
     * the clock time when the day of month matches, and a localized "yesterday" prefix when the
     * weekdays are adjacent. Otherwise they show the weekday name with the time.
     */
    public static String getChatTime(long ts) {
        Calendar msg = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        msg.setTimeInMillis(ts);
        boolean fewdaysold = (now.getTimeInMillis() - msg.getTimeInMillis() <= 8 * 86400000);

        if (!fewdaysold) {
            return (is24HoursTime ? chat_month_24.format(ts) : chat_month.format(ts));
        } else {
            // Only the day of month is compared here; the eight-day window above keeps a month-old
            // message from matching.
            if (now.get(Calendar.DAY_OF_MONTH) == msg.get(Calendar.DAY_OF_MONTH)) {
                return (is24HoursTime ? time_24.format(ts) : time.format(ts));
            } else {
                // Same wrap rule as getChatListTime: diff 6 covers the Saturday-to-Sunday
                // boundary.
                int diff = Math.abs(now.get(Calendar.DAY_OF_WEEK) - msg.get(Calendar.DAY_OF_WEEK));
                if (diff == 1 || diff == 6) {
                    return new StringBuilder().append(ResourceUtils.getString(R.string.yesterday)).append(" ")
                            .append(is24HoursTime ? time_24.format(ts) : time.format(ts)).toString();
                } else if (now.get(Calendar.DAY_OF_WEEK) != msg.get(Calendar.DAY_OF_WEEK)) {
                    // The last branch is reached when the weekday matches but the day of month
                    // differs, which within eight days means seven or eight days ago, so the full
                    // date is shown instead of a weekday name.
                    return (is24HoursTime ? day_24.format(ts) : day.format(ts));
                } else {
                    // last week, show the formatted date time
                    return (is24HoursTime ? chat_month_24.format(ts) : chat_month.format(ts));
                }
            }
        }
    }

    /**
     * Starts a viewer for the content at uri with the given MIME type. If no app can handle it,
     * the failure is logged with the MIME type and URI and then rethrown, so the caller must
     * handle it.
     */
    public static void viewFile(Activity act, Uri uri, String mime) throws ActivityNotFoundException {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // These two flags, used on most Intents in this class, keep the launched screen out of
            // the history stack and clear it from the task when the task is reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Logs under the literal tag "Util" rather than LOG_TAG.
            Log.e("Util", "viewFile, mime=" + mime + ", uri=" + uri, e);
            throw e;
        }
    }

    /**
     * Tries to open the profile tab screen of the Facebook app by explicit class name. On any
     * failure it opens the mobile web profile for uidStr instead; uidStr is used only in that web
     * fallback.
     */
    public static void facebookUserProfile(Activity currentActivity, String uidStr) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.facebook.katana",
                    "com.facebook.katana.ProfileTabHostActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            if (Log.debugEnabled()) {
                Log.d(LOG_TAG, "facebookUserProfile: " + e.getMessage());
            }

            // launchFacebookUrl does not catch its own errors, so if no browser can open the URL
            // the exception leaves this method.
            launchFacebookUrl(currentActivity, FACEBOOK_URL + "#/profile.php?id="
                    + uidStr);
        }
    }

    public static void facebookFriendProfile(Activity currentActivity, String fbChatUsername) {
        if (Log.debugEnabled()) {
            Log.d(LOG_TAG, "facebookFriendProfile: fbChatUsername=" + fbChatUsername);
        }

        // The numeric user id is parsed out of the chat handle before the app is tried, so the web
        // fallback below can use it as well.
        String uidStr = FacebookUtils.parseFacebookUIDFromHandle(fbChatUsername);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.facebook.katana",
                    "com.facebook.katana.ProfileTabHostActivity");

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // new Long throws NumberFormatException when uidStr is null or not numeric; the catch
            // below then falls back to the web profile, like a missing app does.
            intent.putExtra("extra_user_id", new Long(uidStr));
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            if (Log.debugEnabled()) {
                Log.d(LOG_TAG, "facebookFriendProfile: " + e.getMessage());
            }

            launchFacebookUrl(currentActivity, FACEBOOK_URL + "#/profile.php?id="
                    + uidStr);
        }
    }

    /**
     * Opens the Facebook app's home screen by explicit class name, and falls back to the mobile
     * web home page through facebookAppNotFound when the launch fails.
     */
    public static void facebookAppHome(Activity currentActivity) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.facebook.katana", "com.facebook.katana.HomeActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            if (Log.debugEnabled()) {
                Log.d(LOG_TAG, "facebookAppHome: " + e.getMessage());
            }
            facebookAppNotFound(currentActivity);
        }
    }

    /**
     * Opens the mobile web home page. Any failure, such as no activity for the URL, is only logged
     * at error level and never rethrown.
     */
    public static void facebookAppNotFound(Activity currentActivity) {
        try {
            launchFacebookUrl(currentActivity, (FACEBOOK_URL + "#home.php"));
        } catch (Exception e) {
            try {
                if (Log.errorEnabled()) {
                    Log.e(LOG_TAG, "", e);
                }
            } catch (Exception e1) {
                if (Log.errorEnabled()) {
                    Log.e(LOG_TAG, "Exception on opening market for facebook app", e1);
                }
            }
        }
    }

    /**
     * Maps the theme name stored in Preferences to a dialog style resource. Comparison is exact
     * and case-sensitive; null or any unknown name gives the default pelroria dialog style.
     */
    public static int getDialogTheme() {
        int currentTheme;

        String theme = Preferences.getTheme();

        if ("black".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_black;
        } else if ("gray".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_gray;
        } else if ("blue".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_blue;
        } else if ("green".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_green;
        } else if ("red".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_red;
        } else if ("pink".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_pink;
        } else if ("purple".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_purple;
        } else if ("orange".equals(theme)) {
            currentTheme = R.style.Theme_Dialog_orange;
        } else {
            currentTheme = R.style.Theme_Dialog_pelroria;
        }

        return currentTheme;
    }

    /**
     * Views url in whatever app handles it; no check is made first, so ActivityNotFoundException
     * reaches the caller.
     */
    public static void launchFacebookUrl(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(i);
    }

    public static void shareFacebook(final Activity activity) {
        Uri uri = Uri
                .parse("http://www.facebook.com/sharer.php?u=http://www.facebook.com/messengerapp"
                        + "&" + "appid=YOUR_FACEBOOK_APP_ID");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.putExtra(Intent.EXTRA_TITLE, "Share on Facebook");
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(i);
    }

    public static void shareTwitter(final Activity activity) {
        String twitterText = ResourceUtils.getString(R.string.share_twitter_text);
        Uri uri = Uri
                .parse("http://twitter.com/share?&original_referer=http://www.messenger.example/&text="
                        + twitterText
                        + "&url=http://www.messenger.example&via=messengerapp");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(i);
    }

    /**
     * Shows a "Tell a Friend" dialog from the view_share layout with three choices. Each click
     * dismisses the dialog first and then starts the matching share Intent through activity.
     */
    public static void share(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Tell a Friend");
        dialog.setContentView(R.layout.view_share);

        dialog.findViewById(R.id.shareFacebook).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed before the launch so it does not remain over the
                        // activity when the user returns.
                        dialog.dismiss();
                        shareFacebook(activity);
                    }
                });
        dialog.findViewById(R.id.shareTwitter).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        shareTwitter(activity);
                    }
                });
        dialog.findViewById(R.id.shareEmail).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        shareEmail(activity);
                    }
                });
        dialog.show();
    }

    /**
     * Starts a send Intent from the application object rather than an Activity, with the given
     * subject and message text.
     */
    public static void sendEmail(String subject, String message, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        PelroriaIM.getInstance().startActivity(intent);
    }

    /**
     * Prefills the share email subject and body from string resources and lets the user pick an
     * app that accepts the "plain/text" type.
     */
    public static void shareEmail(final Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                ResourceUtils.getString(R.string.share_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, ResourceUtils.getString(R.string.share_email_body));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(intent);
    }

    /**
     * Returns an Intent to browse the publisher's other apps. With neither an Amazon build nor an
     * installed Play Store it opens the product website; otherwise it opens a store search, using
     * Amazon's app search on Amazon builds and the market: scheme otherwise.
     */
    public static Intent getViewOtherAppsIntent() {
        Intent intent;
        // isAndroidMarketInstalled caches its result, so repeated calls here query the package
        // manager only once.
        if (!isAmazonBuild() && !isAndroidMarketInstalled()) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setData(Uri.parse("http://www.messenger.example/android"));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);

            String marketUrl = "market://search?q=messengerapp";
            if (Util.isAmazonBuild()) {
                marketUrl = "http://www.amazon.com/s/ref=nb_sb_noss_1?url=search-alias%3Dmobile-apps&field-keywords=messengerapp";
            }

            intent.setData(Uri.parse(marketUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        return intent;
    }

    /**
     * Returns a web URL for this app's store page: Amazon on Amazon builds, Google Play on Google
     * builds with the Play Store installed, and the product website in every other case. The
     * package name is appended as the store's app id.
     */
    public static String getMarketUrl() {
        String marketUrl = "http://www.messenger.example/android";

        if (Util.isAmazonBuild()) {
            marketUrl = "http://www.amazon.com/gp/mas/dl/android?p="
                    + PelroriaIM.getInstance().getPackageName();
        } else if (Util.isGoogleBuild() && isAndroidMarketInstalled()) {
            marketUrl = "http://play.google.com/store/apps/details?id="
                    + PelroriaIM.getInstance().getPackageName();
        }

        return marketUrl;
    }

    public static boolean hasAnyMarketIntent() {
        return isAndroidMarketInstalled() || Util.isAmazonBuild();
    }

    /**
     * Chooses a store page for upgrading when possible: Amazon builds always get the Amazon page,
     * and other builds get the market details page only if the Play Store is installed and it
     * installed this app. Every other case falls through to a web upgrade page.
     */
    public static Intent getUpgradeIntent() {
        Intent intent;

        if (isAmazonBuild() || isAndroidMarketInstalled()) {
            intent = new Intent(Intent.ACTION_VIEW);

            String marketUrl = null;
            if (Util.isAmazonBuild()) {
                marketUrl = "http://www.amazon.com/gp/mas/dl/android?p=";
            } else {
                // A build that has the Play Store on the device but was installed some other way
                // gets no store URL, so it drops to the web upgrade page below.
                if (wasInstalledByAndroidMarket()) {
                    marketUrl = "market://details?id=";
                }
            }

            if (marketUrl != null) {
                intent.setData(Uri.parse(marketUrl + PelroriaIM.getInstance().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                return intent;
            }
        }

        // Reached when no store applies or when the store branch produced no URL.
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // The upgrade URL comes from PelroriaConfig; an empty or null value is replaced by the
        // product website.
        String url = PelroriaConfig.getInstance().getUpgradeUrl();
        if (TextUtils.isEmpty(url)) {
            // use the android product site for upgrade info
            url = "http://www.messenger.example/android";
        }

        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Detect if this app was installed by Android Market
     */
    public static boolean wasInstalledByAndroidMarket() {
        // Returns true only when the package manager reports one of the two Play Store installer
        // package names for this app. Any exception, including a missing package, gives false.
        boolean wasInstalledByMarket = false;

        try {
            PackageManager pm = PelroriaIM.getInstance().getPackageManager();
            String installer = pm.getInstallerPackageName(PelroriaIM.getInstance().getPackageName());

            if ("com.google.android.feedback".equals(installer)
                    || "com.android.vending".equals(installer)) {
                wasInstalledByMarket = true;
            }
        } catch (Exception e) {
            // ignore
        }

        return wasInstalledByMarket;
    }

    /**
     * Returns an Intent to the app's store page for reviewing: the market: details URL by default,
     * or the Amazon app page on Amazon builds. It does not check whether a handler is installed.
     */
    public static Intent getMarketReviewIntent() {
        String packageName = PelroriaIM.getInstance().getPackageName();

        String marketUrl = "market://details?id=";
        if (isAmazonBuild()) {
            marketUrl = "http://www.amazon.com/gp/mas/dl/android?p=";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return intent;
    }

    /**
     * getPackageInfo returns null when the BUILD_FOR meta-data is missing, and calling equals on
     * it would then throw, so the manifest entry is required by both build checks.
     */
    public static boolean isGoogleBuild() {
        String buildFor = getPackageInfo("BUILD_FOR");
        return buildFor.equals("google");
    }

    public static boolean isAmazonBuild() {
        String buildFor = getPackageInfo("BUILD_FOR");
        return buildFor.equals("amazon");
    }

    private static Boolean android_market_installed;

    /**
     * Detects a Play Store by asking whether any activity resolves a market: search Intent. The
     * answer is worked out once and cached in android_market_installed for the life of the
     * process.
     */
    public static boolean isAndroidMarketInstalled() {
        // A null Boolean marks "not yet checked", which is why the field is a wrapper rather than
        // a primitive.
        if (android_market_installed == null) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://search?q=dummy"));

                List<ResolveInfo> list = PelroriaIM.getInstance().getPackageManager()
                        .queryIntentActivities(marketIntent, 0);

                // Any resolved activity counts, so some other app that handles market: links also
                // makes this true.
                android_market_installed = (list.size() > 0);
            } catch (Exception e) {
                android_market_installed = false;
            }
        }

        return android_market_installed;
    }

    /**
     * Compares the device manufacturer with "amazon" ignoring case.
     */
    public static boolean isAmazonTablet() {
        return "amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    public static Intent getSupportSiteIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setData(Uri.parse("http://www.messenger.example/support/android"));
        return intent;
    }

    public static Intent getWebsiteIntent() {
        return getWebsiteIntent(false);
    }

    /**
     * Returns an Intent to the publisher website; with product set, the "/android" product page is
     * opened instead of the home page.
     */
    public static Intent getWebsiteIntent(boolean product) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        String url = "http://www.messenger.example";
        if (product) {
            url += "/android";
        }
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Reads a string value from this app's <meta-data> in the manifest. Returns null when there is
     * no meta-data bundle, the key is absent, or the package lookup fails; the last case is logged
     * as a warning.
     */
    public static String getPackageInfo(String key) {
        try {
            ApplicationInfo ai = PelroriaIM.getInstance().getPackageManager().getApplicationInfo(
                    PelroriaIM.getInstance().getPackageName(), PackageManager.GET_META_DATA);

            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                return aBundle.getString(key);
            }

        } catch (PackageManager.NameNotFoundException e) {
            if (Log.warnEnabled()) {
                Log.w(LOG_TAG, "Trying to find package info for key " + key, e);
            }
        }

        return null;
    }

    /**
     * Same lookup as getPackageInfo for integer values, returning null when the bundle or package
     * is missing.
     */
    public static Integer getPackageInfoInt(String key) {
        try {
            ApplicationInfo ai = PelroriaIM.getInstance().getPackageManager().getApplicationInfo(
                    PelroriaIM.getInstance().getPackageName(), PackageManager.GET_META_DATA);

            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                // Bundle.getInt returns 0 for an absent key, so a missing entry gives 0 here, not
                // null.
                return aBundle.getInt(key);
            }

        } catch (PackageManager.NameNotFoundException e) {
            if (Log.warnEnabled()) {
                Log.w(LOG_TAG, "Trying to find package info for key " + key, e);
            }
        }

        return null;
    }

    /**
     * Shows a cancelable progress dialog and schedules a task on the Log timer. The task builds an
     * email Intent addressed to the support address, with the app's short name and device id in
     * the subject and the log report plus stored logs in the body. It then opens a chooser and
     * cancels the dialog.
     */
    public static void emailLog(final Activity activity) {
        String title = ResourceUtils.getString(R.string.alert_dialog_title_emaillog);
        String message = ResourceUtils.getString(R.string.alert_dialog_msg_emaillog);

        // Indeterminate and cancelable, so the user can close it if the task fails before reaching
        // cancel.
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, true);

        // Runs on the Log timer's thread, away from the UI thread, so gathering a large log does
        // not block the screen.
        TimerTask r = new TimerTask() {

            @Override
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        "android@messenger.example"
                    });
                    String packageName = ResourceUtils.getString(R.string.app_name_short);
                    i.putExtra(Intent.EXTRA_SUBJECT, packageName + " Log - "
                            + PelroriaParams.getInstance().getDeviceID());

                    StringBuilder sb = new StringBuilder();
                    sb.append(Log.getLogReport()).append(Log.getLogs());

                    if (Log.infoEnabled()) {
                        Log.i("Util", "Sending log, size=" + sb.length());
                    }

                    i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    activity.startActivity(Intent.createChooser(i, "Send mail..."));

                    // The dialog is cancelled only after the chooser was started; if an exception
                    // occurs first it is logged and the dialog stays until the user cancels it.
                    if (dialog != null) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    Log.e("Util", "Exception on trying to send log", e);
                }
            }
        };

        // Nothing happens until the Log timer runs the task, so this method returns at once.
        Log.scheduleOnTimer(r);
    }

    /**
     * Covers the whole text with one underline span; flags 0 use the default span behaviour.
     */
    public static SpannableString underlineText(String text) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Reads the device's ANDROID_ID from the secure settings and may still return null when
     * neither lookup has a value.
     */
    public static String getAndroidId() {
        String id = Settings.Secure.getString(PelroriaIM.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // fall back to the system settings when the secure settings have no id
        if (id == null) {
            id = Settings.System.getString(PelroriaIM.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * Returns the lowercase hex SHA-1 of id's bytes in the platform default charset, or null if
     * hashing fails; a null id throws inside the try and so also gives null.
     */
    public static String getODIN1(String id) {
        // This applies to any Android device:
        // Get Settings.Secure.ANDROID_ID (aka. "android_id").
        // Create a hash using SHA-1.
        // ODIN-1 ID = sha1($android_id)

        String odin1 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(id.getBytes());

            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps a leading zero: byte 0x0a becomes "10a", then "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            odin1 = sb.toString();
        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e("Util", "getODIN", e);
            }
        }

        return odin1;
    }

    /**
     * Same hex encoding as getODIN1 with MD5, giving a 32 character string, or null if id is null
     * or hashing fails.
     */
    public static String getMD5(String id) {
        // hex encoded MD5 hash of the given id
        String md5id = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(id.getBytes());

            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            md5id = sb.toString();
        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e("Util", "getMD5", e);
            }
        }

        return md5id;
    }

    /**
     * Asks the package manager whether the device declares the camera feature.
     */
    public static boolean hasCamera() {
        return PelroriaIM.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Asks the user to confirm before opening the proxy login web view for account's service.
     * Nothing is shown unless the app reports an active state. account must be non-null, because
     * its service is read before any check.
     */
    public static void launchProxyLogin(String displayText, final String url, final UserAccount account) {
        final String service = account.getService();

        // The dialog needs a foreground activity as its context, which is why it is built only
        // while the app is active.
        if (PelroriaIM.getInstance().isActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PelroriaIM.getInstance()
                    .getActiveActivity());
            builder.setMessage(displayText).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                            Runnable r = new Runnable() {
                                public void run() {
                                    // The active activity is looked up again at click time, since
                                    // it may have changed while the dialog was open; if none is
                                    // active the login is skipped.
                                    Activity currentActivity = PelroriaIM.getInstance()
                                            .getActiveActivity();
                                    if (currentActivity != null) {
                                        Intent proxyIntent = new Intent(currentActivity,
                                                ProxyWebviewActivity.class);

                                        proxyIntent.putExtra("iurl", url);
                                        proxyIntent.putExtra("srvc", service);

                                        currentActivity.startActivity(proxyIntent);
                                    }
                                }
                            };

                            // Posted to the UI thread so the new activity is started from there,
                            // whatever thread delivers the click.
                            PelroriaIM.getInstance().runOnUiThread(r);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
