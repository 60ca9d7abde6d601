/*
 * Models one contact on a user account: its identity (a lowercased username tied to the owning
 * UserAccount), its presence as a list of Resources, its groups, its subscription state and a map
 * of string properties. Presence queries such as getMode and getStatusMessage go through
 * getHighestPriorityResource, which caches its pick. Every method here that replaces or adds
 * resources calls resourcesUpdated to drop that cache. updateState copies another instance's state
 * into this one, and writeExternal/readExternal persist the fields as one name-to-value HashMap,
 * with the owning account stored by key and looked up again on read.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;

import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Equality and hashing use only the owning account and the lowercased username, so two instances
 * for the same contact compare equal whatever their presence state.
 */
public class BuddyAccount implements Account, Externalizable {

  final static String LOG_TAG = "BuddyAccount";
  private static final long serialVersionUID = 1L;

  public final static String TYPE_TO = "to";
  public final static String TYPE_FROM = "from";
  public final static String TYPE_NONE = "none";
  public final static String TYPE_BOTH = "both";

  public final static String PENDING_SUBSCRIBE = "subscribe";
  public final static String PENDING_UNSUBSCRIBE = "unsubscribe";

  private boolean online, blocked;
  private boolean nonBuddy;
  String username;
  UserAccount userAccount;
  private String nickname;
  private String subscription;
  private String pending;
  private ArrayList<String> groups;
  /**
   * Starts as an empty list, but setOffline and setAvailableIfOfflineNonBuddyForChat set it to
   * null, so every reader checks for null first.
   */
  private List<Resource> resources = new ArrayList<Resource>(1);
  private ConcurrentHashMap<String, String> extendedProperties;
  private String iconHash;
  private long iconLastUpdated;
  private int pounce;
  private long fb_icon_updated;

  /**
   * Lazily computed by getHighestPriorityResource and cleared by resourcesUpdated; any direct
   * change to the resources list must be followed by resourcesUpdated or this goes stale.
   */
  Resource highestPriorityResource;

  /**
   * Holds the username in its original case and feeds getKey; readExternal restores it through
   * setUsername.
   */
  transient String userKey;
  /**
   * Built once by getIconCacheKey and never reset, even when setUsername changes the name.
   */
  String cacheKey;
  transient String key;

  public BuddyAccount() {}

  public BuddyAccount(final UserAccount userAccount, String username2) {
    this.userAccount = userAccount;
    setUsername(username2);
  }

  /**
   * Matches names ignoring case and returns the first match; a null or empty list gives null.
   */
  public Resource resourceByName(String item) {
    if (resources == null || resources.size() == 0) {
      return null;
    }

    Resource c;
    for (Iterator i=resources.iterator();i.hasNext();) {
      c = (Resource)i.next();
      if (c.getName().equalsIgnoreCase(item)) {
        return c;
      }
    }

    return null;
  }

  public String getUsername() {
    return username;
  }

  public boolean hasPounce() {
    return pounce > 0;
  }

  public void setPounce(int pounce) {
    this.pounce = pounce;
  }

  public int getPounce() {
    return pounce;
  }

  public boolean isMyself() {
    return username.equalsIgnoreCase(userAccount.getUsername());
  }

  /**
   * The lowercased copy drives equals and hashCode, while userKey keeps the given case. Clearing
   * key makes getKey rebuild it. A null name throws NullPointerException from toLowerCase.
   */
  public void setUsername(String userName) {
    this.username = userName.toLowerCase();
    userKey = userName;
    key = null;
  }

  /**
   * Built from the owning account's service: a username without "@" gets that service's fixed
   * domain appended, a username starting with "+" on the last listed service gets none, and an
   * unlisted service yields null.
   */
  public String getEmailFromUsername() 
  {
    String email=null;
    String service = userAccount.getService();
    
    if ("msn".equals(service))
      email = username;
    else if ("yahoo".equals(service))
      email = username.contains("@")?username:username + "@yahoo.com"; 
    else if ("gtalk".equals(service))
      email = username.contains("@")?username:username + "@gmail.com";
    else if ("aim".equals(service) && !username.startsWith("+"))
      email = username + "@aol.com";
    
    return email;
  }

