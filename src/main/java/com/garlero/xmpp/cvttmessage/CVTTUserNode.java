/*
 * Plain holder for one addressee's name and uid. The parser fills it from a user tag's attributes,
 * and either field is null when that attribute is absent.
 */
package com.garlero.xmpp.cvttmessage;

/**
 * One addressee of a CVTTMessage: &lt;user name="..." uid="..."/&gt;.
 */
public class CVTTUserNode {
	private String strName;
	private String strUID;

	public CVTTUserNode() {
	}

	public String getName() {
		return strName;
	}

	public void setName(String name) {
		this.strName = name;
	}

	public String getUID() {
		return strUID;
	}

	public void setUID(String uid) {
		this.strUID = uid;
	}
}
