// Stand-in for what the VisiBroker ORB does and JacORB's doesn't, installed by the ORB property
// org.omg.PortableInterceptor.ORBInitializerClass.com.inprise.vbroker.orb.PolicyInitializer:
// policy factories for the bind support and connection timeout types, and a PolicyCurrent that
// keeps overrides per thread (JacORB's requests read only the ORB-level overrides).
package com.inprise.vbroker.orb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jacorb.poa.policy.IdAssignmentPolicy;
import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA._PolicyCurrentLocalBase;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.IdAssignmentPolicyValue;

public class PolicyInitializer extends LocalObject implements ORBInitializer, PolicyFactory {
	public static final int BIND_SUPPORT_POLICY_TYPE = 1447645953;
	public static final int CONNECTION_TIMEOUT_POLICY_TYPE = 1447645956;

	public void pre_init(ORBInitInfo info) {
		info.register_policy_factory(BIND_SUPPORT_POLICY_TYPE, this);
		info.register_policy_factory(CONNECTION_TIMEOUT_POLICY_TYPE, this);
		try {
			info.register_initial_reference("PolicyCurrent", new ThreadPolicyCurrent());
		} catch (InvalidName e) {
			throw new INITIALIZE("PolicyCurrent: " + e);
		}
	}

	public void post_init(ORBInitInfo info) {
	}

	/**
	 * Bind support answers with user-assigned object ids, so a POA takes named servants; a
	 * connection timeout keeps its value.
	 */
	public Policy create_policy(int type, Any value) {
		if (type == BIND_SUPPORT_POLICY_TYPE)
			return new IdAssignmentPolicy(IdAssignmentPolicyValue.USER_ID);
		return new ConnectionTimeoutPolicy(value.extract_ulonglong());
	}

	public static class ConnectionTimeoutPolicy extends LocalObject implements Policy {
		private final long value;

		ConnectionTimeoutPolicy(long value) {
			this.value = value;
		}

		/** @return the timeout in units of 100 nanoseconds */
		public long value() {
			return value;
		}

		public int policy_type() {
			return CONNECTION_TIMEOUT_POLICY_TYPE;
		}

		public Policy copy() {
			return this;
		}

		public void destroy() {
		}
	}

	static class ThreadPolicyCurrent extends _PolicyCurrentLocalBase {
		private final ThreadLocal<Map<Integer, Policy>> overrides = ThreadLocal
				.withInitial(LinkedHashMap::new);

		/** @return the calling thread's overrides of the given types, all of them for none */
		public Policy[] get_policy_overrides(int[] types) {
			Map<Integer, Policy> current = overrides.get();
			if (types.length == 0)
				return current.values().toArray(new Policy[0]);
			List<Policy> found = new ArrayList<>();
			for (int type : types)
				if (current.containsKey(type))
					found.add(current.get(type));
			return found.toArray(new Policy[0]);
		}

		public void set_policy_overrides(Policy[] policies, SetOverrideType setAdd) {
			Map<Integer, Policy> current = overrides.get();
			if (setAdd.value() == SetOverrideType._SET_OVERRIDE)
				current.clear();
			for (Policy policy : policies)
				current.put(policy.policy_type(), policy);
		}
	}
}
