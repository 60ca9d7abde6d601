/*
 * Callbacks an AsyncSocketConnection reports to its listener: opening or failing to open, incoming
 * callback packets, bytes written to the channel, and closing.
 */
package com.pelroria.im.network;

public interface SocketConnectionListener {

    public void connectionDidOpen (AsyncSocketConnection conn);

    public void connectionDidFailOpening (AsyncSocketConnection conn);

    public void connectionDidReceiveCallbackPacket(AsyncSocketConnection conn,
            Packet packet);

    public void connectionDidWriteToChannel(AsyncSocketConnection conn,
            int bytesWritten);

    public void connectionDidClose(AsyncSocketConnection conn);

}
