package com.rendato.util.corba;

import com.rendato.util.log.ErrorLog;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Base of the CORBA helpers: holds the process-wide ORB and leaves the object adapter to the
 * subclass.
 */
public abstract class CORBAHelper {
	private static final String DEBUG = "CORBAHelper.Debug";

	// One ORB per process, shared by every helper.
	protected static ORB orb = null;
	/**
	 * Static like the ORB, so the last init's properties decide debugOn for every helper.
	 */
	private static Properties properties = null;

	public ORB getORB() {
		return orb;
	}

	/**
	 * @return true when there is an ORB; a failure to create it is logged and gives false
	 */
	public boolean init(String args[], Properties props) {
		// The properties are kept even when the ORB can't be made.
		properties = props;
		try {
			orb = ORB.init(args, props);
		} catch (Throwable t) {
			ErrorLog.logException("CORBAHelper: could not initialize the ORB: ", t, false);
		}
		return orb != null;
	}

	public boolean init(ORB orb) {
		// This replaces the ORB of every helper in the process; null gives false.
		CORBAHelper.orb = orb;
		return orb != null;
	}

	/**
	 * CORBAHelper.Debug=true, in the properties given to init or as a system property.
	 */
	public boolean debugOn() {
		// A value in the properties, even "false", hides the system property.
		String debug = properties != null ? properties.getProperty(DEBUG) : null;
		if (debug == null)
			debug = System.getProperty(DEBUG);
		// Only "true", in any case, turns debugging on; null gives false.
		return Boolean.parseBoolean(debug);
	}

	public void log(String message) {
		System.out.println(message);
	}

	protected abstract boolean initObjectAdapter(Properties props);
}
