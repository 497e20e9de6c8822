package com.rendato.util.log;

/**
 * Error reporting to standard error.
 */
public class ErrorLog {
	public static void logException(String message, Throwable t, boolean printStackTrace) {
		// Only the throwable's toString goes out unless a stack trace is asked for.
		System.err.println(message + t);
		if (printStackTrace)
			t.printStackTrace();
	}
}
