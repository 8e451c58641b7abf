/*
 * Holds a numeric result code and an optional description for every result type in this package.
 * When no description was set, getDesc falls back to the text HTTPUtil maps from the code.
 */
package com.meldator.http.result;

import android.text.TextUtils;

import com.meldator.http.HTTPUtil;

import java.io.Serializable;

public class BaseResult implements Serializable {
	private static final long serialVersionUID = 1751660682835953197L;
	private int nResult;
	private String strDesc;	
	
	public String getDesc() {
		if(TextUtils.isEmpty(strDesc)){
			return HTTPUtil.getErrorDescByResultCode(nResult);
		}
		return strDesc;
	}
	/**
	 * @param strDesc the strDesc to set
	 */
	public void setDesc(String strDesc) {
		this.strDesc = strDesc;
	}
	/**
	 * Unlike getDesc, this always returns the code's mapped text and ignores any description that
	 * was set.
	 */
	public String getErrorDesc() {				
		return HTTPUtil.getErrorDescByResultCode(nResult);
	}
	/**
	 * @return the nResult
	 */
	public int getResult() {
		return nResult;
	}
	/**
	 * @param nResult the nResult to set
	 */
	public void setResult(int nResult) {
		this.nResult = nResult;
	}
	
	/**
	 * Only code 1 counts as valid; any other value, including the default 0 of a fresh instance,
	 * reads as failure.
	 */
	public boolean isValid(){
		if( nResult == 1)
			return true;
		return false;
	}
}
