/*
 * Content of a notification: title, text and badge count.
 */
package com.pelroria.im;

public interface NotificationMessage
{
	String getTitle();
	
	CharSequence getText();
	
	int getBadgeCount();
}
