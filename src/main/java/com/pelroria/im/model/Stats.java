/*
 * Keeps one profile of the device user (area code, carrier, geocoded location, birth date, age and
 * gender) that is saved between runs as JSON in an app-private file. getInstance builds it once
 * from that file, or starts it empty. updateStats fills in missing values from telephony, the
 * geocoder address and the user's accounts, derives age and birth date from each other, and writes
 * the whole object back. The Facebook and MSN update methods also accept one account directly and
 * write at once when forced. The static fields instance and lastUpdate are not part of the JSON,
 * because Gson skips static fields.
 */
package com.pelroria.im.model;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.util.LocationUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.StringWriterTask;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class Stats implements Constants {

    private static Stats instance;
    /**
     * Holds the time of the last refresh in this process only. It starts at 0, so the first
     * updateStats call after start-up always passes the one-day check.
     */
    private static long lastUpdate;

    public String areaCode;
    public String zip;
    public String locale;
    public String country_code;
    public String country_name;
    public String province;
    public String city;
    public String carrier;
    public String language;

    /**
     * Age is in whole years. A value of 0 or less means unknown and lets updateStats derive it
     * from dob.
     */
    public int age;
    /**
     * Takes 0 for unknown, or GENDER_MALE or GENDER_FEMALE.
     */
    public int gender;

    public double lattitude;
    public double longitude;

    /**
     * Holds the birth date in epoch milliseconds, where 0 means unknown.
     */
    public long dob;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static String STATS_FILENAME = "bjs";

    public static Stats getInstance() {
        // loadStats gives a fresh Stats when the file is missing or unreadable. Gson yields null
        // for empty input, and the next line covers that case.
        if (instance == null) instance = loadStats();
        if (instance == null) instance = new Stats();
        return instance;
    }

    public void updateStats() {
        // refresh at most once a day
        if (PelroriaIM.getInstance().isActive() && lastUpdate + 86400000L <= System.currentTimeMillis()) {
            if (Log.debugEnabled()) Log.d("Stats", "updateStats");

            // The stamp is set before the work, so a failure further down still waits a day before
            // the next try.
            lastUpdate = System.currentTimeMillis();
            // Area code and carrier are looked up only while still empty. Once found, they are
            // kept.
            if (TextUtils.isEmpty(areaCode)) {
                String area_code = parseAreaCode();
                if (TextUtils.isNotEmpty(area_code)) {
                    areaCode = area_code;
                }
            }

            if (TextUtils.isEmpty(carrier)) {
                TelephonyManager mgr = (TelephonyManager) PelroriaIM.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                carrier = mgr.getNetworkOperatorName();
            }

            // Geocoded fields are refreshed on every run but overwritten only by non-null parts,
            // so a partial address keeps the older values for the rest.
            Address address = LocationUtil.getGeocoderAddress();
            if (address != null) {
                if (address.getPostalCode() != null) zip = address.getPostalCode();
                if (address.hasLongitude() && address.hasLatitude()) {
                    longitude = address.getLongitude();
                    lattitude = address.getLatitude();
                }
                if (address.getCountryCode() != null) country_code = address.getCountryCode();
                if (address.getCountryName() != null) country_name = address.getCountryName();
                if (address.getAdminArea() != null) province = address.getAdminArea();
                if (address.getLocality() != null) city = address.getLocality();
                if (address.getLocale() != null) {
                    locale = address.getLocale().toString();
                    if (address.getLocale().getLanguage() != null) {
                        language = address.getLocale().getLanguage();
                    }
                }
            }

            // Accounts are queried only while birth date or gender is unknown. force is false, so
            // only the single write at the end saves.
            if (dob == 0 || gender == 0) {
                List<UserAccount> accts = User.getInstance().getAllUserAccounts();
                if (accts != null) {
                    for (UserAccount acct : accts) {
                        // A later account can still overwrite values from an earlier one while
                        // either field remains 0 after it.
                        if (acct.isFBIM()) {
                            updateFacebookStats(acct, false);
                        } else if (acct.isMSN()) {
                            updateMSNStats(acct, false);
                        }
                    }
                }

            }

            // Age from dob runs before dob from age, so a real birth date always wins over the
            // estimate from getDobFromAge.
            if (age <= 0 && dob != 0L) {
                age = getAgeFromDOB(dob);
            }

            if (dob == 0L && age > 0) {
                dob = getDobFromAge(age);
            }

            write();

        }


    }

    public void updateMSNStats(UserAccount account) {
        updateMSNStats(account, true); // force write
    }

    /**
     * Does nothing once both dob and gender are known. If only gender was missing, a non-zero MSN
     * dob still replaces the stored one.
     */
    public void updateMSNStats(UserAccount acct, boolean force) {
        if (dob == 0 || gender == 0) {
            long msnDOB = parseMSNDob(acct);
            int msnGender = parseMSNGender(acct);
            // Changes, and saves when forced, only when the account supplied at least one value.
            if (msnDOB != 0 || msnGender != 0) {
                if (msnDOB != 0) {
                    dob = msnDOB;
                    age = getAgeFromDOB(dob); // update age
                }

                if (msnGender != 0) gender = msnGender;

                if (force) write(); // update immediately if forced
            }
        }
    }

    public void updateFacebookStats(UserAccount account) {
        updateFacebookStats(account, true); // force write on change
    }

    /**
     * Works like the MSN path, with the Facebook parsers. A known dob is replaced when only gender
     * was missing and the account has a birth date.
     */
    public void updateFacebookStats(UserAccount acct, boolean force) {
        if (dob == 0 || gender == 0) {
            long fbDOB = parseFBDob(acct);
            int fbGender = parseFBGender(acct);
            if (fbDOB != 0 || fbGender != 0) { // write if we updated any data
                if (fbDOB != 0) {
                    dob = fbDOB;
                    age = getAgeFromDOB(dob); // update age
                }

                if (fbGender != 0) gender = fbGender;

                if (force) write(); // update immediately if forced
            }
        }
    }

    /**
     * Counts years and subtracts one when the birth month is later in the year than the current
     * month. Days are ignored. For example, born March 1990 and now February 2025 gives 35 - 1 =
     * 34.
     */
    private int getAgeFromDOB(long dob) {
        // nasty to adjust for the intermediate months fun

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dob);

        int cage = 0;

        Calendar now = Calendar.getInstance();

        cage = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        // Only a year difference of 11 to 99 is kept. Anything else, such as a birth date 5 years
        // ago or one in the future, returns 0, which means unknown.
        if (cage > 10 && cage < 100) {
            // check for the intermediate months
            // don't bother for days just do year and months
            if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
                cage--;
            }
        } else {
            cage = 0;
        }

        return cage;
    }

    public Location getLocation() {
        return LocationUtil.getLocation();
    }

    // use if you have age and want something close to it but don't maintain more precise information
    public long getDobFromAge(int age) {
        Calendar cal = Calendar.getInstance();
        // Month 0 is January. For age 30 in 2025 this gives 17 January 1995, with the current time
        // of day kept because the calendar starts from now.
        cal.set(Calendar.getInstance().get(Calendar.YEAR) - age, 0, 17); // Jan 17 in the year (today - age)
        return cal.getTimeInMillis();

    }

    /**
     * Returns "" both when dob is unknown and when the formatter throws IllegalArgumentException.
     */
    public String getDobFormatted(SimpleDateFormat sdf) {
        if (dob != 0) {
            Date d = new Date(dob);
            try {
                return sdf.format(d);
            } catch (IllegalArgumentException x) {
                // do nothing
            }
        }
        return "";
    }

    /**
     * Returns null when dob is unknown. Otherwise a new Calendar is built on each call.
     */
    public Calendar getDob() {
        if (dob != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(dob));
            return cal;
        }

        return null;
    }

    /**
     * Takes the first three digits of the line number. "555-123-4567" or "555 123 4567" gives
     * "555" through the first branch, "(555) 123-4567" gives "555" through the ')' branch, and
     * "5551234567" gives "555" through the plain-length branch.
     */
    private static String parseAreaCode() {
        TelephonyManager mgr = (TelephonyManager) PelroriaIM.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            String phoneNumber = mgr.getLine1Number();
            if (phoneNumber != null) {
                String s = null;
                // The "hyphen" is at position 3 or "space" is at position 3
                if (phoneNumber.indexOf("-") == 3 || phoneNumber.indexOf(" ") == 3) {
                    s = phoneNumber.substring(0, 3);
                    // The "close brace" is at position 4 ")"
                } else if (phoneNumber.indexOf(")") == 4) {
                    s = phoneNumber.substring(1, 4);
                } else if (phoneNumber.length() > 3) {
                    s = phoneNumber.substring(0, 3);
                }

                if (s != null) {
                    // A "000" prefix counts as no area code, so null is returned and updateStats
                    // tries again on a later run.
                    if (s.equals("000")) {
                        s = null;
                    } else {
                        return s;
                    }
                }

            }
        }
        return null;
    }

    public static int parseFBGender(final UserAccount fbAccount) {
        String gender = fbAccount.getExtendedProperty("fbGender");
        if (TextUtils.isNotEmpty(gender)) {
            gender = gender.toLowerCase();
            // "male" or "m" in any case gives GENDER_MALE, and any other non-empty value gives
            // GENDER_FEMALE.
            return "male".equals(gender) || "m".equals(gender) ? (GENDER_MALE) : (GENDER_FEMALE);
        } else {
            return 0;
        }
    }

    public static long parseFBDob(final UserAccount fbAccount) {
        String dob = fbAccount.getExtendedProperty("fbDOB");
        if (TextUtils.isNotEmpty(dob)) {
            try {
                // month/day/year
                String[] arr = dob.split("/");
                if (arr.length == 3) {
                    int year = Util.toInt(arr[2]); // year
                    int month = Util.toInt(arr[0]); // month
                    int day = Util.toInt(arr[1]); // day

                    // The new calendar starts at the current time, so the stored instant keeps
                    // today's time of day.
                    GregorianCalendar bday = new GregorianCalendar();
                    // Calendar months are zero based
                    bday.set(year, month - 1, day);
                    return bday.getTimeInMillis();
                }
            } catch (Exception e) {
                if (Log.errorEnabled()) Log.e("Stats", "parseFBDob", e);
            }
        }
        return 0L;
    }

    public static int parseMSNGender(final UserAccount msnAccount) {
        String gender = msnAccount.getExtendedProperty("gender");
        if (TextUtils.isNotEmpty(gender)) {
            gender = gender.toLowerCase();
            return "male".equals(gender) || "m".equals(gender) ? (GENDER_MALE) : (GENDER_FEMALE);
        } else {
            return 0;
        }
    }

    public static long parseMSNDob(final UserAccount msnAccount) {
        String dob = msnAccount.getExtendedProperty("dob");
        if (TextUtils.isNotEmptyTrimmed(dob)) {
            try {
                // The value is read as epoch milliseconds. A value of -1 is mapped to 0, which
                // means unknown, and a non-numeric value is caught and also gives 0.
                long ts = Long.parseLong(dob);
                return ts == -1L ? 0L : ts;
            } catch (Exception e) {
                if (Log.errorEnabled()) Log.e("Stats", "parseMSNDob", e);
            }
        }
        return 0L;
    }

    private void write() {
        Gson gson = new Gson();
        // Serializes every non-static field, so a field added to the class is saved and reloaded
        // automatically.
        String json = gson.toJson(this);
        // Hands the file name and JSON to StringWriterTask, which runs it through execute. The
        // file is read back under the same name by readStats.
        new StringWriterTask().execute(new String[]{STATS_FILENAME, json});
    }

    /**
     * Never returns null itself: a missing file or bad JSON both give a new empty Stats, with the
     * error logged.
     */
    private static Stats loadStats() {
        String json = readStats();
        if (json != null) {
            Gson gson = new Gson();
            try {
                return gson.fromJson(json, Stats.class);
            } catch (Exception e) {
                if (Log.errorEnabled()) Log.e("Stats", "loadStats", e);
            }
        }
        return new Stats();
    }

    private static String readStats() {

        if (Log.debugEnabled()) Log.d("Stats", "reading...");
        FileInputStream fis = null;
        try {
            fis = PelroriaIM.getInstance().openFileInput(STATS_FILENAME);
            InputStreamReader isr = new InputStreamReader(fis); // default
            // encoding
            BufferedReader buffRead = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators. This does not break JSON, but line breaks
            // inside string values would be lost.
            while ((line = buffRead.readLine()) != null) {
                sb.append(line);
            }
            fis.close();
            return sb.toString();
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e("Stats", "read", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    if (Log.errorEnabled()) Log.e("Stats", "read", e);
                }
            }
        }
        return null;
    }
}
