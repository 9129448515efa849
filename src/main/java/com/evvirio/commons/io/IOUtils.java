/*
 * Closes any AutoCloseable, ignoring null and swallowing every exception the close throws.
 */
package com.evvirio.commons.io;

public final class IOUtils {

	private IOUtils() {
	}

	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}
}
