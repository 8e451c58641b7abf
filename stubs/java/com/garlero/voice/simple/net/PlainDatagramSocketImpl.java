/*
 * Stands in for the native datagram socket of the library "OSNetworkSystem", which is not part of
 * this build. CNativeSocket creates it only when that library loaded, which never happens here,
 * so every member refuses.
 */
package com.garlero.voice.simple.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

class PlainDatagramSocketImpl {

	private static UnsupportedOperationException absent() {
		return new UnsupportedOperationException("native library OSNetworkSystem absent");
	}

	void create() throws SocketException {
		throw absent();
	}

	void bind(int port, InetAddress addr) throws SocketException {
		throw absent();
	}

	void close() {
		throw absent();
	}

	void setOption(int optID, Object val) throws SocketException {
		throw absent();
	}

	void receive(DatagramPacket pack) throws IOException {
		throw absent();
	}

	void send(DatagramPacket pack) throws IOException {
		throw absent();
	}
}
