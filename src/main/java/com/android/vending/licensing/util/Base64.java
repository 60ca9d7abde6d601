package com.android.vending.licensing.util;

/**
 * Base64 encoding: standard alphabet, '=' padding, no line breaks.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
