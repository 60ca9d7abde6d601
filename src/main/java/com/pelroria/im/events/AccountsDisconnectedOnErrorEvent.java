/*
 * Carries the user accounts that were disconnected by an error, the error details, and whether it
 * happened during login, all fixed at construction and read back through getters.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.JTExceptionInfo;

import java.util.List;

public class AccountsDisconnectedOnErrorEvent {
    List<UserAccount> accts;
    JTExceptionInfo exceptionInfo;
    boolean onlogin = false;

    public AccountsDisconnectedOnErrorEvent(List<UserAccount> accts, JTExceptionInfo exceptionInfo, boolean onlogin) {
        this.accts = accts;
        this.exceptionInfo = exceptionInfo;
        this.onlogin = onlogin;
    }

    /**
     * Leaves onlogin at its false default, so wasOnLogin reports false for events built this way.
     */
    public AccountsDisconnectedOnErrorEvent(List<UserAccount> accts, JTExceptionInfo exceptionInfo) {
        this.accts = accts;
        this.exceptionInfo = exceptionInfo;
    }

    public List<UserAccount> getAccts() {
        return accts;
    }

    public JTExceptionInfo getException() {
        return exceptionInfo;
    }

    public boolean wasOnLogin() {
        return onlogin;
    }
}
