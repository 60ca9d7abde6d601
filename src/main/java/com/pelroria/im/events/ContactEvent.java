/*
 * Reports a change to a contact relationship on one user account: a removal, or a request to add
 * or remove, identified by one of the three type strings, with an optional message set after
 * construction. The contact's BuddyAccount is looked up through the User singleton whenever it is
 * asked for.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

public class ContactEvent {
    public static final String TYPE_REMOVED = "removed";
    public static final String TYPE_ADD_REQUESTED = "addreq";
    public static final String TYPE_REMOVE_REQUESTED = "removereq";

    private UserAccount acct;
    private String contactUsername;
    private String type;
    private String message;

    public ContactEvent(UserAccount acct, String contactUsername, String type) {
        this.acct = acct;
        this.contactUsername = contactUsername;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return contactUsername;
    }

    public boolean hasMessage() {
        // Treats an empty message the same as a null one.
        return message != null && message.length() > 0;
    }

    public boolean isRemovedEvent() {
        return TYPE_REMOVED.equals(type);
    }

    public boolean isAddRequest() {
        return TYPE_ADD_REQUESTED.equals(type);
    }

    public boolean isRemoveRequest() {
        return TYPE_REMOVE_REQUESTED.equals(type);
    }



    public BuddyAccount getContact() {
        // Always passes the extra lookup flag, unlike the first attempt in
        // BuddyIconEvent.getContact.
        return User.getInstance().getBuddyAccountByHandleAndUserAccount(contactUsername, acct, true);
    }

    public UserAccount getAccount() {
        return acct;
    }
}
