package com.pelroria.im.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

/**
 * Wrapper class for SharedPreferences.
 */
public class Preferences implements Constants
{
    private static final String LOG_TAG = "Preferences";

    static final String PARAM_BOOTSRAP_URL = "url=";
    static final String PARAM_FAILOVER_URL = "failover=";
    static final String PARAM_ENCRYPTION   = "encrypt=";
    static final String PARAM_COMPRESSION  = "compress=";


    /**
     * Return the preferences xml resource id.
     *
     * @return integer resource id
     */
    public static int getXmlResource()
    {
        return R.xml.preferences;
    }

    /**
     * Get an instance of SharedPreferences.
     */
    public static SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(PelroriaIM.getInstance());
    }

    /**
     * Initialize SharedPreferences with the default xml file and values.
     */
    public static void loadSharedPreferences()
    {
        PreferenceManager.setDefaultValues(PelroriaIM.getInstance(), getXmlResource(), false);

        // force the theme to purple
        getSharedPreferences().edit().putString(PREF_THEME, "purple").commit();
    }

    /* ---------------- behavior ----------------- */

    /**
     * Should we use vibration for alerts. "system" for
     * system default.
     *
     * @return string value for the particular setting
     */
    public static String getVibrate() { return getSharedPreferences().getString(PREF_VIBRATE, "system"); }

    /**
     * What vibration pattern to use for alerts.
     *
     * @return name of the vibration pattern
     */
    public static String getVibrationPattern() { return getSharedPreferences().getString(PREF_VIBRATE_PATTERN, "short1"); }

    /**
     * Should we play a sound when we send a message.
     */
    public static boolean shouldUseOutgoingSound() { return getSharedPreferences().getBoolean(PREF_SOUND_SENT, false); }

    /**
     * Get the IM notification sound theme to use. "system" for
     * system default.
     *
     * @return String theme location
     */
    public static String getSound() { return getSharedPreferences().getString(PREF_SOUND_THEME, "system"); }

    /**
     * Get the background notification sound theme to use. "system"
     * for system default.
     *
     * @return String theme location
     */
    public static String getSoundBackground() { return getSharedPreferences().getString(PREF_SOUND_THEME_BACKGROUND, "system"); }

    /**
     * Amount of time before disconnect when app is in the background.
     * If not set, defaults to 604800. This value always ends up as an integer
     * when it is retrieved.
     *
     * @return String value, returned as a string so XmlPreferences can display it
     */
    public static String getSessionTimeout()
    {
        return getSharedPreferences().getString(PREF_SESSION_TIMEOUT, "604800"); // 60 * 60 * 24 * 7
    }

    /**
     * Helper to get the session timeout as an integer.
     */
    public static int getSessionTimeOutInt()
    {
        String to = getSessionTimeout();

        int timeout = 60 * 60 * 24 * 7;

        try
        {
            timeout = Integer.valueOf(to);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "converting session timeout", ex);
        }

        return timeout;
    }

    /**
     * Should we use the LED flash to notify when a message is
     * received.
     */
    public static boolean alertLED()
    {
        return getSharedPreferences().getBoolean(PREF_LED, true);
    }

    /**
     * What is the color for the incoming buble.
     */
    public static String getIncomingBubbleColor()
    {
        return getSharedPreferences().getString(PREF_CHAT_BUBBLE_INCOMING, "blue");
    }

    /**
     * What is the color for the outgoing bubble.
     */
    public static String getOutgoingBubbleColor()
    {
        return getSharedPreferences().getString(PREF_CHAT_BUBBLE_OUTGOING, "gray");
    }

    /**
     * Checks whether the auto away minutes setting is "0".
     */
    public static boolean useAutoAway()
    {
        return !getAutoAwayMinutes().equals("0");
    }

    /**
     * @return string of minutes to set as away-time
     */
    public static String getAutoAwayMinutes()
    {
        // Facebook does not support status away
        if (PelroriaIM.isFacebookApp())
            return "0";
        else
            return getSharedPreferences().getString(PREF_AUTO_AWAY, "0");
    }

    /**
     * The message to set your status to when going away.
     *
     * @return string of message
     */
    public static String getAutoAwayMessage()
    {
        // Facebook does not support status away
        if (PelroriaIM.isFacebookApp())
            return null;
        else
            return getSharedPreferences().getString(PREF_AUTO_AWAY_MSG, "Away");
    }

    /**
     * Which message preview style to use in the chat list.
     *
     * @return integer of setting
     */
    public static int getChatlistPreview()
    {
        return getIntValue(PREF_CHATLIST_PREVIEW, 1);
    }



    /* ------------------ usability ----------------- */

    /**
     * Should we allow landscape orientation.
     */
    public static boolean allowLandscape()
    {
        return getSharedPreferences().getBoolean(PREF_LANDSCAPE, true);
    }

    /**
     * Should we autmatically start Pelroria when the phone launches.
     *
     * @return boolean
     */
    public static boolean autoStart() { return getSharedPreferences().getBoolean(PREF_AUTOSTART, false); }

    /**
     * In landscape mode, should we show the full text input editor.
     *
     * @return boolean
     */
    public static boolean useFullTextInputLandscape() { return getSharedPreferences().getBoolean(PREF_FULL_INPUT, false);  }

    /**
     * Where should we save files, ie Pelroria-File transfers.
     */
    public static String getFileSaveLocation()
    {
        return getSharedPreferences().getString(PREF_FILE_LOCATION, "/Pelroria");
    }

    /**
     * Should we autocapitalize the first letter of each sentence in the text input.
     */
    public static boolean autoCapitalize()
    {
        return getSharedPreferences().getBoolean(PREF_CHAT_CAPITALIZE, true);
    }

    /**
     * Should AutoCorrect be enable in the text input.
     */
    public static boolean autoCorrect()
    {
        return getSharedPreferences().getBoolean(PREF_CHAT_AUTOCORRECT, true);
    }


    /**
     * Which wallpaper is set.
     */
    public static int getWallpaperId()
    {
        return getIntValue(PREF_CHATS_WALLPAPER, Wallpaper.COLOR_LIGHTGRAY);
    }

    /**
     * UI Theme to use.
     */
    public static String getTheme()
    {
        return getSharedPreferences().getString(PREF_THEME, "pelroria");
    }

    /**
     * Should we show the buddy icon in the chat message history.
     */
    public static boolean showBuddyIcon()
    {
        return getSharedPreferences().getBoolean(PREF_CHAT_SHOW_ICON, true);
    }

    /**
     * Should we show emoticons in the Chat screen.
     */
    public static boolean showEmoticons() { return getSharedPreferences().getBoolean(Constants.PREF_CHAT_SHOW_EMOTICONS, true); }

    /**
     * Whether the status icon preference is set to "shapes".
     */
    public static boolean showColoredShapes()
    {
        return getSharedPreferences().getString(PREF_STATUS_ICONS, "").equals("shapes");
    }

    /* ---------------- buddy list / groups ----------------- */

    /**
     * Should we hide users who are not online in the buddylist view.
     */
    public static boolean hideOfflineBuddies()
    {
        return getSharedPreferences().getBoolean(PREF_BUDDYLIST_OFFLINE, false);
    }

    /**
     * Should we show buddylist by group.
     */
    public static boolean useBuddyGroups()
    {
        return getSharedPreferences().getBoolean(PREF_BUDDYLIST_GROUPS, false);
    }

    /**
     * Value representing how to sort the buddy list.
     */
    public static String getBuddySort()
    {
        return getSharedPreferences().getString(PREF_BUDDYLIST_SORT, "status");
    }

    /**
     * Should we show the buddy list large (false) or
     * compact (true).
     *
     * @return boolean
     */
    public static boolean useCompactBuddyList()
    {
        return getSharedPreferences().getBoolean(PREF_BUDDYLIST_COMPACT, false);
    }

    /* -------------- debug / logs / account ----------------- */

    /**
     * What logging level to use.
     */
    public static int getLogLevel()
    {
        return getIntValue(PREF_LOGLEVEL, 6);
    }

    /* -------------- push ----------------- */

    /**
     * Track whether or not push is globally enabled.
     */
    public static boolean isPushEnabled()
    {
        return getSharedPreferences().getBoolean(PREF_PUSH_ENABLED, true);
    }

    /**
     * Track whether we should ignore disconnect/reconnect alerts for pushes.
     */
    public static boolean excludeDisconnects()
    {
        return getSharedPreferences().getBoolean(PREF_PUSH_EXCLUDE_DISCONNECTS, true);
    }

    /**
     * Should each message raise its own push alert.
     */
    public static boolean alertEachMessage()
    {
        return getSharedPreferences().getBoolean(PREF_PUSH_ALERT_EACH_MSG, true);
    }

    /**
     * Should push show a preview of the push alert, or just the source.
     */
    public static boolean showPreview()
    {
        return getSharedPreferences().getBoolean(PREF_PUSH_SHOW_PREVIEW, true);
    }

    /**
     * Persistent Notifications / Notification Bar entries.
     */
    public static boolean areNotificationsPersistent()
    {
        return getSharedPreferences().getBoolean(PREF_NOTIFICATION_PERSIST, true);
    }

    /**
     * First user launch progressive tips feature.
     */
    public static boolean showTips()
    {
        return true;
    }

    /**
     * Bootstrap URL.
     */
    public static String getBootstrapUrl()
    {
        return getConnectionParam(PARAM_BOOTSRAP_URL);
    }

    /**
     * Failover URL.
     */
    public static String getFailoverUrl()
    {
        return getConnectionParam(PARAM_FAILOVER_URL);
    }

    /**
     * Server connection encryption.
     */
    public static boolean useEncryption()
    {
        return getConnectionParamBoolean(PARAM_ENCRYPTION, true);
    }

    /**
     * Server connection compression.
     */
    public static boolean useCompression()
    {
        return getConnectionParamBoolean(PARAM_COMPRESSION, true);
    }

    private static boolean getConnectionParamBoolean(String ipParam, boolean bDefault)
    {
        String sVal = getConnectionParam(ipParam);
        if (sVal != null)
        {
            if(sVal.equals("1") || sVal.equalsIgnoreCase("true"))
                return true;

            if(sVal.equals("0") || sVal.equalsIgnoreCase("false"))
                return false;
        }

        return bDefault;
    }

    private static String getConnectionParam(String ip)
    {
        String sVal = null;

        String sTmp = getSharedPreferences().getString(PREF_CONNECTION_PARAMS, "");
        if(!TextUtils.isEmpty(sTmp))
        {
            int iIdx = sTmp.indexOf(ip);
            if(iIdx != -1)
            {
                iIdx += ip.length();
                int iStop = sTmp.indexOf("|", iIdx);
                
                // explicitly handle "last-param" case
                sVal = (iStop == -1) ? sTmp.substring(iIdx) : sTmp.substring(iIdx, iStop);
            }
        }

        return sVal;
    }

    /**
     * Is user in battery saver mode
     */
    public static boolean isBatterySaveMode()
    {
    	// always return true
        return true;
    }

    // helper to get preference values as integers (they are stored as string)
    private static int getIntValue(String key, int defaultVal)
    {
        int value = defaultVal;

        String svalue = getSharedPreferences().getString(key, null);
        if (svalue != null)
        {
            try
            {
                value = Integer.valueOf(svalue);
            }
            catch (ClassCastException e)
            {
                Log.e(LOG_TAG, "casting '"+key+"' ("+svalue+") to int", e);
            }
        }

        return value;
    }
}
