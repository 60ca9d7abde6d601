/*
 * Builds the same notification through the older Notification constructor and direct field writes.
 * The icon is chosen by badge count, alerts are added only when the notification is not silent,
 * and the ongoing flag is added for persistent notifications.
 */
package com.pelroria.im.notification;

import android.app.Notification;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.AlertUtils;

public class DeviceNotificationGingerbread implements Constants {
    public static Notification createNotification(PelroriaNotification bn) {
        int icon = (bn.badgeCount > 0) ? R.drawable.notification_alert : R.drawable.notification_background;
        Notification notification = new Notification(icon, bn.ticker, System.currentTimeMillis());
        notification.setLatestEventInfo(PelroriaIM.getInstance(), bn.title, bn.message,
                bn.pendingIntent);
        notification.number = bn.badgeCount;

        // play all the requested sound, vibration and light notification patterns
        notification.vibrate = null;
        notification.defaults = 0;        // <-- no default sound, vibration or lights
        if (!bn.silent) {
            if (Preferences.alertLED()) {
                notification.ledARGB = -16711936;    // green LED
                notification.ledOnMS = 350;
                notification.ledOffMS = 3000;
                // The LED colour and timings above are ignored unless this flag is set.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            if (AlertUtils.shouldVibrateInBackground()) {
                notification.vibrate = AlertUtils.getVibrationPattern();
            }

            if (AlertUtils.shouldPlayIncomingBackgroundSound()) {
                notification.sound = AlertUtils.getIncomingBackgroundSoundUri();
            }
        } else {
            // Silent notifications drop every flag set so far; the ongoing flag can still be added
            // below.
            notification.flags = 0;
        }

        // Runs after the silent branch, so a persistent notification stays ongoing even when it is
        // silent.
        if (bn.persistent) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;    // permanent notifications
        }

        return notification;
    }
}
