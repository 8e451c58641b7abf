/*
 * Models one contact of the default, local or XMPP type and keeps its display name, numbers and
 * search keys consistent. For XMPP contacts, the setters for local name, remark, nickname and
 * UNumber choose strName by the priority local name > remark > nickname > UNumber. Every change to
 * strName goes through setName, which recomputes the full and initial pinyin and their
 * keypad-digit forms. Those derived strings feed t9ContainKey, while the containKey family and the
 * match methods compare names and numbers. The type must be set before the number setters are
 * called, because they branch on nType when they run.
 */
package com.meldator.data.cell;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.meldator.common.UUtil;
import com.meldator.data.DataUtil;

import java.io.Serializable;

public class UContact implements Serializable {

	private static final String TAG = UContact.class.getSimpleName();

	private static final long serialVersionUID = 2999707337201900351L;

	/**
	 * Values that t9ContainKey stores in indexType to record which key matched: 0 to 2 come from
	 * the pinyin keys, and 3 from a number hit.
	 */
	public static final int TYPE_LASTN_TO_NUMBER = 0;
	public static final int TYPE_LASTN_TO_NUMBER_ONE = 1;
	public static final int TYPE_NAME_TO_NUMBER = 2;

	public static final int TYPE_PHONE_NUMBER = 3;

	public static final int TYPE_UPHONE_NUMBER = 4;

	/**
	 * Values for nType, set by the constructors or setType; they decide which number getNumber
	 * falls back to and whether the name priority applies.
	 */
	public static int TYPE_DEFAULT = 0;

	public static int TYPE_LOCAL = 1;

	public static int TYPE_XMPP = 2;

	private int nType;
	private String strName = "";
	private String strNumber = "";
	private String strUNumber = "";
	private String strPNumber = "";
	private boolean bMatch = false;
	private boolean bSaved = false;
	private boolean bUpdate = false;
	private boolean bNameUpdated = false;
	private boolean bStar;
	private String strStarNumber;
	private String strLocalName;
	private String strLocalNamePinyin;
	private String strRemark;
	private String strRemarkPinyin;
	private String strNickname;
	private String strNicknamePinyin;
	private String strMood;
	private String strPhotoURL;
	private String strGender;
	private String strXMPPURI;
	private String strBirthday;

	/**
	 * Full pinyin and initials pinyin of strName; only setName writes them.
	 */
	private String strNamePy;
	private String strFirstNamePy;

	/**
	 * Keypad-digit forms of strFirstNamePy and strNamePy, produced by UUtil.letterConverNum and
	 * searched by the T9 helpers.
	 */
	private String strFirstNToNumber;
	private String strNameToNumber;

	/**
	 * 搜索类型 TYPE_LASTN_TO_NUMBER = 0; // 显示后n个字母 TYPE_LASTN_TO_NUMBER_ONE =
	 * 1;// 显示第一个字母 TYPE_NAME_TO_NUMBER = 2;// 全名拆分
	 */
	private int indexType;

	public UContact() {
		super();
		this.nType = TYPE_DEFAULT;
	}

	public UContact(int nType) {
		super();
		this.nType = nType;
	}

	public void setType(int type) {
		this.nType = type;
	}

	public int getType() {
		return nType;
	}

	public int getIndexType() {
		return indexType;
	}

	public void setIndexType(int indexType) {
		this.indexType = indexType;
	}

	/**
	 * Fills an empty XMPP name lazily, using the same priority as the setters. The remark is
	 * trimmed only for the test, so a whitespace-only remark is skipped. Calling this getter can
	 * therefore change strName and set bNameUpdated.
	 */
	public String getName() {
		if (TextUtils.isEmpty(strName) && nType == TYPE_XMPP) {
			if (!TextUtils.isEmpty(strLocalName)) {
				setName(strLocalName);
			} else if (strRemark != null && !TextUtils.isEmpty(strRemark.trim())) {
				setName(strRemark);
			} else if (!TextUtils.isEmpty(strNickname)) {
				setName(strNickname);
			} else {
				setName(strUNumber);
			}
		}
		return strName;
	}

