/*
 * Runs one daemon thread that does all non-blocking socket I/O for AsyncSocketConnection objects
 * through a single NIO Selector. Other threads hand work in through start (queued connects) and
 * notifyWritesAvailable (queued interest changes), and both wake the selector. Each loop pass
 * opens and connects queued channels, applies queued registrations and interest changes, and only
 * then blocks in select. Ready keys go to connect, read or write, and these queue the next
 * interest set instead of changing the key directly. After a connect the channel waits for write
 * readiness. After each read or write it waits for write readiness while the connection reports
 * pending writes, and for read readiness otherwise. Failures record an error code on the
 * connection (0 for connect, 1 for read, 2 for write), cancel the key where one exists, and close
 * the connection.
 */
package com.pelroria.im.network;

import com.pelroria.im.network.server.PacketRequest;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread that owns the selector; the loop in run only processes queued work once the thread itself
 * has been started with Thread.start().
 */
public class SelectorRunnable extends Thread {

    /**
     * Only this thread selects on it; other threads touch it only through wakeup().
     */
    Selector selector;

    /**
     * Guarded by synchronizing on the list itself; start appends, and run copies and clears it.
     */
    private List<AsyncSocketConnection> pendingConnects = new ArrayList<AsyncSocketConnection>(1);

    /**
     * Appended from any thread and drained under its own lock by run, so each copy-and-clear pass
     * is atomic with respect to adders.
     */
    private List<SelectorInterestRequest> pendingSelectorInterests = Collections.synchronizedList(new LinkedList<SelectorInterestRequest>());

    static final String LOG_TAG = "SelectorRunnable";

    /**
     * Starts at 1 so that a request id of 0 can mean "not yet assigned"; only write, on this
     * thread, increments it.
     */
    int nextRequestId;

    /**
     * Set by the constructor, so getInstance returns the most recently constructed selector
     * thread.
     */
    static SelectorRunnable instance;

    Clock start;
    boolean started;

    /**
     * The IPv6 preference is a JVM-wide system property set before the selector is opened; being a
     * daemon thread, it does not keep the JVM alive.
     */
    public SelectorRunnable() throws IOException {
        super("Selector Thread");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        selector = Selector.open();
        nextRequestId = 1;
        instance = this;
        setDaemon(true);
    }

    public static SelectorRunnable getInstance() {
        return instance;
    }

