/*
 * Receives every packet on a connection through an accept-all filter and hands it to an XMPPEngine
 * method chosen by packet type. registerPacketListener must be called with a connection before
 * anything arrives.
 */
package com.garlero.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class XMPPPacketListener implements PacketListener {	
	private final static String TAG = "XMPPPacketListener";
	
	private XMPPEngine xmppManager;
	private PacketFilter allPacketFilter;
	
	public XMPPPacketListener(XMPPEngine xmppManager) {
		this.xmppManager = xmppManager;
		
		allPacketFilter = new PacketFilter() {
			public boolean accept(Packet packet) {
				return true;
			}
		};
	}
	
	public void registerPacketListener(XMPPConnection xmppConn){
		if(xmppConn != null){
			// A null connection is ignored, so nothing is registered.
			xmppConn.addPacketListener(this, allPacketFilter);
		}
	}
	
	public void removePacketListener(XMPPConnection xmppConn){
		if(xmppConn != null){
			xmppConn.removePacketListener(this);
		}
	}
	
	public void processPacket(Packet packet){
		// Roster, message and subscribe presence packets go to their own handlers. Presences of
		// other types are dropped, and any other packet goes to processOtherPacket.
		if (packet instanceof RosterPacket) {
			xmppManager.processRosterPacket(packet);
		} else if (packet instanceof Message) {
			xmppManager.processMessagePacket(packet);
		} else if (packet instanceof Presence) {
			Presence pres = (Presence) packet;
			if (pres.getType() == Presence.Type.subscribe) {
				xmppManager.processSubscribePacket(packet);
			}
		} else {
			xmppManager.processOtherPacket(packet);
		}
	}

}
