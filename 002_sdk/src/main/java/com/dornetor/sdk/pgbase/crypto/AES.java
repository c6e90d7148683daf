package com.dornetor.sdk.pgbase.crypto;

import android.util.Base64;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (AES/ECB/PKCS5Padding) with a fixed key, used to keep internal ids in the preferences.
 */
public class AES {

	private static final String TAG = AES.class.getSimpleName();

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String ENCODING = "UTF-8";
	/** 16 bytes: AES-128. */
	private static final String KEY = "DornetorSdkPrefK";

	/**
	 * @return the Base64 (no line breaks) of the encrypted text, or null when it fails
	 */
	public static String EncryptAES(String text) {
		try {
			// A new Cipher is made on each call, because Cipher objects hold state and are not
			// thread-safe.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(ENCODING), ALGORITHM));
			// A null text throws here. The catch turns that into a null return, as for any other
			// failure.
			byte[] encrypted = cipher.doFinal(text.getBytes(ENCODING));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.e(TAG, "EncryptAES", e);
			return null;
		}
	}

	/**
	 * @return the text that EncryptAES encrypted, or null when the input does not decrypt
	 */
	public static String DecryptAES(String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(ENCODING), ALGORITHM));
			// Malformed Base64, or bytes that fail padding, land in the catch and give null, not
			// an exception.
			byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(decrypted, ENCODING);
		} catch (Exception e) {
			LogUtils.e(TAG, "DecryptAES", e);
			return null;
		}
	}
}
