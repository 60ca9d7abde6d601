package com.pelroria.im.events;

import com.pelroria.im.model.UserAccount;

/**
 * AccountPropertyEvent is raised when a property of an account changes.
 */
public class AccountPropertyEvent {
    public UserAccount userAccount;
    public String name;
    public String value;

    @Override
    public String toString() {
        return "AccountPropertyEvent{" +
                "userAccount=" + userAccount +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
