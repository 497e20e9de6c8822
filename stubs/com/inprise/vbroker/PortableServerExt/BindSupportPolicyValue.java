// Stand-in for the VisiBroker ORB's bind support policy value, which can't be had here.
package com.inprise.vbroker.PortableServerExt;

public final class BindSupportPolicyValue implements org.omg.CORBA.portable.IDLEntity {
	public static final BindSupportPolicyValue BY_INSTANCE = new BindSupportPolicyValue(0);

	private final int value;

	private BindSupportPolicyValue(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
