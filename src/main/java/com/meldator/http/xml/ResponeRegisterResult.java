/*
 * The constructor parses a registration reply into a RegisterRsp. The code is converted with
 * strToInt, and the other seven values (desc, smsCode, uid, regmodule, regtime, expiretime, state)
 * are copied as strings. The raw text is kept for asString.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

/**
 * 注册返回解析结果
 *
 */
public class ResponeRegisterResult extends GeneralParseXml{
	private String ResponseXml = "";
	private RegisterRsp responseResult = null;
	private String test="";


	public ResponeRegisterResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	/**
	 * init runs once from the constructor. Any exception from the lookups escapes the constructor,
	 * so no partly built object is returned.
	 */
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		responseResult = new RegisterRsp();
		responseResult.setCode(strToInt(getRegexParameter(ResponseXml,"code")));
		responseResult.setDesc(getRegexParameter(ResponseXml,"desc"));
		responseResult.setSmsCode(getRegexParameter(ResponseXml,"smsCode"));
		responseResult.setUid(getRegexParameter(ResponseXml,"uid"));
		responseResult.setRegmodule(getRegexParameter(ResponseXml,"regmodule"));
		responseResult.setRegtime(getRegexParameter(ResponseXml,"regtime"));
		responseResult.setExpiretime(getRegexParameter(ResponseXml,"expiretime"));
		responseResult.setState(getRegexParameter(ResponseXml,"state"));
	}
	public String asString(){
		return this.ResponseXml;
	}
	
	public RegisterRsp getRegisterRsp() {
		return responseResult;
	}
	
}
