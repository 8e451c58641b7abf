/*
 * Stands in for the SocketAddress class of the com.zoolu SIP stack (MjSIP), which no registry
 * serves. Only the members the app calls.
 */
package com.zoolu.net;

/** An IP address with a port. */
public class SocketAddress {

	private final IpAddress address;
	private final int port;

	public SocketAddress(IpAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	/** "ip:port", e.g. "127.0.0.1:6060". */
	public String toString() {
		return address.toString() + ":" + port;
	}
}
