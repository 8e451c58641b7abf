/*
 * Parses a check-phone response into a CheckPhoneRsp during construction. It reads code and desc
 * by name from the whole string and keeps the raw text for asString.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

public class ResponeCheckPhoneResult extends GeneralParseXml{

	private String ResponseXml = "";
	private CheckPhoneRsp checkPhoneResult = null;
	
	public ResponeCheckPhoneResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		checkPhoneResult = new CheckPhoneRsp();
		// Unlike the check-code parser, the code is read from the full response, not from a
		// getresult extract.
		checkPhoneResult.setResult(strToInt(getRegexParameter(ResponseXml,"code")));
		checkPhoneResult.setDesc(getRegexParameter(ResponseXml,"desc"));
	}
	/**
	 * 得到请求返回字符串
	 * @return
	 */
	public String asString(){
		return this.ResponseXml;
	}
	
	public CheckPhoneRsp getcheckPhoneRsp() {
		return checkPhoneResult;
	}

}
