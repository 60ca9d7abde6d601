/*
 * Represents one entry in the status dropdown: a presence mode, a message and a flag for user-made
 * entries. Two rows are equal when mode and message match, and the custom flag is ignored, so a
 * custom row duplicating a preset one compares equal. The serialized form is the mode's int code,
 * then the message as UTF, then the flag. readExternal must read in the same order that
 * writeExternal writes.
 */
package com.pelroria.im.model;

import com.pelroria.im.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class to represent a row in the user's status dropdown.
 * 
 */
public class StatusRow implements Externalizable {

    private static final long serialVersionUID = 1L;

    Mode mode;

    String statusMessage;

    boolean custom;

    public StatusRow() {
        // used for Externalizable
    }

    public StatusRow(final Mode mode, final String statusMessage, final boolean custom) {
        this.mode = mode;
        this.statusMessage = statusMessage;
        this.custom = custom;
    }

    /**
     * Getter for mode.
     * 
     * @return mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Getter for status message
     * 
     * @return the status message, or null when the mode is invisible
     */
    public String getStatusMessage() {
        // An invisible status shows no message, though the stored message is kept and still
        // serialized.
        return mode == Mode.MODE_INVISIBLE ? null : statusMessage;
    }

    /**
     * getter for custom
     * 
     * @return custom
     */
    public boolean isCustom() {
        return custom;
    }

    public boolean equalsStatus(final Mode mode, final String msg) {
        // Compares the raw stored message, not the filtered one, so it can match while invisible.
        // Both msg and this.mode are dereferenced and must be non-null.
        return this.mode.equals(mode) && msg.equals(statusMessage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusRow statusRow = (StatusRow) o;

        if (mode != statusRow.mode) return false;
        //noinspection SimplifiableIfStatement
        if (statusMessage != null ? !statusMessage.equals(statusRow.statusMessage) : statusRow.statusMessage != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so rows that differ only in custom hash alike.
        int result = (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (statusMessage != null ? statusMessage.hashCode() : 0);
        return result;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("StatusRow{");
        sb.append("mode=").append(mode);
        sb.append(", statusMessage='").append(statusMessage).append('\'');
        sb.append(", custom=").append(custom);
        sb.append('}');
        return sb.toString();
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            // The int is turned back into a Mode through Mode.getMode, matching mode.getMode() in
            // writeExternal.
            int modeInt = in.readInt();
            mode = Mode.getMode(modeInt);
            statusMessage = in.readUTF();
            custom = in.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
            if (Log.errorEnabled()) Log.e("StatusRow", "Exception in readExternal", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(mode.getMode());
        // writeUTF needs a non-null message, so a row with a null message cannot be written.
        out.writeUTF(statusMessage);
        out.writeBoolean(custom);
    }

}
