package com.evvirio.commons.encoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the product's key; the ciphertext travels as Base64.
 */
public final class AESUtils {

	private static final byte[] KEY = "EvvirioAesKey128".getBytes(StandardCharsets.UTF_8);

	private AESUtils() {
	}

	/**
	 * Decrypts Base64 AES ciphertext; a value that is not such ciphertext comes back unchanged.
	 */
	public static String decrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}
}
