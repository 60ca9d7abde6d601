/*
 * Drives an outgoing file upload over its own AsyncSocketConnection, acting both as the
 * connection's listener and as the handler for the server's reply. When the connection opens it
 * issues a sendfile call, puts the FileTransfer in state 3 and starts streaming buffers from
 * getNextByteBuffer; each write callback adds to completedLength and queues the next buffer once
 * the current one is drained. A successful reply records the link URL and sets state 4, while a
 * failed reply, a failed open or a close during state 3 sets state 5. errorOccured can only close
 * the connection after setConnection has been called.
 */
package com.pelroria.im.network;

import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.util.Log;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class SendFileTransfer implements SocketConnectionListener, PacketResponseHandler {
    private AsyncSocketConnection connection;
    /**
     * Running total of bytes reported written, passed with each state update; for example writes
     * of 4096 then 1000 bytes give 5096.
     */
    int completedLength = 0;
    /**
     * The data request currently being written; the next buffer is only sent once this one has no
     * bytes remaining.
     */
    WriteRequest more = null;
    final FileTransfer fileTransfer;

    public SendFileTransfer(FileTransfer fileTransfer) {
        this.fileTransfer = fileTransfer;
    }

    public void connectionDidFailOpening(AsyncSocketConnection conn) {
        fileTransfer.updateState(5, 0);
    }

    public void connectionDidOpen(AsyncSocketConnection conn) {
        if (Log.debugEnabled() ) Log.d("SendFileTransfer", "filetransfer connection opened");

        Hashtable<String,String> params = new Hashtable<String,String>();
        params.put("account", fileTransfer.getUserAccount().getKey());
        // Token-based transfers send just the transfer token; link transfers instead describe the
        // file by name, when known, and length, and address either a room for group chats or a
        // buddy username.
        if (!fileTransfer.isByLink())
        {
            params.put("transfertoken", fileTransfer.getTransferToken());
        }
        else
        {
            String fileName = fileTransfer.getFileName();
            if (fileName!=null) params.put("filename", fileName);
            params.put("filelength", ""+fileTransfer.getLength());
            if (fileTransfer.isGroupChatMessage())
            {
                params.put("room", fileTransfer.getRoomName());
            }
            else
            {
                params.put("to", fileTransfer.getBuddyUsername());
            }
        }
        conn.call("sendfile", params, this, false);
        fileTransfer.updateState(3, 0);
        more = new WriteRequest.DataRequest(null,
                                            fileTransfer.getNextByteBuffer());
        conn.send(more);
    }

    public void connectionDidClose(AsyncSocketConnection conn) {
        if (Log.debugEnabled()) Log.d("SendFileTransfer", "connectionDidClose");
        // Only a close while still in state 3 marks the transfer with state 5; once the reply has
        // set state 4, closing leaves the state alone.
        if (fileTransfer.getFileTransferState() == 3)
            fileTransfer.updateState(5, completedLength);
    }

    public void connectionDidReceiveCallbackPacket(AsyncSocketConnection conn,
            Packet pkt) {
        if (Log.errorEnabled()) Log.e("SendFileTransfer", "file transfer connection got callback");
    }

    public void connectionDidWriteToChannel(AsyncSocketConnection conn,
                                            int bytesWritten) {
        completedLength += bytesWritten;
        if (Log.debugEnabled()) Log.d("SendFileTransfer",
                                      "connectionDidWriteToChannel " + bytesWritten +
                                      " totalCompletedBytes:" + completedLength);

        fileTransfer.updateState(3, completedLength);

        // Writes can be partial, so the next buffer is fetched only when the current one is fully
        // drained; a null buffer means nothing further is sent.
        if (more.isComplete()) {
            ByteBuffer buf = fileTransfer.getNextByteBuffer();
            if (buf != null) {
                more = new WriteRequest.DataRequest(
                        null,
                        buf);
                if (Log.debugEnabled()) Log.d("SendFileTransfer", "Next write request " + buf.remaining());
                conn.send(more);
            }
        }
    }

    public int timeoutSeconds()
    {
        return 300;
    }

    public void packetResponseReceived(Packet packet)
    {

        try {
            // A failure in the result check or in URL parsing falls into the catch and sets state
            // 5 with the bytes written so far.
            packet.assertCallResultSuccessful();
            String fileUrl = ParserUtils.readFileUrlFt(packet.openParser());
            if (Log.debugEnabled())
                Log.d("SendFileTransfer", "linkurl file uploaded to "+fileUrl);
            fileTransfer.setLinkUrl(fileUrl);
            fileTransfer.updateState(4, completedLength);

        } catch(Exception e) {
            if (Log.errorEnabled()) Log.e("SendFileTransfer", "exception on send file completion", e);
            fileTransfer.updateState(5, completedLength);
        }
    }

    public void errorOccured(JTExceptionInfo jte) {
        if (Log.errorEnabled()) Log.e("SendFileTransfer", "FILE TRANSFER ERROR " + jte.getErrorMessage(), jte.getCause());
        if (connection != null)
        {
            connection.close();
        }
    }

    public void packetRequestWritten() {
    }

    public long getTimeoutMs()
    {
        // Converts the 300-second timeout to milliseconds: 300 * 1000 = 300000.
        return timeoutSeconds()*1000;
    }

    public void setConnection(AsyncSocketConnection ftConn) {
        this.connection = ftConn;
    }

}
