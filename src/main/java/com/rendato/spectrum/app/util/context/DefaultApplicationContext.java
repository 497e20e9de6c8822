package com.rendato.spectrum.app.util.context;

/**
 * The application's global parameters, taken from the system properties.
 */
public class DefaultApplicationContext {
	/**
	 * @return the parameter's value, or null when it is not set
	 */
	public static String getGlobalParameter(String name) {
		// The property is read on each call, so one set later is seen.
		return System.getProperty(name);
	}
}
