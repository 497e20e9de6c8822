/*
 * Wraps a VisiBroker ORB: init sets ORB system properties, starts the ORB, builds the object
 * adapter and registers login details with CsCorbaSec. Servants are activated on the poa field and
 * bound under their id in a naming service reached by corbaloc on the local host. Lookups build a
 * name such as objectname/InterfaceName, take naming-service hosts from a location-service map
 * ordered by precedence, and try each host until a live object narrows. Timeout helpers install
 * round-trip, request and connection policies; the round-trip one is per thread, with a stack so
 * that nested set and unset calls restore earlier values.
 */
package com.rendato.visibroker;

import com.rendato.spectrum.app.util.context.DefaultApplicationContext;
import com.rendato.spectrum.core.idl.CsCException.CsCSpectrumException;
import com.rendato.spectrum.core.idl.CsCLocServMapInt;
import com.rendato.spectrum.core.idl.CsCLocServMapIntPackage.MapEntry;
import com.rendato.spectrum.core.util.CsCorbaSec;
import com.rendato.util.corba.CORBAHelper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyCurrent;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.Messaging.RELATIVE_REQ_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RELATIVE_RT_TIMEOUT_POLICY_TYPE;
import org.omg.Messaging.RelativeRoundtripTimeoutPolicy;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

public abstract class VBrokerCORBAHelper extends CORBAHelper {
	private static final String ORB_DEFAULT_CONNECTION_MAX_IDLE = "30";
	private static final String DEFAULT_NAMING_SERVICE_PORT = "14006";

	private Class objectAdapterClass = null;
	private Class bindOptionsClass = null;

	private static final int LANDSCAPE_SERVICE_TYPE = 0x10101;

	/**
	 * Per-thread Stack of saved round-trip timeouts in 100-ns units, filled by
	 * setLocalRequestTimeout and emptied by unsetLocalRequestTimeout.
	 */
	private static ThreadLocal localReqTimeoutVar = new ThreadLocal();

	/**
	 * Static, so once the host context has been created or found already bound, no further
	 * bind_new_context calls are made anywhere in this JVM.
	 */
	private static boolean rootContextCreated = false;
	private static String localName = null;
	private String ORBClassPath = "com.inprise.vbroker.orb.ORB";
	private String bindOptionsPath = "com.inprise.vbroker.CORBA.BindOptions.class";
	/**
	 * Set by setSecurityInfo and null until then; the property lookups in the security helpers
	 * read it.
	 */
	private Properties properties;

	protected POA poa = null;

	/**
	 * The interceptor loader class is resolved before any ORB exists, so the ORBInitializerClass
	 * system property can register it for an ORB created later. If the class is absent, the ORB
	 * starts without it.
	 */
	public VBrokerCORBAHelper() {
		super();
		try {
			bindOptionsClass = Class
					.forName("com.inprise.vbroker.CORBA.BindOptions");
			objectAdapterClass = Class.forName("org.omg.PortableServer.POA");
			try {
				Class
						.forName("com.rendato.spectrum.core.util.CorbaSecClientInterceptorLoader");
				System
						.setProperty(
								"org.omg.PortableInterceptor.ORBInitializerClass.com.rendato.spectrum.core.util.CorbaSecClientInterceptorLoader",
								"com.rendato.spectrum.core.util.CorbaSecClientInterceptorLoader");
			} catch (ClassNotFoundException e) {
				System.out
						.println("VBrokerCORBAHelper: CorbaSecClientInterceptorLoader does not exist. No security set up");
			}
		} catch (ClassNotFoundException cnfe) {
			// Only the first failing forName throws, so whichever class field is still null shows
			// which lookup failed.
			if (bindOptionsClass == null)
				System.err
						.println("VBrokerCORBAHelper: Could not find class BindOptions");
			else if (objectAdapterClass == null)
				System.err
						.println("VBrokerCORBAHelper: Could not find class POA");
		}
	}

