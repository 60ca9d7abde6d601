/*
 * Matches incoming packets to one outstanding request by id and delivers the matching reply to a
 * PacketResponseHandler. When a packet's id equals requestId, any scheduled timeout task is
 * cancelled, the packet is stored and handed to the callback, and the collector detaches from its
 * AsyncSocketConnection. startTimeoutTimer schedules the other exit: if the task fires before a
 * response is stored, the callback gets an error for this id and the collector detaches as well.
 */
package com.pelroria.im.network;

import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

import java.util.TimerTask;

public class ResponsePacketCollector implements PacketCollector {
    static final String LOG_TAG = "ResponsePacketCollector";

    private PacketResponseHandler callback;

    private int requestId;

    private Packet responsePacket;

    TimerTask timeoutTimer = null;

    private AsyncSocketConnection owner;

    public ResponsePacketCollector(int requestId, PacketResponseHandler callback, AsyncSocketConnection owner) {
        this.requestId = requestId;
        this.callback = callback;
        this.owner = owner;
    }

    public boolean tryToConsumePacket(Packet pkt) {
        boolean consumed = false;

        // Only an exact id match is consumed; any other packet returns false and is left
        // untouched.
        if (requestId == pkt.getId()) {
            consumed = true;
            consumeResponse(pkt);
        }

        return consumed;
    }

    private void consumeResponse(Packet pkt) {
        if (null != timeoutTimer)
        {
            if (Log.debugEnabled())
            {
                Log.d(LOG_TAG, "timeout task cancelled, reqID="+requestId);
            }

            timeoutTimer.cancel();
        }

        // Stored before the callback runs, so a timeout task that still fires sees a response and
        // skips the error report.
        responsePacket = pkt;
        if (callback != null) {
            callback.packetResponseReceived(pkt);
        }
        removeFromOwner();
    }

    public int requestId() {
        return this.requestId;
    }

    public void setOwner(AsyncSocketConnection socketConn) {
        this.owner = socketConn;
    }

    public void startTimeoutTimer() {
        // The callback supplies the delay and later receives the timeout error, so it must be set
        // before scheduling.
        if (callback == null) {
            throw new RuntimeException("startTimeoutTimer called when callback is not set");
        }

        timeoutTimer = new TimerTask() {

            @Override
            public void run() {
                onTimeout();
            }

        };

        if (Log.debugEnabled())
        {
            Log.d(LOG_TAG, "SCHEDULING TIMEOUT TASK FOR "+callback.getTimeoutMs()+", reqID="+requestId);
        }

        Server.getInstance().scheduleTask(timeoutTimer, callback.getTimeoutMs());
    }

    private void onTimeout() {
        if (Log.debugEnabled())
        {
            Log.d(LOG_TAG, "ON TIME OUT CALLED, reqID="+requestId);
        }
        if (responsePacket == null) {
            callback.errorOccured(new JTExceptionInfo(requestId));
        }
        removeFromOwner();
    }

    /**
     * Clears owner after removal, so a second exit logs an error rather than removing the
     * collector twice.
     */
    private void removeFromOwner() {
        if (owner != null) {
            owner.removePacketCollector(this);
            owner = null;
        }
        else
        {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "Owner null cannot remove "+this);
            }
        }
    }

    public int getRequestId() {
        return this.requestId;
    }
}
