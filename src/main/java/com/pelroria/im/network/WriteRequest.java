/*
 * Describes a pending write as a ByteBuffer, a completion hook and a completeness check;
 * DataRequest implements it around a single buffer with an optional Runnable that writeCompleted
 * runs.
 */
package com.pelroria.im.network;

import com.pelroria.im.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface WriteRequest {

    public ByteBuffer requestBuffer() throws IOException ;

    public void writeCompleted();

    public boolean isComplete();

    public static class DataRequest implements WriteRequest {

        Runnable onWriteComplete;

        ByteBuffer buf;

        static final String LOG_TAG = "DataRequest";

        public DataRequest(Runnable onWriteComplete, byte[] data) {
            this.onWriteComplete = onWriteComplete;
            // ByteBuffer.wrap shares the array rather than copying it, so later changes to data
            // show through in the buffer.
            this.buf = ByteBuffer.wrap(data);
        }

        public DataRequest(Runnable onWriteComplete, ByteBuffer buf) {
            this.onWriteComplete = onWriteComplete;
            this.buf = buf;
        }

        public void writeCompleted() {
            if (onWriteComplete != null) {
                onWriteComplete.run();
            }
        }

        /**
         * Hands back the same buffer object each time, so whatever advances its position is what
         * isComplete later measures.
         */
        public ByteBuffer requestBuffer() throws IOException {
            ByteBuffer buf;
            if (this.buf != null) {
                buf = this.buf;
            } else {
                if (Log.errorEnabled()) Log.e(LOG_TAG, "writeRequest " + this +
                        " does not have inputstream or a byte buffer returning null..");
                buf = null;
            }
            return buf;
        }

        public boolean isComplete() {
            boolean isComplete;
            // A missing buffer is logged as an error and reported as not complete.
            if (this.buf == null)
            {
                if (Log.errorEnabled())
                {
                    Log.e(LOG_TAG, "***isComplete called with no buffer");
                }
                isComplete = false;
            }
            else
            {
                // Complete means no bytes remain between position and limit, for example a 10-byte
                // buffer whose position has reached 10.
                if (this.buf.remaining() == 0) {
                    isComplete = true;
                } else {
                    isComplete = false;
                }
            }

            return isComplete;
        }

    }
}
