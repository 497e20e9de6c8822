// Stand-in for the VisiBroker ORB's singleton, which can't be had here: JacORB's does the work.
package com.inprise.vbroker.orb;

public class ORBSingleton extends org.jacorb.orb.ORBSingleton {
}
