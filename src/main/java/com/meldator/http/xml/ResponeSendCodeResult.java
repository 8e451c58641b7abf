/*
 * Parses a send-code reply into a SendCodeRsp at construction and keeps the raw text for asString.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

/**
 * 验证码发送解析
 *
 */
public class ResponeSendCodeResult extends GeneralParseXml{
	private String ResponseXml = "";
	private SendCodeRsp sendCodeResult = null;
	
	public ResponeSendCodeResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		sendCodeResult = new SendCodeRsp();
		// As in the check-code parser, the code comes from the getresult extract, while desc and
		// the three send values are read from the whole reply.
		String result = getresult(ResponseXml);
		sendCodeResult.setResult(strToInt(getRegexParameter(result,"code")));
		sendCodeResult.setDesc(getRegexParameter(ResponseXml,"desc"));
		// sendNum, countNum and sendId stay strings; no numeric conversion is applied.
		sendCodeResult.setSendNum(getRegexParameter(ResponseXml,"sendNum"));
		sendCodeResult.setCountNum(getRegexParameter(ResponseXml,"countNum"));
		sendCodeResult.setSendId(getRegexParameter(ResponseXml,"sendId"));
	}
	/**
	 * 得到请求返回字符串
	 * @return
	 */
	public String asString(){
		return this.ResponseXml;
	}
	
	public SendCodeRsp getSendCodeRsp() {
		return sendCodeResult;
	}
}
