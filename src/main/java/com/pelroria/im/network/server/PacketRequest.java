/*
 * Holds one outgoing request: call parameters, headers and an encryption flag, serialized into a
 * byte buffer that a writer drains. Setting the request id builds the buffer through
 * Packet.buildRequestBuffer, so noEncrypt and both maps must be set before setRequestId; later
 * changes do not reach the buffer. isComplete reports when the whole buffer has been written,
 * writeCompleted runs an optional hook, and the response handler travels with the request for
 * whoever reads the reply.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.network.Packet;
import com.pelroria.im.network.PacketResponseHandler;
import com.pelroria.im.network.WriteRequest;
import com.pelroria.im.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class PacketRequest implements WriteRequest {
	final static String LOG_TAG = "PacketRequest";
	private PacketResponseHandler callback;
	int requestId;
	Map<String, String> params;
	Map<String, String> headers;
	boolean noEncrypt;
	private Runnable onWriteComplete;
	ByteBuffer buffer;

	public PacketRequest(Map<String, String> params, Map<String, String> headers) {
		super();
		this.params = params;
		this.headers = headers;
	}

	public boolean isNoEncrypt() {
		return noEncrypt;
	}

	public void setNoEncrypt(boolean noEncrypt) {
		this.noEncrypt = noEncrypt;
	}
	
	public void setCallback(PacketResponseHandler callback) {
		this.callback = callback;
	}
	
	public void setOnWriteComplete(Runnable onWriteComplete) {
		this.onWriteComplete = onWriteComplete;
	}
	
	public String getCallName() {
		// The call name is the call entry of params, or null when there are no params.
		return params == null ? null : params.get("call");
	}
	
	public int getRequestId() {return requestId; }
	
	/**
	 * The buffer embeds the id, so it is rebuilt each time the id is set.
	 */
	public void setRequestId(int requestId) throws IOException {
		this.requestId = requestId;
		buildRequestBuffer();
	}
	
	public boolean hasCallback() { return callback != null; }

	void buildRequestBuffer()  throws IOException {
		buffer = ByteBuffer.wrap(Packet.buildRequestBuffer(requestId, headers,
				params, noEncrypt));
	}

	@Override
	public ByteBuffer requestBuffer()  {
		return buffer;
	}

	@Override
	public boolean isComplete() {
		// Before setRequestId has built a buffer, the request counts as not complete.
		if (buffer == null) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "***isComplete called with no buffer");
			}
			return false;
		} else {
			return buffer.remaining() == 0;
		}
	}

	public PacketResponseHandler getCallback() {
		return this.callback;
	}

	/**
	 * Unlike isComplete, this reads the buffer directly, so setRequestId must have run first.
	 */
	public int remaining() {
		return buffer.remaining();
	}

	@Override
	public void writeCompleted() {
		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "WRITE REQUEST COMPLETE, callName=" + getCallName() + ", requestId=" + requestId);
		}
		if (onWriteComplete != null)
			onWriteComplete.run();
	}
}
