package com.pelroria.im;

/**
 * Interface receives notifications posted through the NotificationCenter.
 *
 *
 */
public interface Notifiable
{
    /**
     * Enumeration class of notification types.
     *
     */
    public enum Type
    {
    	ACCOUNT_STATUS_CHANGED,
    	ACCOUNT_ICON_CHANGED,            
        ACCOUNT_DATA_CHANGED,
        BUDDY_STATE_CHANGE,
        BUDDY_ICON_CHANGE,
        CUSTOM_STATUSES_CHANGED,
        SETTINGS_CHANGED,            
        THEME_CHANGED,              
        NOTIFICATION_SERVER_CONNECTION_STATE,
        NOTIFICATION_SERVER_HEARTBEAT,
        CHAT_MESSAGE_POSTED,
        NOTIFICATION_CHAT_MESSAGE_OUTGOING_STATE_CHANGE,
        NOTIFICATION_CHAT_MESSAGE_SEND_ERROR,
		NOTIFICATION_CHAT_COUNT_CHANGE, // unique number per message count change
		CHAT_UNREAD_MESSAGE_COUNT_CHANGE, // total number of messages in all chats that are unread
		AD_CONFIG_CHANGED,    // when the ad config changes          
		NOTIFICATION_LOG_UPDATED,
		FILE_TRANSFER_STATE_CHANGE,
		NOTIFICATION_ASYNC_CALL_ERROR,
		NOTIFICATION_SETSTATUS_ERROR,
		CHAT_ROOM_STATE_CHANGE,
		CHAT_ROOM_EVENT,
		NOTIFICATION_CHAT_ROOM_JOINED,
		NOTIFICATION_LICENSE_KEY_RECEIVED,
		NOTIFICATION_APP_CAME_FOREGROUND,
		NOTIFICATION_APP_WENT_BACKGROUND,
		NOTIFICATION_DATA_COVERAGE_CHANGED,
		NOTIFICATION_APP_WENT_TO_SLEEP,
		NOTIFICATION_REGISTERED_C2DM,
		NOTIFICATION_UNREGISTERED_C2DM,
		NOTIFICATION_ADS_UPDATED,
		NOTIFICATION_IMAGE_LOADED // notify when an image completes loading
    }

    /**
     * Notification has been received.
     * @param notification The notification received.
     */
    public void notificationReceived(IncomingNotification notification);
	
}