	/**
	 * Skips all work when the name is unchanged, and TextUtils.equals treats two nulls as equal.
	 * When UUtil.isCharacter accepts the name, the full pinyin also serves as the initials key.
	 * Only this method sets bNameUpdated to true; callers clear it through setNameUpdated(false).
	 */
	public void setName(String strName) {
		if (!TextUtils.equals(this.strName, strName)) {
			this.strName = strName;
			strNamePy = UUtil.getNamePy(this.strName);

			if (UUtil.isCharacter(this.strName)) {
				strFirstNamePy = strNamePy;
			} else {
				strFirstNamePy = UUtil.getFirstNamePy(this.strName);
			}

			setStrFirstNToNumber(strFirstNamePy);
			setStrNameToNumber(strNamePy);

			bNameUpdated = true;
		}
	}

	/**
	 * Fills an empty number from the type's own number: local contacts take strPNumber, XMPP
	 * contacts take strUNumber, and default contacts stay empty. The result is cached, so it
	 * changes later only through setNumber, which setPNumber (local) and setUNumber (XMPP) call.
	 */
	public String getNumber() {
		if (TextUtils.isEmpty(strNumber)) {
			if (nType == TYPE_LOCAL) {
				strNumber = strPNumber;
			} else if (nType == TYPE_XMPP) {
				strNumber = strUNumber;
			}
		}
		return strNumber;
	}

	public void setNumber(String strNumber) {
		this.strNumber = strNumber;
	}

	public void setStarNumber(String starNumber) {
		this.strStarNumber = starNumber;
	}

	/**
	 * Returns "" instead of null when no star number is set.
	 */
	public String geStarNumber() {
		return TextUtils.isEmpty(strStarNumber) ? "" : strStarNumber;
	}

	/**
	 * Exact string comparison; an empty argument or a missing star number gives false.
	 */
	public boolean matchStarNumber(String strNumber) {
		return !TextUtils.isEmpty(strNumber) && checkStarNumber() && TextUtils.equals(this.strStarNumber, strNumber);
	}

	public boolean checkStarNumber() {
		return !TextUtils.isEmpty(strStarNumber);
	}

	public void setBirthday(String birthday) {
		this.strBirthday = birthday;
	}

	public String getBirthday() {
		return strBirthday;
	}

	/**
	 * Replaces a null UNumber with "" and stores it, so later reads return the same empty string.
	 */
	public String getUNumber() {
		if (strUNumber == null) {
			strUNumber = "";
		}
		return strUNumber;
	}

	/**
	 * Empty input stores the literal "X" rather than "", so checkUNumber then reports true. Other
	 * input is normalized by UUtil.getUNumber. For XMPP contacts the value also becomes the
	 * number, and it becomes the name when local name, remark and nickname are all empty. A later
	 * setType does not redo this.
	 */
	public void setUNumber(String strUNumber) {
		if (TextUtils.isEmpty(strUNumber)) {
			this.strUNumber = "X";
		} else {
			this.strUNumber = UUtil.getUNumber(strUNumber);
		}
		if (nType == TYPE_XMPP) {
			setNumber(this.strUNumber);

			if (TextUtils.isEmpty(strLocalName) && TextUtils.isEmpty(strRemark) && TextUtils.isEmpty(strNickname)) {
				setName(this.strUNumber);
			}
		}
	}

	public String getPNumber() {
		if (strPNumber == null) {
			strPNumber = "";
		}
		return strPNumber;
	}

	/**
	 * Empty input clears the field but leaves strNumber as it was. Other input is normalized by
	 * UUtil.getValidNumber and, for local contacts only, copied into strNumber.
	 */
	public void setPNumber(String strPNumber) {
		if (TextUtils.isEmpty(strPNumber)) {
			this.strPNumber = "";
		} else {
			this.strPNumber = UUtil.getValidNumber(strPNumber);
			if (nType == TYPE_LOCAL) {
				setNumber(this.strPNumber);
			}
		}
	}

