/*
 * Supplies grouped buddy lists for display from the User singleton, with two strategies: every
 * buddy, or only named groups and account keys. Each source uses grouped lists when useGroups is
 * set and the user has groups, and ungrouped lists otherwise. It passes hideOffline through and
 * turns a null result into an empty list.
 */
package com.pelroria.im.model;

import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface BuddyListDataSource {

	final static String LOG_TAG = "BuddyListDataSource";
	
	/**
	 * Keeps groups whose name is listed, then rebuilds each kept group with only the buddies of
	 * listed accounts; an empty list turns its filter off.
	 */
	public static class SpecificGroupsDataSource implements BuddyListDataSource {

	  List<String> onlyGroups;
	  List<String> onlyAccounts;
	  
	  /**
	   * Both lists must be non-null, because isEmpty is called on them for every request.
	   */
	  public SpecificGroupsDataSource(List<String> onlyGroupsNames,  List<String> onlyAccountsKeys) {
	    onlyGroups = onlyGroupsNames;
	    onlyAccounts = onlyAccountsKeys;
	  }
	  
    public List<GroupDataSource> getGroupsForBuddyListGrouped(boolean useGroups, boolean hideOffline) {
      List<GroupDataSource> groups;
      if (useGroups && User.getInstance().hasGroups()) {
        groups = User.getInstance().getGroupsByGroupWithOfflineOption(hideOffline);
      } else {
        groups = User.getInstance().getGroupsNoneWithOfflineOption(hideOffline);
      }

      if (groups == null) {
        return Collections.emptyList();
      }
      
      //first filter groups
      List<GroupDataSource> visibleGroups = new ArrayList<GroupDataSource>();
      for (GroupDataSource group : groups) {
        if (onlyGroups.isEmpty() || onlyGroups.contains(group.getName())) {
          visibleGroups.add(group);
        }
      }
      
      //then filter accounts
      
      if (!onlyAccounts.isEmpty()) {
        List<GroupDataSource> newAccountGroups = new ArrayList<GroupDataSource>();
        for (GroupDataSource group : visibleGroups) {
          // New groups are filled rather than removing buddies from the User's groups. For
          // example, with onlyAccounts [k1] and a group holding buddies under k1 and k2, only the
          // k1 buddy is copied, and a group with no match is dropped.
          Group newAccountGroup = new Group(group.getName(), group.isVirtual());

          List<BuddyAccount> accounts = group.getAllBuddies();
          for (BuddyAccount buddy : accounts) {
            // Matches on the key of the user account the buddy belongs to, so listing one key
            // keeps every buddy of that account.
            if (onlyAccounts.contains(buddy.getUserAccount().getKey())) {
              newAccountGroup.addBuddyAccount(buddy);
            }
          }
          
          if (newAccountGroup.getBuddyCount() > 0) {
            newAccountGroups.add(newAccountGroup);
          }        
        }
        visibleGroups = newAccountGroups;  
      }
      
      
      return visibleGroups;
    }

    public String getTitle() {
      return "Specific Buddies";
    }	  
	}
	
	public static class AllBuddiesDataSource implements BuddyListDataSource {
	  
	  /**
	   * When set through the constructor it is returned as is and both flags are ignored; left
	   * null, the User lists are read again on each call.
	   */
	  List<GroupDataSource> data;
	  
	  public AllBuddiesDataSource() {
	  }
	  
	  public AllBuddiesDataSource(List<GroupDataSource> data) {
	    this.data = data;
	  }
	  
    public List<GroupDataSource> getGroupsForBuddyListGrouped(boolean useGroups, boolean hideOffline) {
      if (data != null) {
        return data;
      } else {
        User user = User.getInstance();
        List<GroupDataSource> groups;
        
        if (useGroups && User.getInstance().hasGroups()) {
          groups = user.getGroupsByGroupWithOfflineOption(hideOffline);
        } else {
          groups = user.getGroupsNoneWithOfflineOption(hideOffline);
        }
        return groups == null ? Collections.<GroupDataSource>emptyList() : groups;
      }
    }

    public String getTitle() {
      return ResourceUtils.getString(R.string.all_buddies);
    }
	  
	}
	
  public String getTitle();
	
	public List<GroupDataSource> getGroupsForBuddyListGrouped(boolean useGroups, boolean hideOffline);
}
