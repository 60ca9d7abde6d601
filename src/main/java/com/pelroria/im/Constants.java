/*
 * Gathers the constants shared across the app: build flavor tags, short key strings, account
 * property names, message types, tab ids, request codes, theme, highlight and button color names,
 * store URLs and preference keys. Every field in an interface is implicitly public, static and
 * final, so any class can read them as Constants.X, or unqualified by implementing the interface.
 * The literal fields are compile-time constants, so the compiler copies their values into the code
 * that uses them. The PREF_ keys are instead computed through ResourceUtils when the interface is
 * first initialized.
 */
package com.pelroria.im;

import com.pelroria.im.util.ResourceUtils;

public interface Constants
{
    /**
     * BUILD_FOR is the key name, and BUILD_GOOGLE and BUILD_AMAZON are the two flavor values
     * defined for it here.
     */
    final static String BUILD_FOR = "BUILD_FOR";
    final static String BUILD_GOOGLE = "google";
    final static String BUILD_AMAZON = "amazon";

    final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    /**
     * Short key strings. Each value differs from every other INTENT_ key in this interface, the
     * emoticon layout keys included, so several can be stored side by side without one overwriting
     * another. Keep any new key distinct as well.
     */
    final static String INTENT_FILE_NAME = "file_name";
    /**
     * INTENT_STATUS_MESSAGE and INTENT_MODE share the cstat_ prefix but differ in their suffix, so
     * they must be compared as whole strings.
     */
    final static String INTENT_STATUS_MESSAGE = "cstat_msg";
    final static String INTENT_STARTUP = "auto_start";
    final static String INTENT_PASSWORD = "password";
    final static String INTENT_ACCOUNT_KEY = "acct_key";
    final static String INTENT_ACCOUNT_KEYS = "acctkeys";
    final static String INTENT_BUDDY_KEY = "buddy_key";
    final static String INTENT_MODE = "cstat_mode";
    final static String INTENT_SERVICE = "srvc";
    final static String INTENT_SERVER = "server";
    final static String INTENT_DELETED = "deleted";
    final static String INTENT_EDITING = "edit";
    final static String INTENT_INVITE_MESSAGE = "invite_message";
    final static String INTENT_GROUPCHAT_KEY = "groupchat_key";
 	final static String INTENT_ROOM_NAME = "room_name";
 	final static String INTENT_INVITEES = "invitees";
 	final static String INTENT_BUDDY_GROUP_GROUPS = "buddy_group_groups";
 	final static String INTENT_BUDDY_GROUP_ACCOUNTS  = "buddy_group_accounts";
    final static String INTENT_GROUP = "group";
    final static String INTENT_URL = "iurl";
    final static String INTENT_SERVICES = "srvcs";
    final static String INTENT_SERVICE_CHOOSER_TITLE = "srvc_title";
    final static String INTENT_CONTEXT_LABELS = "ctx_labels";
    final static String INTENT_CONTEXT_VALUES = "ctx_vals";
    final static String INTENT_CONTEXT_RESULT = "ctx_result";
    final static String INTENT_NEW_CHAT_SMS = "new_chat_sms";
    final static String INTENT_NEW_GROUP_CHAT = "new_group_chat";
    final static String INTENT_SHARE_TEXT = "share_text";

    /**
     * home_show and home_show_chat differ only by a trailing suffix, so matching keys by prefix
     * rather than equality would confuse the two.
     */
    final static String INTENT_KEY_HOME_LOGIN_ACCOUNT = "home_login_acct";
    final static String INTENT_KEY_HOME_SHOW_CHAT = "home_show_chat";
    final static String INTENT_KEY_HOME_SHOW_TAB = "home_show";

    final static String INTENT_LOGIN_ACCOUNT = "login_account";
    final static String INTENT_MENU_ITEM = "menu_item";

    /**
     * 0x71 is 113 in decimal. It sits in the gap between REQUEST_CODE_PHONE_NUMBER (112) and
     * REQUEST_CODE_START_GROUP_CHAT (114), so it stays distinct from that block.
     */
    final static int REQUEST_CODE_ACCOUNT_SELECTOR = 0x71;
	    
