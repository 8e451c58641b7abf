/*
 * Maps the app's numeric presence states one-to-one onto Smack Presence.Mode values through a
 * plain switch, so any number outside 1 to 5 has no mode.
 */
package com.garlero.xmpp.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * The app's own presence states and their Smack presence modes. 0 is no state, so an adapter
 * that has sent nothing yet maps to null.
 */
public class Status {
	/** 在线 */
	public static final int STATUS_AVAILABLE = 1;
	/** 空闲, 可聊天 */
	public static final int STATUS_CHAT = 2;
	/** 离开 */
	public static final int STATUS_AWAY = 3;
	/** 长时间离开 */
	public static final int STATUS_XA = 4;
	/** 忙碌 */
	public static final int STATUS_DND = 5;

	/**
	 * Returns the presence mode of the state, or null for a number that is no state.
	 */
	public static Presence.Mode getPresenceModeFromStatus(int status) {
		// For example, 3 gives Presence.Mode.away, while 0 or 6 gives null, so callers must handle
		// null before building a presence.
		switch (status) {
		case STATUS_AVAILABLE:
			return Presence.Mode.available;
		case STATUS_CHAT:
			return Presence.Mode.chat;
		case STATUS_AWAY:
			return Presence.Mode.away;
		case STATUS_XA:
			return Presence.Mode.xa;
		case STATUS_DND:
			return Presence.Mode.dnd;
		default:
			return null;
		}
	}
}
