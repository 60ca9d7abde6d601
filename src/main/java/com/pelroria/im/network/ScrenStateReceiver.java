/*
 * Receives Android broadcasts and only logs the received intent when info logging is enabled,
 * changing no state.
 */
package com.pelroria.im.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelroria.im.util.Log;

public class ScrenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.infoEnabled())
        {
            Log.i("ScreenReceiver", "onReceive, intent="+intent);
        }
    }

}
