/*
 * Keeps one non-blocking socket connection to the server, opened through a selector that later
 * calls back into channelOpened, readFromChannel and bytesWritten. Outgoing requests go into the
 * synchronized pendingWrites list, and the selector is told that writes are waiting. Incoming
 * bytes collect in a growable buffer and are cut into packets by the current PacketReader, and
 * each packet is handled on the app's main handler thread. A primary connection with a token keeps
 * a "listen" call outstanding: an immediate one right after opening, then a new one after each
 * packet while none is pending, and a resend when the keep-alive timer expires. Replies to call()
 * are matched by request id through collectors that are registered once the request has been
 * written.
 */
package com.pelroria.im.network;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.network.server.PacketRequest;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.BuddyDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class AsyncSocketConnection {
	static final String LOG_TAG = "AsyncSocketConnection";
	/**
	 * Keep-alive wait for a normal listen call: 4 * 60 * 1000 = 240000 ms before the callback is
	 * sent again.
	 */
	static final long KEEP_ALIVE_TIME_INTERVAL = 4 * 60 * 1000;
	/**
	 * Wait used instead of the keep-alive interval while callbackImmediateReturn is set: 5000 ms.
	 */
	static final long IMMEDIATE_CALLBACK_TIMEOUT = 5 * 1000;
	
	/**
	 * Starting read buffer capacity in bytes; readFromChannel doubles it whenever it fills.
	 */
	private static final int MAX_LIMIT = 10000;
	
	boolean primaryConnection;
	boolean opened;
	boolean closing;
	String socketHost;
	int port;
	String sessionToken;
	/**
	 * Last stanza id, taken from the JiveTalk-Last-StanzaId header of a listen reply and sent back
	 * as "lastStanza".
	 */
	int lastStanzaId;
	/**
	 * True from channelOpened until the first listen reply; while it is true, sendCallback adds
	 * device, timeout and push parameters.
	 */
	boolean virginConnection;
	/**
	 * Set by sendImmediateCallback and cleared by the listen reply; it adds "immediate" and
	 * selects the 5 s timeout.
	 */
	boolean callbackImmediateReturn;
	boolean forceSendutoAwayPushParams;
	/**
	 * Request id of the last listen call that was written; a packet with this id is treated as the
	 * listen reply.
	 */
	int pendingCallbackId;
	/**
	 * True from the moment a listen call is queued until its reply; handlePacket starts a new
	 * listen call only while this is false.
	 */
	boolean callbackPending;
	/**
	 * Collectors that wait for responses to call(); createSocketConnection hands the same list to
	 * its new connection.
	 */
	List<PacketCollector> packetCollectors;
	SocketConnectionListener listener;
	TimerTask keepAliveTimerTask;

	/**
	 * the socket channel...non blocking
	 */
	SocketChannel socketChannel=null;

	/**
	 * the channel error..if something did go wrong
	 */
	private Exception channelError;
	
	/**
	 * the operation that caused the error
	 */
	private int errorOp=-1;
	
	/**
	 * total # of bytes written
	 */
	int totalBytesWritten=0;
	
	/**
	 * the read buffer used by reader workers inorder to read from the channel
	 * into.
	 */
	private ByteBuffer readBuffer=ByteBuffer.allocate(MAX_LIMIT);
	
	/**
	 * the current packet reader 
	 */
	PacketReader packetReader=new PacketReader.JTPacketReader();
	
	/**
	 * timeout task run in case the connection does not open in time
	 */
	TimeoutTask timeoutTask=null;
		
	/**
	 * the pending writes on this connection.
	 */
	final List<WriteRequest> pendingWrites=Collections.synchronizedList(new LinkedList<WriteRequest>());
	
	/**
	 * true once the pounce keys have been sent while the app is inactive
	 */
	private volatile boolean pounceKeySent;
	
	/**
	 * Connects to the specified server
	 * @param host
	 * @param port
	 * @param sessionToken
	 * @param stanzaId
	 * @param primaryConnection
	 * @param listener
	 * @throws OutOfCoverageException
	 * @throws IOException
	 */
	public AsyncSocketConnection(String host,int port,String sessionToken,int stanzaId,boolean primaryConnection,SocketConnectionListener listener) throws OutOfCoverageException,IOException {
		if(Log.errorEnabled())
			Log.e(LOG_TAG,"init socket connection, host="+host+", port="+port+", stanzaid="+stanzaId+", token="+(sessionToken != null ? "<hidden>" : "null")+", primaryConnection? "+primaryConnection);
		// Without network, the constructor throws before it stores any field or opens a channel.
		if(NetworkState.isNotConnected()){
			throw new OutOfCoverageException("Can not connect to Pelroria server");
		}else{
			this.primaryConnection=primaryConnection;
			this.socketHost=host;
			this.port=port;
			this.sessionToken=sessionToken;
			this.lastStanzaId=stanzaId;
			pendingCallbackId=0;
			callbackPending=false;
			packetCollectors=new ArrayList<PacketCollector>(3);
			this.listener=listener;
			// connect runs last, so the selector receives a fully set-up object.
			connect();
		}
	}
	/**
	 * Connects to the specified server
	 * @param host
	 * @param port
	 * @param sessionToken
	 * @param listener
	 * @throws OutOfCoverageException
	 * @throws IOException
	 */
	public AsyncSocketConnection(String host,int port,String sessionToken,SocketConnectionListener listener) throws OutOfCoverageException,IOException {
		// A secondary connection: stanza id 1 and not primary, so there is no open timeout and no
		// listen calls.
		this(host,port,sessionToken,1,false,listener);
	}

	/**
	 * Mutates the caller's map by adding "call" and, when present, "token"; the request goes
	 * unencrypted unless the encryption preference or forceEncrypt is set.
	 */
	public void call(String call, Map<String, String> params, PacketResponseHandler cb, boolean forceEncrypt) {
		params.put("call", call);
		if (sessionToken != null)
			params.put("token", sessionToken);
		final PacketRequest rqst = new PacketRequest(params, null);
		if(!Preferences.useEncryption() && !forceEncrypt)
			rqst.setNoEncrypt(true);
		rqst.setCallback(cb);
		Runnable oncallWriteComplete=new Runnable(){
			@Override
			public void run() {
				if(Log.debugEnabled())
					Log.d(LOG_TAG,"Call Write Successful callName:"+rqst.getCallName()+" ,requestId:"+rqst.getRequestId());
				// The collector, and with it its timeout, starts only after the write completes,
				// so the response timeout is counted from the write and not from queuing.
				if(rqst.hasCallback()){
					
					// An exception from packetRequestWritten is only logged, so the collector is
					// still registered.
					try{
						rqst.getCallback().packetRequestWritten();
					}catch(Exception ex){
						Log.e(LOG_TAG,"exception on writeComplete",ex);
					}
					ResponsePacketCollector collector=new ResponsePacketCollector(rqst.getRequestId(),rqst.getCallback(),AsyncSocketConnection.this);
					collector.startTimeoutTimer();
					packetCollectors.add(collector);
				}
			}
		};
		rqst.setOnWriteComplete(oncallWriteComplete);
		queueWrite(rqst);
	}
	
	private void queueWrite(PacketRequest rqst) {
		send(rqst);		
	}
	
	/**
	 * When the connection is not valid, the request is only logged and the caller gets no result;
	 * otherwise it is appended for the selector thread to drain.
	 */
	public void send(WriteRequest rqst){
		if(!isValid()){
	        if(Log.errorEnabled())
				Log.e(LOG_TAG,"connection is not valid, send failed, return false");
		}else{
			try{	
				pendingWrites.add(rqst);
				SelectorRunnable.getInstance().notifyWritesAvailable(this);
			}catch(Exception e){
            	if(Log.errorEnabled())
            		Log.e(LOG_TAG,"Could not queue write "+rqst);
			}
		}
	}	
	
	/**
	 * Valid only after channelOpened and before close, while a channel is attached.
	 */
	public boolean isValid(){
		return isOpened() && !closing && socketChannel != null;
	}
	
	/**
	 * @return true if the channel is already opened to the server
	 */
	private boolean isOpened() {
		return opened;
	}

	public void removePacketCollector(ResponsePacketCollector packetCollector){
		packetCollectors.remove(packetCollector);
	}

	/**
	 * Adds to the running byte count and reports this write's count to the listener on the main
	 * thread.
	 */
	protected void bytesWritten(int totalWritten) {
		totalBytesWritten+=totalWritten;
		fireConnectionWrittenEvent(totalWritten);
	}

	/**
	 * Expects the buffer in write mode, with position at the end of the data. Example: 150 bytes
	 * held and the first packet is 100 long; after the read, 50 bytes remain, compact moves them
	 * to index 0 with position 50, and the recursive call parses them.
	 */
	private void handleResponse(ByteBuffer readBuffer,int totalRead) throws IOException{
		if(totalRead > 0){
			Packet response = readPacket(readBuffer);
			// Only for the default reader does a null packet mean "wait for more bytes";
			// readPacket has already restored the buffer so the next read appends to it.
			if (response == null && packetReader.isDefaultPacketReader()) {
				// incomplete packet, return
			}else{
				int modulus=readBuffer.remaining();
				ByteBuffer compactBuf = readBuffer.compact();

				// While closing, the bytes are still compacted away but the packet is dropped.
				if (!closing && response!=null) {
				handlePacket(response,totalRead);
				}
				if(modulus > 0){
					handleResponse(compactBuf,modulus);
				}
				
			}
		}		
	}

	/**
	 * hands off the packet to the main thread for processing
	 * @param response
	 * @param totalRead
	 */
	private void handlePacket(final Packet response,int totalRead){
		
		// Packet handling, and every change it makes to the listen-call state, happens on the main
		// handler thread, not on the selector thread.
		Runnable r=new Runnable(){
			@Override
			public void run() {
				try{
					if (Log.debugEnabled())
						Log.d(LOG_TAG, "handle packet: id = " + response.getId()+", bodylength:"+response.getBodyLength()+" pendingCallbackId:"+pendingCallbackId+" previousStanzaId:"+lastStanzaId);
					doHandlePacket(response,totalRead);
					
					/*
					 * response handler sends a callback when we receive a Packet
					 */
					if (!callbackPending && sessionToken != null && isPrimaryConnection() && !closing) {
						sendCallback();
					}
				}catch(Exception e){
					if(Log.errorEnabled())
						Log.e(LOG_TAG,"Exception while handling packet ",e);
				}
			}			
		};
		PelroriaIM.getInstance().getHandler().post(r);
	}
	
	private void doHandlePacket(Packet response,int totalRead){		
		// A reply to the outstanding listen call resets the callback state; any other packet is
		// offered to the collectors in list order until one consumes it.
		if (response.getId() == pendingCallbackId) {
			// callback has returned..
			String jivetalk_end_stream_header = response.getHeader("JiveTalk-End-Stream");
			String stanzaId = response.getHeader("JiveTalk-Last-StanzaId");
			if (Log.verboseEnabled())
				Log.v(LOG_TAG, "Headers, End=" + jivetalk_end_stream_header + ", lastStanzaId=" + stanzaId);
			if ("true".equals(jivetalk_end_stream_header)) {
			}
			if (TextUtils.isNotEmpty(stanzaId))
				lastStanzaId = Integer.parseInt(stanzaId);			
			pendingCallbackId = 0;
			callbackPending = false;
			callbackImmediateReturn = false;
			virginConnection = false;
			// Called directly and not posted, because this already runs on the main handler
			// thread.
			fireConnectionReceivedCallbackpacketEvent(response);
		} else {			
			boolean consumed = false;
			if (packetCollectors != null) {
				for (PacketCollector collector : packetCollectors) {
					if (collector.tryToConsumePacket(response)) {
						consumed = true;
						break;
					}
				}
			} else {
				if (Log.debugEnabled())
					Log.d(LOG_TAG, "packet collectors null ???");
			}
			if(!consumed){
				if (Log.errorEnabled())
					Log.e(LOG_TAG, "Unhandled Packet!! requestid=" + response.getId()+" ,bodyLength:"+response.getBodyLength());
			}
		}
	}
	
	
	/**
	 * Flips the buffer into read mode for the reader; after a successful read, the reader's
	 * position marks where the leftover bytes start for handleResponse.
	 */
	private Packet readPacket(ByteBuffer readBuffer) throws IOException {		
		int oldpos=readBuffer.position();
		int oldLimit = readBuffer.limit();		
			
		((Buffer) readBuffer).flip();
		Packet p=doReadPacket(readBuffer);
			
		if(p==null) {
			// Restoring the write-mode position and limit keeps the partial bytes so the next
			// channel read appends after them.
			if (packetReader.isDefaultPacketReader()){
				((Buffer) readBuffer).position(oldpos);
				((Buffer) readBuffer).limit(oldLimit);
			}
			if(!packetReader.isDefaultPacketReader()){
				if(Log.debugEnabled())
					Log.d(LOG_TAG,"packetReader is not default packet reader "+packetReader);
			}
		}	
		return p;
	}

	private Packet doReadPacket(ByteBuffer readBuffer) throws IOException {
		return packetReader.readPacket(readBuffer);
	}
	
	/**
	 * Sets the packet reader
	 * @param packetReader
	 */
	public void setPacketReader(PacketReader packetReader){
		this.packetReader = packetReader;
	}
	
	/**
	 * registers a socket connection listener for events on this connection.
	 * @param listener
	 */
	public void registerListener(SocketConnectionListener listener) {
		this.listener=listener;
	}
	
	
	/**
	 *  the connection is scheduled for open
	 * @throws IOException
	 */
	protected void connect() throws IOException {
		try{			
			SelectorRunnable selector=Server.getInstance().getSelectorRunnable();
			// Only primary connections get a 20 s open timeout; channelOpened cancels it.
			if (isPrimaryConnection()) {
				timeoutTask = new TimeoutTask();
				Server.getInstance().scheduleTask(timeoutTask, 20 * 1000);
			}
			selector.start(this);
		}catch(IOException ex){
			if(Log.errorEnabled())
				Log.e(LOG_TAG,"ERROR OPENING CONNECTION, "+ex.getMessage(), ex);
			throw ex;
		}catch(Exception ex){
			if(Log.errorEnabled())
				Log.e(LOG_TAG,"ERROR OPENING CONNECTION, "+ex.getMessage(), ex);
			// Exceptions other than IOException are rethrown as IOException carrying only the
			// message.
			throw new IOException(ex.getMessage());
		}
	}
	
	public String getSocketHost(){
		return socketHost;
	}
	public int getPort(){
		return port;
	}
	
	/**
	 * closes the underlying socket channel
	 */
	public void close(){
		// The closing flag makes a repeated close do nothing, and it is never reset, so a closed
		// object cannot be reused; createSocketConnection builds a new one.
		if(!closing){
			closing=true;
			try{
				if(socketChannel!=null && socketChannel.isOpen()){
					socketChannel.close();
					if (keepAliveTimerTask!=null)
						keepAliveTimerTask.cancel();					
					// The closed event fires only if the channel was still open.
					fireConnectionClosedEvent();				
				}
				socketChannel=null;
			}catch(Exception ex){
				if(Log.errorEnabled())
					Log.e(LOG_TAG,"exception while closing selector",ex);
			}		
		}
	}
	
	/**
	 * Same steps as close.
	 */
	public void closeBecauseOfNoConnection(){
		if(!closing){
			closing=true;
			try{
				if(socketChannel!=null && socketChannel.isOpen()){
					socketChannel.close();
					if (keepAliveTimerTask!=null)
						keepAliveTimerTask.cancel();					
					fireConnectionClosedEvent();				
				}
				socketChannel=null;
			}catch(Exception ex){
				if(Log.errorEnabled())
					Log.e(LOG_TAG,"exception while closing selector",ex);
			}		
		}
	}
	
	public void setSocketChannel(SocketChannel socketChannel){
		this.socketChannel = socketChannel;
	}
	public SocketChannel getSocketChannel(){
		return socketChannel;
	}
	
	/**
	 * Grows only when the buffer is completely full. Example: 10000 bytes full becomes a
	 * 20000-byte buffer with position 10000. A full buffer makes read return 0, so a large packet
	 * is collected over several selector rounds.
	 */
	public int readFromChannel(SocketChannel socketChannel) throws IOException{
		/*
		 * if the readBuffer is full then increase its size
		 */
		if(readBuffer.limit() == readBuffer.position()){
			Log.w(LOG_TAG,"readBuffer "+readBuffer.remaining()+" readBuffer capacity:"+readBuffer.capacity()+ " readBuffer limit: "+readBuffer.limit()+" readBuffer postion :" +readBuffer.position());
			ByteBuffer newBuff = ByteBuffer.allocate(readBuffer.limit() * 2);
			((Buffer) readBuffer).flip();
			newBuff.put(readBuffer);
			((Buffer) readBuffer).clear();
			readBuffer = newBuff;
			Log.w(LOG_TAG, "Read Buffer full increasing the capacity to .." + newBuff.capacity());
		}
		
		ByteBuffer buff = readBuffer;
		
		int totalRead = 0;
		int i = 0;
		// On a non-blocking channel, read returns 0 when nothing more is available and -1 at end
		// of stream.
		while ((i = socketChannel.read(buff)) > 0) {
			totalRead += i;
			if(Log.debugEnabled())
				Log.d(LOG_TAG, "Number of bytes read in while loop iteration..."+i+" total in this read:"+totalRead);
		}
		handleResponse(buff, totalRead);
		// Bytes read before end of stream are still handled; the return of -1 then tells the
		// caller that the peer closed.
		if(i == -1)
			totalRead = i;
		return totalRead;
	}
	
	/**
	 * Called once the channel has been opened to the server.
	 * @throws IOException
	 */
	public void channelOpened() throws IOException {
			// Setting opened is what lets send accept writes.
			opened=true;
			if(Log.errorEnabled())
				Log.e(LOG_TAG,"opened"+(primaryConnection ? " Primary" : " FileTransfer connection to "+
					( socketHost )+" at port :" + port+" keepAliveTimeOut set to 4 minutes "));

			if (timeoutTask!=null) {
				timeoutTask.cancel();
			}
			fireConnectionOpenedEvent();
			// new connection
			virginConnection = true;
			// Only a primary connection with a session token starts listening, and its first
			// listen call asks for an immediate return.
			if (isPrimaryConnection() && sessionToken != null) {
				/*
				 * immediate callback needs to be sent
				 */
				sendImmediateCallback();
			}
	}
	
	public void sendImmediateCallback() {
		// Set before sendCallback so that both the "immediate" parameter and the 5 s timeout
		// apply.
		callbackImmediateReturn = true;
		sendCallback();
	}
	
	public void sendCallback() {
		if(Log.debugEnabled())
			Log.d(LOG_TAG,"sending callback "+(callbackImmediateReturn ? "immediate" : " stanzaId:"+lastStanzaId));

		Map<String, String> params = new HashMap<String, String>(5);
		params.put("token", sessionToken);
		params.put("lastStanza", String.valueOf(lastStanzaId));
		
		PelroriaIM app=PelroriaIM.getInstance();
		if(Log.debugEnabled())
			Log.d(LOG_TAG,"sending Callback..isAppActive ?"+app.isActive());
		// An inactive app asks the server to hold the call; pounce keys go with the first such
		// callback only.
		if(!app.isActive()){
			params.put("hold", "true");
			if (!pounceKeySent) {
				String pounceKeys = BuddyDataSource.getPounceKeys();
				if (TextUtils.isNotEmpty(pounceKeys)) {
					params.put("pounce", pounceKeys);
					if (Log.debugEnabled())
						Log.d(LOG_TAG, "pounce keys: " + pounceKeys);
				} else {
					if (Log.debugEnabled())
						Log.d(LOG_TAG, "no pounce");
				}
				// Set even when no keys exist, so the lookup is not repeated until an active-app
				// callback clears the flag.
				pounceKeySent = true;
			}
		}else{
			pounceKeySent = false;
		}
		if(virginConnection || forceSendutoAwayPushParams) {
			params.put("deviceInfo", PelroriaParams.getInstance().getDeviceInfo());
			params.put("timeout", Preferences.getSessionTimeout());
			params.put("autoawayminutes",Preferences.getAutoAwayMinutes());
			if(Preferences.useAutoAway())
				params.put("autoawaymessage",Preferences.getAutoAwayMessage());
			String regId=PelroriaParams.getInstance().getC2DMRegistrationID();
			if(regId!=null){
				params.put("pushtoken", regId);
				params.put("ac2dm", "true");
				params.put("excludedisconnects", (Preferences.excludeDisconnects() ? "true" : "false"));
				params.put("pushpopfirst", (Preferences.alertEachMessage() ? "false" : "true"));
			}
			// Forcing is one-shot: later callbacks go back to depending on virginConnection.
			forceSendutoAwayPushParams = false;
		}
		if (callbackImmediateReturn)
			params.put("immediate", "true");
		
		params.put("call", "listen");
		final PacketRequest rqst = new PacketRequest(params, null);
		if(!Preferences.useEncryption())
			rqst.setNoEncrypt(true);
		Runnable oncallWriteComplete=new Runnable(){
			@Override
			public void run() {
				onCallbackWriteCompleted(rqst);
			}
		};
		rqst.setOnWriteComplete(oncallWriteComplete);
		queueWrite(rqst);
		// Marks a listen call as outstanding, so handlePacket does not start another one.
		callbackPending=true;
	}
	private void onCallbackWriteCompleted(PacketRequest rqst){
		// The id is known only once the request is written, so the reply is matched from that
		// point on.
		pendingCallbackId = rqst.getRequestId();
		scheduleTimeoutForCallback();
	}
	
	
	private void scheduleTimeoutForCallback() {
		// Cancelling the previous task keeps a single keep-alive timer per connection.
		if (keepAliveTimerTask!=null)
			keepAliveTimerTask.cancel();
		long timeout=callbackImmediateReturn ? IMMEDIATE_CALLBACK_TIMEOUT : KEEP_ALIVE_TIME_INTERVAL;
		keepAliveTimerTask = new TimerTask(){

			@Override
			public void run() {
				onKeepAliveTimeout();	
			}			
		};
		Server.getInstance().scheduleTask(keepAliveTimerTask, timeout);
	}
	
	private void onKeepAliveTimeout() {
		if (Log.debugEnabled())
			Log.d(LOG_TAG, "onKeepAliveTimeout sending callback again after timeout");
		// Resending writes a new request, and its id replaces pendingCallbackId when the write
		// completes.
		sendCallback();
	}
	private boolean isPrimaryConnection(){
		return primaryConnection;
	}
	
	/**
	 * Runs 20 s after connect unless channelOpened cancels it; it reports failure to the listener
	 * and leaves closing the channel to others.
	 */
	class TimeoutTask extends TimerTask{
		private boolean timedout;
		
		@Override
		public void run() {
			try {
				timedout = true;
				if (Log.errorEnabled())
					Log.e(LOG_TAG, "socket connection timedout..closing the connection " + AsyncSocketConnection.this+" timeouttask:"+this);
				fireConnectionFailedOpeningEvent();			
			} catch (Exception ex) {
				if (Log.errorEnabled())
					Log.e(LOG_TAG, "error closing socket on timeout", ex);
			}
		}
	}
	/**
	 * create a new connection with whatever state there exists on this connection.
	 * @return a new socket connection object
	 */
	public AsyncSocketConnection createSocketConnection() throws OutOfCoverageException{
		AsyncSocketConnection other=null;
		try{
			other=new AsyncSocketConnection(socketHost, port, sessionToken, lastStanzaId, primaryConnection, listener);
			other.pendingCallbackId=pendingCallbackId;
			other.callbackPending=callbackPending;
			other.packetCollectors=packetCollectors;
			for(PacketCollector packetCollector:other.packetCollectors){
				packetCollector.setOwner(other);
			}
		}catch(IOException ex){
			if(Log.errorEnabled())
				Log.e(LOG_TAG,"IOException while creating a socketconnection",ex);
			other=null;
		}
		
		return other;
	}
	
	public boolean isChannelErrored(){
		return channelError!=null;
	}
	public String getSessionToken(){
		return sessionToken;
	}
	public String getHost(){
		return socketHost;
	}
	public int getLastStanzaId(){
		return lastStanzaId;		
	}
	
	/**
	 * Records the failure and the operation code; isChannelErrored then reports true.
	 */
	public void setChannelError(Exception ex,int op){
		this.channelError=ex;
		this.errorOp=op;
	}
	
	public Throwable getError(){
		return channelError;
	}

	/**
	 * Returns the live synchronized list, so callers that iterate it must lock on it.
	 */
	public List<WriteRequest> getPendingWrites() {
		return pendingWrites;
	}

	public boolean hasPendingWrites() {
		// The lock keeps the check consistent with writers that hold the list's lock.
		synchronized (pendingWrites) {
			return pendingWrites.size() > 0;
		}
	}
	
	/**
	 * Listener events are posted to the main handler, so listeners run there and not on the
	 * selector thread.
	 */
	private void fireConnectionOpenedEvent(){
		Runnable r=new Runnable(){
			@Override
			public void run() {
				if(listener!=null)
					listener.connectionDidOpen(AsyncSocketConnection.this);
			}			
		};
		submitOnMainThread(r);
	}
	
	private void fireConnectionFailedOpeningEvent(){
		Runnable r=new Runnable(){
			@Override
			public void run() {
				if(listener!=null)
					listener.connectionDidFailOpening(AsyncSocketConnection.this);
			}			
		};
		submitOnMainThread(r);
	}
	
	private void fireConnectionClosedEvent(){
		Runnable r=new Runnable(){
			@Override
			public void run() {
				if(listener!=null)
					listener.connectionDidClose(AsyncSocketConnection.this);
			}			
		};
		submitOnMainThread(r);
	}
	
	private void fireConnectionWrittenEvent(final int total){
		Runnable r=new Runnable(){
			@Override
			public void run() {
				if(listener!=null)
					listener.connectionDidWriteToChannel(AsyncSocketConnection.this, total);
			}			
		};
		submitOnMainThread(r);
	}
	
	private void fireConnectionReceivedCallbackpacketEvent(final Packet response) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.connectionDidReceiveCallbackPacket(AsyncSocketConnection.this, response);
				}
			}
		};
		r.run();
	}
	private void submitOnMainThread(Runnable r){
		PelroriaIM.getInstance().getHandler().post(r);	
	}

	public void forceSendAutoAwayPushParams() {
		// The listen call goes out even while another is outstanding; pendingCallbackId then
		// follows whichever write completes last.
		forceSendutoAwayPushParams=true;
		sendCallback();
	}

}
