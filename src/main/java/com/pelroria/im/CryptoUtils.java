/*
 * Encrypts and decrypts data with Twofish in CBC mode with block padding, using BouncyCastle and a
 * raw key byte array. The string methods convert text with the given charset, call the byte-array
 * methods, and log elapsed time and lengths when debug logging is on. The byte-array methods build
 * a new cipher on each call, so calls share no state.
 */
package com.pelroria.im;

import com.pelroria.im.util.Log;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class CryptoUtils {
    public static byte[] encrypt(byte[] key, String plain, String encoding)
    		throws UnsupportedEncodingException, CryptoException {
	    long start = System.currentTimeMillis();

    	byte[] plainbyte = plain.getBytes(encoding);
    	
    	byte[] result = encrypt(key, plainbyte);
    	
	    // The logged plain length counts characters, not the encoded bytes that were encrypted.
	    if (Log.debugEnabled()) Log.d("CryptoUtils", "encrypted, elapsed(" + (System.currentTimeMillis() - start) + "ms, plain(" + plain.length() + "), cipher(" + result.length + ")");

	    return result;
    }

    public static byte[] encrypt(byte[] key, byte[] data)
    		throws InvalidCipherTextException {
        BlockCipher twofish = new TwofishEngine();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(twofish));
   
        cipher.init(true, new KeyParameter(key));
    
        // On encryption getOutputSize returns the padded length, so 20 input bytes get a 32-byte
        // buffer that processBytes and doFinal fill exactly.
        byte[] result = new byte[cipher.getOutputSize(data.length)];
        int bytesProcessed = cipher.processBytes(data, 0, data.length, result, 0);
        cipher.doFinal(result, bytesProcessed);
    
        return result;
    }
    
    public static String decrypt(byte[] key, byte[] data, String encoding)
    		throws UnsupportedEncodingException, CryptoException {
	    long start = System.currentTimeMillis();

    	byte[] result = decrypt(key, data);
        // trim also drops any leading or trailing characters up to the space character that were
        // in the original text.
        String plain = new String(result, encoding).trim();
    	
	    if (Log.debugEnabled()) Log.d("CryptoUtils", "decrypted, elapsed(" + (System.currentTimeMillis() - start) + "ms, cipher(" + data.length + "), plain(" + plain.length() + ")");

	    return plain;
    }
    
    public static byte[] decrypt(byte[] key, byte[] data)
    		throws InvalidCipherTextException {
        BlockCipher twofish = new TwofishEngine();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(twofish));

        cipher.init(false, new KeyParameter(key));

        // On decryption this size equals the ciphertext length, which still counts the padding.
        byte[] result = new byte[cipher.getOutputSize(data.length)];
        int bytesProcessed = cipher.processBytes(data, 0, data.length, result, 0);
        // For 32 ciphertext bytes holding 20 plain bytes, processBytes returns 16 because it holds
        // back the last block. doFinal then strips 12 padding bytes and returns 4, giving 20. Bad
        // padding makes doFinal throw InvalidCipherTextException.
        int outputLength = bytesProcessed + cipher.doFinal(result, bytesProcessed);
        byte[] output = new byte[outputLength];
        System.arraycopy(result, 0, output, 0, outputLength);
        
        return output;
    }
}