	/**
	 * Override the init method so we set some Java system properties that may or
	 * may not be picked up from a file read into the Properties object.
	 * <p>
	 * Optionally, set up the source of the class implementations, specify the
	 * ORB class to use. This is the ORB we're talking about, ie the ORB neccesary
	 * to make vbroker work, not the ORB as in ORB Relationships.
	 * <p>
	 * Use the newly set system properties to properly initialize the ORB.
	 * 
	 * @param props
	 *            Properties describing the environment needed to init the orb
	 * @return true is init was successful
	 */
	public boolean init(String args[], Properties props) {
		// When an ORB already exists, the whole block is skipped and true is returned, so repeated
		// calls never reconfigure a running ORB.
		boolean result = true;

		synchronized (VBrokerCORBAHelper.class) {
			if (super.getORB() == null) {
				if (props == null)
					props = new Properties();

				// These system properties must be in place before super.init creates the ORB, so
				// that it picks the VisiBroker implementation classes.
				System.setProperty("org.omg.CORBA.ORBClass", ORBClassPath);
				System.setProperty("org.omg.CORBA.ORBSingletonClass",
						"com.inprise.vbroker.orb.ORBSingleton");

				// Disable caching for landscape and agent services
				System.setProperty("vbroker.agent.enableCache", "false");
				System.setProperty("vbroker.qos.cache", "false");
				// A caller-supplied idle limit wins; otherwise props gets the default of 30 before
				// being handed to super.init.
				if (props
						.getProperty("vbroker.se.iiop_tp.scm.iiop_tp.manager.connectionMaxIdle") == null) {
					// Set up default max idle time for connections
					props
							.setProperty(
									"vbroker.se.iiop_tp.scm.iiop_tp.manager.connectionMaxIdle",
									ORB_DEFAULT_CONNECTION_MAX_IDLE);
				}

				result = super.init(args, props);

				// setup the secuity info properties
				if (result) {
					// setSecurityInfo runs even when the object adapter fails. It saves props in
					// the properties field, which later lookups read.
					result = initObjectAdapter(props);
					setSecurityInfo(props);
				}
			}
		}
		return result;
	}

	public boolean init(ORB orb) {
		// Adopts an existing ORB and passes null props; setSecurityInfo is not called on this
		// path, so no login details are registered.
		boolean result = super.init(orb);
		if (result)
			result = initObjectAdapter(null);
		return result;
	}

	public void shutDownORB(boolean waitForCompletion) {
		if (orb != null) {
			@SuppressWarnings("rawtypes")
			Class orbClass = null;
			Method shutdown = null;
			Object[] args = null;

			try {
				try {
					@SuppressWarnings("rawtypes")
					Class[] params = { boolean.class };
					orbClass = Class.forName("org.omg.CORBA.ORB");

					shutdown = orbClass.getMethod("shutdown", params);
					args = new Object[1];
					args[0] = Boolean.valueOf(waitForCompletion);
				} catch (ClassNotFoundException cnfe) {
					shutdown = orbClass.getMethod("shutdown");
				}
				shutdown.invoke(orb, args);
			} catch (Exception e) {
				System.err
						.println("VBrokerCORBAHelper.shutDownOrb: error shutting down orb");
			}
		}
	}

	/**
	 * Uses implicit activation with a POA-chosen id. An already active servant is silently
	 * accepted, so callers may activate the same servant repeatedly.
	 */
	public void activateObject(Servant servant) {
		if (poa != null && servant != null) {
			try {
				poa.activate_object(servant);
			} catch (ServantAlreadyActive e) {
			} catch (WrongPolicy e) {
				System.err
						.println("VBrokerCORBAHelper.activateObject: WrongPolicy");
			}
		}
	}

	public void activateObject(String strOid, Servant servant) {
		activateObject(strOid.getBytes(), servant);
	}

