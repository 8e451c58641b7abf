/*
 * Turns cvttmessage XML into a CVTTMessage in a single pass over pull-parser events inside the
 * constructor, so getCVTTMessage only returns what that pass built. The root tag creates the
 * message and sets its type. The FROM, AUDIO_TIME and ATTACHMENT tags fill fields on that message.
 * USER tags count as addressees only between the opening and closing TO_LIST tags; they are
 * collected in a local list that is attached at the end. Any other tag before the root is
 * rejected, and unknown tags after it are ignored.
 */
package com.garlero.xmpp.cvttmessage;

import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the XML that CVTTMessage.toXML writes. The constructor throws when the text is no
 * well-formed cvttmessage, or when it names no type.
 */
public class CVTTMessageParser {
	private CVTTMessage cvttMessage;

	public CVTTMessageParser(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));

		CVTTMessage msg = null;
		Vector<CVTTUserNode> toList = new Vector<CVTTUserNode>();
		boolean bInToList = false;
		// The loop starts from getEventType rather than next, so the START_DOCUMENT event is seen
		// first and falls through both branches.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (CVTTMessage.ROOT.equals(name)) {
					msg = new CVTTMessage();
					// A later root tag starts a new message, but toList is not reset, so users
					// read earlier still end up in it.
					msg.setType(parser.getAttributeValue(null, CVTTMessage.TYPE));
				} else if (msg == null) {
					throw new Exception("not a " + CVTTMessage.ROOT + ": " + name);
				} else if (CVTTMessage.FROM.equals(name)) {
					msg.setFromName(parser.getAttributeValue(null, CVTTMessage.NAME));
					msg.setFromUid(parser.getAttributeValue(null, CVTTMessage.UID));
				} else if (CVTTMessage.TO_LIST.equals(name)) {
					bInToList = true;
				} else if (CVTTMessage.USER.equals(name) && bInToList) {
					CVTTUserNode user = new CVTTUserNode();
					user.setName(parser.getAttributeValue(null, CVTTMessage.NAME));
					user.setUID(parser.getAttributeValue(null, CVTTMessage.UID));
					toList.add(user);
				} else if (CVTTMessage.AUDIO_TIME.equals(name)) {
					// nextText moves the parser onto the element's end tag, so the loop's next()
					// continues after this element; surrounding whitespace is trimmed off.
					msg.setAudioTime(parser.nextText().trim());
				} else if (CVTTMessage.ATTACHMENT.equals(name)) {
					msg.setAttachment(parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && CVTTMessage.TO_LIST.equals(parser.getName())) {
				bInToList = false;
			}
		}
		// A root without a type attribute gets null from getAttributeValue, so it fails here the
		// same way as text that has no root at all.
		if (msg == null || msg.getType() == null) {
			throw new Exception("no " + CVTTMessage.ROOT + " type");
		}
		msg.setToList(toList);
		cvttMessage = msg;
	}

	public CVTTMessage getCVTTMessage() {
		return cvttMessage;
	}
}
