/*
 * Holds one IM account's identity, credentials, connection settings and presence, plus a string
 * map of extra properties created on first use. Identity is the key built from service and
 * username. equals and hashCode use only that key, so two objects for the same account compare
 * equal whatever their other fields hold. Presence keeps the current mode and message, and also
 * the last online mode and message for the next sign on. The password is held in clear text in the
 * object and crosses to and from an encrypted Base64 form through Packet.encrypt and
 * Packet.decrypt.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;

import com.pelroria.im.network.Packet;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import org.bouncycastle.util.encoders.Base64;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One IM account of the user, keyed "service:username".
 */
public class UserAccount implements Account, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "UserAccount";

    private String service;
    private String username;
    private String password;
    private String nickname;
    private String statusMessage;
    /**
     * Neither mode is ever null, because the setters map null to MODE_OFFLINE.
     */
    private Mode mode = Mode.MODE_OFFLINE;
    private Mode lastOnlineMode = Mode.MODE_OFFLINE;
    /**
     * Message of the last online status, also returned by getLastOnlineStatusMessage.
     */
    private String customMessage;
    private String resourceName;
    private int priority;
    private String host;
    private int port;
    private boolean legacySSL;
    private long dateAdded;
    /**
     * Null until the first setProperty or setExtendedProperties call; readers treat null as empty.
     */
    private ConcurrentHashMap<String, String> extendedProperties;
    /**
     * Millis of the last facbookIconUpdated call, or 0 before any call.
     */
    private long fb_icon_updated;

    public UserAccount(String service, String username) {
        this.service = service;
        this.username = username;
        // Creation time in millis; setDateAdded can replace it.
        this.dateAdded = System.currentTimeMillis();
    }

    public static String getAccountKey(String service, String username) {
        // Service "s" and username "u" give "s:u". equals, hashCode and Server's account parameter
        // all use this key.
        return service + ":" + username;
    }

    public String getKey() {
        return getAccountKey(service, username);
    }

    public String getService() {
        return service;
    }

    public String getUsername() {
        return username;
    }

    public boolean isMSN() {
        return Service.MSN.equals(service);
    }

    public boolean isAIM() {
        return Service.AIM.equals(service);
    }

    public boolean isFBIM() {
        return Service.FACEBOOK.equals(service);
    }

    public boolean isJabber() {
        return Service.JABBER.equals(service);
    }

    public boolean isXMPP() {
        return Service.GTALK.equals(service) || Service.JABBER.equals(service);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // the password as AccountDataSource stores it: Twofish with the packet key, Base64 encoded
    public String getEncryptedPassword() {
        if (password == null) {
            return null;
        }
        try {
            // Returns null when there is no password or when encryption fails; a failure is
            // logged.
            return new String(Base64.encode(Packet.encrypt(password)), Packet.encoding);
        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "getEncryptedPassword", e);
            }
            return null;
        }
    }

    public void setEncryptedPassword(String encrypted) {
        // Cleared first, so empty input or a failed decrypt leaves no password.
        password = null;
        if (TextUtils.isNotEmpty(encrypted)) {
            try {
                password = Packet.decrypt(Base64.decode(encrypted));
            } catch (Exception e) {
                if (Log.errorEnabled()) {
                    Log.e(LOG_TAG, "setEncryptedPassword", e);
                }
            }
        }
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsernameForDisplay() {
        // For isFBIM accounts, a non-empty fbUsername property takes the place of the raw
        // username.
        String fbName = isFBIM() ? getExtendedProperty("fbUsername") : null;
        return TextUtils.isNotEmpty(fbName) ? fbName : username;
    }

    public String getDisplay() {
        // A nickname that is empty after trimming falls back to the display username.
        return TextUtils.isEmptyTrimmed(nickname) ? getUsernameForDisplay() : nickname;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = (mode == null) ? Mode.MODE_OFFLINE : mode;
    }

    // a new mode and status message from the server; an online one is kept for the next sign on
    public void updateStatus(Mode mode, String message) {
        // Goes through setMode so null counts as offline, and the status message is replaced even
        // when going offline. For example, (MODE_AVAILABLE, "x") followed by (MODE_OFFLINE, null)
        // leaves statusMessage null, but lastOnlineMode stays MODE_AVAILABLE and customMessage
        // stays "x".
        setMode(mode);
        statusMessage = message;
        if (this.mode != Mode.MODE_OFFLINE) {
            lastOnlineMode = this.mode;
            customMessage = message;
        }
    }

    public Mode getLastOnlineMode() {
        return lastOnlineMode;
    }

    public void setLastOnlineMode(Mode mode) {
        lastOnlineMode = (mode == null) ? Mode.MODE_OFFLINE : mode;
    }

    public String getLastOnlineStatusMessage() {
        return customMessage;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    /**
     * Any mode other than MODE_OFFLINE counts as online.
     */
    public boolean isOnline() {
        return mode != Mode.MODE_OFFLINE;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isLegacySSL() {
        return legacySSL;
    }

    public void setLegacySSL(boolean legacySSL) {
        this.legacySSL = legacySSL;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean hasExtendedProperties() {
        return extendedProperties != null;
    }

    public ConcurrentHashMap<String, String> getExtendedProperties() {
        return extendedProperties;
    }

    public void setExtendedProperties(ConcurrentHashMap<String, String> props) {
        extendedProperties = props;
    }

    public String getExtendedProperty(String key) {
        return extendedProperties == null ? null : extendedProperties.get(key);
    }

    public boolean hasExtendedProperty(String key) {
        // True only for a non-empty value.
        return TextUtils.isNotEmpty(getExtendedProperty(key));
    }

    /**
     * Creates the map on first use. A null value removes the key, since ConcurrentHashMap accepts
     * no null values.
     */
    public void setProperty(String key, String value) {
        if (extendedProperties == null) {
            extendedProperties = new ConcurrentHashMap<String, String>();
        }
        if (value == null) {
            extendedProperties.remove(key);
        } else {
            extendedProperties.put(key, value);
        }
    }

    // MSN points of presence, "id|name|isApp,..." as the account property "pop"
    public String getMSNPoP() {
        return getExtendedProperty("pop");
    }

    public Bitmap iconForDisplay() {
        return ExternalImage.getBitmapIconForAccount(this);
    }

    public String getIconCacheKey() {
        // isFBIM accounts use the UID parsed from the handle in place of the username, giving
        // "img.<service>.<uid>".
        return "img." + service + "." + (isFBIM() ? FacebookUtils.parseFacebookUIDFromHandle(username) : username);
    }

    public void facbookIconUpdated() {
        fb_icon_updated = System.currentTimeMillis();
    }

    public boolean facebookIconNeedsUpdate() {
        // Applies only to isFBIM accounts. True once more than StoredImage.DEFAULT_EXPIRATION_TIME
        // millis have passed since the last facbookIconUpdated call, counted from 0 before any
        // call.
        return isFBIM() && System.currentTimeMillis() > (fb_icon_updated + StoredImage.DEFAULT_EXPIRATION_TIME);
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isMobile() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

    public boolean isAddressBookObject() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserAccount)) return false;
        return getKey().equals(((UserAccount) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        // The password is left out.
        return "UserAccount{" + getKey() + ", mode=" + mode + ", nickname='" + nickname + "'}";
    }
}
