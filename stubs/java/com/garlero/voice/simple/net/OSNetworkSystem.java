/*
 * Stands in for the OSNetworkSystem of the native library "OSNetworkSystem", which is not part of
 * this build. CNativeSocket reaches it only after System.loadLibrary succeeded, which never
 * happens here, so CNativeSocket uses its plain DatagramSocket.
 */
package com.garlero.voice.simple.net;

class OSNetworkSystem {

	private static final OSNetworkSystem instance = new OSNetworkSystem();

	static OSNetworkSystem getOSNetworkSystem() {
		return instance;
	}

	void oneTimeInitialization(boolean jcl_supports_ipv6) {
		throw new UnsupportedOperationException("native library OSNetworkSystem absent");
	}
}