    public void run() {
        if (!started) {
            started = true;
            // Recorded only on the first call to run.
            start = Clock.start();
        }

        while (true) {
            try {
                List<AsyncSocketConnection> connects;
                // Snapshot then clear under the lock, so start callers are not blocked while
                // sockets are opened; a connection added after the copy waits for the next pass.
                synchronized (pendingConnects) {
                    connects = new ArrayList<AsyncSocketConnection>(pendingConnects);
                    pendingConnects.clear();
                }
                for (AsyncSocketConnection socketConn : connects) {
                    String socketHost = socketConn.getSocketHost();
                    int port = socketConn.getPort();
                    if (Log.errorEnabled()) {
                        Log.e(LOG_TAG, "Socket url:" + socketHost);
                    }

                    SocketAddress remote = new InetSocketAddress(socketHost, port);
                    SocketChannel sc = SocketChannel.open();
                    try {
                        // Must be non-blocking before it can be registered; connect then returns
                        // at once and completion is reported through OP_CONNECT.
                        sc.configureBlocking(false);
                        // Stored before connecting so the interest loop below can reach the
                        // channel through getSocketChannel.
                        socketConn.setSocketChannel(sc);
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "just before authorize..");
                        }
                        sc.connect(remote);
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "after authorize..");
                        }
                    } catch (Exception e) {
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "", e);
                        }
                        // Code 0 marks a connect-stage failure, the same code connect uses.
                        socketConn.setChannelError(e, 0);
                        socketConn.close();
                        try {
                            sc.close();
                        } catch (IOException ignored) {
                        }
                        continue;
                    }

                    // Goes through the same queue as requests from other threads and is applied
                    // later in this same pass, because the interest loop runs after this one.
                    SelectorInterestRequest intRequest = new SelectorInterestRequest(
                            socketConn,
                            SelectorInterestRequest.REGISTER,
                            SelectionKey.OP_CONNECT);

                    // Equality covers connection, type and ops, so identical requests collapse
                    // into one. For example, two OP_WRITE changes for one connection queue once,
                    // but an OP_READ and an OP_WRITE change both stay and are applied in queue
                    // order, the later one winning.
                    if (!pendingSelectorInterests.contains(intRequest))
                    {
                        pendingSelectorInterests.add (intRequest);
                    }

                }

                List<SelectorInterestRequest> interests;
                synchronized (pendingSelectorInterests) {
                    interests = new ArrayList<SelectorInterestRequest>(pendingSelectorInterests);
                    pendingSelectorInterests.clear();
                }
                for (SelectorInterestRequest intRequest : interests) {
                    SelectionKey key = null;
                    AsyncSocketConnection sockConn = intRequest.socket;
                    SocketChannel sc = sockConn.getSocketChannel();
                    // Requests for connections without a channel are dropped.
                    if (sc != null) {
                        switch(intRequest.type)
                        {
                        case SelectorInterestRequest.REGISTER:
                            // Registering a channel that already has a key with this selector
                            // returns that same key with its interest set replaced.
                            key = sc.register(selector, intRequest.ops);
                            break;
                        case SelectorInterestRequest.CHANGEOPS:
                            key = sc.keyFor(selector);
                            // Relies on an earlier REGISTER having created the key.
                            key.interestOps(intRequest.ops);
                            break;
                        }
                    }
                    if (key != null) {
                        // Reattached each time so the dispatch methods can recover the connection
                        // from key.attachment().
                        key.attach(sockConn);
                    }

                }

                // Blocks until a key is ready or wakeup() is called, which is why start and
                // notifyWritesAvailable wake the selector after queuing.
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                while (keys.hasNext()) {
                    SelectionKey key = keys.next();

                    // Keys cancelled by an earlier failure are skipped.
                    if (!key.isValid()) {
                        continue;
                    }

                    // Only one readiness kind is handled per key per pass: connect first, then
                    // read, then write.
                    if (key.isConnectable()) {
                        // a connection was established with a remote server.
                        connect(key);
                    } else if (key.isReadable()) {
                        // a channel is ready for reading
                        read(key);
                    } else if (key.isWritable()) {
                        // a channel is ready for writing
                        write(key);
                    } else {
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "No channel is ready yet for i/o but selector thought otherwise");
                        }

                    }

                    // The selector never clears its selected-key set, so without this the key
                    // would be reported again on the next select.
                    keys.remove();
                }
            } catch (Exception e) {
                if (Log.errorEnabled()) {
                    Log.e(LOG_TAG, "Error on Selector thread", e);
                }
            }
        }

    }

    /**
     * Drains the connection's queue from the head. If a 10-byte buffer is accepted only 6 bytes, 4
     * remain, the loop stops with the request still at the head, and interest stays OP_WRITE so it
     * is written again on the next writable event.
     */
    private void write(SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();
        AsyncSocketConnection sConn = (AsyncSocketConnection) key.attachment();
        List<WriteRequest> pendingWrites = getPendingWritesFor(sConn);
        try {
            while (pendingWrites != null && !pendingWrites.isEmpty()) {
                WriteRequest rqst = pendingWrites.get(0);
                if (rqst instanceof PacketRequest) {
                    PacketRequest pktRequest = ((PacketRequest) rqst);
                    // Ids are assigned on the first write attempt, so consecutive new packets get
                    // 1, 2, 3 and so on; a request that already has an id keeps it.
                    if (pktRequest.getRequestId() == 0) {
                        pktRequest.setRequestId(nextRequestId++);
                    } else {
                        if (Log.errorEnabled()) {
                            Log.e(LOG_TAG, "***leaving the request id as " + pktRequest.getRequestId() + " as this might be a retry of the pending callback");
                        }
                    }
                }
                ByteBuffer buf = rqst.requestBuffer();
                int num = sc.write(buf);
                // Reported for partial writes too, not just completed requests.
                sConn.bytesWritten(num);
                if (buf.remaining() > 0) {
                    Log.w(LOG_TAG, "Channel buffer filled up.. partially written will write on the next run..remaining.." + buf.remaining());
                    break;
                }
                // Signalled only once the whole buffer has gone out, and the request is dequeued
                // after that.
                rqst.writeCompleted();
                pendingWrites.remove(0);
            }

            // Ask the selector for the next write if data is left, otherwise for reads.
            SelectorInterestRequest intRequest;
            if (sConn.hasPendingWrites()) {
                intRequest = new SelectorInterestRequest(
                        sConn,
                        SelectorInterestRequest.CHANGEOPS,
                        SelectionKey.OP_WRITE);
            } else {
                intRequest = new SelectorInterestRequest(
                        sConn,
                        SelectorInterestRequest.CHANGEOPS,
                        SelectionKey.OP_READ);
            }

            if (!pendingSelectorInterests.contains(intRequest))
            {
                pendingSelectorInterests.add (intRequest);
            }

        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "IOException on writing to channel ", e);
            }

            // Cancelling stops the selector reporting this channel before the connection is marked
            // with write error code 2 and closed.
            key.cancel();

            sConn.setChannelError(e, 2);

            sConn.close();
        }
    }

    private List<WriteRequest> getPendingWritesFor(AsyncSocketConnection sConn) {
        return sConn.getPendingWrites();
    }

    /**
     * readFromChannel returns -1 at end of stream; any other count re-arms the interest set and
     * keeps the connection open.
     */
    private void read(SelectionKey key) throws IOException {
        SocketChannel sc = (SocketChannel) key.channel();
        AsyncSocketConnection sConn = (AsyncSocketConnection) key.attachment();

        try {
            int numRead = sConn.readFromChannel(sc);
            if (numRead != -1) {
                SelectorInterestRequest intRequest;
                if (sConn.hasPendingWrites()) {
                    intRequest = new SelectorInterestRequest(
                            sConn,
                            SelectorInterestRequest.CHANGEOPS,
                            SelectionKey.OP_WRITE);
                } else {
                    intRequest = new SelectorInterestRequest(
                            sConn,
                            SelectorInterestRequest.CHANGEOPS,
                            SelectionKey.OP_READ);
                }

                if (!pendingSelectorInterests.contains(intRequest))
                {
                    pendingSelectorInterests.add (intRequest);
                }

                // Returning here skips the end-of-stream close below.
                return;
            }
        } catch (IOException e) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "Exception while reading..." + Thread.currentThread(), e);
            }
            key.cancel();
            sConn.setChannelError(e, 1);
            sConn.close();
            return;
        }

        if (Log.errorEnabled()) {
            Log.e(LOG_TAG, "closing channel as socket channel might have been invalid..");
        }

        // Reached only when readFromChannel returned -1.
        key.cancel();
        sConn.setChannelError(new IOException("End of Stream"), 1);
        sConn.close();
    }

    private void connect(SelectionKey key) throws IOException {
        if (Log.infoEnabled()) {
            Log.i(LOG_TAG, "authorize call successful " + key);
        }
        SocketChannel sc = (SocketChannel) key.channel();
        AsyncSocketConnection conn = (AsyncSocketConnection) key.attachment();
        try {
            // channelOpened is called only after finishConnect returns without throwing.
            sc.finishConnect();
            conn.channelOpened();
        } catch (IOException e) {
            if (Log.errorEnabled()) {
                Log.e(LOG_TAG, "", e);
            }
            key.cancel();
            conn.setChannelError(e, 0);
            conn.close();
            return;
        }
        // REGISTER on the already-registered channel replaces the OP_CONNECT interest with
        // OP_WRITE on the same key.
        SelectorInterestRequest intRequest = new SelectorInterestRequest(
                conn,
                SelectorInterestRequest.REGISTER,
                SelectionKey.OP_WRITE);

        if (!pendingSelectorInterests.contains(intRequest))
        {
            pendingSelectorInterests.add (intRequest);
        }

    }

    /**
     * Can be called from any thread; the connection is opened on the selector thread during its
     * next pass.
     */
    public void start(AsyncSocketConnection socketConn) throws IOException {
        synchronized (pendingConnects) {
            pendingConnects.add(socketConn);
        }
        selector.wakeup();
    }

    /**
     * Queues write interest if the connection has pending writes, otherwise read interest; the
     * selector is woken only when a new request was actually added.
     */
    public void notifyWritesAvailable(AsyncSocketConnection sConn) {
        SelectorInterestRequest intRequest;
        if (sConn.hasPendingWrites()) {
            intRequest = new SelectorInterestRequest(
                    sConn,
                    SelectorInterestRequest.CHANGEOPS,
                    SelectionKey.OP_WRITE);
            if (!pendingSelectorInterests.contains(intRequest)) {
                pendingSelectorInterests.add(intRequest);
                selector.wakeup();
            }
        } else {
            intRequest = new SelectorInterestRequest(
                    sConn,
                    SelectorInterestRequest.CHANGEOPS,
                    SelectionKey.OP_READ);
            if (!pendingSelectorInterests.contains(intRequest)) {
                pendingSelectorInterests.add(intRequest);
                selector.wakeup();
            }
        }
    }

    /**
     * Instruction queued for the selector thread, which alone registers channels and changes
     * interest sets.
     */
    class SelectorInterestRequest
    {
        /**
         * REGISTER creates or updates the channel's key through register; CHANGEOPS sets interest
         * on the existing key.
         */
        public final static int REGISTER = 1;
        public final static int CHANGEOPS = 2;

        public AsyncSocketConnection socket;

        public int type;
        public int ops;

        public SelectorInterestRequest(AsyncSocketConnection socket, int type, int ops)
        {
            this.socket = socket;
            this.type = type;
            this.ops = ops;
        }

        @Override
        public String toString()
        {
            // Any type other than REGISTER is printed as CHANGEOPS.
            return "SelectorInterestRequest (type:" + ((type==REGISTER)?"REGISTER":"CHANGEOPS") + ",ops:" + getOps() + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectorInterestRequest that = (SelectorInterestRequest) o;

            if (ops != that.ops) return false;
            if (type != that.type) return false;
            if (socket != null ? !socket.equals(that.socket) : that.socket != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = socket != null ? socket.hashCode() : 0;
            result = 31 * result + type;
            result = 31 * result + ops;
            return result;
        }

        /**
         * Maps only single operation values; a combined set such as OP_READ | OP_WRITE throws, and
         * toString with it.
         */
        private String getOps()
        {
            switch (ops)
            {
                case SelectionKey.OP_CONNECT:
                    return "OP_CONNECT";
                case SelectionKey.OP_READ:
                    return "OP_READ";
                case SelectionKey.OP_WRITE:
                    return "OP_WRITE";
                default:
                    throw new IllegalArgumentException("Unknown op type:"+ops);
            }
        }
    }
}
