/*
 * Handles the two C2DM broadcasts. A REGISTRATION result is checked in this order: first for an
 * error, then for an unregistration, which clears the push token. Otherwise a new id is stored
 * both in PelroriaParams and as a property, so that start-up can restore it. A RECEIVE broadcast
 * with extras becomes a PushMessage that is handed to PelroriaNotification.
 */
package com.pelroria.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelroria.im.notification.PelroriaNotification;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.Log;

/**
 * C2DM receiver: keeps the registration id the server gets as push token, and shows push messages.
 */
public class C2DMReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "C2DMReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.debugEnabled()) { Log.d(LOG_TAG, "onReceive, intent=" + intent); }
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			// This is checked before the id, so an error only logs and leaves any held
			// registration id as it is.
			if (intent.getStringExtra("error") != null) {
				if (Log.errorEnabled()) { Log.e(LOG_TAG, "C2DM registration error: " + intent.getStringExtra("error")); }
			} else if (intent.getStringExtra("unregistered") != null) {
				PelroriaIM.getInstance().pushTokenExpired();
				NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_UNREGISTERED_C2DM, this);
			} else if (regId != null) {
				PelroriaParams.getInstance().setC2DMRegistrationID(regId);
				PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_C2DM, regId);
				NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_REGISTERED_C2DM, this, regId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && intent.getExtras() != null) {
			PushMessage msg = PushMessage.fromIntent(intent);
			if (Log.debugEnabled()) { Log.d(LOG_TAG, "push message: " + msg); }
			PelroriaNotification.checkFireNotification(msg);
		}
	}
}
