/*
 * Shared string names for the XML elements and attributes of the client-server protocol, plus two
 * flavor codes and one int constant. TAG_ values name elements and ATTR_ values name attributes.
 * Because element names and attribute names are kept apart in XML, one string can serve both
 * roles, as "c" does for TAG_CONTACT and ATTR_CONTACT. Changing a value changes the name that
 * every user of that constant reads or writes.
 */
package com.pelroria.im.network;

/**
 * Holds only constants, which are implicitly public static final. A class can refer to them as
 * XmlConstants.NAME or use them unqualified by implementing the interface.
 */
public interface XmlConstants {
    public static final String TAG_ACCT_PROPERTY = "ap";
    public static final String TAG_LOGIN_ACCOUNT = "account";
    public static final String TAG_SESSION_TOKEN = "sessionToken";
    public static final String TAG_BODY = "body";
    /**
     * TAG_END_STREAM uses "e", the same string as ATTR_ERROR; the two don't clash because one is
     * an element name and the other an attribute name.
     */
    public static final String TAG_END_STREAM = "e";

    public static final String TAG_STATUS = "s";
    public static final String TAG_MESSAGE = "m";
    public static final String TAG_CHAT_ROOM_INVITE = "ri";
    public static final String TAG_CHAT_ROOM_EVENT = "re";
    public static final String TAG_SYSTEM_MESSAGE = "sys";
    public static final String TAG_CONNECTION_EVENT = "cn";
    public static final String TAG_INFO = "i";
    public static final String TAG_SET_ICON = "setIcon";
    public static final String TAG_BUDDY_ICON_EVENT = "bi";

    public static final String TAG_CONTACT = "c";
    public static final String TAG_BUDDY = "b";
    public static final String TAG_GROUP = "g";

    public static final String TAG_PRESENCE = "p";
    public static final String TAG_CONTACT_EVENT = "ce";
    public static final String TAG_IMMEDIATE_RETURN = "ir";

    // ads
    public static final String TAG_AD_SETTINGS = "as";


    //file transfer
    public static final String TAG_FILE_TRANFER = "ft";

    /**
     * Most attribute names are one to three letters. A few further down are whole words, such as
     * "error", "msg" and "timestamp", which sit beside the short forms "e", "mg" and "ts" under
     * different constants.
     */
    public static final String ATTR_ACCT = "a";
    public static final String ATTR_AD_ADMOB_PCT = "aap";
    public static final String ATTR_AD_TIMESPAN = "ats";
    public static final String ATTR_AIM_RATE_LIMIT = "aimRL";
    public static final String ATTR_ALLOWED = "al";
    public static final String ATTR_BLOCKED = "blk";
    public static final String ATTR_BUDDYICON_DATA = "d";
    public static final String ATTR_BUDDYICON_HASH = "h";
    public static final String ATTR_CALL_RESULT = "callResult";
    public static final String ATTR_CONTACT = "c";
    public static final String ATTR_ERROR = "e";
    public static final String ATTR_ERROR_LONG = "error";
    public static final String ATTR_FROM = "f";
    public static final String ATTR_ICON_HASH = "buddyIconHash";
    public static final String ATTR_ID = "i";
    public static final String ATTR_MESSAGE = "mg";
    public static final String ATTR_MESSAGE_AUTOREPLY = "ma";
    public static final String ATTR_MESSAGE_ERROR_CODE = "mec";
    public static final String ATTR_MESSAGE_ERROR_MSG = "mem";
    public static final String ATTR_MESSAGE_OFFLINE = "mo";
    public static final String ATTR_MESSAGE_LONG = "msg";
    /**
     * ATTR_MESSAGE_SELF and ATTR_MESSAGE_SELF_SENT share the value "self", so both refer to the
     * same attribute. Editing one without the other would split them.
     */
    public static final String ATTR_MESSAGE_SELF = "self";
    public static final String ATTR_MESSAGE_SELF_SENT = "self";
    public static final String ATTR_MODE = "m";
    public static final String ATTR_NAME = "n";
    public static final String ATTR_ONLINE = "o";
    public static final String ATTR_PENDING = "pd";
    public static final String ATTR_PRIORITY = "p";
    public static final String ATTR_REASON = "reason";
    public static final String ATTR_RESOURCE = "r";
    public static final String ATTR_SERVER_TIMESTAMP = "timestamp";
    public static final String ATTR_SIZE = "sz";
    public static final String ATTR_STATUS = "s";
    public static final String ATTR_SUBSCRIPTION = "sp";
    /**
     * ATTR_SYSTEM_MESSAGE_TIMESTAMP and ATTR_TIMESTAMP are both "ts", so they name one attribute.
     */
    public static final String ATTR_SYSTEM_MESSAGE_TIMESTAMP = "ts";
    public static final String ATTR_TIMESTAMP = "ts";
    public static final String ATTR_TO = "to";
    public static final String ATTR_TYPE = "t";
    public static final String ATTR_USER = "u";
    public static final String ATTR_THREAD_ID = "tid";
    public static final String ATTR_THREAD_SUBJECT = "sbj";
    public static final String ATTR_MESSAGE_ID = "msgid";

    //chat room
    public static final String ATTR_TOKEN_CHAT_ROOM = "tk";
    /**
     * ATTR_TOKEN_CHAT_ROOM above and ATTR_TOKEN_FILE_TRANSFER below both hold "tk", so the
     * attribute name alone does not tell the two tokens apart.
     */
    public static final String ATTR_ROOM = "rm";
    public static final String ATTR_MEMBERSHIP_ID = "mbid";

    public static final String ATTR_RESPONSE = "response";
    public static final String ATTR_VALUE = "v";

    public static final String ATTR_DIRECT_HTTP_URL = "directUrl";
    public static final String ATTR_SOCKET_URL = "socketUrl";
    public static final String ATTR_STARTING_STANZA_ID = "startingStanzaId";

    //file transfer
    public static final String ATTR_TOKEN_FILE_TRANSFER = "tk";
    public static final String ATTR_MESSAGE_FILE_NAME = "ft_name";
    public static final String ATTR_MESSAGE_FILE_LENGTH = "ft_length";
    public static final String ATTR_MESSAGE_FILE_URL = "ft_url";

    /**
     * Flavor codes are the strings "0" and "1", not ints, so comparisons against them go through
     * string equality.
     */
    public static final String XML_FLAVOR_LEGACY = "0";
    public static final String XML_FLAVOR_TRIM = "1";

    /**
     * The only int constant here; every other member is a String.
     */
    public static final int RESPONSE_CODE_IN_HEADER = 0;

}
