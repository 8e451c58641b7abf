/*
 * Provides a UDP socket that switches, by the static loaded flag, between a native
 * PlainDatagramSocketImpl and the plain DatagramSocket it extends. When the OSNetworkSystem
 * library loads at class init, the inherited socket binds a system-chosen port and the impl binds
 * the requested one and handles timeout, send and receive. Otherwise each call falls through to
 * the superclass.
 */
package com.garlero.voice.simple.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.UnknownHostException;

public class CNativeSocket extends DatagramSocket  {

	PlainDatagramSocketImpl impl;
	
	public static boolean loaded = false;
	
	static {
		try {
			System.loadLibrary("OSNetworkSystem");
			OSNetworkSystem.getOSNetworkSystem().oneTimeInitialization(true);
			loaded = true;
		} catch (Throwable e) {	
		}
	}	
	
	public CNativeSocket(int port) throws SocketException, UnknownHostException {
		
		// Port 0 lets the system pick a port for the inherited socket, which keeps the requested
		// port free for the impl to bind.
		super(loaded ? 0 : port);
		
		if (loaded) {
			impl = new PlainDatagramSocketImpl();
			impl.create();
			try {
				impl.bind(port, InetAddress.getByName("0"));
			} catch (SocketException e) {
				// The inherited socket bound above is closed before the constructor fails.
				close();
				throw e;
			}
		}	
	}
	
	public void close() {
		super.close();
		
		if (loaded) {
			impl.close();
		}
	}

	public void setSoTimeout(int val) throws SocketException {
		
		if (loaded) {
			impl.setOption(SocketOptions.SO_TIMEOUT, val);
		} else {
			super.setSoTimeout(val);
		}		
	}	
	
	public void receive(DatagramPacket pack) throws IOException {
		if (loaded) {
			impl.receive(pack);
		} else {
			super.receive(pack);
		}
	}
	
	public void send(DatagramPacket pack) throws IOException {
		if (loaded) {
			impl.send(pack);
		} else {
			super.send(pack);
		}	
	}
	
	public boolean isConnected() {
		if (loaded) {
			return true;
		} else {
			return super.isConnected();
		}
	}
	
	public void disconnect() {
		if (!loaded) {
			super.disconnect();
		}		
	}

	public void connect(InetAddress addr, int port) {
		if (!loaded) {
			super.connect(addr, port);
		}
	}
}
