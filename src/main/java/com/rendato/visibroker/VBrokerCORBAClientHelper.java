/*
 * Creates the client-side object adapter once per class. It narrows the ORB's RootPOA and creates
 * a child POA named ClientPOA on the root POA manager, using a thread policy chosen from the
 * OAThreadPolicy setting. It stores that POA in the inherited poa field and then activates the
 * root POA manager. The method returns true when a POA already existed or was just created.
 */
package com.rendato.visibroker;

import com.rendato.util.log.ErrorLog;

import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.ThreadPolicyValue;

public class VBrokerCORBAClientHelper extends VBrokerCORBAHelper {
	protected boolean initObjectAdapter(Properties props) {
		boolean result = false;
		if (props == null)
			props = new Properties();
		// The outer test skips locking once poa is set; the inner test stops a thread that waited
		// on the lock from creating ClientPOA a second time.
		if (poa == null) {
			synchronized (VBrokerCORBAClientHelper.class) {
				if (poa == null) {
					try {
						POA rootPOA = POAHelper.narrow(orb
								.resolve_initial_references("RootPOA"));
						ThreadPolicyValue threadPolicy = ThreadPolicyValue.ORB_CTRL_MODEL;
						String prop = props.getProperty("OAThreadPolicy");
						if (prop == null) {
							prop = System.getProperty("OAThreadPolicy");
						}
						// Only the exact value TSession selects single-threaded dispatch; props is
						// read before the system property.
						if (prop != null && "TSession".equals(prop))
							threadPolicy = ThreadPolicyValue.SINGLE_THREAD_MODEL;

						Policy[] policies = { rootPOA
								.create_thread_policy(threadPolicy) };
						try {
							poa = rootPOA.create_POA("ClientPOA",
									rootPOA.the_POAManager(), policies);
							result = true;
						} catch (Throwable e) {
							ErrorLog.logException(
									"VBrokerCORBAClientHelper: could not create POA: ",
									e, false);
						}

						try {
							rootPOA.the_POAManager().activate();
						} catch (Throwable e) {
							ErrorLog.logException(
									"VBrokerCORBAClientHelper: could activate the POAManager: ",
									e, false);
						}
					} catch (InvalidName e) {
						ErrorLog
								.logException(
										"VBrokerCORBAClientHelper: unable to resolve RootPOA: ",
										e, false);
					}
				} else {
					result = true;
				}
			}

			return result;
		} else {
			return true;
		}
	}
}