  public void setNickname(String name) {
    nickname = name;
  }

  /**
   * Nulling resources first means doAddResource creates a fresh list. The buddy ends with exactly
   * one resource, with an empty name and available mode, and the cached pick is cleared.
   */
  public void setAvailableIfOfflineNonBuddyForChat() {
    if (isNonBuddy() && !isOnline()) {
      resources = null;
      setOnline(true);
      addResource("", Mode.MODE_AVAILABLE);
    }
  }

  public void setOnline(boolean online) {
    this.online = online;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  public String getUsernameForDisplay() {
    return getService().equals("fbim") ? nickname : username;
  }

  /**
   * Unlike getDisplay, a nickname of only spaces counts as empty here, so the username is shown
   * instead.
   */
  public  String getDisplayName() {
    return TextUtils.isEmptyTrimmed(nickname) ? username : nickname; 
  }

  /**
   * Built once and cached until setUsername clears it. For example, account key "Acct" and userKey
   * "Bob" give "acct|bob".
   */
  public String getKey() {
    if (TextUtils.isEmpty(key)) {
      key = (userAccount.getKey() + "|" + userKey).toLowerCase();
    }
    return key;
  }

  public String getService() {
    return userAccount != null ? userAccount.getService() : null;
  }

  public String getNickname() {
    return nickname;
  }

  public String getIconHash() {
    return iconHash;
  }

  public void setIconHash(String hash) {
    this.iconHash = hash;
  }

  /**
   * For "fbim" accounts the status property in the extended map wins. Otherwise a message comes
   * only from the top resource, and only while the online flag is set.
   */
  public String getStatusMessage () {
    if (userAccount != null && getService().equals("fbim") && extendedProperties != null) {
      String current = extendedProperties.get("facebookStatus");
      if (current != null) {
        return current;
      }
    }

    if (online) {
      Resource resource = getHighestPriorityResource();

      if (resource != null) {
        return resource.getStatusMessage();
      }  
    }
    return null;
  }

  /**
   * A higher priority wins; on equal priority the higher mode value wins, and on a full tie the
   * earlier entry stays. For example, A (priority 5, mode 1) and B (priority 5, mode 3) pick B.
   */
  public Resource getHighestPriorityResource() {
    if (resources == null || resources.size() == 0) {
      return null;
    } else {
      if (highestPriorityResource == null) {
        Resource candidate = null;
        for (Resource r : resources) {
          if (candidate == null ||  
              r.getPriority() > candidate.getPriority() ||
              (r.getPriority() == candidate.getPriority() &&
              r.getMode().getMode() > candidate.getMode().getMode()))
          {
            candidate = r;
          }
        }
        highestPriorityResource = candidate;
      }
      return highestPriorityResource;
    }
  }

  public Resource addResource(String name, Mode mode) {
    Resource r = new Resource(name, mode);
    return doAddResource(r);
  }

  public Resource addResource(String name, Mode mode, String statusMessage, int priority) {
    Resource r = new Resource(name, mode, statusMessage, priority);
    return doAddResource(r);
  }

  /**
   * Recreates the list if setOffline nulled it, and clears the cached pick so the new resource can
   * be chosen.
   */
  private Resource doAddResource(Resource r) {
    if (resources == null) {
      resources = new ArrayList<Resource>(1);
    }
    resources.add(r);
    resourcesUpdated();
    return r;
  }

  /**
   * Allows the same group twice; setGroup instead replaces every group with one.
   */
  public void addGroup(String group) {
    if (groups == null) {
      groups = new ArrayList<String>(1);
    }
    groups.add(group);
  }

  public void setGroup(String group) {
    if (groups == null) {
      groups = new ArrayList<String>(1);
    } else {
      groups.clear();
    }
    groups.add(group);
  }

  public ArrayList<String> getGroups() {
    return groups;
  }

  public String getGroup() {
    if (groups != null && !groups.isEmpty()) {
      return groups.get(0);
    } else {
      return null;
    }
  }

  /**
   * Must be called after any change to the resources list made from outside, such as through the
   * list returned by getResources.
   */
  public void resourcesUpdated() {
    highestPriorityResource = null;
  }

  /**
   * Only a null or empty nickname falls back to the username; whitespace is kept.
   */
  public String getDisplay() {
    return TextUtils.isEmpty(nickname) ? username : nickname;
  }

  public boolean isOnline() {
    return online;
  }

  public boolean isIdle() {
    return TextUtils.isNotEmpty(getProperty("idle"));
  }

  public boolean isMobile() {
    // Boolean.valueOf is true only for "true" in any case, and false for null. An XMPP username
    // holding the SMS gateway domain also counts as mobile.
    return Boolean.valueOf(getProperty("mobile")) || 
        (isXMPP() && (username!=null) && (username.toLowerCase().indexOf("@sms.talk.google.com")>=0));
  }

  public void setMobile() {
    setProperty("mobile", "true");
  }

  public boolean isBlocked() {
    return blocked;
  }

  public boolean isXMPP() {
    return userAccount.isXMPP();
  }

  public boolean isJabber() {
    return userAccount.isJabber();
  }

  public boolean isAIM() {
    return userAccount.isAIM();
  }

  public boolean isFBIM() {
    return userAccount.isFBIM();
  }

  public boolean isAddressBookObject() {
    return false;
  }

  /**
   * Reports offline whenever the online flag is clear or no resource exists, even if resources
   * remain listed.
   */
  public Mode getMode() {
    if (online) {
      Resource r = getHighestPriorityResource();
      if (r != null) {
        return r.getMode();
      }
    }
    return Mode.MODE_OFFLINE;
  }

  /**
   * When the loader returns null, the hash becomes NO_ICON_HASH so later calls skip loading until
   * setIconHash or facbookIconUpdated changes it.
   */
  public Bitmap iconForDisplay() {
    Bitmap icon = null;
    if (!NO_ICON_HASH.equals(iconHash)) {
      icon = ExternalImage.getBitmapIconForBuddy(this);

      if (icon == null) {
        iconHash = NO_ICON_HASH;
      }
    }
    return icon;
  }

  public String getIconCacheKey() {
    if (cacheKey == null) {
      // For example, service "svc" and username "bob" give "img.svc.bob"; FBIM accounts use the
      // UID parsed from the handle instead of the username.
      cacheKey = new StringBuilder().append("img.").append(getService()).append(".").append(isFBIM() ? FacebookUtils.parseFacebookUIDFromHandle(getUsername()) : getUsername()).toString();
    }
    return cacheKey;
  }

  /**
   * Nulling the hash lets iconForDisplay try loading again.
   */
  public void facbookIconUpdated() {
    fb_icon_updated = System.currentTimeMillis();
    iconHash = null;
  }

  public boolean facebookIconNeedsUpdate() {
    // fb_icon_updated starts at zero and is not persisted, so after a restore every FBIM buddy
    // reports that it needs an update.
    return isFBIM() && System.currentTimeMillis() > (fb_icon_updated + StoredImage.DEFAULT_EXPIRATION_TIME);
  }

  public UserAccount getUserAccount() {
    return userAccount;
  }

  public String getProperty(String key) {
    return extendedProperties == null ? null : extendedProperties.get(key);
  }

  public void removeExtendedProperty(String key) {
    if (extendedProperties != null) {
      extendedProperties.remove(key);
    }
  }

  public String getIdleDurationDisplay() {
    String idle = getProperty("idle");
    // The stored idle value is parsed as an int before formatting.
    return idle == null ? null : Util.formatDuration(Util.toInt(idle));
  }

  public String getOnlineDuration() {
    String onSinceTS = getProperty("onSince");
    long onSince= 0;
    if (onSinceTS != null) {
      onSince = Util.toLong(onSinceTS);
    }
    String duration;
    if (onSince > 0) {
      // Elapsed milliseconds divided by 60000 gives minutes; a login 90 minutes ago gives
      // 5,400,000 ms, which becomes 90. A missing or non-positive timestamp gives null.
      duration = Util.formatDuration((int)((System.currentTimeMillis() - onSince)/60000));
    } else {
      duration = null;
    }
    return duration;
  }

  public void setSubscription(String subscription) {
    this.subscription = subscription;
  }

  public void setPending(String pending2) {
    this.pending = pending2;
  }

  public void setProperty(String key, String value) {
    if (extendedProperties == null) {
      extendedProperties = new ConcurrentHashMap<String, String>();
    }
    extendedProperties.put(key, value);
  }

  public void setNonBuddy(boolean isNonBuddy) {
    nonBuddy = isNonBuddy;
  }

  /**
   * Dropping resources together with the cache makes getMode report offline and
   * getHighestPriorityResource return null.
   */
  public void setOffline() {
    setOnline(false);
    resources = null;
    resourcesUpdated();
  }

  public boolean isNonBuddy() {
    return nonBuddy;
  }

  public boolean hasGroupNamed(String groupName) {
    return groups != null && groups.contains(groupName);
  }

  public int getGroupCount() {
    return groups == null ? 0 : groups.size();
  }

  public void setGroups(ArrayList<String> groups) {
    this.groups = groups;
  }

  public void setResources(List<Resource> resources2) {
    this.resources = resources2;
    resourcesUpdated();
  }

  public void setExtendedProperties(ConcurrentHashMap<String, String> props) {
    this.extendedProperties = props;
  }

  public void updateState(BuddyAccount buddyAccount) {
    // A mismatch is only logged; the copy below still runs.
    if (!equals(buddyAccount)) {
      if (Log.infoEnabled())
      Log.i(LOG_TAG, "\\n\\nERROR!!!!!\\ntrying to set update state with invalid buddyAccount match, expected: " + getKey() + " actual " +
          buddyAccount.getKey() + "\\n\\n");
    }

    this.setNonBuddy(buddyAccount.isNonBuddy());
    this.setNickname(buddyAccount.getNickname());
    this.setOnline(buddyAccount.isOnline());
    this.setBlocked(buddyAccount.isBlocked());
    this.setSubscription(buddyAccount.getSubscription());
    this.setPending(buddyAccount.getPending());
    // For FBIM with an existing map, incoming properties are merged, so keys missing from the
    // other instance survive; otherwise this buddy takes the other's map reference.
    if (isFBIM() && extendedProperties != null) {
      ConcurrentHashMap<String, String> props = buddyAccount.getExtendedProperties();
      if (props != null && props.size() > 0) {
        extendedProperties.putAll(buddyAccount.getExtendedProperties());  
      }
    } else {
      this.setExtendedProperties(buddyAccount.getExtendedProperties());
    }
    // The list and groups are shared by reference with the other instance. Each resource is
    // re-pointed at this buddy, then the cached pick is cleared.
    resources = buddyAccount.getResources();
    if (resources != null) {
      for (Resource r : resources) {
        r.movedToNewBuddyAccountInstance(this);
      }
      resourcesUpdated();
    } 
    groups = buddyAccount.getGroups();    
  }

  public String getSubscription() {
    return subscription;
  }

  public String getPending() {
    return pending;
  }

  public boolean isSubscribePending() {
    return PENDING_SUBSCRIBE.equals(pending);
  }

  public boolean isUnsubscribePending() {
    return PENDING_UNSUBSCRIBE.equals(pending);
  }

  /**
   * "both" and "to" count as subscribed and "none" and "from" as unsubscribed; a null subscription
   * is neither, so isUnauthorized is true for it on XMPP.
   */
  public boolean isSubscribed() {
    return TYPE_BOTH.equals(subscription) || TYPE_TO.equals(subscription);
  }

  public boolean isUnsubscribed() {
    return TYPE_NONE.equals(subscription) || TYPE_FROM.equals(subscription);
  }

  public boolean isUnauthorized() {
    return isXMPP() && !isSubscribed();
  }

  public boolean hasExtendedProperties() {
    return extendedProperties != null;
  }

  public ConcurrentHashMap<String, String> getExtendedProperties() {
    return extendedProperties;
  }

  public List<Resource> getResources() {
    return resources;
  }

  public String toString() {
    return "BuddyAccount{" +
        "userAccount='" + (userAccount != null ? userAccount.getKey() : "") + '\'' +
        ", username='" + username + '\'' +
        ", userKey='" + userKey + '\'' +
        ", nickname='" + nickname + '\'' +
        ", online=" + online +
        ", blocked=" + blocked +
        ", nonBuddy=" + nonBuddy +
        ", subscription='" + subscription + '\'' +
        ", pending='" + pending + '\'' +
        ", resources=" + (resources == null ? "" : resources.size()) +
        ", groups=" + (groups == null ? "" : groups.size()) +
        ", extendedProperties=" + (extendedProperties == null ? "" : extendedProperties.size()) +
        ", iconHash='" + iconHash + '\'' +
        ", iconLastUpdated=" + iconLastUpdated +
        ", pounce=" + pounce +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BuddyAccount that = (BuddyAccount) o;

    if (userAccount != null ? !userAccount.equals(that.userAccount) : that.userAccount != null) return false;
    // username is already lowercased, so this comparison ignores the case the name arrived in.
    return !(username != null ? !username.equals(that.username) : that.username != null);

  }

  @Override
  public int hashCode() {
    int result = userAccount != null ? userAccount.hashCode() : 0;
    result = 31 * result + (username != null ? username.hashCode() : 0);
    return result;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    try {
      // Pounce, fb_icon_updated and the cache keys are not written, so they reset after
      // readExternal. userAccount must be set, or getKey throws.
      HashMap<String, Object> nameValuePairs = new HashMap<String, Object>(10);

      TextUtils.putStringInHashMap("userAccount", userAccount.getKey(), nameValuePairs);
      TextUtils.putStringInHashMap("username", username, nameValuePairs);
      TextUtils.putStringInHashMap("nickName", nickname, nameValuePairs);
      nameValuePairs.put("online", Boolean.valueOf(online));
      nameValuePairs.put("blocked", Boolean.valueOf(blocked));
      TextUtils.putStringInHashMap("subscription", subscription, nameValuePairs);
      TextUtils.putStringInHashMap("pending", pending, nameValuePairs);
      nameValuePairs.put("groups", groups);
      nameValuePairs.put("properties", extendedProperties);
      nameValuePairs.put("resources", resources);
      nameValuePairs.put("nonBuddy", Boolean.valueOf(nonBuddy));

      TextUtils.putObjectInHashMap("iconLastUpdated", iconLastUpdated, nameValuePairs);
      TextUtils.putStringInHashMap("iconHash", iconHash, nameValuePairs);

      out.writeObject(nameValuePairs);
    }
    catch (OutOfMemoryError e) {
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Keys must match writeExternal exactly, including "nickName". The online, blocked and
    // nonBuddy entries are unboxed, so a map without them throws NullPointerException.
    HashMap<String, Object> nameValuePairs = (HashMap<String, Object>)in.readObject();

    // Resolves the owning account by its stored key through the User singleton, which must be
    // ready before any buddy is read.
    userAccount = User.getInstance().getOrCreateAccount((String)nameValuePairs.get("userAccount"));
    setUsername((String)nameValuePairs.get("username"));
    this.nickname = (String)nameValuePairs.get("nickName");
    this.online = ((Boolean)nameValuePairs.get("online")).booleanValue();
    this.blocked = ((Boolean)nameValuePairs.get("blocked")).booleanValue();
    this.subscription = (String)nameValuePairs.get("subscription");
    this.pending = (String)nameValuePairs.get("pending");
    this.groups = (ArrayList<String>)nameValuePairs.get("groups");
    Map<String, String> ep = (Map<String, String>)nameValuePairs.get("properties");
    // Always builds a fresh concurrent map, so extendedProperties is never null after a read even
    // when none were stored.
    extendedProperties = new ConcurrentHashMap<String, String>();
    if (ep != null) {
      extendedProperties.putAll(ep);
    }
    resources = (ArrayList<Resource>)nameValuePairs.get("resources");
    this.nonBuddy = ((Boolean)nameValuePairs.get("nonBuddy")).booleanValue();

    // The icon fields are optional in the stored map; when absent, the defaults stay.
    if (nameValuePairs.containsKey("iconHash")) {
      this.iconHash = (String)nameValuePairs.get("iconHash");
    }
    if (nameValuePairs.containsKey("iconLastUpdated")) {
      this.iconLastUpdated = (Long)nameValuePairs.get("iconLastUpdated");
    }
  }
}
