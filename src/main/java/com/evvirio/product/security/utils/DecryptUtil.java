/*
 * Passes a value to AESUtils.decrypt, which returns it unchanged when it is not Base64 AES
 * ciphertext.
 */
package com.evvirio.product.security.utils;

import com.evvirio.commons.encoder.AESUtils;

public final class DecryptUtil {

	private DecryptUtil() {
	}

	public static String decryptString(String value) {
		return AESUtils.decrypt(value);
	}
}
