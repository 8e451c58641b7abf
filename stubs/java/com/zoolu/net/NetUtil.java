/*
 * Stands in for the NetUtil class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * Only the member the app calls.
 */
package com.zoolu.net;

import java.net.DatagramSocket;
import java.util.Random;

public class NetUtil {

	private static final Random random = new Random();

	/**
	 * A free UDP port above base (base+1 to base+1000), picked at random; 0 (any port) when none of
	 * the ports tried is free.
	 */
	public static int getRandomPort(int base) {
		for (int i = 0; i < 20; i++) {
			int port = base + 1 + random.nextInt(1000);
			try {
				DatagramSocket s = new DatagramSocket(port);
				s.close();
				return port;
			} catch (Exception e) {
				// taken, try another
			}
		}
		return 0;
	}
}
