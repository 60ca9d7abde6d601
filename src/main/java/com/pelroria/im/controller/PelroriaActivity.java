/*
 * Base activity that tracks whether it is in the foreground and registers itself as the
 * application's active activity between onResume and onPause. Subclasses override
 * notificationRegistrations to list notifications that are registered with the shared center on
 * resume and unregistered on pause. It should therefore return matching registrations on both
 * calls. It also shows any network-state message on resume, runs a runnable on the UI thread after
 * a timer delay, and turns off transition animations when finishing or starting other activities.
 */
package com.pelroria.im.controller;

import android.app.Activity;
import android.content.Intent;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.network.NetworkState;

import java.util.TimerTask;

public abstract class PelroriaActivity extends Activity implements Constants, PelroriaActivityInterface {   
    protected boolean active;
    
    public PelroriaActivity() {
        active = false;
    }
    
    protected NotificationRegistration[] notificationRegistrations() {
        // The default empty array makes the loops in onResume and onPause do nothing.
        return new NotificationRegistration[0];
    }
    
    @Override
    public void onResume() {
        super.onResume();
        PelroriaIM.getInstance().setActiveActivity( this );
        active = true;
        
        for( NotificationRegistration notification : notificationRegistrations() ){
            NotificationCenter.sharedCenter().registerNotification( notification );
        }
        
        NetworkState.checkShowMessage( this );
    }
    
    @Override
    public void onPause() {
        super.onPause();

        for( NotificationRegistration notification : notificationRegistrations() ){
            NotificationCenter.sharedCenter().unregisterNotification( notification );
        }

        active = false;
        // Clears the active activity without checking whether another activity has already set
        // itself.
        PelroriaIM.getInstance().setActiveActivity( null );
    }
    
    @Override
    public boolean isActive() {
        return active;
    }
    
    /**
     * The TimerTask runs on the timer's thread, so it passes the runnable back to the UI thread;
     * delay is in milliseconds, as Timer.schedule expects.
     */
    public void runOnUiThreadDelayed( final Runnable runnable, int delay ) {
        PelroriaIM.getInstance().getTimer().schedule( new TimerTask() {
            public void run() {
                runOnUiThread( runnable );
            }
        }, delay );
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition( 0, 0 );
    }
    
    @Override
    public void startActivity( Intent i ) {
        i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        super.startActivity( i );
        overridePendingTransition( 0, 0 );
    }
    
    @Override
    public void startActivityForResult( Intent i, int code ) {
        i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        super.startActivityForResult( i, code );
        overridePendingTransition( 0, 0 );
    }
}
