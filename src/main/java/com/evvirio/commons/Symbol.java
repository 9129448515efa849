/*
 * Holds shared single-character string constants: a hyphen and a semicolon.
 */
package com.evvirio.commons;

public final class Symbol {

	public static final String HYPHEN_STRING = "-";

	public static final String SEMI_COLON_STRING = ";";

	private Symbol() {
	}
}
