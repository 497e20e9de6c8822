package com.rendato.visibroker.example;

import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.visibroker.VBrokerCORBAClientHelper;
import com.rendato.visibroker.VBrokerCORBAHelper;

import java.util.Properties;

/**
 * Example client: finds the location server of a host through the location map and prints the
 * entries it serves. Argument: the host name, else the local host name.
 */
public class LocationMapClient {
	public static void main(String[] args) throws Throwable {
		String host = args.length > 0 ? args[0] : VBrokerCORBAHelper.getLocalName();
		Properties props = new Properties();
		// The properties file must be on the class path; without it the stream is null and load
		// throws.
		props.load(LocationMapClient.class.getResourceAsStream("/orb-standin.properties"));

		VBrokerCORBAClientHelper helper = new VBrokerCORBAClientHelper();
		if (!helper.init(new String[0], props)) {
			System.err.println("LocationMapClient: could not start the ORB");
			System.exit(1);
		}
		// This sets ten seconds for this thread's calls. In the tests a value of 5 becomes
		// 50,000,000 units of 100 ns.
		helper.setLocalRequestTimeout(10);
		try {
			CsCLocServMapInt map = (CsCLocServMapInt) helper.getObjectImplementation(
					CsCLocServMapInt.class, host, (String) null, false);
			for (MapEntry entry : map.getMapEntryList(0x10101))
				System.out.println(entry.hostName + " precedence " + entry.precedence
						+ " landscape " + entry.lscpeHandle);
		} finally {
			// This is undone before shutdown, since the timeouts stack per thread.
			helper.unsetLocalRequestTimeout();
			helper.shutDownORB(true);
		}
	}
}
