/*
 * Parses length-prefixed frames from a byte buffer, each laid out as the "JT" marker, an unsigned
 * 2-byte header length, a URL-encoded header of key=value pairs, a 4-byte body length, and the
 * body. If the buffer does not yet hold a whole frame, it rewinds to the frame's start and returns
 * null, so the caller can retry once more bytes arrive. A wrong marker also rewinds, then throws.
 */
package com.pelroria.im.network;

import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;

public interface PacketReader {
	boolean isDefaultPacketReader();

	Packet readPacket(ByteBuffer in) throws IOException;

	class JTPacketReader implements PacketReader {
		final static String LOG_TAG = "JTPacketReader";

		public Packet readPacket(java.nio.ByteBuffer byteBuffer) throws IOException {
			Packet retVal = null;
			// The smallest possible frame is 8 bytes: a 2-byte marker, a 2-byte header length and
			// a 4-byte body length. With fewer, null is returned before the position moves.
			if (byteBuffer.remaining() < 2 + 2 + 4) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "byteBuffer length less than 8, (" + byteBuffer.remaining() + ")");
				}
			} else {
				int start = byteBuffer.position();
				/******************************************
				 * read the "JT" marker
				 ******************************************/
				byte[] two = new byte[2];
				byteBuffer.get(two);
				if (!"JT".equals(new String(two, "UTF-8"))) {
					if (Log.errorEnabled())
						Log.e(LOG_TAG, "invalid packet, first 2 bytes=" + new String(two, "UTF-8"));
					byteBuffer.position(start);
					throw new IOException("Invalid packet header");
				}
				/********************************************************
				 * the header is url encoded
				 ********************************************************/
				int headerLength = byteBuffer.getShort() & 0xFFFF;
				// The 4 extra bytes are the body-length int that follows the header, so a header
				// length of 10 needs 14 remaining bytes.
				if (byteBuffer.remaining() < headerLength + 4) {
					if (Log.debugEnabled()) {
						Log.d(LOG_TAG, "byteBuffer remaining length less than min header + body length length, returning false");
					}
					byteBuffer.position(start);
					return retVal;
				}

				byte[] iso = new byte[headerLength];
				byteBuffer.get(iso);
				String urlEncodedHeader = new String(iso, Packet.getEncoding());
				HashMap<String, String> packetHeaders = toParams(urlEncodedHeader);

				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "read header " + urlEncodedHeader);
				}
				/******************************************************
				 * the next 4 bytes ( int ) hold the body length
				 ******************************************************/
				int bodyLength = byteBuffer.getInt();

				// Resetting to start makes the next call re-read the partial frame from its
				// marker.
				if (byteBuffer.remaining() < bodyLength) {
					if (Log.debugEnabled()) {
						Log.d(LOG_TAG, "byteBuffer remaining length less than body length, returning false");
					}
					byteBuffer.position(start);
					return retVal;
				}

				byte[] bytes = new byte[bodyLength];
				byteBuffer.get(bytes);
				retVal = new Packet(Packet.RESPONSE_CODE_IN_HEADER, packetHeaders, bytes);
			}
			return retVal;
		}

		private static HashMap<String, String> toParams(String urlEncoded) throws IOException {
			String[] splits = TextUtils.split(urlEncoded, (char) ('&'));
			HashMap<String, String> retVal = new HashMap<String, String>(splits.length);
			for (String kv : splits) {
				// Only the first '=' separates, so "a=b=c" gives key "a" and value "b=c". Keys are
				// not URL-decoded.
				int indexOfEqual = kv.indexOf((int) '=');
				String key = kv.substring(0, indexOfEqual);
				String val = URLDecoder.decode(kv.substring(indexOfEqual + 1), Packet.getEncoding());
				retVal.put(key, val);
			}
			return retVal;
		}

		@Override
		public boolean isDefaultPacketReader() {
			return true;
		}
	}
}
