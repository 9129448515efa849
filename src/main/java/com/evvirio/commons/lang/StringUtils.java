package com.evvirio.commons.lang;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * Drops the last character of the value when it is the given one.
	 */
	public static String removeLastChar(String value, char last) {
		if (isNotEmpty(value) && value.charAt(value.length() - 1) == last) {
			return value.substring(0, value.length() - 1);
		}
		return value;
	}
}
