package com.pelroria.im.model;

import java.util.List;

/**
 * A group of buddies as the buddy list shows it; remembers whether the list shows it expanded.
 */
public abstract class GroupDataSource {

    private boolean expanded = true;

    public abstract String getName();

    public abstract boolean isVirtual();

    public abstract List<BuddyAccount> getAllBuddies();

    public abstract int getOnlineBuddyCount();

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
