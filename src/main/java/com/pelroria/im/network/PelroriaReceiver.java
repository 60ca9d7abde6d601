/*
 * Handles system broadcasts: on boot it either launches HomeActivity with an auto_start extra or
 * ends the process, depending on the auto-start preference; on package replacement it only logs
 * the replaced package and this app's package name. Other actions are ignored.
 */
package com.pelroria.im.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.Log;

public class PelroriaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.infoEnabled())
			Log.i("PelroriaReceiver", "onReceive, intent=" + intent);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			onDeviceBootUp(context);
		}else if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
			onAppReloaded(context,intent);
		}
	}
	
	public void onDeviceBootUp(Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("auto_start", true); // auto start
		// Needed because the activity is started from a receiver Context rather than from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Preferences.autoStart()) {
			if (Log.infoEnabled())
				Log.i("PelroriaReceiver", "auto start");
			context.startActivity(intent);
		} else {
			if (Log.infoEnabled())
				Log.i("PelroriaReceiver", "no auto start");
			// Ends the whole process when auto-start is off, so nothing else runs after boot.
			System.exit(0);
		}
	}
	
	public void onAppReloaded(Context context, Intent intent) {
		if (Log.infoEnabled()){
			Log.i(
					"PelroriaReceiver", "onAppReloaded, pkg="
							+ (intent != null ? intent.getDataString() : ""));}
		if (Log.infoEnabled())
			Log.i("PelroriaReceiver", "onAppReloaded, nme="
					+ PelroriaIM.getInstance().getPackageName());
		
	}
}
