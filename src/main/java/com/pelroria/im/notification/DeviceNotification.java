/*
 * Builds an Android notification from a PelroriaNotification with Notification.Builder. The large
 * icon comes from the buddy behind the message, and the small icon depends on the badge count.
 * LED, vibration and sound are added only when the notification is not silent and the matching
 * preference or alert check allows them.
 */
package com.pelroria.im.notification;

import android.app.Notification;
import android.graphics.Bitmap;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.BuddyPounceMessage;
import com.pelroria.im.R;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.ResourceUtils;

public class DeviceNotification {
    /**
     * Builds the system notification for the given notification state using Notification.Builder.
     */
    public static Notification createNotification(PelroriaNotification bn) {

        // Stays null when there is no message text, so those notifications get no large icon.
        Bitmap bitmap = null;

        if (bn.message != null) {
            if (bn.messageObj instanceof BuddyPounceMessage) {
                bitmap = ((BuddyPounceMessage) bn.messageObj).getBuddy().iconForDisplay();
            } else if (bn.messageObj instanceof InstantMessage) {
                InstantMessage im = (InstantMessage) bn.messageObj;
                // The buddy account can be absent, which leaves the bitmap null for the fallback
                // below.
                if (im.getBuddyAccount() != null) {
                    bitmap = im.getBuddyAccount().iconForDisplay();
                }
            }
            // Falls back to the app's flat icon when the buddy has no displayable icon or the
            // message object is of another type.
            if (bitmap == null) {
                bitmap = ResourceUtils.getBitmapForResource(R.drawable.icon_flat);
            }
        }


        // A positive badge count selects the alert icon; zero or a negative count selects the
        // background icon.
        int icon = (bn.badgeCount > 0) ? R.drawable.notification_alert_4 : R.drawable.notification_background_4;
        Notification.Builder builder = new Notification.Builder(PelroriaIM.getInstance())
                .setContentTitle(bn.title)
                .setContentText(bn.message)
                .setTicker(bn.ticker)
                .setSmallIcon(icon)
                .setContentIntent(bn.pendingIntent)
                .setNumber(bn.badgeCount)
                .setOngoing(bn.persistent)
                .setLargeIcon(bitmap);

        if (!bn.silent) {
            if (Preferences.alertLED()) {
                // green LED
                builder.setLights(-16711936, 350, 3000);
            }

            if (AlertUtils.shouldVibrateInBackground()) {
                builder.setVibrate(AlertUtils.getVibrationPattern());
            }

            if (AlertUtils.shouldPlayIncomingBackgroundSound()) {
                builder.setSound(AlertUtils.getIncomingBackgroundSoundUri());
            }
        }

        // Clears every system default so that only the lights, vibration and sound set above take
        // effect.
        builder.setDefaults(0);

        return builder.getNotification();
    }
}
