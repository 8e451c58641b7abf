/*
 * Adds a "+notify" feature for each node in NOTIFY_NODES to the connection's service discovery,
 * creating the ServiceDiscoveryManager first if the connection has none. The includesFeature check
 * keeps a second PepSubManager on the same connection from adding the features twice.
 */
package com.garlero.xmpp.pep;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/**
 * PEP (XEP-0163) subscriptions of a connection. A PEP service sends a contact's published items
 * to every client whose features list the node followed by "+notify", so subscribing is done by
 * announcing those features.
 */
public class PepSubManager {
	/** 订阅的PEP节点: 头像元数据与昵称 */
	private static final String[] NOTIFY_NODES = {
			"urn:xmpp:avatar:metadata", "http://jabber.org/protocol/nick" };

	public PepSubManager(XMPPConnection connection) {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
		if (sdm == null) {
			sdm = new ServiceDiscoveryManager(connection);
		}
		for (String node : NOTIFY_NODES) {
			String feature = node + "+notify";
			if (!sdm.includesFeature(feature)) {
				sdm.addFeature(feature);
			}
		}
	}
}
