/*
 * Describes a buddy icon update, either for one of the user's own accounts or, when a contact
 * username is present, for a contact of that account. The event holds either just an icon hash or
 * base64 icon data, and the predicates tell callers which kind it is. The contact's BuddyAccount
 * is looked up through the User singleton each time it is requested, with a second lookup that
 * passes an extra flag when the first finds nothing.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.Account;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import org.bouncycastle.util.encoders.Base64;

public class BuddyIconEvent {
    static String LOG_TAG = "BuddyIconEvent";

    private UserAccount acct;
    private String contactUsername;
    private String buddyIconHash;
    private String buddyIconData;

    public BuddyIconEvent(UserAccount acct, String contactUsername, String buddyIconHash, String buddyIconData) {
        this.acct = acct;
        this.contactUsername = contactUsername;
        this.buddyIconHash = buddyIconHash;
        this.buddyIconData = buddyIconData;
    }

    /**
     * Returns null when no contact username was given; the lookups run on every call, so
     * isForContact and getOwner each trigger fresh lookups.
     */
    public BuddyAccount getContact() {
        BuddyAccount ba = null;
        if (contactUsername != null) {
            ba = User.getInstance().getBuddyAccountByHandleAndUserAccount(contactUsername, acct);

            // Not found yet: log it and look the buddy account up again with the extra flag set
            if (ba == null) {
                if (Log.infoEnabled())
                    Log.i(LOG_TAG, "Buddy Account null for " + contactUsername + " should have been retrieved in the parsecallback..");

                ba = User.getInstance().getBuddyAccountByHandleAndUserAccount(contactUsername, acct, true);
            }
        }
        return ba;
    }

    public UserAccount getAccount() {
        return acct;

    }

    public boolean isForContact() {
        return getContact() != null;
    }

    public boolean isHashEvent() {
        // Data takes precedence: an event carrying both a hash and data counts as a data event,
        // not a hash event.
        return buddyIconHash != null && buddyIconData == null;
    }

    public boolean isIconDataEvent() {
        return buddyIconData != null;
    }

    public String getBuddyIconHash() {
        return buddyIconHash;
    }

    /**
     * Decodes the stored base64 text on every call; on a decode failure the error is logged and
     * null is returned, the same as when no data was set.
     */
    public byte[] getBuddyIconData() {
        if (buddyIconData != null) {
            try {
                return Base64.decode(buddyIconData);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getBuddyIconData", e);
            }
        }
        return null;
    }

    public Account getOwner() {
        // For a contact event this may be null if both lookups in getContact fail.
        return contactUsername != null ? getContact() : acct;
    }

    @Override
    public String toString() {
        return "BuddyIcon" + (isHashEvent() ? "HashEvent" : "DataEvent isUserAccountEvent ?" + isUserAccountEvent() + " contactName:" + contactUsername);
    }

    public boolean isBuddyAccountEvent() {
        return contactUsername != null;
    }

    public boolean isUserAccountEvent() {
        return contactUsername == null;
    }

    public boolean isNoIconHash() {
        return Account.NO_ICON_HASH.equals(buddyIconHash) || "".equals(buddyIconHash);
    }

    public boolean hasIconData() {
        return TextUtils.isNotEmpty(buddyIconData);
    }

}
