/*
 * Wraps one buddy account as a notification message whose text fills the localized
 * buddy_came_online format with the buddy's display value, while the title is null and the badge
 * count is zero.
 */
package com.pelroria.im;

import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.util.ResourceUtils;

public class BuddyPounceMessage implements NotificationMessage
{
	
	private BuddyAccount buddy;
	
	public BuddyPounceMessage(BuddyAccount buddy)
	{
		this.buddy = buddy;
	}
	
	public BuddyAccount getBuddy()
	{
		return buddy;
	}
	
	public String getTitle()
	{
		return null;
	}
	
	public CharSequence getText()
	{
		// The resource string is the format pattern and the display value is its single argument,
		// so the pattern needs a placeholder for it to appear.
		return String.format(ResourceUtils.getString(R.string.buddy_came_online), buddy.getDisplay());
	}
	
	public int getBadgeCount()
	{
		return 0;
	}
	
}
