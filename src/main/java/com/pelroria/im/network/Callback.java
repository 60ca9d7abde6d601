/*
 * Marker root for callbacks; OnResponse gets either a Packet reply or error info.
 */
package com.pelroria.im.network;

/**
 * root callback interface
 *
 */
public interface Callback {
	public static interface OnResponse extends Callback {
		public void call(Packet response) throws Exception;

		public void call(JTExceptionInfo exInfo) throws Exception;
	}
}
