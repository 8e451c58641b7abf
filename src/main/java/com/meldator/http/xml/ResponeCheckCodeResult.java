/*
 * Parses a check-code response into a CheckCodeRsp during construction and keeps the raw text for
 * asString.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

public class ResponeCheckCodeResult extends GeneralParseXml{

	private String ResponseXml = "";
	private CheckCodeRsp checkCodeResult = null;
	
	public ResponeCheckCodeResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		checkCodeResult = new CheckCodeRsp();
		// The code is looked up inside the piece that getresult extracts, while desc is looked up
		// in the whole response, so the two lookups can see different text.
		String result = getresult(ResponseXml);
		checkCodeResult.setResult(strToInt(getRegexParameter(result,"code")));
		checkCodeResult.setDesc(getRegexParameter(ResponseXml,"desc"));

	}
	/**
	 * 得到请求返回字符串
	 * @return
	 */
	public String asString(){
		return this.ResponseXml;
	}
	
	public CheckCodeRsp getcheckCodeRsp() {
		return checkCodeResult;
	}
}
