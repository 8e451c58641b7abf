package com.garlero.xmpp.cvttmessage;

import java.util.Vector;

/**
 * A message sent as XML in the body of a chat message, such as a voice message (type MSG_AUDIO,
 * the Base64 of the audio file as attachment, the length in seconds as audiotime):
 * 
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;cvttmessage type="MSG_AUDIO"&gt;
 *   &lt;from name="95013..." uid="95013..."/&gt;
 *   &lt;tolist&gt;&lt;user name="95013..." uid="95013..."/&gt;&lt;/tolist&gt;
 *   &lt;audiotime&gt;7&lt;/audiotime&gt;
 *   &lt;attachment&gt;BASE64&lt;/attachment&gt;
 * &lt;/cvttmessage&gt;
 * </pre>
 * 
 * The receiver knows such a body by its start, "&lt;?xml" or "&lt;cvttmessage", and reads it with
 * CVTTMessageParser.
 */
public class CVTTMessage {
	public static final String ROOT = "cvttmessage";
	public static final String TYPE = "type";
	public static final String FROM = "from";
	public static final String TO_LIST = "tolist";
	public static final String USER = "user";
	public static final String NAME = "name";
	public static final String UID = "uid";
	public static final String AUDIO_TIME = "audiotime";
	public static final String ATTACHMENT = "attachment";

	private String strType;
	private String strFromName;
	private String strFromUid;
	private Vector<CVTTUserNode> toList = new Vector<CVTTUserNode>();
	private String strAudioTime;
	private String strAttachment;

	public CVTTMessage() {
	}

	public String getType() {
		return strType;
	}

	public void setType(String type) {
		this.strType = type;
	}

	public void setFromName(String name) {
		this.strFromName = name;
	}

	public void setFromUid(String uid) {
		this.strFromUid = uid;
	}

	public void setToList(Vector<CVTTUserNode> list) {
		this.toList = list;
	}

	public String getAudioTime() {
		return strAudioTime;
	}

	public void setAudioTime(String seconds) {
		this.strAudioTime = seconds;
	}

	public String getAttachment() {
		return strAttachment;
	}

	public void setAttachment(String base64) {
		this.strAttachment = base64;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buf.append('<').append(ROOT);
		attr(buf, TYPE, strType);
		buf.append('>');
		buf.append('<').append(FROM);
		attr(buf, NAME, strFromName);
		attr(buf, UID, strFromUid);
		buf.append("/>");
		buf.append('<').append(TO_LIST).append('>');
		if (toList != null) {
			for (CVTTUserNode user : toList) {
				buf.append('<').append(USER);
				attr(buf, NAME, user.getName());
				attr(buf, UID, user.getUID());
				buf.append("/>");
			}
		}
		buf.append("</").append(TO_LIST).append('>');
		element(buf, AUDIO_TIME, strAudioTime);
		element(buf, ATTACHMENT, strAttachment);
		buf.append("</").append(ROOT).append('>');
		return buf.toString();
	}

	private static void attr(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	private static void element(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append('<').append(name).append('>').append(escape(value))
					.append("</").append(name).append('>');
		}
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
