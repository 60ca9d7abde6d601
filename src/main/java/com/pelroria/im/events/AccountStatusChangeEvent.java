/*
 * Carries one account's new mode and status message as reported by the server. The values are set
 * once in the constructor and only read afterwards, since there are no setters.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.Mode;
import com.pelroria.im.model.UserAccount;

/**
 * AccountStatusChangeEvent is raised when the server reports a new mode and status message for an account.
 */
public class AccountStatusChangeEvent {
    private UserAccount account;
    private Mode mode;
    private String statusMessage;

    public AccountStatusChangeEvent(UserAccount account, Mode mode, String statusMessage) {
        this.account = account;
        this.mode = mode;
        this.statusMessage = statusMessage;
    }

    public UserAccount getAccount() {
        return account;
    }

    public Mode getMode() {
        return mode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        // The quotes around the status message let an empty message and a null one be told apart.
        return "AccountStatusChangeEvent{" +
                "account=" + account +
                ", mode=" + mode +
                ", statusMessage='" + statusMessage + '\'' +
                '}';
    }
}