	/**
	 * Activates the servant under the given id, then publishes its reference in the local naming
	 * service under the same bytes read as a string, replacing any earlier binding.
	 */
	public void activateObject(byte[] oid, Servant servant) {
		if (poa != null && servant != null) {
			// to_name splits this string at '/' into name components, so an id such as a/b is
			// bound as b inside context a.
			String name = new String(oid);
			try {
				NamingContextExt root = getNamingContext();
				
				poa.activate_object_with_id(oid, servant);
				try {
					// Unbinding first keeps the bind below from failing with AlreadyBound on a
					// stale entry; NotFound only means nothing was registered under this name.
					root.unbind(root.to_name(name));
					if (debugOn())
						log("activateObject: Service " + name
								+ " existed and is now unbound");
				} catch (InvalidName e1) {
				} catch (NotFound e) {
					if (debugOn())
						log("activateObject: Service " + name
								+ " didn't exist");
				} catch (CannotProceed e) {
				}
				
				if (debugOn())
					log("Attempting to bind '" + name + "'");
				root.bind(root.to_name(name), poa.servant_to_reference(servant));
			} catch (ObjectAlreadyActive e) {
			} catch (AlreadyBound e) {
			} catch (ServantAlreadyActive e) {
			} catch (WrongPolicy e) {
				System.err
						.println("VBrokerCORBAHelper.activateObject: WrongPolicy");
			} catch (InvalidName e) {
				System.err.println("Invalid Name Exception: " + name);
			} catch (ServantNotActive e) {
				System.err.println("Servant Not Active: " + name);
			} catch (NotFound e) {
				System.err.println("Not Found: " + name);
			} catch (CannotProceed e) {
				System.err.println("Cannot Proceed: " + name);
			}
		}
	}

	/**
	 * Looks up the servant's id and deactivates it; a servant or id that is not active is ignored.
	 * The naming-service binding made by activateObject is left in place.
	 */
	public void deactivateObject(Servant servant) {
		if (poa != null && servant != null) {
			try {
				byte[] oid = poa.servant_to_id(servant);
				poa.deactivate_object(oid);
			} catch (ServantNotActive e) {
			} catch (ObjectNotActive e) {
			} catch (WrongPolicy e) {
				System.err
						.println("VBrokerCORBAHelper.deactivateObject: WrongPolicy");
			}
		}
	}

	/**
	 * Activates the servant first so it has an id. Because activateObject ignores an already
	 * active servant, this works for both new and earlier activated servants. Returns null when
	 * poa or servant is null or the conversion fails.
	 */
	public org.omg.CORBA.Object servant_to_reference(Servant servant) {
		org.omg.CORBA.Object obj = null;
		if (poa != null && servant != null) {
			try {
				activateObject(servant);
				obj = poa.servant_to_reference(servant);
			} catch (ServantNotActive e) {
				System.err
						.println("VBrokerCORBAHelper.servant_to_reference: ServantNotActive");
			} catch (WrongPolicy e) {
				System.err
						.println("VBrokerCORBAHelper.servant_to_reference: WrongPolicy");
			}
		}
		return obj;
	}

	/**
	 * Caches the first dot-separated label of the host name in a static field and lower-cases it
	 * on every return, e.g. Build01.example.org gives build01. On failure nothing is cached and
	 * null is returned, so the next call tries again.
	 */
	public static String getLocalName() {
		if (localName == null) {
			try {
				InetAddress localMachine = InetAddress.getLocalHost();
				String completeName = localMachine.getHostName();
				StringTokenizer strTokens = new StringTokenizer(completeName,
						".");
				localName = strTokens.nextToken();
			} catch (Exception e) {
				System.out.println("Could not obtain local host " + e);
			}
		}

		return (localName != null ? localName.toLowerCase() : null);
	}

	/**
	 * Builds a URI such as corbaloc::build01:14006/NameService, with the port taken from
	 * NAMING_SERVICE_PORT or the default. It makes sure a context named after the host exists
	 * before narrowing the root.
	 */
	protected NamingContextExt getNamingContext() {
		String localName = getLocalName();
		String nsPort = System.getProperty("NAMING_SERVICE_PORT");
		if (nsPort == null) {
		    nsPort = DEFAULT_NAMING_SERVICE_PORT;
		}
		
		String rootURI = "corbaloc::" + localName + ":" + nsPort + "/NameService";
		createRootNamingContext(rootURI, localName);
		org.omg.CORBA.Object rootObj = orb.string_to_object(rootURI);
		return NamingContextExtHelper.narrow(rootObj);
	}

