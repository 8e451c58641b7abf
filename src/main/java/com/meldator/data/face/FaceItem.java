/*
 * Holds one emoji entry: its text token, image name and drawable resource id, plus a lazily
 * created shared entry that stands for the delete key.
 */
package com.meldator.data.face;

import com.garlero.vphone.R;

public class FaceItem {
	
	private static final String DELE_EMO_NAME = "delete";
	
	private static FaceItem deleEmo;
	
	/*表情符号*/
	public String facename;

	/*表情图片的资源id*/
	public int faceSRid;
	
	public int faceRid;
	
	/*表情图片名字*/
	public String faceImgName;
	
	
	public FaceItem(String faceName, String imgName, int id, int rid){
		facename = faceName;
		faceSRid = id;
		faceRid = rid;
		faceImgName = imgName;
	}
	
	
	public boolean isDeleFace() {
		return DELE_EMO_NAME.equals(facename);
	}
	
	/**
	 * 获取删除按钮表情 对象
	 * @return
	 */
	public static synchronized FaceItem getDeleFace() {
		// Synchronized, so concurrent callers get one shared instance; its faceRid is 0.
		if (deleEmo == null) {
			deleEmo = new FaceItem(DELE_EMO_NAME, DELE_EMO_NAME, R.drawable.delete_button, 0);
		}
		return deleEmo;
	}

}
