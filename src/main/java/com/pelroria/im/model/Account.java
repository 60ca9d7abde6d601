/*
 * Defines the read-only view of an account that the model and UI share: identity, presence,
 * display text, icon and service-type flags. Because it extends ContextMenuInfo, an account can be
 * handed over as the info object for a context menu.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;
import android.view.ContextMenu;

import com.android.vending.licensing.util.Base64;

public interface Account extends ContextMenu.ContextMenuInfo {

  byte[] noIconHash = {0x02, 0x01, (byte)0xD2, 0x04, 0x72};
  /**
   * Base64 form of the fixed bytes above, computed once when the interface is initialized.
   */
  String NO_ICON_HASH = Base64.encode(noIconHash);

  String getUsername();

  boolean isOnline();

  boolean isIdle();

  boolean isMobile();

  String getNickname();

  String getDisplay();

  boolean isBlocked();

  Bitmap iconForDisplay();

  boolean isXMPP();

  boolean isFBIM();

  boolean isAddressBookObject();

  Mode getMode();

  String getService();

  String getStatusMessage();

  public String getKey();

  public String getUsernameForDisplay();

  public boolean isJabber();

  public String getIconCacheKey();

  public boolean isAIM();
}