	/**
	 * AlreadyBound also counts as done, while InvalidName, NotFound and CannotProceed leave the
	 * flag false so the next call tries again. CORBA system exceptions, such as an unreachable
	 * naming service, are not caught and reach the caller.
	 */
	private void createRootNamingContext(String uri, String name) {
		if (!rootContextCreated) {
			try {
				org.omg.CORBA.Object rootObj = orb.string_to_object(uri);
				NamingContextExt root = NamingContextExtHelper.narrow(rootObj);
				root.bind_new_context(root.to_name(name));
				rootContextCreated = true;
			} catch (InvalidName e) {
			} catch (NotFound e) {
			} catch (CannotProceed e) {
			} catch (AlreadyBound e) {
				rootContextCreated = true;
			}
		}
	}

	/**
	 * An explicit host is tried alone; otherwise hosts come from the location-service map. When
	 * the map yields none, the object name itself is used as the host, so a lookup of pricing with
	 * no map entries tries host pricing.
	 */
	public org.omg.CORBA.Object getObjectImplementation(
			@SuppressWarnings("rawtypes") Class IDLClass, String objectName,
			String host, boolean enableReconnect) throws Throwable {
		String[] hostList = null;

		if (host != null) {
			hostList = new String[1];
			hostList[0] = host;
		} else
			hostList = getNamingServiceHosts(objectName);

		if (hostList.length == 0) {
			hostList = new String[1];
			hostList[0] = objectName;
		}
		return getObjectImplementation(IDLClass, objectName, hostList,
				enableReconnect);
	}

	/**
	 * Same as the map-based lookup, but tries hosts from the highest precedence value down: hosts
	 * a, b, c in precedence order become c, b, a.
	 */
	public org.omg.CORBA.Object getObjectImplementationReverseOrderPrecedence(
			@SuppressWarnings("rawtypes") Class IDLClass, String objectName,
			boolean enableReconnect) throws Throwable {
		String hostList[] = getNamingServiceHosts(objectName);
		String hosts[] = null;

		if (hostList.length == 0) {
			hosts = new String[1];
			hosts[0] = objectName;
		} else {
			hosts = new String[hostList.length];
			int dec_count = hostList.length - 1;
			for (int i = 0; i < hostList.length; i++) {
				hosts[dec_count] = hostList[i];
				dec_count--;
			}
		}
		return getObjectImplementation(IDLClass, objectName, hosts,
				enableReconnect);
	}

	/**
	 * Narrows through the generated Helper class found by reflection, so IDLClass must have a
	 * matching Helper class with a static narrow(org.omg.CORBA.Object).
	 */
	public org.omg.CORBA.Object getObjectImplementation(
			@SuppressWarnings("rawtypes") Class IDLClass, String objectName,
			String[] hostList, boolean enableReconnect) throws Throwable {
		org.omg.CORBA.Object obj = null;

		if (hostList != null) {
			boolean foundObject = false;

			if (objectName != null) {
				// Only the object name is lower-cased; the interface part keeps its case. For
				// example, object Pricing with IDL class a.b.PriceServer gives the name
				// pricing/PriceServer and the helper a.b.PriceServerHelper.
				objectName = objectName.toLowerCase();
			}

			int index;
			String class_name = IDLClass.getName();
			index = class_name.lastIndexOf('.');
			String objName = objectName + "/"
					+ class_name.substring(index + 1);

			String helperClassName = class_name + "Helper";
			@SuppressWarnings("rawtypes")
			Class helperClass = Class.forName(helperClassName);
			@SuppressWarnings("rawtypes")
			Method narrowMethod = helperClass.getMethod("narrow", Class
					.forName("org.omg.CORBA.Object"));

			// Stops at the first host whose narrowed reference answers _non_existent with false.
			// OBJECT_NOT_EXIST, TRANSIENT and NotFound move on to the next host, while other
			// failures such as CannotProceed end the lookup and reach the caller.
			for (int i = 0; i < hostList.length && !foundObject; i++) {
				try {
					NamingContextExt root = getNamingContext(hostList[i]);
					org.omg.CORBA.Object objToNarrow = root.resolve(root
							.to_name(objName));
					obj = (org.omg.CORBA.Object) narrowMethod.invoke(null,
							new Object[] { objToNarrow });
					if (!obj._non_existent()) {
						foundObject = true;
					}
				} catch (OBJECT_NOT_EXIST onex) {
				} catch (TRANSIENT trans) { // _non_existent throws TRANSIENT if
											// the ObjectImpl fails to reconnect
				} catch (NotFound n) {
				}
			}

			// Thrown only when obj is still null after every host was tried.
			if (obj == null) {
				if (debugOn())
					log("getObjectImplementation: Unable to find " + objName);
				throw new OBJECT_NOT_EXIST();

			}
		} else
			obj = getObjectImplementation(IDLClass, objectName,
					(String) null, enableReconnect);

		return obj;
	}

