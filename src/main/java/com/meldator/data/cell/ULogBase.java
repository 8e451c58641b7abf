/*
 * Base record for a communication log entry: an id, a normalized number, type and group codes,
 * per-number and per-contact counts, a timestamp and an optional linked UContact. The copy
 * constructor copies each field and shares the same UContact reference. Number matching treats a
 * number and the same number with a "86" prefix as equal, and can also defer to a contact's own
 * number matching.
 */
package com.meldator.data.cell;

import android.text.TextUtils;

import com.meldator.common.UUtil;

import java.io.Serializable;

public class ULogBase implements Serializable {

	private static final long serialVersionUID = -736474597479605284L;

	public static final String K_DEL_LOG = "del_log";
	public static final String K_REPLACE_LOG = "replace_log";

	public static final String K_DEL_LOGS = "del_logs";
	public static final String K_DEL_LOGS_TAPE = "del_logs_type";

	protected String strID;
	protected String strNumber = "";
	protected int nType;
	protected int nGroup;
	/**
	 * Both counts start at 1, so a new entry counts itself.
	 */
	protected int nNumberLogCount = 1;
	protected int nContactLogCount = 1;
	protected long lTime;
	protected UContact uContact;

	public ULogBase() {
		super();
	}

	public ULogBase(ULogBase log) {
		super();
		this.strID = log.getID();
		this.strNumber = log.getNumber();
		this.nType = log.getType();
		this.nGroup = log.getGroup();
		this.nNumberLogCount = log.getNumberLogCount();
		this.uContact = log.getContact();
		this.nContactLogCount = log.getContactLogCount();
		this.lTime = log.getTime();
	}

	public void setID(String strID) {
		this.strID = strID;
	}

	public String getID() {
		return strID;
	}

	/**
	 * Normalizes through UUtil.getValidNumber, so the stored number may differ from the argument.
	 */
	public void setNumber(String strNumber) {
		this.strNumber = UUtil.getValidNumber(strNumber);
	}

	public String getNumber() {
		return strNumber;
	}

	/**
	 * Returns null when the number is not numeric. A 13-character number starting with "86" loses
	 * that prefix, so "8612345678901" becomes "12345678901"; any other number is returned
	 * unchanged.
	 */
	public String getValidNumber() {
		if (!UUtil.isNumeric(strNumber))
			return null;
		String num = strNumber;
		if (num.startsWith("86") && num.length() == 13) {
			num = num.substring(2);
		}
		return num;
	}

	public int getType() {
		return nType;
	}

	public void setType(int nType) {
		this.nType = nType;
	}

	public int getGroup() {
		return nGroup;
	}

	public void setGroup(int nGroup) {
		this.nGroup = nGroup;
	}

	public void setContact(UContact uContact) {
		this.uContact = uContact;
	}

	public UContact getContact() {
		return uContact;
	}

	public void setNumberLogCount(int nNumberLogCount) {
		this.nNumberLogCount = nNumberLogCount;
	}

	public int getNumberLogCount() {
		return nNumberLogCount;
	}

	public void setContactLogCount(int nContactLogCount) {
		this.nContactLogCount = nContactLogCount;
	}

	public int getContactLogCount() {
		return nContactLogCount;
	}

	public void setTime(long lTime) {
		this.lTime = lTime;
	}

	public long getTime() {
		return lTime;
	}

	public String getShowTime() {
		return UUtil.getShowDate(lTime);
	}

	public String getShortTime() {
		return UUtil.showShortDate(lTime);
	}

	public boolean matchID(String strID) {
		if (!TextUtils.isEmpty(this.strID) && !TextUtils.isEmpty(strID)
				&& TextUtils.equals(this.strID, strID)) {
			return true;
		}
		return false;
	}

	/**
	 * Equal when the numbers are identical or either side is the other with "86" in front; for
	 * example, a stored "8612345" matches "12345". An empty value on either side gives false.
	 */
	public boolean matchNumber(String strNumber) {
		if (!TextUtils.isEmpty(this.strNumber)
				&& !TextUtils.isEmpty(strNumber)
				&& (TextUtils.equals(this.strNumber, strNumber)
						|| TextUtils.equals(this.strNumber, "86" + strNumber) || TextUtils
							.equals("86" + this.strNumber, strNumber))) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the linked contact's matchNumber only when bMatchContact is true and a contact
	 * is linked.
	 */
	public boolean match(String strNumber, boolean bMatchContact) {
		return matchNumber(strNumber)
				|| (bMatchContact && uContact != null && uContact
						.matchNumber(strNumber));
	}

	/**
	 * Uses the passed contact, not the field, and tests it against this log's own number rather
	 * than the argument.
	 */
	public boolean match(String strNumber, UContact uContact) {
		if (matchNumber(strNumber)) {
			return true;
		}
		if (uContact != null && uContact.matchNumber(this.strNumber)) {
			return true;
		}
		return false;
	}
}
