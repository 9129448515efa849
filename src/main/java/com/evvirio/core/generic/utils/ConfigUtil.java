/*
 * Reads a setting by key by delegating to ConfigUtils' lookup in the Spring Environment.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.commons.configuration.ConfigUtils;

public final class ConfigUtil {

	private ConfigUtil() {
	}

	public static String getConfigProp(String key) {
		return ConfigUtils.getString(key);
	}
}
