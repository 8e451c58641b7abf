/*
 * Fixed timeouts in milliseconds that HTTPInterface applies to POST requests: 15 s to connect and
 * 20 s between reads.
 */
package com.meldator.http;

/**
 * PanClient的超时设置(毫秒)
 */
public class Configuration {
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 20000;

	public static int getConnectionTimeout() {
		return CONNECTION_TIMEOUT;
	}

	public static int getReadTimeout() {
		return READ_TIMEOUT;
	}
}
