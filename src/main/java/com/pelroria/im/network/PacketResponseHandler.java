/*
 * Callbacks for a packet request's timeout, write completion, error and response.
 */
package com.pelroria.im.network;

public interface PacketResponseHandler {
	int timeoutSeconds();

	long getTimeoutMs();

	void errorOccured(JTExceptionInfo s);

	void packetRequestWritten();

	void packetResponseReceived(Packet packet);
}