	public String getLocalName() {
		return strLocalName;
	}

	/**
	 * A non-empty local name always becomes strName. An empty one makes XMPP contacts fall back to
	 * remark, then nickname, then UNumber. For the other types it goes to setName as "", which
	 * empties strName. The pinyin is recomputed after the name.
	 */
	public void setLocalName(String strLocalName) {
		if (strLocalName == null) {
			strLocalName = "";
		}
		this.strLocalName = strLocalName;

		if (TextUtils.isEmpty(strLocalName) && nType == TYPE_XMPP) {
			// 完全重置，strName仅依赖strRemark > strNickname > strUNumber
			if (!TextUtils.isEmpty(strRemark)) {
				setName(strRemark);
			} else if (!TextUtils.isEmpty(strNickname)) {
				setName(strNickname);
			} else {
				setName(strUNumber);
			}
		} else {
			setName(this.strLocalName);
		}

		this.strLocalNamePinyin = UUtil.getPinYin(this.strLocalName);
	}

	public String getRemark() {
		return strRemark;
	}

	/**
	 * Trims first, so "  " counts as empty. The name choice reads the incoming value, not the old
	 * field, and runs only for XMPP contacts without a local name.
	 */
	public void setRemark(String strRemark) {
		if (strRemark == null) {
			strRemark = "";
		}
		strRemark = strRemark.trim();

		// 当本机备注名strLocalName为空时，strName仅依赖strRemark > strNickname > strUNumber
		if (TextUtils.isEmpty(strLocalName) && nType == TYPE_XMPP) {
			if (!TextUtils.isEmpty(strRemark)) {
				setName(strRemark);
			} else if (!TextUtils.isEmpty(strNickname)) {
				setName(strNickname);
			} else {
				setName(strUNumber);
			}
		}

		this.strRemark = strRemark;
		this.strRemarkPinyin = UUtil.getPinYin(this.strRemark);
	}

	public String getNickname() {
		return strNickname;
	}

	/**
	 * Changes strName only for XMPP contacts with no local name and no remark; an empty nickname
	 * then falls back to UNumber. Unlike setRemark, this setter does not trim its value.
	 */
	public void setNickname(String strNickname) {
		if (strNickname == null) {
			strNickname = "";
		}

		// 若strLocalName、strRemark、strNickname内容都为空，则strName = strUNumber
		// 若是strLocalName、strRemark不空，strName保持不变
		if (TextUtils.isEmpty(strLocalName) && nType == TYPE_XMPP && TextUtils.isEmpty(strRemark)) {
			if (TextUtils.isEmpty(strNickname)) {
				setName(strUNumber);
			} else {
				setName(strNickname);
			}
		}

		this.strNickname = strNickname;
		this.strNicknamePinyin = UUtil.getPinYin(this.strNickname);
	}

	public String getMood() {
		return strMood;
	}

	public void setMood(String strMood) {
		this.strMood = strMood == null ? "" : strMood;
	}

	public String getPhotoURL() {
		return strPhotoURL;
	}

	public void setPhotoURL(String strPhotoURL) {
		this.strPhotoURL = strPhotoURL == null ? "" : strPhotoURL;
	}

	public String getXMPPURI() {
		return strXMPPURI;
	}

	public void setXMPPURI(String strXMPPURI) {
		this.strXMPPURI = strXMPPURI;
	}

	/**
	 * Returns the first non-empty pinyin in the order local name, remark, nickname. As a last
	 * resort it computes the pinyin of strName on every call, without caching.
	 */
	public String getNamePinyin() {
		String ret = getLocalNamePinyin();
		if (TextUtils.isEmpty(ret)) {
			ret = getRemarkPinyin();
			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
			ret = getNicknamePinyin();
			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
			ret = UUtil.getPinYin(strName);
		}
		return ret;
	}

	public void setLocalNamePinyin(String strLocalNamePinyin) {
		this.strLocalNamePinyin = strLocalNamePinyin == null ? "" : strLocalNamePinyin;
	}

