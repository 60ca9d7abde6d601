/*
 * IOException for a socket read timeout that also carries whether the caller should reconnect and
 * the underlying exception, both returned unchanged.
 */
package com.pelroria.im.network;

import java.io.IOException;

public class SocketReadTimeoutException extends IOException
{
	private Exception nested;
	private boolean reconnect;

	public SocketReadTimeoutException(String error, boolean reconnect, Exception e)
	{
		super(error);
		this.reconnect = reconnect;
		nested = e;
	}
	
	public boolean shouldReconnect()
	{
		return reconnect;
	}
	
	public Exception getNestedException()
	{
		return nested;
	}
}
