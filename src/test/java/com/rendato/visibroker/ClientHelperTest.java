/*
 * Exercises one client helper, shared by every test of the class: the POA it creates and that
 * POA's thread policy, a servant activated without a name, and timeouts. Per-thread round-trip
 * timeouts are read back through the PolicyCurrent initial reference, and request and connection
 * timeouts through the ORB policy manager.
 */
package com.rendato.visibroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inprise.vbroker.orb.PolicyInitializer;
import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntHelper;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.spectrum.core.locserv.CsCLocServMapServer;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.Messaging.RELATIVE_REQ_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RelativeRequestTimeoutPolicy;
import org.omg.Messaging.RelativeRoundtripTimeoutPolicy;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

public class ClientHelperTest {
	private static VBrokerCORBAClientHelper helper;
	private static boolean initResult;

	@BeforeClass
	public static void startClient() throws Exception {
		Properties props = OrbTestSupport.orbProperties("ClientHelperTest");
		// only the exact value "TSession" selects the single-thread model
		props.setProperty("OAThreadPolicy", "tsession");
		helper = new VBrokerCORBAClientHelper();
		initResult = helper.init(new String[0], props);
	}

	@Test
	public void initMakesClientPOAWithOrbControlledThreads() {
		assertTrue(initResult);
		org.jacorb.poa.POA poa = (org.jacorb.poa.POA) helper.poa;
		assertEquals("ClientPOA", poa.the_name());
		assertEquals(ThreadPolicyValue.ORB_CTRL_MODEL,
				((ThreadPolicy) poa.getPolicy(THREAD_POLICY_ID.value)).value());
	}

	@Test
	public void transientServantIsReachableUntilDeactivated() throws Exception {
		CsCLocServMapServer servant = new CsCLocServMapServer(
				new MapEntry[] { new MapEntry("transient", 1, 1) });
		// Activated without a name, so the reference works only while the servant is active; once
		// it is deactivated, _non_existent is expected to report true.
		helper.activateObject(servant);
		CsCLocServMapInt ref = CsCLocServMapIntHelper.narrow(helper.servant_to_reference(servant));
		// 0x10101 is the service type for which the servant returns its entries; any other type
		// gives an empty list.
		assertEquals("transient", ref.getMapEntryList(0x10101)[0].hostName);

		helper.deactivateObject(servant);
		assertTrue(ref._non_existent());
	}

	@Test
	public void nestedLocalTimeoutsRestoreInReverseOrderAndStayInTheirThread() throws Exception {
		helper.setLocalRequestTimeout(5);
		helper.setLocalRequestTimeout(9);
		// Seconds are held in units of 100 ns, so 9 s is 9 × 10,000,000 = 90,000,000; the later
		// setting is the one in effect.
		assertEquals(90000000L, localRoundtripTimeout());

		long[] otherThread = { -1 };
		// A new thread starts with its own empty override map in the per-thread PolicyCurrent, so
		// it reads 0 while this thread holds 9 s.
		Thread other = new Thread(() -> otherThread[0] = localRoundtripTimeout());
		other.start();
		other.join();
		assertEquals(0L, otherThread[0]);

		// Each unset goes back to the setting before it: first 5 s (50,000,000), then none.
		helper.unsetLocalRequestTimeout();
		assertEquals(50000000L, localRoundtripTimeout());
		helper.unsetLocalRequestTimeout();
		assertEquals(0L, localRoundtripTimeout());
	}

	@Test
	public void requestAndConnectionTimeoutsAreOrbWide() throws Exception {
		helper.setRequestSendTimeout(3);
		helper.setConnectionTimeout(4);
		// These are read from the ORB policy manager rather than the per-thread current, so every
		// thread sees them; 3 s and 4 s become 30,000,000 and 40,000,000 units of 100 ns.
		PolicyManager manager = PolicyManagerHelper
				.narrow(helper.getORB().resolve_initial_references("ORBPolicyManager"));
		Policy[] request = manager.get_policy_overrides(new int[] { RELATIVE_REQ_TIMEOUT_POLICY_TYPE.value });
		assertEquals(30000000L, ((RelativeRequestTimeoutPolicy) request[0]).relative_expiry());
		Policy[] connection = manager.get_policy_overrides(
				new int[] { PolicyInitializer.CONNECTION_TIMEOUT_POLICY_TYPE });
		assertEquals(40000000L,
				((PolicyInitializer.ConnectionTimeoutPolicy) connection[0]).value());
	}

	/** @return the calling thread's round-trip timeout, 0 when it has none */
	private static long localRoundtripTimeout() {
		try {
			org.omg.CORBA.PolicyCurrent current = (org.omg.CORBA.PolicyCurrent) helper.getORB()
					.resolve_initial_references("PolicyCurrent");
			Policy[] policies = current.get_policy_overrides(new int[] { RELATIVE_RT_TIMEOUT_POLICY_TYPE.value });
			// An empty array means this thread has no override of the type, which is read as 0.
			return policies.length == 0 ? 0
					: ((RelativeRoundtripTimeoutPolicy) policies[0]).relative_expiry();
		} catch (Exception e) {
			// Unchecked, so the method can be called from the Runnable lambda, which can't throw
			// checked exceptions.
			throw new AssertionError(e);
		}
	}
}