    /* Emoticon layout */
    final static String INTENT_TOPMARGIN = "tm";
    /**
     * There are eight layout keys of one to three letters. A trailing l marks the landscape
     * variant of a portrait key, e.g. iw and iwl, ih and ihl, fh and fhl.
     */
    final static String INTENT_SIDEMARGIN = "sm";
    final static String INTENT_IMGWIDTH_LANDSCAPE = "iwl";
    final static String INTENT_IMGHEIGHT_LANDSCAPE = "ihl";
    final static String INTENT_IMGWIDTH_PORTRAIT = "iw";
    final static String INTENT_IMGHEIGHT_PORTRAIT = "ih";
    final static String INTENT_LAYOUTHEIGHT_LANDSCAPE = "fhl";
    final static String INTENT_LAYOUTHEIGHT_PORTRAIT = "fh";

    /**
     * Two one-letter codes for the chat input style; any other string equals neither constant.
     */
    final static String CHAT_INPUT_BUBBLE = "b";
    final static String CHAT_INPUT_INLINE = "i";
    
    /**
     * Fade-in and fade-out animation resource ids taken from the platform's android.R, so they
     * depend on no app resources.
     */
    final static int activity_in = android.R.anim.fade_in;
    final static int activity_out = android.R.anim.fade_out;
    
    /**
     * Property name strings; every value in this group is distinct, so no two properties share a
     * name.
     */
    final static String PROPERTY_BUDDY_ICON_HASH = "buddyIconHash";
    final static String PROPERTY_BUDDY_ICON_DATA = "buddyIconData";
    
    final static String PROPERTY_DISPLAYNAME = "displayName";
    final static String PROPERTY_ICON_TS = "icon_ts";
    final static String PROPERTY_MSN_DOB = "dob";
    final static String PROPERTY_MSN_GENDER = "gender";
    final static String PROPERTY_PRIVACY = "privacy";
    /**
     * Its value is the word property itself, so lookups must use that string rather than the
     * constant's name.
     */
    final static String PROPERTY_AIM_PROFILE = "property";
    final static String PROPERTY_AIM_BLOCK_SYSTEM_MESSAGE = "blockSysMsg";
    final static String PROPERTY_POINTS_PRESENCE = "PointsOfPresence";
    /**
     * Unlike the camelCase values around it, this name is hyphenated and must be matched exactly
     * as written.
     */
    final static String PROPERTY_GOOGLE_SHARED_STATUSES = "shared-status-list";
    final static String PROPERTY_FB_ACCESS_TOKEN = "fbaccessToken";
    final static String PROPERTY_FB_USER_NAME = "fbUsername";
    final static String PROPERTY_FB_DOB = "fbDOB";
    final static String PROPERTY_FB_LOCATION = "fbLocation";
    final static String PROPERTY_FB_GENDER = "fbGender";
    
    final static String TAG_ACCOUNT_MODE = "tag_account_mode";
	/**
	 * The default timeout is 3000, and 0 is the value that stands for no timeout.
	 */
	final static int MESSAGE_DEFAULT_TIMEOUT = 3000;
	final static int MESSAGE_NO_TIMEOUT = 0;
	/**
	 * Message type codes are distinct but not contiguous (1, 2, 3, then 11 and 20), so tests on a
	 * type must use equality rather than a numeric range.
	 */
	final static int MESSAGE_TYPE_CONNECTION_ERROR = 1;
	final static int MESSAGE_TYPE_RECONNECTING = 2;
	final static int MESSAGE_TYPE_LOGINOUT = 3;	
	final static int MESSAGE_TYPE_ERROR = 11;
	final static int MESSAGE_TYPE_INFO = 20;	
	
	/**
	 * Tab ids start at 1, so an unset int field holding 0 matches no tab.
	 */
	final static int TAB_BUDDY_LIST = 1;
    final static int TAB_CHATLIST = 2;
	final static int TAB_ACCOUNTLIST = 3;

	/**
	 * Request codes run from 100 to 117 with only 113 left out, the value
	 * REQUEST_CODE_ACCOUNT_SELECTOR takes. Every code is distinct, so a returned result can be
	 * told apart by its code alone.
	 */
	final static int REQUEST_CODE_CUSTOM_STATUS = 100;
	final static int REQUEST_CODE_UPDATE_ICON = 101;
	final static int REQUEST_CODE_GROUP = 102;
	final static int REQUEST_CODE_ALBUM = 103;
	final static int REQUEST_CODE_VOICE_NOTES = 104;
	final static int REQUEST_CODE_EMAIL_CHATLOG = 105;
	final static int REQUEST_CODE_CAMERA = 106;
	final static int REQUEST_CODE_LOCATION = 107;
	final static int REQUEST_CODE_NEW_CHAT = 108;
	final static int REQUEST_CODE_GROUP_CHAT = 109;
	final static int REQUEST_CODE_INVITATION = 110;
	final static int REQUEST_CODE_CHATLIST = 111;
	final static int REQUEST_CODE_PHONE_NUMBER = 112;
	final static int REQUEST_CODE_START_GROUP_CHAT = 114;
	final static int REQUEST_CODE_JOIN_GROUP_CHAT = 115;
	final static int REQUEST_CODE_BUDDY_GROUPS = 116;
	final static int REQUEST_CODE_FACEBOOK_AUTH = 117;

