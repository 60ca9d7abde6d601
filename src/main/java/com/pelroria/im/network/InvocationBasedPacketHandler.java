/*
 * Routes the result of a server call to one Callback.OnResponse. packetResponseReceived passes it
 * the Packet and errorOccured passes it a JTExceptionInfo, so that one callback must handle both
 * kinds. Without a callback, the default path checks the packet's response code and call result
 * and turns any failure into an error, and errors go to Server.fireExceptionOccured.
 * HttpConnection.httpCall calls these methods.
 */
package com.pelroria.im.network;

import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

public class InvocationBasedPacketHandler implements PacketResponseHandler {

	final static String LOG_TAG = "InvocationBasedPacketHandler";
	String name;
	Callback.OnResponse onPacket;

	/**
	 * Stored in seconds, 20 by default; getTimeoutMs turns 20 into 20000.
	 */
	int timeout = defaultCallTimeout;

	public static final int defaultCallTimeout = 20;

	public int timeoutSeconds() {
		return timeout;
	}

	public long getTimeoutMs() {
		return timeout * 1000;
	}

	public InvocationBasedPacketHandler() {
	}

	public InvocationBasedPacketHandler(String name) {
		super();
		this.name = name;
	}

	public InvocationBasedPacketHandler(Callback.OnResponse packetProcessor) {
		super();
		this.onPacket = packetProcessor;
	}

	public InvocationBasedPacketHandler(Callback.OnResponse packetProcessor, String name) {
		super();
		this.onPacket = packetProcessor;
		this.name = name;
	}

	public InvocationBasedPacketHandler(String name, int timeout) {
		super();
		this.name = name;
		this.timeout = timeout;
	}

	public InvocationBasedPacketHandler(Callback.OnResponse packetProcessor, int timeout) {
		super();
		this.onPacket = packetProcessor;
		this.timeout = timeout;
	}

	public InvocationBasedPacketHandler(Callback.OnResponse packetProcessor, int timeout,
			String name) {
		super();
		this.onPacket = packetProcessor;
		this.timeout = timeout;
		this.name = name;
	}

	/**
	 * Used when no callback is set: when both checks pass nothing more happens, while a failed
	 * check is logged (a bad status with its code) and goes to errorOccured, which then reaches
	 * defaultOnError.
	 */
	protected void defaultOnPacket(Packet p) {
		try {

			if (Log.debugEnabled()) {
				Log.d(LOG_TAG, "got packet response: " + p);
			}

			p.validateResponseCodeOK();
			p.assertCallResultSuccessful();

			invokeCallback(true);
		} catch (UnexpectedResponseCodeException ex) {
			logException(ex, "call result error, invalid response code: " + ex.getResponseCode());
			errorOccured(new JTExceptionInfo(ex));
		} catch (Exception ex) {
			logException(ex, "call result error (default handler) ");

			errorOccured(new JTExceptionInfo(ex));
		}
	}

	protected void defaultOnError(JTExceptionInfo error) {
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "got error (default handler) " + error);
		}

		Server.getInstance().fireExceptionOccured(error);
	}

	private void logException(Exception ex, String msg) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, msg, ex);
		}
	}

	private void invokeCallback(boolean success) {
	}

	// Callback object receives successful response
	public void packetResponseReceived(Packet p) {
		// If the callback throws while handling the packet, it is called again with the exception
		// wrapped in a JTExceptionInfo; if that call throws too, the first exception is logged and
		// dropped.
		if (onPacket == null) {
			defaultOnPacket(p);
		} else
			try {
				onPacket.call(p);
				invokeCallback(true);
			} catch (Exception e) {
				if (onPacket != null) {
					try {
						onPacket.call(new JTExceptionInfo(e));
					} catch (Exception ignore) {
						logException(e, "Exception while calling error handler on " + onPacket);
					}
				} else {
					defaultOnError(new JTExceptionInfo(e));
				}
			}
	}

	// Callback object gets called when a request detail is written
	public void packetRequestWritten() {
	}

	// Callback object receieves unsuccessful response or internal error
	public void errorOccured(JTExceptionInfo jte) {
		invokeCallback(false);

		// An exception thrown by the callback while it handles an error is logged with this
		// handler's name and not rethrown.
		if (onPacket == null) {
			defaultOnError(jte);
		} else
			try {
				onPacket.call(jte);
			} catch (Exception e) {
				logException(e, "Got Error in errorOccured, name = " + name);
			}

	};

}
