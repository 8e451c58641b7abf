/*
 * Turns a generic reply into a Respone holding only code and desc, parsed once in the constructor,
 * and keeps the raw string for asString.
 */
package com.meldator.http.xml;

import android.util.Log;

import com.meldator.common.PreferencesUtil;

/**
 * 请求返回解析
 *
 */
public class ResponeResult extends GeneralParseXml{
	private String ResponseXml = "";
	private Respone respone = null;
	public ResponeResult(String ResponseXml) throws Exception{
		init(ResponseXml);
	}
	private void init(String ResponseXml) throws Exception{
		this.ResponseXml = ResponseXml;
		if(PreferencesUtil.LOG_ENABLE){
			Log.v("xx", this.ResponseXml);
		}
		respone = new Respone();
		respone.setCode(strToInt(getRegexParameter(ResponseXml,"code")));
		respone.setDesc(getRegexParameter(ResponseXml,"desc"));
	}
	
	/**
	 * 得到请求返回字符串
	 * @return
	 */
	public String asString(){
		return this.ResponseXml;
	}
	
	/**
	 * Returns the object built in init, which the constructor always runs, so a constructed
	 * instance never returns null here.
	 */
	public Respone getRsp() {
		return respone;
	}
	
}
