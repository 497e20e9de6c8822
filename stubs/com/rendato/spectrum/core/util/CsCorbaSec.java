// Stand-in for the login-info side of sign-in, which can't be had here: it keeps the process-wide
// login and a per-thread one that overrides it, and prints one line for each login set (never the
// password). Nothing is sent to a sign-in service.
package com.rendato.spectrum.core.util;

import org.omg.CORBA.ORB;

public class CsCorbaSec {
	private static Object[] loginInfo;
	private static final ThreadLocal<Object[]> localLoginInfo = new ThreadLocal<>();

	public static void setLoginInfo(ORB orb, String user, String password, String appName,
			String subAppName, String version, int reserved, int connectionType) {
		loginInfo = keep("login", user, password, appName, subAppName, version, reserved,
				connectionType);
	}

	public static void setLocalLoginInfo(String user, String password, String appName,
			String subAppName, String version, int reserved, int connectionType) {
		localLoginInfo.set(keep("local login", user, password, appName, subAppName, version,
				reserved, connectionType));
	}

	public static void unsetLocalLoginInfo() {
		localLoginInfo.remove();
	}

	private static Object[] keep(String kind, String user, String password, String appName,
			String subAppName, String version, int reserved, int connectionType) {
		System.out.println("CsCorbaSec: " + kind + " user=" + user + " app=" + appName
				+ " subApp=" + subAppName + " version=" + version + " connectionType="
				+ connectionType);
		return new Object[] { user, password, appName, subAppName, version, reserved,
				connectionType };
	}
}
