/*
 * Receives a file over a dedicated async socket connection: once it opens, a "receivefile" call is
 * sent with account, transfer token and contact, the transfer moves to state 3, and a 20-second
 * inactivity timer is armed. While the transfer's completed length is below its total length, each
 * buffer passed to readPacket is appended as raw file data and no packet is produced. Once the
 * lengths match, reading switches permanently to the default packet reader so the server's call
 * response can be parsed. A successful response sets state 4, while open failure, errors, timeout,
 * a failed response, or closing while still in state 3 set state 5.
 */
package com.pelroria.im.network;

import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.TimerTask;

public class ReceiveFileTransfer implements SocketConnectionListener, PacketResponseHandler, PacketReader
{
	final FileTransfer fileTransfer;
	
	private AsyncSocketConnection connection;
	private PacketReader defaultPacketReader = new PacketReader.JTPacketReader();
	boolean inDefaultPacketMode = false;
	
	TimerTask socketActivityTimerTask = null;
	int completedLength = 0;
	public ReceiveFileTransfer(FileTransfer fileTransfer, String socketUrl, int port,String sessionToken) throws IOException, OutOfCoverageException
	{
		this.fileTransfer = fileTransfer;
		connection = new AsyncSocketConnection(socketUrl,port,sessionToken,1,false,this);
		// Routing reads through this object lets raw file bytes bypass packet parsing until the
		// file is complete.
		connection.setPacketReader(this);
		inDefaultPacketMode = false;
	}
	
	/**
	 * expects lastProcessedDataFromSocket to contain socket data when the connection is in
	 * non-device communication / message
	 */
	@Override
	public Packet readPacket( ByteBuffer lastProcessedDataFromSocket ) throws IOException
	{
		if (inDefaultPacketMode)
		{    
			//received buffer is passed from connecton right here 
			return defaultPacketReader.readPacket( lastProcessedDataFromSocket );
		}
		else
		{
			killSocketActivityTimer();
			// The check runs before appending, so the buffer that completes the file is still
			// appended. With length 100 and 60 done, a 40-byte buffer brings it to 100, and only
			// the next call switches modes. The recursion goes one level deep, because the flag is
			// set first.
			if(fileTransfer.getCompletedLength()==fileTransfer.getLength())
			{
				//all future data packets are read in default mode and readpacket is called with lastProcessedDataFromSocket containing complete packet data.
				//switch to default reader
				inDefaultPacketMode = true;
				//process this packet another way
				return readPacket(lastProcessedDataFromSocket); //recurse
			}
			else
			{
				//continue reading
				inDefaultPacketMode = false;
				//process/dispatch received ones
				if(lastProcessedDataFromSocket.hasRemaining())
				{
					// Returns null for raw data buffers, so no packet is produced while file bytes
					// are streaming.
					fileTransfer.appendDataForReceiving(lastProcessedDataFromSocket);
					if(Log.debugEnabled())
					Log.d("ReceiveFileTransfer", "readPacket called remaining length in buffer.."+lastProcessedDataFromSocket.remaining()+" ,ft completed length:"+fileTransfer.getCompletedLength()+" ,totalLength:"+fileTransfer.getLength());
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean isDefaultPacketReader()
	{
		return inDefaultPacketMode;
	}

	@Override
	public void connectionDidFailOpening(AsyncSocketConnection conn) {
		fileTransfer.updateState(5, 0);
		
	}

	@Override
	public void connectionDidOpen(AsyncSocketConnection conn) {
		if(Log.infoEnabled())
			Log.i("ReceiveFileTransfer", "filetransfer connection opened");
		Hashtable<String,String> props = new Hashtable<String,String>(4);
		props.put( "account", fileTransfer.getUserAccount().getKey() );
		props.put( "transfertoken", fileTransfer.getTransferToken() );
		props.put( "contact", fileTransfer.getBuddyUsername() );
		fileTransfer.updateState(3, 0);
		//start socket activity timer
		scheduleSocketActivityTimer();
		conn.call( "receivefile", props, this, false );
		
	}
	
	private void scheduleSocketActivityTimer()
	{
		socketActivityTimerTask = new TimerTask(){
			@Override
			public void run() {
				onSocketActivityTimeout();
			}
		};
		// Delay is in milliseconds, so 20 * 1000 gives 20000.
		Server.getInstance().scheduleTask(socketActivityTimerTask, 20 * 1000L);	//fail the transfer after 20 secs without socket activity
	}
	
	private void onSocketActivityTimeout()
	{
		// Unlike the close and response paths, this records the transfer's own completed length.
		fileTransfer.updateState(5, fileTransfer.getCompletedLength());
		connection.close();
	}

	@Override
	public void connectionDidClose(AsyncSocketConnection conn) {
		if(Log.infoEnabled())
		Log.i("ReceiveFileTransfer", "connectionDidClose");
		
		// Only a transfer still in state 3 is changed, so a state 4 set by a successful response,
		// or an earlier state 5, is left as is.
		if(fileTransfer.getFileTransferState()== 3)
			fileTransfer.updateState(5,completedLength);
		
		killSocketActivityTimer();
	}
	
	private void killSocketActivityTimer()
	{
		if(socketActivityTimerTask!=null)
			socketActivityTimerTask.cancel();
		
	}

	@Override
	public void connectionDidReceiveCallbackPacket(AsyncSocketConnection conn, Packet pkt) {
		if(Log.infoEnabled())
		Log.i("ReceiveFileTransfer", "file transfer connection got callback");
		// Any callback counts as activity, and the pending timeout is cancelled.
		killSocketActivityTimer();
		
	}

	@Override
	public void connectionDidWriteToChannel(AsyncSocketConnection conn,int writtenSize) {
		
	}

	@Override
	public int timeoutSeconds() {
		return 5 * 60; //5 minutes
	}
	/**
	 * Handles the server's response to the receive file call.
	 */
	@Override
	public void packetResponseReceived(Packet packet) {
		try
		{
			packet.assertCallResultSuccessful();
			if(Log.debugEnabled())
			Log.d("ReceiveFileTransfer", "packet response received..success");
			fileTransfer.updateState(4, fileTransfer.getCompletedLength());
			killSocketActivityTimer();
		}
		catch(Exception e)
		{
			if(Log.errorEnabled())
			Log.e("ReceiveFileTransfer", "exception on send file completion", e);
			fileTransfer.updateState(5,completedLength);
		}
		
	}

	@Override
	public void packetRequestWritten() {
		
	}

	@Override
	public void errorOccured(JTExceptionInfo jte) {
		if(Log.errorEnabled())
			Log.e("ReceiveFileTransfer","FILE TRANSFER ERROR "+ jte.getErrorMessage(),jte.getCause());
		
		if(fileTransfer!=null)
			fileTransfer.updateState(5,fileTransfer.getCompletedLength());
		
		// Closing here also triggers connectionDidClose, which cancels the timer again; cancelling
		// a TimerTask twice is harmless.
		if(connection!=null)
			connection.close();
		
		killSocketActivityTimer();
	}
	
	@Override
	public long getTimeoutMs() {
		// 300 seconds times 1000 gives 300000 ms.
		return timeoutSeconds()*1000;
	}
}
