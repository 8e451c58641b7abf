/*
 * Update check reply: forced tells whether an update exists and whether it is required, and
 * version and url name that update.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 检查更新结果
 *
 */
public class UpdateResult extends BaseResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 no update, 1 forced update, 2 optional update.
	 */
	private int forced;
	private String version;
	private String url;
	/**
	 * The update notes. Kept apart from BaseResult's desc, so no notes give null and not the text
	 * of the result code.
	 */
	private String desc;

	public int getForced() {
		return forced;
	}
	public void setForced(int forced) {
		this.forced = forced;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Overrides BaseResult's accessors, so any caller that holds this object as a BaseResult also
	 * reads and writes the update notes here.
	 */
	@Override
	public String getDesc() {
		return desc;
	}
	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
