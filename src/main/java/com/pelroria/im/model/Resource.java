package com.pelroria.im.model;

import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * The entity representing a user resource which is a specific instance/client for an account.
 * 
 */
public class Resource implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * The resource/client name.
     */
    String name;

    /**
     * The status mode for this resource.
     */
    Mode mode;

    /**
     * The status message for this resource.
     */
    String statusMessage;

    /**
     * The resource's priority/
     */
    int priority = -1;

    /** Creates a new instance of Resource. No args constructor is necessary for Externalizable. Do not use it. */
    public Resource() {
    }

    /**
     * Constructor
     * 
     * @param name The resource/client name.
     * @param mode The status mode for this resource.
     */
    public Resource(final String name, final Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    /**
     * Constructor
     * 
     * @param name The resource/client name.
     * @param mode The status mode for this resource.
     * @param statusMessage The status message for this resource.
     * @param priority the resource's priorty.
     */
    public Resource(final String name, final Mode mode, final String statusMessage, final int priority) {
        this.name = name;
        this.mode = mode;
        this.statusMessage = statusMessage;
        this.priority = priority;

    }

    public static String formatedDisplayStatusForAccount(Account account, boolean nullIfNotStatus) {
        String statusMessage = account.getStatusMessage();
        if (account instanceof BuddyAccount) {
            BuddyAccount ba = (BuddyAccount) account;
            if (account.isMobile()) {
                return nullIfNotStatus ? null : "SMS";
            }
            if (ba.isBlocked()) {
                return ResourceUtils.getString(R.string.label_buddy_blocked);
            }
            if (ba.isSubscribePending()) {
                return ResourceUtils.getString(R.string.label_buddy_pending_authorization);
            }
            if (ba.isUnsubscribed() && !ba.isNonBuddy()) {
                return ResourceUtils.getString(R.string.label_buddy_unauthorized);
            }
        }
        return TextUtils.isEmpty(statusMessage) && !nullIfNotStatus ? stringFromMode(account.getMode()) : statusMessage;
    }

    private static String stringFromMode(Mode mode) {
        return Mode.displayName(mode);
    }

    /**
     * Getter for the resource/client name.
     * 
     * @return the resource/client name.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for the status mode.
     * 
     * @return the status mode for this resource.
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Getter for the status message for this resource.
     * 
     * @return the status message for this resource.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * getter for priority.
     * 
     * @return the priority.
     */
    public int getPriority() {
        return priority;
    }

    // use tostring for debugging
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Resource{");
        sb.append(", name='").append(name).append('\'');
        sb.append(", mode=").append(mode);
        sb.append(", statusMessage='").append(statusMessage).append('\'');
        sb.append(", priority=").append(priority);
        sb.append('}');
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Resource resource = (Resource) o;

        return !(name != null ? !name.equals(resource.name) : resource.name != null);

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0) + 31;
        return result;
    }

    public void movedToNewBuddyAccountInstance(BuddyAccount newAcct) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        HashMap<String, Object> nameValuePairs = new HashMap<String, Object>();

        TextUtils.putStringInHashMap("name", name, nameValuePairs);
        nameValuePairs.put("mode", mode.getMode());
        TextUtils.putStringInHashMap("status", statusMessage, nameValuePairs);
        nameValuePairs.put("priority", priority);

        out.writeObject(nameValuePairs);

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        HashMap<String, Object> nameValuePairs = (HashMap<String, Object>) in.readObject();

        name = (String) nameValuePairs.get("name");
        mode = Mode.getMode((Integer) nameValuePairs.get("mode"));
        statusMessage = (String) nameValuePairs.get("status");
        priority = (Integer) nameValuePairs.get("priority");
    }

}