    /**
     * One-time pounce is 1 and permanent is 2; 0 matches neither.
     */
    final static int POUNCE_ONE_TIME = 1;
    final static int POUNCE_PERMANENT = 2;
    
    /**
     * Six of the nine theme values (pelroria, red, blue, green, pink, orange) equal
     * EDITTEXT_HIGHLIGHT_ values below. THEME_GRAY is spelled gray, while the highlight and button
     * names use grey.
     */
    final static String THEME_DEFAULT = "pelroria";
	final static String THEME_RED = "red";
    final static String THEME_BLUE = "blue";
    final static String THEME_GREEN = "green";
    final static String THEME_PINK = "pink";
    final static String THEME_GRAY = "gray";
    final static String THEME_BLACK = "black";
    final static String THEME_ORANGE = "orange";
    final static String THEME_PURPLE = "purple";
    
    final static String EDITTEXT_HIGHLIGHT_PELRORIA = "pelroria";
	final static String EDITTEXT_HIGHLIGHT_RED = "red";
    final static String EDITTEXT_HIGHLIGHT_BLUE = "blue";
    final static String EDITTEXT_HIGHLIGHT_GREEN = "green";
    final static String EDITTEXT_HIGHLIGHT_PINK = "pink";
    final static String EDITTEXT_HIGHLIGHT_GREY = "grey";
    final static String EDITTEXT_HIGHLIGHT_BLACK = "grey";
    final static String EDITTEXT_HIGHLIGHT_ORANGE = "orange";

	/**
	 * Button color names. Only grey_light and highlight have no counterpart among the theme
	 * values.
	 */
	final static String BUTTON_RED = "red";
    final static String BUTTON_BLUE = "blue";
    final static String BUTTON_GREEN = "green";
    final static String BUTTON_PINK = "pink";
    final static String BUTTON_GREY = "grey";
    final static String BUTTON_GREY_LIGHT = "grey_light";
    final static String BUTTON_BLACK = "grey";
    final static String BUTTON_ORANGE = "orange";
    /**
     * Its value is highlight rather than a color word.
     */
    final static String BUTTON_HIGHLIGHT_BLUE = "highlight";

    /**
     * Account limit of 4 for the lite app build.
     */
    final static int MAX_ACCOUNTS_FOR_LITE_APP = 4;
    
    /**
     * These details URLs end right after id= and p=, so they form a full link only once an app
     * identifier is appended.
     */
    final static String MARKET_URL_GOOGLE = "http://play.google.com/store/apps/details?id=";
    final static String MARKET_URL_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=";
    /**
     * The search URLs are complete as given and need nothing appended. The second already carries
     * a percent-encoded = (%3D) in its query.
     */
    final static String MARKET_URL_SEARCH_GOOGLE = "market://search?q=pelroria"; 
    final static String MARKET_URL_SEARCH_AMAZON = "http://www.amazon.com/s/ref=nb_sb_noss_1?url=search-alias%3Dmobile-apps&field-keywords=pelroria"; 
    /**
     * Market-scheme prefix for a details page; like the http form above, it needs an id appended.
     */
    final static String MARKET_INTENT_GOOGLE = "market://details?id="; 
    