	/**
	 * Computes the pinyin from strLocalName on first demand and caches it; the null check turns a
	 * null result into "". The remark and nickname getters follow the same pattern.
	 */
	public String getLocalNamePinyin() {
		if (TextUtils.isEmpty(strLocalNamePinyin)) {
			strLocalNamePinyin = UUtil.getPinYin(strLocalName);
		}
		if (strLocalNamePinyin == null) {
			strLocalNamePinyin = "";
		}
		return strLocalNamePinyin;
	}

	public String getStrFirstNamePy() {
		return strFirstNamePy;
	}

	public String getStrNamePy() {
		return strNamePy;
	}

	public String getStrFirstNToNumber() {
		return strFirstNToNumber;
	}

	/**
	 * Stores empty or null input as it is; otherwise converts letters to keypad digits through
	 * UUtil.letterConverNum.
	 */
	public void setStrFirstNToNumber(String strFirstNToNumber) {
		this.strFirstNToNumber = TextUtils.isEmpty(strFirstNToNumber) ? strFirstNToNumber : UUtil
				.letterConverNum(strFirstNToNumber);
	}

	public String getStrNameToNumber() {
		return strNameToNumber;
	}

	public void setStrNameToNumber(String strNameToNumber) {
		this.strNameToNumber = TextUtils.isEmpty(strNameToNumber) ? strNameToNumber : UUtil
				.letterConverNum(strNameToNumber);

	}

	public void setRemarkPinyin(String strRemarkPinyin) {
		this.strRemarkPinyin = strRemarkPinyin == null ? "" : strRemarkPinyin;
	}

	public String getRemarkPinyin() {
		if (TextUtils.isEmpty(strRemarkPinyin)) {
			strRemarkPinyin = UUtil.getPinYin(strRemark);
		}
		if (strRemarkPinyin == null) {
			strRemarkPinyin = "";
		}
		return strRemarkPinyin;
	}

	public void setNicknamePinyin(String strNicknamePinyin) {
		this.strNicknamePinyin = strNicknamePinyin == null ? "" : strNicknamePinyin;
	}

	public String getNicknamePinyin() {
		if (TextUtils.isEmpty(strNicknamePinyin)) {
			strNicknamePinyin = UUtil.getPinYin(strNickname);
		}
		if (strNicknamePinyin == null) {
			strNicknamePinyin = "";
		}
		return strNicknamePinyin;
	}

	public boolean isLocal() {
		return nType == TYPE_LOCAL;
	}

	public boolean isXMPP() {
		return nType == TYPE_XMPP;
	}

	/**
	 * Clearing the match also calls reset, which wipes fields as well as the flag.
	 */
	public void setMatch(boolean isMatch) {
		bMatch = isMatch;
		if (!bMatch) {
			reset();
		}
	}

	public boolean isMatch() {
		return bMatch;
	}

	public void setNameUpdated(boolean isNameUpdated) {
		bNameUpdated = isNameUpdated;
	}

	public boolean isNameUpdated() {
		return bNameUpdated;
	}

	public void setStar(boolean isStar) {
		bStar = isStar;
	}

	public boolean isStar() {
		return bStar;
	}

	public void setSaved(boolean bSaved) {
		this.bSaved = bSaved;
	}

	public boolean isSaved() {
		return bSaved;
	}

	public void setUpdate(boolean isUpdate) {
		bUpdate = isUpdate;
	}

	public boolean isUpdate() {
		return bUpdate;
	}

	/**
	 * Reports only the match flag.
	 */
	public boolean checkUPNumber() {
		return bMatch;
	}

	public boolean checkUNumber() {
		return !TextUtils.isEmpty(strUNumber);
	}

	/**
	 * A phone number counts only for local contacts or for contacts flagged as matched.
	 */
	public boolean checkPNumber() {
		return !TextUtils.isEmpty(strPNumber) && (isLocal() || isMatch());
	}

	public boolean matchUNumber(String strUNumber) {
		return !TextUtils.isEmpty(strUNumber) && checkUNumber() && TextUtils.equals(this.strUNumber, strUNumber);
	}

