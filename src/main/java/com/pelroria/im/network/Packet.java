/*
 * Wraps one server response (a status code, a header map and a body) and turns the body into XML
 * by optionally decrypting it with a fixed key and then gunzipping it, as the pl and cl headers
 * decide; it also builds outgoing request frames. Callers usually go through
 * assertCallResultSuccessful, which checks the status code, runs openParser and inspects the body
 * element's callResult attribute. The static encrypt, decrypt and key helpers share the UTF-8
 * encoding.
 */
package com.pelroria.im.network;

import com.pelroria.im.CryptoUtils;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Packet {
	static final String LOG_TAG = "Packet";
	public static final String encoding = "UTF-8";
	/**
	 * Passing this as responseCode makes responseCode() read the status from the code header
	 * instead.
	 */
	public static final int RESPONSE_CODE_IN_HEADER = 0;
	private HashMap<String, String> packetHeaders;
	private byte[] data;
	private int responseCode = -1;

	public Packet(int responseCode, HashMap<String, String> packetHeaders, byte[] data) {
		this.responseCode = responseCode;
		this.packetHeaders = packetHeaders;
		this.data = data;
	}

	public int responseCode() {
		// Passes -1 as Util.toInt's default for a missing or unusable code header.
		return responseCode == RESPONSE_CODE_IN_HEADER ? getIntHeaderValue("code", -1) : responseCode;
	}

	public void validateResponseCodeOK() throws UnexpectedResponseCodeException {
		int responseCode = responseCode();
		if (responseCode != 200) {
			throw new UnexpectedResponseCodeException(responseCode, "Unexpected Response Code " + responseCode);
		}
	}

	public XmlPullParser openParser() throws XmlPullParserException, IOException {
		byte[] rawBytes = data;
		String xml = decryptAndUnzip(rawBytes, isEncrypted(), isCompressed());
		return Server.createParser(xml);
	}

	/**
	 * Returns null if decoding fails with an IOException; a DataLengthException instead yields the
	 * header map and stored code as text, so callers get neither exception.
	 */
	public String getRawXml() {
		String s = null;
		try {
			s = decryptAndUnzip(data, isEncrypted(), isCompressed());
		} catch (IOException e) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "Raw bytes could not be decoded to xml..", e);
		} catch (DataLengthException dle) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "DataLengthException while getting rawXml on the packet ", dle);

			return packetHeaders + " responseCode:" + responseCode;
		}
		return s;
	}

	/**
	 * Decryption always runs before gunzip; the isUnzipped flag means the body must be gunzipped.
	 * The result is decoded as UTF-8 and trimmed. Cipher, inflate and OutOfMemoryError failures
	 * are rethrown as IOException, while DataLengthException is rethrown as a new one with the
	 * same message.
	 */
	public String decryptAndUnzip(byte[] rawBytes, boolean isEncrypted, boolean isUnzipped) throws IOException, DataLengthException {
		try {
			byte[] compressedDecrypted;
			if (isEncrypted) {
				compressedDecrypted = CryptoUtils.decrypt(key(), rawBytes);
			} else {
				compressedDecrypted = rawBytes;
			}

			byte[] decimalBytes;
			if (isUnzipped) {
				decimalBytes = gunZip(compressedDecrypted);
			} else {
				decimalBytes = compressedDecrypted;
			}

			if (Log.verboseEnabled())
				Log.v(LOG_TAG, " compressed encrypted rawBytes " + rawBytes.length + " compressed decrypted :" + compressedDecrypted.length
						+ " and uncompressed plain to " + decimalBytes.length);

			String plainText = new String(decimalBytes, getEncoding()).trim();
			return plainText;
		} catch (InvalidCipherTextException ex) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		} catch (DataFormatException ex) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		} catch (DataLengthException dle) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "DataLengthException while decrypting the packet: " + packetHeaders + ", responseCode:" + responseCode, dle);
			throw new DataLengthException(dle.getMessage());
		} catch (OutOfMemoryError e) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "OutOfMemoryError while decrypting the packet " + packetHeaders + ", responseCode:" + responseCode, e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reads the GZIP stream in 1024-byte chunks until read returns -1 and returns every byte
	 * collected.
	 */
	private static byte[] gunZip(byte[] input) throws IOException, DataFormatException {
		ByteArrayInputStream is = new ByteArrayInputStream(input);
		GZIPInputStream in2 = new GZIPInputStream(is);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Copy the decompressed bytes into the output buffer
		byte[] buf = new byte[1024];
		int len = 0;
		int total = 0;

		while (len >= 0) {
			len = in2.read(buf);
			if (len < 0)
				break;

			bos.write(buf, 0, len);
			total += len;
		}
		byte[] originalData = bos.toByteArray();

		bos.close();
		return originalData;
	}

	public boolean isEncrypted() throws IOException {
		// The body counts as encrypted unless the pl header is exactly t, so a missing pl header
		// means encrypted.
		return !"t".equals(getHeader("pl"));
	}

	public boolean isCompressed() throws IOException {
		// Example: cl=512 gives 512, so compressed; a missing, empty or unparseable cl gives -1,
		// not compressed, and so does cl=-1.
		return -1 != deflatedSize();
	}

	private int deflatedSize() {
		int i = -1;
		String clVal = getHeader("cl");
		if (!TextUtils.isEmpty(clVal)) {
			try {
				i = Integer.parseInt(clVal);
			} catch (NumberFormatException e) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "***clVal " + clVal + " could not be parsed to int type");
				}
			}
		}
		return i;
	}

	public String getHeader(String aName) {
		return packetHeaders.get(aName);
	}

	/**
	 * Order matters: the status check runs first, then the parser moves to the first tag, which
	 * must be body. success returns the parser on that start tag; invalidKey, or error with msg
	 * expired, throws InvalidLicenseKeyException; anything else throws XmlPullParserException
	 * carrying msg, or callResult=value when msg is empty.
	 */
	public XmlPullParser assertCallResultSuccessful() throws Exception {
		validateResponseCodeOK();
		XmlPullParser parser = openParser();
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "body");
		// the body tag carries the callResult attribute
		String callResult = parser.getAttributeValue(null, "callResult");
		if ("success".equals(callResult))
			return parser;

		if ("invalidKey".equals(callResult)) {
			String reason = parser.getAttributeValue(null, "reason");
			if (Log.errorEnabled())
				Log.e(LOG_TAG, "CALL RESULT INVALID KEY, REASON=" + reason);

			throw new InvalidLicenseKeyException(reason);
		}
		if ("error".equals(callResult)) {
			String reason = parser.getAttributeValue(null, "msg");
			if ("expired".equals(reason)) {
				if (Log.errorEnabled())
					Log.e(LOG_TAG, "CALL RESULT INVALID KEY, REASON=" + reason);

				throw new InvalidLicenseKeyException(reason);
			}
		}

		String msg = parser.getAttributeValue(null, "msg");
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "call result error, callResult=" + callResult + ", msg=" + msg);
		}

		if (msg == null || msg.length() == 0) {
			msg = "callResult=" + callResult;

		}
		throw new XmlPullParserException(msg);
	}

	public int getId() {
		// Request id from the reqid header, with -1 passed as the default.
		return getIntHeaderValue("reqid", -1);
	}

	public byte[] getData() {
		return data;
	}

	public int getIntHeaderValue(String key, int defaultVal) {
		String headerVal = getHeader(key);
		return Util.toInt(headerVal, defaultVal);
	}

	/**
	 * Frame layout: the bytes JT, a 2-byte big-endian header length, the header text, a 4-byte
	 * big-endian body length, then the body. Example: id 7, noEncrypt, no extra headers gives
	 * header reqid=7&nc=t, 12 bytes, so 2+2+12+4 bytes come before the body. writeShort keeps only
	 * the low 16 bits of the header length.
	 */
	public static byte[] buildRequestBuffer(int requestId, Map<String, String> headers, Map<String, String> params, boolean noEncrypt)
			throws IOException {
		StringBuilder headerBuilder = new StringBuilder();
		headerBuilder.append("reqid=").append(requestId).append("&");
		if (noEncrypt)
			headerBuilder.append("nc=t");
		else
			// body will be encrypted
			headerBuilder.append("mk=t");

		if (headers != null && !headers.isEmpty()) {
			headerBuilder.append("&").append(ParserUtils.encode(headers, false));
		}

		byte[] headerBytes = headerBuilder.length() == 0 ? new byte[0] : headerBuilder.toString().getBytes(getEncoding());

		byte[] bodyBytes;
		// Null or empty params give a zero-length body; otherwise the encoded params are sent as
		// UTF-8 or encrypted with key().
		String bodyStr = params == null ? "" : ParserUtils.encode(params, !noEncrypt);
		if (bodyStr.length() == 0)
			bodyBytes = new byte[0];
		else if (noEncrypt)
			bodyBytes = bodyStr.getBytes("UTF-8");
		else
			bodyBytes = encrypt(bodyStr);

		ByteArrayOutputStream os = new ByteArrayOutputStream(headerBytes.length + 2 + 2 + 4 + bodyBytes.length);
		DataOutputStream out = new DataOutputStream(os);
		out.write("JT".getBytes(Packet.getEncoding()));
		out.writeShort(headerBytes.length);
		out.write(headerBytes);
		out.writeInt(bodyBytes.length);
		out.write(bodyBytes);
		return os.toByteArray();
	}

	public static String decrypt(byte[] cryptoBytes) throws IOException {
		try {
			return CryptoUtils.decrypt(key(), cryptoBytes, encoding);
		} catch (CryptoException ex) {
			if (Log.errorEnabled())
				Log.e(LOG_TAG, ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	public int getBodyLength() {
		// Size of the body bytes as received, before decryption or gunzip; 0 when there is no
		// body.
		return data == null ? 0 : data.length;
	}

	public static byte[] encrypt(String toEncrypt) throws IOException {

		try {
			return CryptoUtils.encrypt(key(), toEncrypt, encoding);
		} catch (CryptoException ex) {
			if (Log.errorEnabled())
				Log.e("Server", ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	public static byte[] key() throws UnsupportedEncodingException {
		// The key bytes are the UTF-8 encoding of a fixed string and are shared by encrypt,
		// decrypt and decryptAndUnzip.
		return "YOUR_16BYTE_KEY!".getBytes(encoding);
	}

	public static String getEncoding() {
		return encoding;
	}
}