	/**
	 * Unlike the no-argument variant, this creates no host context; it only builds the corbaloc
	 * URI for the given host and narrows the root.
	 */
	public NamingContextExt getNamingContext(String host) {
		String nsPort = System.getProperty("NAMING_SERVICE_PORT");
		if (nsPort == null) {
		    nsPort = DEFAULT_NAMING_SERVICE_PORT;
		}
		String rootURI = "corbaloc::" + host + ":" + nsPort + "/NameService";
		org.omg.CORBA.Object rootObj = orb.string_to_object(rootURI);
		return NamingContextExtHelper.narrow(rootObj);
	}

	/**
	 * Pushes the thread's current round-trip timeout onto the per-thread stack, using 0 when none
	 * is set, then overrides it. Each call must be matched by unsetLocalRequestTimeout on the same
	 * thread. Failures are only printed.
	 */
	public void setLocalRequestTimeout(int seconds) {
		try {
			PolicyCurrent current = (PolicyCurrent) getORB()
					.resolve_initial_references("PolicyCurrent");
			long oldValue = 0;
			Policy p[] = current.get_policy_overrides(new int[0]);
			for (int i = 0; p != null && i < p.length; i++) {
				// relative round trip timeout policy type
				if (p[i].policy_type() == RELATIVE_RT_TIMEOUT_POLICY_TYPE.value) {
					oldValue = ((RelativeRoundtripTimeoutPolicy) p[i])
							.relative_expiry();
					break;
				}
			}
			Stack localRTStack = (Stack) localReqTimeoutVar.get();
			if (localRTStack == null) {
				localRTStack = new Stack();
				localReqTimeoutVar.set(localRTStack);
			}

			localRTStack.push(new Long(oldValue));
			// The conversion multiplies by a long, so 30 seconds gives 300,000,000 without int
			// overflow.
			Any policyValue = getORB().create_any();
			// timeout is given in units of 100 nanoseconds
			policyValue.insert_ulonglong(seconds * 10000000L);
			Policy policies[] = { getORB().create_policy(
					RELATIVE_RT_TIMEOUT_POLICY_TYPE.value, policyValue) };

			// ADD_OVERRIDE adds this policy to the thread's other overrides instead of replacing
			// them all.
			current.set_policy_overrides(policies, SetOverrideType.ADD_OVERRIDE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops the value saved by the matching set call and installs it again; with an empty stack it
	 * installs 0. The popped value is already in 100-ns units, so it is not scaled.
	 */
	public void unsetLocalRequestTimeout() {
		try {
			long oldValue = 0;
			Stack localRTStack = (Stack) localReqTimeoutVar.get();
			if (localRTStack != null && localRTStack.size() > 0) {
				oldValue = ((Long) localRTStack.pop()).longValue();
			}
			PolicyCurrent current = (PolicyCurrent) getORB()
					.resolve_initial_references("PolicyCurrent");
			Any policyValue = getORB().create_any();
			policyValue.insert_ulonglong(oldValue);
			Policy policies[] = { getORB().create_policy(
					RELATIVE_RT_TIMEOUT_POLICY_TYPE.value, policyValue) };

			current.set_policy_overrides(policies, SetOverrideType.ADD_OVERRIDE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lookup order is the given props, then the system property of the same name, then an empty
	 * string, so callers never get null. props must not be null.
	 */
	private String getProperty(Properties props, String tag) {
		String prop = props.getProperty(tag);
		if (prop == null)
			prop = System.getProperty(tag);
		if (prop == null)
			prop = "";
		return prop;
	}

	/**
	 * InetAddress.getByName treats null as the loopback address, so a null or loopback host is
	 * replaced by the local host name, giving AppName@hostname. A failed lookup is printed and the
	 * given name is kept.
	 */
	private String getAppNameWithHost(String hostName) {
		String appName = getProperty(properties, "CORBAHelper.AppName");
		try {
			InetAddress address = InetAddress.getByName(hostName);
			if (address.isLoopbackAddress()) {
				hostName = InetAddress.getLocalHost().getHostName();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (hostName != null) {
			appName += "@" + hostName;
		}
		return appName;
	}

	/**
	 * Returns 3 when the property is empty or not a valid integer; for example, 5 gives 5, while
	 * abc prints an error and gives 3.
	 */
	private int getConnectionType() {
		String connTypeStr = getProperty(properties,
				"CORBAHelper.ConnectionType");
		int connType = 3;
		if (connTypeStr.length() > 0) { // if the conn type is not set in the
										// props, the default is kept
			try {
				connType = Integer.parseInt(connTypeStr);
			} catch (Throwable e) {
				System.err.println("CORBAHelper.ConnectionType is invalid - "
						+ e);
			}
		}
		return connType;
	}

	/**
	 * Saves props for later property lookups, then registers global login details on the ORB, with
	 * the local host name in the app name.
	 */
	protected void setSecurityInfo(Properties props) {
		properties = props;
		String userName = getProperty(props, "user.name");
		String subAppName = getProperty(props, "CORBAHelper.SubAppName");
		String version = getProperty(props, "CORBAHelper.AppVersion");
		String password = getProperty(props, "CORBAHelper.password");
		String appName = getAppNameWithHost(null);

		int connType = getConnectionType();
		CsCorbaSec.setLoginInfo(orb, userName, password, appName, subAppName,
				version, 0, connType);
	}

	/**
	 * Registers per-call login details with an empty password and the caller's host in the app
	 * name. It relies on properties having been saved by setSecurityInfo.
	 */
	public void setLocalSecurityInfo(String userName, String userHostName) {
		String subAppName = getProperty(properties, "CORBAHelper.SubAppName");
		String version = getProperty(properties, "CORBAHelper.AppVersion");
		String password = "";
		String appName = getAppNameWithHost(userHostName);

		int connType = getConnectionType();
		CsCorbaSec.setLocalLoginInfo(userName, password, appName, subAppName,
				version, 0, connType);
	}

	public void unsetLocalSecurityInfo() {
		CsCorbaSec.unsetLocalLoginInfo();
	}

	/**
	 * Unlike setLocalRequestTimeout, this sets a request timeout on the ORB policy manager, so it
	 * affects all threads and has no undo stack.
	 */
	public void setRequestSendTimeout(int seconds) {
		try {
			PolicyManager orbManager = PolicyManagerHelper
					.narrow(getORB().resolve_initial_references(
							"ORBPolicyManager"));
			Any policyValue = getORB().create_any();
			policyValue.insert_ulonglong(seconds * 10000000L);
			// relative request timeout policy type
			Policy policies[] = { getORB().create_policy(
					RELATIVE_REQ_TIMEOUT_POLICY_TYPE.value, policyValue) };

			orbManager.set_policy_overrides(policies,
					SetOverrideType.ADD_OVERRIDE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same ORB-wide mechanism as setRequestSendTimeout, for the policy type given by its
	 * numeric code.
	 */
	public void setConnectionTimeout(int seconds) {
		try {
			PolicyManager orbManager = PolicyManagerHelper
					.narrow(getORB().resolve_initial_references(
							"ORBPolicyManager"));
			Any policyValue = getORB().create_any();
			policyValue.insert_ulonglong(seconds * 10000000L);
			// connection timeout policy type
			Policy policies[] = { getORB().create_policy(
					1447645956,
					policyValue) };

			orbManager.set_policy_overrides(policies,
					SetOverrideType.ADD_OVERRIDE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each adjacent swap restarts the scan from the start through i = -1, leaving entries in
	 * ascending precedence. Equal values are never swapped, so they keep map order; precedences 2,
	 * 1, 3 become 1, 2, 3 after one swap and a clean pass.
	 */
	private String[] getNamingServiceHosts(String objName) {
		MapEntry mapEntries[] = getDomainHierarchy(objName);

		// Reorder by primary/secondary/terciary name server
		for (int i = 0; i < mapEntries.length - 1; i++) {
			if (mapEntries[i].precedence > mapEntries[i + 1].precedence) {
				MapEntry tmp = mapEntries[i];
				mapEntries[i] = mapEntries[i + 1];
				mapEntries[i + 1] = tmp;
				i = -1;
			}
		}

		String[] nsHosts = new String[mapEntries.length];
		for (int i = 0; i < mapEntries.length; i++) {
			nsHosts[i] = mapEntries[i].hostName;
		}

		return nsHosts;
	}

	/**
	 * Normalizes the location server name, taken from the locServerName global parameter or else
	 * primaryHostName, by removing whitespace and keeping the lower-cased first label, so "
	 * Loc1.site.net" becomes loc1.
	 */
	private MapEntry[] getDomainHierarchy(String primaryHostName) {
		ArrayList entries = new ArrayList();
		CsCLocServMapInt map = null;
		
		String mainLocServer = DefaultApplicationContext.getGlobalParameter("locServerName");
		if (mainLocServer == null) {
			mainLocServer = primaryHostName;
		}
		mainLocServer = mainLocServer.replaceAll("\\s", "");
		String names[] =  mainLocServer.split("\\.");
		mainLocServer = names[0].toLowerCase();
				
		// The backup name is normalized the same way and ignored when it is blank after whitespace
		// removal.
		String backupLocServerStr = DefaultApplicationContext.getGlobalParameter("backupLocServerName");		
		String backupLocServer = null;
        if (backupLocServerStr != null) {
            backupLocServerStr = backupLocServerStr.replaceAll("\\s", "");
            if (!backupLocServerStr.isEmpty()) {
                names = backupLocServerStr.split("\\.");
                backupLocServer = names[0].toLowerCase();
            }
        }
        // Passing the server name as an explicit host keeps this lookup from calling
        // getNamingServiceHosts, which would lead back into this method. Any failure falls back to
        // the backup server, and a failure there leaves map null.
        try {
			map = (CsCLocServMapInt) getObjectImplementation(
					Class
							.forName("com.rendato.spectrum.core.idl.CsCLocServMapInt"),
					mainLocServer, mainLocServer, false);
		} catch (Throwable t) {
			try {
			    // first attempt failed, try the backup server
			    if (backupLocServer != null) {
			        map = (CsCLocServMapInt) getObjectImplementation(
			                Class
			                        .forName("com.rendato.spectrum.core.idl.CsCLocServMapInt"),
			                        backupLocServer, backupLocServer, false);
			    }
			} catch (Throwable ee) {
			}
		}

		try {
			// With no map reachable the entry list is empty, so an empty array is returned.
			MapEntry mapEntries[] = map != null ? map
					.getMapEntryList(LANDSCAPE_SERVICE_TYPE)
					: new MapEntry[0];
			// Takes the landscape of the first entry whose first host label equals primaryHostName
			// exactly, case included. A handle left at 0 means no match and yields no entries.
			int landscapeHandle = 0;
			// Get the landscape which owns the primary host name
			for (int i = 0; i < mapEntries.length; i++) {
				StringTokenizer tokenizer = new StringTokenizer(
						mapEntries[i].hostName, ".");
				if (tokenizer.nextToken().equals(primaryHostName)) {
					landscapeHandle = mapEntries[i].lscpeHandle;
					break;
				}
			}

			// Get all the naming services from the landscape which owns the
			// primary host machine
			if (landscapeHandle != 0) {
				// Collects every entry of that landscape, the matching one included, in map order.
				for (int i = 0; i < mapEntries.length; i++) {
					if (mapEntries[i].lscpeHandle == landscapeHandle) {
						entries.add(mapEntries[i]);
					}
				}
			}
		} catch (CsCSpectrumException csce) {
		} // ignore

		MapEntry returnValue[] = new MapEntry[entries.size()];
		return (MapEntry[]) entries.toArray(returnValue);
	}
}