    /**
     * These are not compile-time constants. Each value comes from ResourceUtils.getString when the
     * interface is first initialized, which happens on the first read of any PREF_ field, so
     * ResourceUtils must be able to load strings by then. If that call throws, initialization
     * fails with ExceptionInInitializerError, and later reads of these fields raise
     * NoClassDefFoundError.
     */
    final static String PREF_SESSION_TIMEOUT = ResourceUtils.getString(R.string.prefs_sessionTimeout_key);
    final static String PREF_AUTO_AWAY = ResourceUtils.getString(R.string.prefs_autoawayTime_key);
    final static String PREF_AUTO_AWAY_MSG = ResourceUtils.getString(R.string.prefs_autoawayMessage_key);
    final static String PREF_PUSH_ENABLED = ResourceUtils.getString(R.string.prefs_pushNotifications_key);
    final static String PREF_PUSH_EXCLUDE_DISCONNECTS = ResourceUtils.getString(R.string.prefs_excludeDisconnects_key);
    final static String PREF_PUSH_ALERT_EACH_MSG = ResourceUtils.getString(R.string.prefs_alertEachMessage_key);
    final static String PREF_PUSH_SHOW_PREVIEW = ResourceUtils.getString(R.string.prefs_pushAlertPreview_key);
    final static String PREF_BUDDYLIST_COMPACT = ResourceUtils.getString(R.string.prefs_buddyListCompact_key);
    final static String PREF_BUDDYLIST_SORT = ResourceUtils.getString(R.string.prefs_buddylistSort_key);
    final static String PREF_BUDDYLIST_GROUPS = ResourceUtils.getString(R.string.prefs_buddylistUseGroups_key);
    final static String PREF_BUDDYLIST_OFFLINE = ResourceUtils.getString(R.string.prefs_hideOfflineBuddies_key);
    final static String PREF_CHATLIST_PREVIEW = ResourceUtils.getString(R.string.prefs_chatlistPreview_key);
    final static String PREF_CHAT_BUBBLE_INCOMING = ResourceUtils.getString(R.string.prefs_incomingColor_key);
    final static String PREF_CHAT_BUBBLE_OUTGOING = ResourceUtils.getString(R.string.prefs_outgoingColor_key);
    final static String PREF_CHAT_SHOW_EMOTICONS = ResourceUtils.getString(R.string.prefs_chatEmoticons_key);
    final static String PREF_CHAT_SHOW_ICON = ResourceUtils.getString(R.string.prefs_chatIcon_key);
    final static String PREF_CHATS_WALLPAPER = ResourceUtils.getString(R.string.prefs_chatwallpaper_key);
    final static String PREF_THEME = ResourceUtils.getString(R.string.prefs_theme_key);
    final static String PREF_STATUS_ICONS = ResourceUtils.getString(R.string.prefs_statusIcons_key);
    final static String PREF_CHAT_AUTOCORRECT = ResourceUtils.getString(R.string.prefs_chatAutoCorrect_key);
    final static String PREF_CHAT_CAPITALIZE = ResourceUtils.getString(R.string.prefs_chatCapitalize_key);
    final static String PREF_LANDSCAPE = ResourceUtils.getString(R.string.prefs_chatLandscape_key);
    final static String PREF_FULL_INPUT = ResourceUtils.getString(R.string.prefs_fullInputLandscape_key);
    final static String PREF_FILE_LOCATION = ResourceUtils.getString(R.string.prefs_fileLocation_key);
    final static String PREF_SOUND_THEME = ResourceUtils.getString(R.string.prefs_soundTheme_key);
    final static String PREF_SOUND_THEME_BACKGROUND = ResourceUtils.getString(R.string.prefs_soundThemeBackground_key);
    final static String PREF_SOUND_SENT = ResourceUtils.getString(R.string.prefs_soundSent_key);
    final static String PREF_LED = ResourceUtils.getString(R.string.prefs_ledActive_key);
    final static String PREF_VIBRATE = ResourceUtils.getString(R.string.prefs_vibrateOption_key);
    final static String PREF_VIBRATE_PATTERN = ResourceUtils.getString(R.string.prefs_vibratePattern_key);
    final static String PREF_NOTIFICATION_PERSIST = ResourceUtils.getString(R.string.prefs_notificationPersistent_key);
    final static String PREF_AUTOSTART = ResourceUtils.getString(R.string.prefs_autoStart_key);
    final static String PREF_LOGLEVEL = ResourceUtils.getString(R.string.prefs_logLevel_key);
    final static String PREF_CONNECTION_PARAMS =  ResourceUtils.getString(R.string.prefs_connectionParams_key);
    final static String PREF_REMOVE_ADS = ResourceUtils.getString(R.string.prefs_removeads_key);
    final static String PREF_CATEGORY_REMOVE_ADS = ResourceUtils.getString(R.string.prefs_category_ads_key);
    final static String PREF_CATEGORY_SS_ACCOUNTS = ResourceUtils.getString(R.string.prefs_category_ss_accounts_key);
    final static String PREF_SS_ACCOUNT = ResourceUtils.getString(R.string.prefs_ss_accounts_key);
    final static String PREF_SS_ADDACCOUNT = ResourceUtils.getString(R.string.prefs_ss_addaccount_key);
    final static String PREF_CATEGORY_FB_ACCOUNT = ResourceUtils.getString(R.string.prefs_category_fb_account_key);
    final static String PREF_FB_ACCOUNT = ResourceUtils.getString(R.string.prefs_fb_account_key);
    
}
