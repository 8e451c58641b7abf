/*
 * The constructor builds an AccountInfoRsp from a raw response string and keeps that raw text for
 * asString. The code and the four account amounts are pulled out by name through
 * getRegexParameter. The code is converted with strToInt, while the amounts stay strings.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

/**
 * 账户信息返回
 *
 */
public class ResponeAccountInfoResult extends GeneralParseXml{
	private String ResponseXml = "";
	private AccountInfoRsp responseAccountInfo = null;
	public ResponeAccountInfoResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		// The full response goes to the verbose log only when the preferences flag is on.
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		responseAccountInfo = new AccountInfoRsp();
		// No desc is read here, so getDesc on the result stays null.
		responseAccountInfo.setCode(strToInt(getRegexParameter(ResponseXml,"code")));
		responseAccountInfo.setTotalAccount(getRegexParameter(ResponseXml,"total_account"));
		responseAccountInfo.setChinaAccount(getRegexParameter(ResponseXml,"china_account"));
		responseAccountInfo.setNationalAccount(getRegexParameter(ResponseXml,"national_account"));
		responseAccountInfo.setSmsAccount(getRegexParameter(ResponseXml,"sms_account"));
	}
	
	/**
	 * 得到请求返回字符串
	 * @return
	 */
	public String asString(){
		return this.ResponseXml;
	}
	
	public AccountInfoRsp getAccountInfoRsp() {
		return responseAccountInfo;
	}
}
