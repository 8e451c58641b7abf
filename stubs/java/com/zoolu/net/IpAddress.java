/*
 * Stands in for the IpAddress class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * Only the members the app and its SIP agents call.
 */
package com.zoolu.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * An IP address. The device's own address is found by walking the network interfaces, since
 * InetAddress.getLocalHost() depends on the host's own name being resolvable.
 */
public class IpAddress {

	/** The device's address, as named in Via, Contact and SDP; set by setLocalIpAddress(). */
	public static String localIpAddress = "127.0.0.1";

	private final InetAddress inetAddress;

	private IpAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	/**
	 * Sets localIpAddress to the first IPv4 address of an interface that is up and not loopback,
	 * or to "127.0.0.1" when there is none.
	 */
	public static void setLocalIpAddress() {
		String found = "127.0.0.1";
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements() && found.equals("127.0.0.1")) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						found = a.getHostAddress();
						break;
					}
				}
			}
		} catch (SocketException e) {
			// no interface list: keep the loopback address
		}
		localIpAddress = found;
	}

	/** Resolves a host name or a dotted address. */
	public static IpAddress getByName(String host) throws UnknownHostException {
		return new IpAddress(InetAddress.getByName(host));
	}

	/** The dotted address, e.g. "127.0.0.1". */
	public String toString() {
		return inetAddress.getHostAddress();
	}
}
