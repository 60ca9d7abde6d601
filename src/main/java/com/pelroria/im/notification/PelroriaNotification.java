package com.pelroria.im.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.BuddyPounceMessage;
import com.pelroria.im.Constants;
import com.pelroria.im.NotificationMessage;
import com.pelroria.im.PushMessage;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.User;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

/**
 * This class manages possible notification states and creates a system notification for the Pelroria IM application.
 * The logic is as follows:
 * <p/>
 * * If Application is active or the server is not yet initialized, don't show any notification.
 * * Otherwise a notification is shown if the number of new messages > 0 (non-persistent notifications)
 * or if the user is logged in (persistent notifications).
 * <p/>
 * The notification text can be:
 * <p/>
 * * Pelroria IM status (current presence, the same one from overall menu)
 * * Incoming message text
 * * Reconnecting..
 * <p/>
 * The ticker text can be one of the following:
 * <p/>
 * * "New message" with sender info
 * * Pelroria IM status string
 * <p/>
 * Sound, vibration and light are only used when the notification was fired for a message.
 */
public class PelroriaNotification implements Constants {

    static int PELRORIA_NOTIFICATION_PERMENANT_WITH_BADGE = 1;
    static int PELRORIA_NOTIFICATION_PERMENANT_WITHOUT_BADGE = 2;
    static int PELRORIA_NOTIFICATION_TEMPORARY_ID = 3;

    // this is the last fired one (if any), used for avoiding duplicate firing
    protected static PelroriaNotification lastNotification;

    protected String message;
    protected NotificationMessage messageObj;
    protected boolean persistent;
    protected int badgeCount;
    protected boolean loggedIn;
    protected boolean reconnecting;
    protected boolean background;
    protected boolean backgroundPush;
    protected PendingIntent pendingIntent;

    protected Bitmap bitmap;
    protected String ticker;
    protected String title;
    protected boolean hasUnread;
    protected boolean silent;


    public static PelroriaNotification checkFireInBackground() {
        return checkFire(null);
    }

    public static PelroriaNotification checkFireNotification(NotificationMessage message) {
        if (Log.debugEnabled())
            Log.d("PelroriaNotification", "checkFireNotification, IM? " + (message instanceof InstantMessage)
                    + ", PUSH? " + (message instanceof PushMessage));

        return checkFire(message);
    }

    private static PelroriaNotification checkFire(NotificationMessage message) {
        if (PelroriaIM.getInstance().isActive() || Server.getInstance() == null)
            return null;


        boolean preferPersistent = Preferences.areNotificationsPersistent();
        int badgeCount = (message == null) ? User.getInstance().getTotalUnreadChatMessageCount() : message.getBadgeCount();

        // if these notifications are not persistent and badge == 0, no notification must be created
        boolean conditionToFire = preferPersistent || badgeCount > 0;

        // if these notifications are persistent, then only when we are connected can be create a notification
        conditionToFire = conditionToFire && (!preferPersistent || Server.getInstance().isLoggedIn());


        PelroriaNotification pelroriaNotification = null;

        if (conditionToFire) {
            pelroriaNotification = new PelroriaNotification();
            pelroriaNotification.persistent = preferPersistent;
            pelroriaNotification.messageObj = message;
            pelroriaNotification.badgeCount = badgeCount;
            pelroriaNotification.background = PelroriaIM.getInstance().isInactiveFlag();
            pelroriaNotification.backgroundPush = PelroriaIM.getInstance().isSleeping();
            pelroriaNotification.loggedIn = Server.getInstance().isLoggedIn();
            pelroriaNotification.reconnecting = Server.getInstance().isReconnecting();
            pelroriaNotification.hasUnread = badgeCount > 0;
            pelroriaNotification.silent = (message == null) ? true : false;

            // no message was passed in: reuse the last notification message if the badge count is unchanged
            if (message == null && lastNotification != null && lastNotification.messageObj != null &&
                    lastNotification.badgeCount == pelroriaNotification.badgeCount)
                pelroriaNotification.messageObj = lastNotification.messageObj;

            // message contents and intent are set first,
            // then the notification object is created with message and intent data
            pelroriaNotification.setMessages();
            pelroriaNotification.setIntent();

            if (lastNotification != null && lastNotification.equals(pelroriaNotification)) {
                if (Log.debugEnabled())
                    Log.d("PelroriaNotification", "notification already fired, ignoring...");
                pelroriaNotification = null;
            } else {
                Notification notification;
                if (Util.isOS4orHigher()) {
                    notification = DeviceNotification.createNotification(pelroriaNotification);
                } else {
                    notification = DeviceNotificationGingerbread.createNotification(pelroriaNotification);
                }

                NotificationManager nm = (NotificationManager) PelroriaIM.getInstance()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // cancel any previously fired notification before showing the new one
                nm.cancelAll();

                if (pelroriaNotification.persistent) {
                    nm.notify(pelroriaNotification.badgeCount > 0 ? (int) PELRORIA_NOTIFICATION_PERMENANT_WITH_BADGE
                            : (int) PELRORIA_NOTIFICATION_PERMENANT_WITHOUT_BADGE, notification);
                } else {
                    if (pelroriaNotification.badgeCount > 0) {
                        nm.notify((int) PELRORIA_NOTIFICATION_TEMPORARY_ID, notification);
                    }
                }

                lastNotification = pelroriaNotification;
            }
        } else {
            checkCancelNotification();
        }

        return pelroriaNotification;
    }


