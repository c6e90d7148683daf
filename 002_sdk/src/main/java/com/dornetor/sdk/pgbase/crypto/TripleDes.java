package com.dornetor.sdk.pgbase.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede/ECB/PKCS5Padding) used to sign API requests.
 */
public class TripleDes {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final String ENCODING = "UTF-8";

	/**
	 * Encrypts the text with the key's UTF-8 bytes (the first 24 are used) and returns the cipher
	 * text as Base64 without line breaks.
	 */
	public static String encode(String text, String key) throws Exception {
		// DESedeKeySpec throws when the key has fewer than 24 bytes. Unlike AES, every failure
		// here reaches the caller.
		DESedeKeySpec spec = new DESedeKeySpec(key.getBytes(ENCODING));
		SecretKeySpec secretKey = new SecretKeySpec(spec.getKey(), ALGORITHM);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// PKCS5 padding rounds up to whole 8-byte blocks: 10 bytes of text give 16 bytes, and 16
		// bytes give 24.
		byte[] encrypted = cipher.doFinal(text.getBytes(ENCODING));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
