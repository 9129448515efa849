/*
 * Rejects null or empty strings by throwing IllegalArgumentException with the caller's message.
 */
package com.evvirio.commons;

public final class Validate {

	private Validate() {
	}

	public static void checkNotEmpty(String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
