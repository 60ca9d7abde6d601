package com.android.vending.licensing;

import com.android.vending.licensing.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES obfuscation with a key derived from the salt, the application id and the device id,
 * so stored values can't be copied to another device or app.
 */
public class AESObfuscator implements Obfuscator {
	/**
	 * Prepended to every plaintext, so finding it after decryption shows that the same key was
	 * used.
	 */
	private static final String HEADER = "pelroria.licensing|";
	private static final byte[] IV = { 37, -51, 74, -104, -91, -80, 59, -99, -19, -109, -84, 94, 86, -93, -5, -82 };

	private final Cipher encryptor;
	private final Cipher decryptor;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// 1024 iterations and a 256-bit output, so the AES key is 32 bytes; the same salt,
			// application id and device id always give the same key.
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			SecretKeySpec secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
			encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
			decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Both methods are synchronized because each reuses one Cipher, and a Cipher keeps state
	 * between calls.
	 */
	public synchronized String obfuscate(String original) {
		if (original == null) {
			return null;
		}
		try {
			return Base64.encode(encryptor.doFinal((HEADER + original).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public synchronized String unobfuscate(String obfuscated) throws GeneralSecurityException {
		if (obfuscated == null) {
			return null;
		}
		String result;
		try {
			// A wrong key or bad padding makes doFinal throw a GeneralSecurityException subclass
			// that passes straight through; only malformed Base64 and charset errors need
			// wrapping.
			result = new String(decryptor.doFinal(java.util.Base64.getDecoder().decode(obfuscated)), "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
		if (!result.startsWith(HEADER)) {
			throw new GeneralSecurityException("Header not found: " + obfuscated);
		}
		return result.substring(HEADER.length());
	}
}
