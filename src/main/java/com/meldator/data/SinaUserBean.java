/*
 * With no setter and no constructor, screen_name is set only by reflective filling and reads null
 * until then.
 */
package com.meldator.data;

/**
 * 新浪微博用户信息, filled by Gson from the users/show reply (only the field the app reads).
 */
public class SinaUserBean {
	private String screen_name; // 昵称

	public String getScreen_name() {
		return screen_name;
	}
}
