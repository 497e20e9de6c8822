package com.rendato.visibroker;

import com.rendato.util.log.ErrorLog;
import com.inprise.vbroker.PortableServerExt.BindSupportPolicyValue;
import com.inprise.vbroker.PortableServerExt.BindSupportPolicyValueHelper;

import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * VBrokerCORBAServerHelper initializes the VisiBroker
 * ORB for registering server-side CORBA objects. All server-side CORBA
 * objects are registered with a Portable Object Adaptor (POA).
 *
 */
public class VBrokerCORBAServerHelper extends VBrokerCORBAHelper {

	/**
	 * @param orbProps properties to initialize the ORB with
	 * @return true if the POA was properly initialized, false otherwise
	 */
	@Override
	protected boolean initObjectAdapter(Properties orbProps) {
		boolean success = poa != null;
		if (orbProps == null) {
			orbProps = new Properties();
		}
		if (poa == null) {
			// The outer null check skips the lock once poa is set; it is checked again under the
			// class lock so only one thread creates the TPool POA, and a thread that loses the
			// race returns true without creating it twice.
			synchronized (VBrokerCORBAServerHelper.class) {
				if (poa == null) {
					try {
						POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));

						// Initialize ORB policies
						Any bindSupportAny = orb.create_any();
						BindSupportPolicyValueHelper.insert(bindSupportAny,
								BindSupportPolicyValue.BY_INSTANCE);
						// 1447645953 is the VisiBroker bind support policy type
						Policy bindSupportPolicy = orb.create_policy(
								1447645953, bindSupportAny);

						// Default to the ORB_CTRL_MODEL thread policy
						ThreadPolicyValue threadPolicyValue = ThreadPolicyValue.ORB_CTRL_MODEL;
						// ORB properties take precedence over the system property of the same
						// name; only the exact value "TSession" changes the thread model, and any
						// other value keeps ORB_CTRL_MODEL.
						String threadPolicyName = orbProps.getProperty("OAThreadPolicy");
						if (threadPolicyName == null) {
							// Check for system property
							threadPolicyName = System.getProperty("OAThreadPolicy");
						}
						if (threadPolicyName != null) {
							// if strategy is TSession, override default/property
							if ("TSession".equals(threadPolicyName)) {
								threadPolicyValue = ThreadPolicyValue.SINGLE_THREAD_MODEL;
							}
						}

						// The child POA uses PERSISTENT lifespan, the bind support policy and the
						// chosen thread policy; only the thread policy depends on configuration.
						Policy[] my_policies = {
								rootPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
								bindSupportPolicy,
								rootPOA.create_thread_policy(threadPolicyValue)
						};

						try {
							poa = rootPOA.create_POA("TPool", rootPOA.the_POAManager(), my_policies);
							success = true;
						}
						catch (Throwable t) {
							ErrorLog.logException("VBrokerCORBAServerHelper: could not create POA: ", t, false);
						}
						// The POA manager is activated even when create_POA failed, so the root
						// POA still processes requests; success reflects only whether the child
						// POA was created.
						try {
							rootPOA.the_POAManager().activate();
						}
						catch (Throwable t) {
							ErrorLog.logException("VBrokerCORBAServerHelper: could activate the POAManager: ", t, false);
						}
					}
					catch (InvalidName in) {
						ErrorLog.logException("VBrokerCORBAServerHelper: unable to resolve RootPOA: ", in, false);
					}
					catch (PolicyError pe) {
						ErrorLog.logException("VBrokerCORBAServerHelper: unable to create policy: ", pe, true);
					}
				} else {
					// Another thread created the POA while this one waited for the lock.
					return true;
				}
			}
		}
		return success;
	}

	/**
	 * Deactivate CORBA object in the POA
	 * @param obj the servant to deactivate and unbind from the naming service
	 */
	@Override
	public void deactivateObject(Servant obj) {
		String name = null;
		if ((poa == null) || (obj == null)) {
			return;
		}
		// Deactivation happens before unbinding; if the servant is not active, the name is left
		// bound.
		try {
			byte[] oid = poa.servant_to_id(obj);
			poa.deactivate_object(oid);
			// The object id bytes are turned into the naming service name, so the servant must
			// have been bound under that same name.
			name = new String(oid);
			NamingContextExt root = getNamingContext();
			root.unbind(root.to_name(name));
		}
		catch (NotFound ex) {
		}
		catch (ServantNotActive ex) {
		}
		catch (ObjectNotActive ex) {
		}
		catch (WrongPolicy ex) {
			System.err.println("VBrokerCORBAServerHelper.deactivateObject() - WrongPolicy");
		}
		catch (CannotProceed ex) {
			System.err.println("VBrokerCORBAServerHelper.deactivateObject() - CannotProceed: " + name);
		}
		catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {
			System.err.println("VBrokerCORBAServerHelper.deactivateObject() - InvalidName: " + name);
		}
	}



}
