// Stand-in for the VisiBroker ORB's BindOptions, which can't be had here: the helpers only look
// it up by name.
package com.inprise.vbroker.CORBA;

public class BindOptions {
}
