/*
 * Checks that a client helper adopts an ORB made by the caller. It keeps that ORB, names its POA
 * ClientPOA and accepts a second init, and shutDownORB(false) stops the ORB so later calls on it
 * fail.
 */
package com.rendato.visibroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.ORB;

public class ClientAdoptOrbTest {
	@Test
	public void adoptsTheCallersOrbAndShutsItDown() throws Exception {
		ORB orb = ORB.init(new String[0], OrbTestSupport.orbProperties("ClientAdoptOrbTest"));
		VBrokerCORBAClientHelper helper = new VBrokerCORBAClientHelper();
		assertTrue(helper.init(orb));
		assertSame(orb, helper.getORB());
		assertEquals("ClientPOA", helper.poa.the_name());
		assertTrue("a second init keeps the POA", helper.init(orb));

		// The short name is the part before the first dot, so host.domain.org gives host; the
		// helper is expected to give it in lower case.
		String shortName = InetAddress.getLocalHost().getHostName().split("\\.")[0];
		assertEquals(shortName.toLowerCase(), VBrokerCORBAHelper.getLocalName());

		helper.shutDownORB(false);
		try {
			orb.resolve_initial_references("RootPOA");
			fail("the ORB still runs");
		} catch (BAD_INV_ORDER expected) {
		}
	}
}