    /**
     * Clears all notifications if one was fired before.
     */
    public static void checkCancelNotification() {
        if (Log.debugEnabled())
            Log.d("PelroriaNotification", "checkCancel, lastNotification=" + lastNotification);

        if (lastNotification != null) {
            NotificationManager notificationManager =
                    (NotificationManager) PelroriaIM.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            lastNotification = null;
        }
    }

    /**
     * Notification click opens the home screen, either on a chat or on the tab matching the current state.
     */
    private void setIntent() {
        Intent intent = new Intent(PelroriaIM.getInstance(), HomeActivity.class);
        int tab = 1;
        if (this.messageObj instanceof BuddyPounceMessage) {
            Chat chat = User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(((BuddyPounceMessage) messageObj).getBuddy());
            tab = 2;
            intent.putExtra("home_show_chat", chat.getChatKey());
        } else if (loggedIn || reconnecting) {
            if (badgeCount > 0 || User.getInstance().getOpenChatHeadingsCount() > 0) {
                if (this.messageObj instanceof InstantMessage && this.messageObj.getBadgeCount() == badgeCount) {
                    // only a single message notification
                    Chat chat = User.getInstance().getChatFromBuddyAccountAndCreateIfNotExists(((InstantMessage) this.messageObj).getBuddyAccount());
                    intent.putExtra("home_show_chat", chat.getChatKey());
                } else {
                    // multiple message notification
                    tab = 2;
                }
            }
        } else {
            tab = 3;
        }

        intent.putExtra("home_show", tab);

        pendingIntent = PendingIntent.getActivity(PelroriaIM.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings({"RawUseOfParameterizedType"})
    private void setMessages() {
        title = (hasUnread) ? TextUtils.plural("New Message", badgeCount)
                : ResourceUtils.getString(R.string.app_name);

        if (this.messageObj != null) {
            if (this.messageObj instanceof BuddyPounceMessage) {
                ticker = messageObj.getText().toString();
                message = messageObj.getText().toString();
            } else if (this.messageObj instanceof InstantMessage) {
                InstantMessage im = (InstantMessage) this.messageObj;

                ticker = (im.getBuddyAccount() != null)
                        ? "New message from " + im.getBuddyAccount().getDisplay()
                        : "New Message...";
                message = (im.getBuddyAccount() != null)
                        ? "From " + im.getBuddyAccount().getDisplay()
                        : "";
                message += (Preferences.showPreview())
                        ? ": " + this.messageObj.getText()
                        : "";
            }
        } else if (reconnecting) {
            ticker = "Reconnecting...";
            message = "Reconnecting...";
        } else if (backgroundPush) {
            ticker = "Entering push mode...";
            message = "In push mode: " + User.getInstance().getOveallStatus();
        } else if (background) {
            ticker = "Going to background...";
            message = User.getInstance().getOveallStatus();
        }

        if (TextUtils.isEmpty(message))
            message = User.getInstance().getOveallStatus();
        if (TextUtils.isEmpty(ticker))
            ticker = User.getInstance().getOveallStatus();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PelroriaNotification that = (PelroriaNotification) o;

        return badgeCount == that.badgeCount && background == that.background && loggedIn == that.loggedIn && persistent == that.persistent && reconnecting == that.reconnecting && backgroundPush == that.backgroundPush && !(message != null ? !message.equals(that.message) : that.message != null) && !(title != null ? !title.equals(that.title) : that.title != null) && !(message != null ? !message.equals(that.message) : that.message != null) && !(ticker != null ? !ticker.equals(that.ticker) : that.ticker != null);
    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (persistent ? 1 : 0);
        result = 31 * result + badgeCount;
        result = 31 * result + (loggedIn ? 1 : 0);
        result = 31 * result + (reconnecting ? 1 : 0);
        result = 31 * result + (background ? 1 : 0);
        result = 31 * result + (backgroundPush ? 1 : 0);
        result = 31 * result + (ticker != null ? ticker.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PelroriaSystemNotification{" +
                "message=" + message +
                ", persistent=" + persistent +
                ", background=" + background +
                ", badgeCount=" + badgeCount +
                ", loggedIn=" + loggedIn +
                ", reconnecting=" + reconnecting +
                ", backgroundPush=" + backgroundPush +
                ", ticker='" + ticker + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
