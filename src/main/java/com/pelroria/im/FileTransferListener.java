/*
 * Callbacks for a file transfer's start, total size, progress, result and failure, plus a
 * cancellation flag it can query.
 */
package com.pelroria.im;

/**
 * Callback interface notifiers
 *
 */
public interface FileTransferListener {
	void completed(Object result);
	void progressUpdate(int bytesTransferred);
	void started();
	void failed(Exception error);
	boolean isCanceled();
	void setTotalByteSize(int size);
}
