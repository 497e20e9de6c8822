// Stand-in for the location server, which can't be had here. It serves the map entries given on
// its command line, each host:precedence:landscape, for the landscape service type, and an empty
// list for any other type. It registers as <local host name>/CsCLocServMapInt in the local naming
// service and runs until stopped.
package com.rendato.spectrum.core.locserv;

import com.rendato.spectrum.core.idl.CsCLocServMapIntPOA;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.visibroker.VBrokerCORBAHelper;
import com.rendato.visibroker.VBrokerCORBAServerHelper;

import java.util.Properties;

public class CsCLocServMapServer extends CsCLocServMapIntPOA {
	private static final int LANDSCAPE_SERVICE_TYPE = 0x10101;

	private final MapEntry[] entries;

	public CsCLocServMapServer(MapEntry[] entries) {
		this.entries = entries;
	}

	public MapEntry[] getMapEntryList(int serviceType) {
		return serviceType == LANDSCAPE_SERVICE_TYPE ? entries : new MapEntry[0];
	}

	public static void main(String[] args) throws Exception {
		MapEntry[] entries = new MapEntry[args.length];
		for (int i = 0; i < args.length; i++) {
			String[] fields = args[i].split(":");
			entries[i] = new MapEntry(fields[0], Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]));
		}
		Properties props = new Properties();
		props.load(CsCLocServMapServer.class.getResourceAsStream("/orb-standin.properties"));
		props.setProperty("jacorb.implname", "CsCLocServMap");

		VBrokerCORBAServerHelper helper = new VBrokerCORBAServerHelper();
		if (!helper.init(new String[0], props)) {
			System.err.println("CsCLocServMapServer: could not start the ORB");
			System.exit(1);
		}
		String name = VBrokerCORBAHelper.getLocalName() + "/CsCLocServMapInt";
		helper.activateObject(name, new CsCLocServMapServer(entries));
		System.out.println("CsCLocServMapServer: " + name + " serves " + entries.length
				+ " entries");
		helper.getORB().run();
	}
}
