package com.evvirio.commons.configuration;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Reads the application's settings as Spring resolves them (command line,
 * environment and application.properties).
 */
@Component
public class ConfigUtils implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		ConfigUtils.environment = environment;
	}

	public static String getString(String key) {
		return environment.getProperty(key);
	}
}
