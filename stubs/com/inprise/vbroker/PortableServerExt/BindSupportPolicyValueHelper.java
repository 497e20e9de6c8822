// Stand-in for the VisiBroker ORB's helper of the bind support policy value, which can't be had here.
package com.inprise.vbroker.PortableServerExt;

import org.omg.CORBA.Any;

public final class BindSupportPolicyValueHelper {
	public static void insert(Any any, BindSupportPolicyValue value) {
		any.insert_long(value.value());
	}
}
