/*
 * Call-log entry built on ULogBase that adds a duration, the area name of the number and a display
 * group. setType copies the call type into the inherited group, which matchGroup compares, and
 * getShowDuration formats the duration in seconds as hours, minutes and seconds.
 */
package com.meldator.data.cell;

import android.text.TextUtils;

import com.meldator.common.NumberAreaUtil;
import com.meldator.common.ULogger;

public class UCallLog extends ULogBase {
	private static final long serialVersionUID = -3124906477272100109L;

	public static final int CALL_NOT = 0;
	public static final int CALL_OUT = 1;
	public static final int CALL_IN = 2;
	public static final int CALL_MISSED = 3;

	public static final int SHOW_GROUP_ALL = 0;
	public static final int SHOW_GROUP_MISSED = 1;

	public static final int INDEX_ALL = 0;
	public static final int INDEX_MISSED = 1;

	public static final int GROUP_OK = 0;
	public static final int GROUP_MISSED = 1;

	private int nDuration;
	private String strNumberArea;

	private int nShowGroup = SHOW_GROUP_ALL;

	public UCallLog() {
	}

	/**
	 * Copies the base fields through super, then this class's own three fields.
	 */
	public UCallLog(UCallLog cLog) {
		super(cLog);
		nShowGroup = cLog.getShowGroup();
		nDuration = cLog.getDuration();
		strNumberArea = cLog.getNumberArea();
	}

	@Override
	public void setType(int nType) {
		super.setType(nType);
		// The group mirrors the type so that matchGroup can test for CALL_MISSED.
		nGroup = nType;
	}

	public void setNumber(String strNumber, boolean bShowArea) {
		if (!TextUtils.isEmpty(strNumber)) {
			super.setNumber(strNumber);
			// An area is looked up only on request and not for numbers with this prefix; otherwise
			// strNumberArea keeps its earlier value.
			if (bShowArea && !this.strNumber.startsWith("95013")) {
				strNumberArea = NumberAreaUtil.getInstance()
						.getAreaNameByNumber(this.strNumber);
				ULogger.d("UCallLog:", "number:" + this.strNumber + ",area:"
						+ strNumberArea);
			}
		}

		return;
	}

	public void setNumberArea(String strArea) {
		strNumberArea = strArea;
	}

	public String getNumberArea() {
		return strNumberArea;
	}

	public int getDuration() {
		return nDuration;
	}

	public void setDuration(int nTime) {
		this.nDuration = nTime;
	}

	public void setShowGroup(int nIndex) {
		nShowGroup = nIndex;
	}

	public int getShowGroup() {
		return nShowGroup;
	}

	/**
	 * 3725 seconds gives h=1, m=2, s=5 with all three units, 125 gives "2分5秒" and 45 gives only
	 * "45秒".
	 */
	public String getShowDuration() {
		int h = 0, m = 0, s = 0;
		int nTime = nDuration % 3600;
		if (nDuration >= 3600) {
			h = nDuration / 3600;
			if (nTime != 0) {
				if (nTime >= 60) {
					m = nTime / 60;
					s = nTime % 60 != 0 ? nTime % 60 : 0;
				} else {
					s = nTime;
				}
			}
		} else {
			m = nDuration / 60;
			s = nDuration % 60 != 0 ? nDuration % 60 : 0;
		}

		String strDuration = h == 0 && m != 0 ? "" + m + "分" + s + "秒" : h == 0
				&& m == 0 ? "" + s + "秒" : "" + h + "时" + m + "分" + s + "秒";
		return strDuration;
	}

	/**
	 * True when both groups are CALL_MISSED or neither is, so the IN, OUT and NOT types all match
	 * one another.
	 */
	public boolean matchGroup(int nGroup) {
		return nGroup == CALL_MISSED && this.nGroup == CALL_MISSED
				|| nGroup != CALL_MISSED && this.nGroup != CALL_MISSED;
	}
}
