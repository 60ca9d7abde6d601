/*
 * Signals that a connection attempt for an account hit a rate limit. It carries the account, an
 * optional retry TimerTask with its wait duration, and an optional callback that completed() runs.
 * Callers attach the retry task after construction; isReconnectScheduled and cancelReconnect then
 * act on that task.
 */
package com.pelroria.im.network;

import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.Log;

import java.util.TimerTask;

public class AIMRateLimitException extends Exception {
    static final String LOG_TAG = "AIMRateLimitException";
    
    private UserAccount acct;
    private TimerTask task;
    /**
     * Stored as given by setRetryTask; it stays 0 if no retry task is set.
     */
    private int wait;
    private Runnable onCompleted;
    
    public AIMRateLimitException(UserAccount acct) {
        super("retry.aim.connection");
        this.acct = acct;
    }
    
    public UserAccount getAccount() {
        return acct;
    }
    
    /*
     * set the task that will attempt 
     * reconnection
     */
    public void setRetryTask(TimerTask task, int waitDurationForRetry) {
        this.task = task;
        this.wait = waitDurationForRetry;
    }
    
    public void completed() {
        if (onCompleted != null) { 
            onCompleted.run();
        }
    }
    
    public void setOnCompleted(Runnable oncompleted) {
        this.onCompleted = oncompleted;
    }
    
    /**
     * True once setRetryTask has received a non-null task. cancelReconnect does not clear the
     * reference, so this stays true after cancelling.
     */
    public boolean isReconnectScheduled() {
        return (task != null);
    }
    
    public int getWaitTime() {
        return wait;
    }
    
    public void cancelReconnect() {
        if (task != null) {
            // TimerTask.cancel returns false if the task has already run or was already cancelled;
            // the logged value shows which case occurred.
            boolean cancelled = task.cancel();
            
            if (Log.infoEnabled()) {
                Log.i(LOG_TAG, "reconnect task cancelled, " + cancelled);
            }
        } else {
            if (Log.infoEnabled()) {
                Log.i(LOG_TAG, "reconnect task doesn't exist");
            }
        }
    }
}
