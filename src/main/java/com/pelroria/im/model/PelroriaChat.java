/*
 * Describes a one-to-one or group chat as the UI reads it, exposing its identity and title, its
 * owning and peer accounts, a display mode and icon, and its message and unread counts.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;

public interface PelroriaChat {

  String getService();

  String getRoomDisplay();

  String getTitle();

  Bitmap iconForDisplay();

  InstantMessage getLatestUnreadMessage();

  Mode getModeForDisplay();

  boolean isGroupChat();

  boolean isP2PChat();

  Account getPeerAccount();

  public String getChatKey();

  public UserAccount getUserAccount();

  public InstantMessage getLastMessageFromBuddy();

  public int getUnreadMessageCount();

  public int getMessageCount();

  public long getLastUpdatedTime();

}