	/**
	 * Phone numbers are compared through UUtil.matchPhoneNumber, while matchUNumber requires exact
	 * equality.
	 */
	public boolean matchPNumber(String strPNumber) {
		return !TextUtils.isEmpty(strPNumber) && checkPNumber() && UUtil.matchPhoneNumber(this.strPNumber, strPNumber);
	}

	public boolean matchNumber(String strNumber) {
		return matchUNumber(strNumber) || matchPNumber(strNumber);
	}

	/**
	 * Tries the phone number first, then the UNumber; a null contact gives false.
	 */
	public boolean matchContact(UContact contact) {
		if (contact != null && (matchPNumber(contact.getPNumber()) || matchUNumber(contact.getUNumber()))) {
			return true;
		}
		return false;
	}

	/**
	 * && binds tighter than ||, so this is (checkPNumber and phone contains key) or (UNumber
	 * contains key). The UNumber is searched even when the contact is not matched. The key is
	 * trimmed before the substring test.
	 */
	public boolean containNumber(String strNumber) {
		if (TextUtils.isEmpty(strNumber)) {
			return false;
		}
		if ((checkPNumber() && strPNumber.contains(strNumber.trim())) || strUNumber != null
				&& strUNumber.contains(strNumber.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Searches only one number: the phone number for local contacts, the UNumber for every other
	 * type.
	 */
	public boolean containMainNumber(String strNumber) {
		if (TextUtils.isEmpty(strNumber)) {
			return false;
		}
		String strMain;
		if (isLocal()) {
			strMain = strPNumber;
		} else {
			strMain = strUNumber;
		}
		return !TextUtils.isEmpty(strMain) && strMain.contains(strNumber.trim());
	}

	/**
	 * Splits the pinyin on underscores and collects the first letter of each non-empty piece, then
	 * looks for strKey in those initials. The startsWith test inside the loop checks the whole
	 * pinyin string. For example, "zhang_san" with key "zs" builds "zs" and matches, while key
	 * "zha" matches at once through the prefix test.
	 */
	public boolean containPinyin(String strPinyin, String strKey) {
		if (TextUtils.isEmpty(strPinyin)) {
			return false;
		}

		String[] py = strPinyin.split("_");
		StringBuilder sb = new StringBuilder();
		for (String s : py) {
			if (TextUtils.isEmpty(s)) {
				continue;
			}

			if (strPinyin.startsWith(strKey)) {
				return true;
			}
			sb.append(s.charAt(0));
		}

		if (sb.toString().contains(strKey)) {
			return true;
		}

		return false;
	}

	/**
	 * Lowercases the key and matches it case-insensitively against the raw name or through
	 * containPinyin; the remark and nickname variants below work the same way.
	 */
	public boolean containLocalNameKey(String strKey) {
		if (TextUtils.isEmpty(strKey) || TextUtils.isEmpty(strLocalName)) {
			return false;
		}
		strKey = strKey.toLowerCase();
		if (strLocalName.toLowerCase().contains(strKey) || containPinyin(getLocalNamePinyin(), strKey)) {
			return true;
		}
		return false;
	}

	public boolean containRemarkKey(String strKey) {
		if (TextUtils.isEmpty(strKey) || TextUtils.isEmpty(strRemark)) {
			return false;
		}
		strKey = strKey.toLowerCase();
		if (strRemark.toLowerCase().contains(strKey) || containPinyin(getRemarkPinyin(), strKey)) {
			return true;
		}
		return false;
	}

	public boolean containNicknameKey(String strKey) {
		if (TextUtils.isEmpty(strKey) || TextUtils.isEmpty(strNickname)) {
			return false;
		}
		strKey = strKey.toLowerCase();
		if (strNickname.toLowerCase().contains(strKey) || containPinyin(getNicknamePinyin(), strKey)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks numbers first, then local name, remark and nickname, and the first hit wins. strName
	 * itself is not searched here.
	 */
	public boolean containKey(String strKey) {
		if (TextUtils.isEmpty(strKey)) {
			return false;
		}
		if (containNumber(strKey)) {
			return true;
		}
		if (containLocalNameKey(strKey)) {
			return true;
		}
		if (containRemarkKey(strKey)) {
			return true;
		}
		if (containNicknameKey(strKey)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the strictest key first and records the winner in indexType: exact initials, then
	 * initials substring, full-name substring and number substring. For example, if
	 * strFirstNToNumber is "94", key "94" gives TYPE_LASTN_TO_NUMBER and key "4" gives
	 * TYPE_LASTN_TO_NUMBER_ONE. On false, indexType keeps its previous value.
	 */
	public boolean t9ContainKey(String keyStr) {
		if (TextUtils.isEmpty(keyStr)) {
			return false;
		}

		if (equalsFirstNToNumber(keyStr)) {
			setIndexType(TYPE_LASTN_TO_NUMBER);
			return true;
		}

		if (containFirstNToNumber(keyStr)) {
			setIndexType(TYPE_LASTN_TO_NUMBER_ONE);
			return true;
		}
		if (containNameToNumber(keyStr)) {
			setIndexType(TYPE_NAME_TO_NUMBER);
			return true;
		}
		if (containNumber(keyStr)) {
			setIndexType(TYPE_PHONE_NUMBER);
			return true;
		}
		return false;
	}

	/**
	 * The three helpers compare the trimmed key against both the digit form and the letter pinyin,
	 * so typed letters match as well as keypad digits.
	 */
	private boolean containNameToNumber(String keyStr) {
		if (TextUtils.isEmpty(keyStr)) {
			return false;
		}
		return (strNameToNumber != null && strNameToNumber.contains(keyStr.trim()))
				|| (strNamePy != null && strNamePy.contains(keyStr.trim()));
	}

	private boolean containFirstNToNumber(String keyStr) {
		if (TextUtils.isEmpty(keyStr)) {
			return false;
		}
		return (strFirstNToNumber != null && strFirstNToNumber.contains(keyStr.trim()))
				|| (strFirstNamePy != null && strFirstNamePy.contains(keyStr.trim()));
	}

	private boolean equalsFirstNToNumber(String keyStr) {
		if (TextUtils.isEmpty(keyStr)) {
			return false;
		}
		return (strFirstNToNumber != null && strFirstNToNumber.equals(keyStr.trim()))
				|| (strFirstNamePy != null && strFirstNamePy.equals(keyStr.trim()));
	}

	/**
	 * True only when nickname, mood and photo URL are all empty.
	 */
	public boolean needGetInfo() {
		return TextUtils.isEmpty(strNickname) && TextUtils.isEmpty(strMood) && TextUtils.isEmpty(strPhotoURL);
	}

	/**
	 * Takes the last character of strName and keeps it only if UUtil.isChinese accepts it;
	 * otherwise returns "".
	 */
	public String getShowChar() {
		String character = "";
		if (!TextUtils.isEmpty(strName)) {
			character = strName.substring(strName.length() - 1, strName.length());
			if (!UUtil.isChinese(character)) {
				character = "";
			}
		}
		return character;
	}

	/**
	 * Delegates to DataUtil on every call; this class caches no photo.
	 */
	public Bitmap getPhoto() {
		return DataUtil.getContactPhoto(this);
	}

	/**
	 * Clears the match. Local contacts drop every XMPP-side field, including the UNumber. Other
	 * types reset their local name, which reruns the name priority, and one fixed UNumber gets a
	 * fixed local name instead of "". That branch calls equals on strUNumber directly, so it
	 * relies on strUNumber being non-null.
	 */
	public void reset() {
		bMatch = false;
		if (nType == TYPE_LOCAL) {
			strUNumber = "";
			strRemark = "";
			strNickname = "";
			strMood = "";
			strPhotoURL = "";
			strBirthday = "";
		} else {
			//微话小秘书
			if (this.strUNumber.equals("95013770000")) {
				setLocalName("微话小秘书");
			} else {
				setLocalName("");
			}
			
		}
	}
}
