/*
 * Android service that holds a partial CPU wake lock, driven by notifications rather than by
 * clients. onStart registers the anonymous observer for connection-state and app-sleep
 * notifications with the shared NotificationCenter, and onDestroy unregisters it and releases the
 * lock. A connection-state notification with non-null data tries to acquire the lock unless push
 * is enabled. Null data or an app-sleep notification releases it.
 */
package com.pelroria.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

public class IMService extends Service
{
    static final String LOG_TAG = "IMService";
    
    // Wakelock
    PowerManager.WakeLock wakeLock = null;
    
    public IMService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (Log.infoEnabled()) Log.i(LOG_TAG, "onBindCalled no op returning null");
        // Returning null means clients cannot bind, so the service is driven only through start
        // requests and notifications.
        return null;
    }
    
    private void checkAcquireWakeLock()
    {
    	// Without this check a new lock would overwrite the field while the earlier one stayed
    	// held, leaving it impossible to release.
    	if (wakeLock != null && wakeLock.isHeld())
    	{
    		if (Log.errorEnabled()) Log.e(LOG_TAG, "WAKELOCK ALREADY HELD");
    	}
    	else
    	{
        	// do not acquire a wakelock if push is enabled
        	if (PelroriaIM.getInstance().isPushEnabled())
        	{
        		if (Log.debugEnabled()) Log.d(LOG_TAG, "NO ACQUIRE WAKELOCK WITH PUSH ENABLED");
        	}
        	else
        	{
        		// acquire a partial wakelock to keep the CPU running
        		try
        		{			
    	    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	    		// A partial wake lock keeps the CPU running while the screen may turn off.
    	    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelroriaIM Tag");
    	    		wakeLock.acquire();            				
    				if (Log.errorEnabled()) Log.e(LOG_TAG, "ACQUIRED WAKELOCK FOR THE CPU");
        		}
        		catch (Exception e)
        		{
        			// If acquiring fails after the lock object was created, it is released and
        			// cleared so the field never points at a half-set-up lock.
        			if (wakeLock != null)
        			{
        				wakeLock.release();
            			if (Log.errorEnabled()) Log.e(LOG_TAG, "RELEASED WAKELOCK FOR THE CPU");
            			wakeLock = null;        				
        			}
        		}
        	}
    	}    	
    }
    
    private void releaseWakeLock()
    {
    	if (wakeLock != null && wakeLock.isHeld())
    	{
    		wakeLock.release();		
    		wakeLock = null;
    	}
    	else
    	{
			// The field is cleared here as well, so a lock object that exists but is not held does
			// not block the next acquire.
			if (Log.errorEnabled()) Log.e(LOG_TAG, "WAKELOCK ALREADY RELEASED");
			wakeLock = null;
    	}
    }
    			
	private Notifiable wakeLockCheck = new Notifiable()
	{    
		
		@Override
		public void notificationReceived(IncomingNotification notification)
		{
			if (Type.NOTIFICATION_SERVER_CONNECTION_STATE == notification.getType())
			{
				// Only nullness is tested, so both TRUE and FALSE lead to an acquire attempt; only
				// a null state releases the lock.
				Boolean result = (Boolean)notification.getData();
				if (result == null)
				{
					// no connection state, release wakelock as necessary
					releaseWakeLock();
				}
				else
				{
					checkAcquireWakeLock();
				}				
			}
			else if (Type.NOTIFICATION_APP_WENT_TO_SLEEP == notification.getType())
			{
				// app went to sleep, just release the lock
				releaseWakeLock();
			}
			
		}
	};

	@Override
	public void onStart(Intent intent, int startId) 
	{
		try 
		{
			super.onStart(intent, startId);

			// Both types are registered with a null sender and the same observer, matching the
			// unregister calls in onDestroy.
			NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.NOTIFICATION_SERVER_CONNECTION_STATE, null, wakeLockCheck);
			NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.NOTIFICATION_APP_WENT_TO_SLEEP, null, wakeLockCheck);
			if (Log.infoEnabled()) Log.i(LOG_TAG, "starting IMService..");		
		} catch (Exception e) {
			// On any startup failure the lock is released, the service stops itself, and the
			// server, if an instance exists, is told to stop with the error.
			if (Log.errorEnabled()) Log.e(LOG_TAG, "IMService exception in onStart");
			releaseWakeLock();
			stopSelf();
			if (Server.getInstance() != null)
				Server.getInstance().stopOnError(e);
			
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		NotificationCenter.sharedCenter().unregisterNotification(Notifiable.Type.NOTIFICATION_SERVER_CONNECTION_STATE, null, wakeLockCheck);
		NotificationCenter.sharedCenter().unregisterNotification(Notifiable.Type.NOTIFICATION_APP_WENT_TO_SLEEP, null, wakeLockCheck);
		releaseWakeLock();
		if (Log.errorEnabled()) Log.e(LOG_TAG, "onDestroy IMService..");

	}	

	@Override
	public void onRebind(Intent intent) 
	{
		super.onRebind(intent);
		if (Log.infoEnabled()) Log.i(LOG_TAG, "onRebind called ");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		boolean retVal = super.onUnbind(intent);
		if (Log.infoEnabled()) Log.i(LOG_TAG, "onUnbind called ");
		return retVal;
	}	
	
}
