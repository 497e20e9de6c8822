/*
 * Records which hosts the helper asks for a naming context, through an overridden
 * getNamingContext, and checks those lists in order. A name bound nowhere is tried on each given
 * host, an unreachable naming service is skipped, and map lookups ask the location server and then
 * a landscape host chosen by precedence.
 */
package com.rendato.visibroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.spectrum.core.locserv.CsCLocServMapServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CosNaming.NamingContextExt;

/**
 * Lookups through naming services and the location server's map. Every host name here reaches
 * the one naming service on loopback, so the tests read which hosts were asked, in which order.
 */
public class LocationMapTest {
	private static final String LOCAL = VBrokerCORBAHelper.getLocalName();
	private final List<String> asked = new ArrayList<>();
	private final VBrokerCORBAClientHelper helper = new VBrokerCORBAClientHelper() {
		@Override
		public NamingContextExt getNamingContext(String host) {
			asked.add(host);
			return super.getNamingContext(host);
		}
	};

	@BeforeClass
	public static void startLocationServer() throws Exception {
		OrbTestSupport.startNamingService();
		VBrokerCORBAServerHelper server = new VBrokerCORBAServerHelper();
		server.init(new String[0], OrbTestSupport.orbProperties("LocationMapTest"));
		// MapEntry takes host, precedence, landscape. Landscape 1 holds localhost at precedence 2
		// and the local host at 1. The localhost entry of precedence 0 is in landscape 2, so a
		// lookup that picked it would ask localhost in the lowest-precedence case.
		server.activateObject(LOCAL + "/CsCLocServMapInt", new CsCLocServMapServer(new MapEntry[] {
				new MapEntry("localhost", 2, 1), new MapEntry("localhost", 0, 2),
				new MapEntry(LOCAL, 1, 1) }));
	}

	@Test
	public void nameBoundNowhereGivesObjectNotExistAfterAskingEveryHost() throws Throwable {
		expectObjectNotExist("nobody", new String[] { LOCAL, "localhost" });
		assertEquals(Arrays.asList(LOCAL, "localhost"), asked);
	}

	@Test
	public void hostWithoutNamingServiceIsSkippedForTheNext() throws Throwable {
		String port;
		// Port 0 gets a free port, closed again at once, so nothing listens there and every naming
		// service lookup fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = String.valueOf(free.getLocalPort());
		}
		System.setProperty("NAMING_SERVICE_PORT", port);
		try {
			expectObjectNotExist(LOCAL, new String[] { LOCAL, "localhost" });
		} finally {
			// Restored so later tests reach the running naming service again.
			System.setProperty("NAMING_SERVICE_PORT", OrbTestSupport.NAMING_SERVICE_PORT);
		}
		assertEquals(Arrays.asList(LOCAL, "localhost"), asked);
	}

	@Test
	public void mapGivesHostsOfTheLandscapeByPrecedence() throws Throwable {
		helper.getObjectImplementation(CsCLocServMapInt.class, LOCAL, (String) null, false);
		// the location server, then the landscape's host of lowest precedence
		assertEquals(Arrays.asList(LOCAL, LOCAL), asked);

		asked.clear();
		// Reverse order picks the highest precedence in landscape 1: localhost at 2.
		helper.getObjectImplementationReverseOrderPrecedence(CsCLocServMapInt.class, LOCAL, false);
		assertEquals(Arrays.asList(LOCAL, "localhost"), asked);
	}

	@Test
	public void backupLocationServerIsAskedWhenTheMainOneIsUnknown() throws Throwable {
		System.setProperty("locServerName", "localhost");
		// The map is bound under the local name, not localhost, so the main server fails. The test
		// expects the lookup to fall back to this backup, which matches the local name only once
		// the blank is trimmed, case is lowered and the domain after the first dot is cut.
		System.setProperty("backupLocServerName", " " + LOCAL.toUpperCase() + ".example.org");
		try {
			helper.getObjectImplementationReverseOrderPrecedence(CsCLocServMapInt.class, LOCAL,
					false);
		} finally {
			System.clearProperty("locServerName");
			System.clearProperty("backupLocServerName");
		}
		assertEquals(Arrays.asList("localhost", LOCAL, "localhost"), asked);
	}

	private void expectObjectNotExist(String name, String[] hosts) throws Throwable {
		try {
			helper.getObjectImplementation(CsCLocServMapInt.class, name, hosts, false);
			fail(name + " found");
		} catch (OBJECT_NOT_EXIST expected) {
		}
	}
}
