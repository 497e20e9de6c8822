/*
 * Starts one server helper with a single-thread policy and application login properties, capturing
 * what init prints. The tests then check the POA it makes and the login lines printed at init and
 * for a per-thread login. They also check that activating a named servant replaces an old naming
 * binding and that deactivating it removes the binding.
 */
package com.rendato.visibroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.spectrum.core.locserv.CsCLocServMapServer;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CosNaming.NamingContextExt;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

public class ServerHelperTest {
	private static VBrokerCORBAServerHelper helper;
	private static String initOutput;
	private static boolean initResult;

	@BeforeClass
	public static void startServer() throws Exception {
		OrbTestSupport.startNamingService();
		Properties props = OrbTestSupport.orbProperties("ServerHelperTest");
		// The exact value TSession, so the POA is expected to use the single-thread model.
		props.setProperty("OAThreadPolicy", "TSession");
		props.setProperty("CORBAHelper.AppName", "Tester");
		props.setProperty("CORBAHelper.SubAppName", "Sub");
		props.setProperty("CORBAHelper.AppVersion", "2.1");
		props.setProperty("CORBAHelper.ConnectionType", "5");
		helper = new VBrokerCORBAServerHelper();
		// The login line is printed during init, so its output is captured here for the test that
		// reads it.
		initOutput = OrbTestSupport.printed(() -> initResult = helper.init(new String[0], props));
	}

	@Test
	public void initMakesPersistentNamedTPoolWithSingleThreadModel() {
		assertTrue(initResult);
		org.jacorb.poa.POA poa = (org.jacorb.poa.POA) helper.poa;
		assertEquals("TPool", poa.the_name());
		// Persistent, with user-assigned rather than system ids.
		assertTrue(poa.isPersistent());
		assertFalse(poa.isSystemId());
		assertEquals(ThreadPolicyValue.SINGLE_THREAD_MODEL,
				((ThreadPolicy) poa.getPolicy(THREAD_POLICY_ID.value)).value());
		assertTrue("a second init keeps the POA", helper.init(helper.getORB()));
	}

	@Test
	public void loginInfoIsHandedOnAtInitAndPerThread() throws Exception {
		assertTrue(initOutput, initOutput.contains("CsCorbaSec: login user="
				+ System.getProperty("user.name") + " app=Tester@"));
		assertTrue(initOutput, initOutput.contains("subApp=Sub version=2.1 connectionType=5"));

		// The per-thread login uses the given user, and app, sub-app, version and connection type
		// repeat the init properties; localhost is expected to come out as the local host's full
		// name.
		String local = OrbTestSupport.printed(() -> helper.setLocalSecurityInfo("alice", "localhost"));
		// Removed so the per-thread login does not outlive this test.
		helper.unsetLocalSecurityInfo();
		assertEquals("CsCorbaSec: local login user=alice app=Tester@"
				+ InetAddress.getLocalHost().getHostName()
				+ " subApp=Sub version=2.1 connectionType=5", local.trim());
	}

	@Test
	public void activateObjectReplacesBindingAndDeactivateUnbindsIt() throws Throwable {
		String host = VBrokerCORBAHelper.getLocalName();
		String name = host + "/CsCLocServMapInt";
		NamingContextExt root = helper.getNamingContext();
		// a stale binding of the name, left by an earlier server
		root.rebind(root.to_name(name), root);

		CsCLocServMapServer servant = new CsCLocServMapServer(
				new MapEntry[] { new MapEntry("registered", 7, 3) });
		// Bound under the same name as the stale entry, which activation is expected to replace
		// rather than fail on.
		helper.activateObject(name, servant);
		CsCLocServMapInt found = (CsCLocServMapInt) helper.getObjectImplementation(
				CsCLocServMapInt.class, host, host, false);
		assertEquals("registered", found.getMapEntryList(0x10101)[0].hostName);

		helper.deactivateObject(servant);
		try {
			// After deactivation, a lookup of the name on its own host is expected to throw
			// OBJECT_NOT_EXIST, which shows the name was unbound.
			helper.getObjectImplementation(CsCLocServMapInt.class, host, host, false);
			fail("the name is still bound");
		} catch (OBJECT_NOT_EXIST expected) {
		}
	}
}
