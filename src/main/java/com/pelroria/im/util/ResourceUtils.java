/*
 * Maps presence modes and accounts to drawable resource ids, picking the colored-shape variant
 * when Preferences.showColoredShapes() is on, and loads strings, dimensions, colors, drawables and
 * bitmaps through one Resources object. The Account overload first checks for the mobile and idle
 * icons, then falls back to the Mode switch. The drawable and bitmap helpers call
 * getModeIconResource and then getDrawableForResource, so every icon path ends in the same
 * BitmapDrawable cast.
 */
package com.pelroria.im.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.preference.Preferences;

public class ResourceUtils {
	private final static String LOG_TAG="ResourceUtils";
	
	/**
	 * Read once, when the class loads, so PelroriaIM.getInstance() must already return the running
	 * application before any member of this class is first used.
	 */
	static Resources res=PelroriaIM.getInstance().getApplicationContext().getResources();
	
	public static String getString(int resourceId) {
		return res.getString(resourceId);
	}
	
	public static int getModeIconResource(Mode accountMode)
	{
		boolean showColoredShapes=Preferences.showColoredShapes();
		
		// Each case sets the icon from the same preference read, so a single icon set is used for
		// the whole call.
		int iconResource;
		switch (accountMode)
		{
		case MODE_OFFLINE:
			iconResource = (showColoredShapes ? R.drawable.mode_offline_cb : R.drawable.mode_offline);
			break;
		case MODE_INVISIBLE:
			iconResource = (showColoredShapes ? R.drawable.mode_invisible_cb : R.drawable.mode_invisible);
			break;
		case MODE_EXTENDED_AWAY:
			iconResource = (showColoredShapes ? R.drawable.mode_xa_cb : R.drawable.mode_xa);
			break;
		case MODE_AWAY:
			iconResource = (showColoredShapes ? R.drawable.mode_away_cb : R.drawable.mode_away);
			break;
		case MODE_AVAILABLE:
			iconResource = (showColoredShapes ? R.drawable.mode_available_cb : R.drawable.mode_available);
			break;
		case MODE_IN_CHAT:
			iconResource = (showColoredShapes ?R.drawable.mode_chat_cb :R.drawable.mode_chat);
			break;
		case MODE_BUSY:
			iconResource = (showColoredShapes ? R.drawable.mode_dnd_cb : R.drawable.mode_dnd);
			break;
		// Any mode that has no case of its own gets the offline icon.
		default:
			iconResource = (showColoredShapes ? R.drawable.mode_offline_cb : R.drawable.mode_offline);
			break;
		}
		return iconResource;
	}
	public static int getModeIconResource(Account acc)
	{
		// Stays offline when acc is null. The mobile check wins over any mode, and an idle account
		// shows the idle icon only while its mode is MODE_AVAILABLE.
		Mode m = Mode.MODE_OFFLINE;
		if (null != acc)
		{
			if(acc.isMobile()){
				return Preferences.showColoredShapes() ? R.drawable.mode_mobile_cb : R.drawable.mode_mobile;
			}else{
				if(acc.getMode() == Mode.MODE_AVAILABLE && acc.isIdle()){
					return Preferences.showColoredShapes() ? R.drawable.mode_idle_cb : R.drawable.mode_idle;
				}else{
					m = acc.getMode();
				}
			}
		}
		return getModeIconResource(m);
	}
	
	public static int NO_ICON_RESOURCE = R.drawable.icon_no_icon;
	public static int GROUP_CHAT_RESOURCE = R.drawable.icon_group_chat;
	public static Drawable getModeIconDrawable(Mode accountMode)
	{
		int iconResource = getModeIconResource(accountMode);

		return getDrawableForResource(iconResource);
	}

	public static Drawable getModeIconDrawable(Account acc) {
		int iconResource = getModeIconResource(acc);

		return getDrawableForResource(iconResource);
	}

	public static Bitmap getEmptyIconBitmap()
	{
		return getBitmapForResource(NO_ICON_RESOURCE);
	}
	
	public static Bitmap getGroupChatIconBitmap()
	{
		return getBitmapForResource(R.drawable.icon_group_chat);
	}
	
	public static ColorStateList getColorStateListFromResource(int resource)
	{
		ColorStateList list = null;
		
		try
		{
			// Looks up the Resources again instead of using the cached field. Any parse or lookup
			// exception is logged, and the method then returns null.
			Resources res = PelroriaIM.getInstance().getResources();
			XmlResourceParser xpp = res.getXml(resource);		
			list = ColorStateList.createFromXml(res, xpp);
		}
		catch(Exception ex)
		{
			if (Log.errorEnabled())
				Log.e(LOG_TAG, ex.getMessage());
		}
		
		return list;
	}
		
	public static Bitmap getBitmapForResource(int resource)
	{
		BitmapDrawable bd = getDrawableForResource(resource);
		
		// A null drawable gives a null bitmap rather than a NullPointerException.
		return (bd == null ? null : bd.getBitmap());
	}
	
	public static BitmapDrawable getDrawableForResource(int resource)
	{
		// The resource must resolve to a BitmapDrawable. Any other drawable type, such as a shape
		// or vector, throws ClassCastException here.
		BitmapDrawable bd = (BitmapDrawable)res.getDrawable(resource);
		
		return bd;
	}
	
	public static String getStatusMessageOrMode(UserAccount account)
	{
		// Only a null or zero-length message falls back to the mode's display name. A message of
		// only spaces is returned as it is, because isEmpty does not trim.
		return (TextUtils.isEmpty(account.getStatusMessage()) ? Mode.displayName(account.getMode()) : account.getStatusMessage());
	}
	
	public static int getDimen(int resourceId) {
		// Converts the dimension to whole pixels, rounding to an integer size.
		return res.getDimensionPixelSize(resourceId);
	}
	
	public static int getColor(int resourceId) {
		return res.getColor(resourceId);
	}
}
