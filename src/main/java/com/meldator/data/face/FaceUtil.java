/*
 * Loads an emoji table from an asset file and renders bracketed tokens in text as inline images.
 * parseFaceFile, reached through getFaceData, fills faceSRidMap from token to drawable name, and
 * fills faceList with the entries whose drawable exists. getExpressionString then scans text with
 * FACE_REG and attaches an ImageSpan over each known token. The map only has entries once
 * parseFaceFile has run, so calling getExpressionString first leaves the text unchanged.
 */
package com.meldator.data.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.meldator.UApplication;
import com.meldator.common.UUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceUtil {
	
	
	/*表情配置文件名*/
	public static final String EMOJI_FILE = "emoji";
	
	/*表情的大小*/
	public static final int FACE_SIZE = 30;

	/**
	 * Matches a '[' followed by one or more non-']' characters and a ']', so in "hi [smile]!" it
	 * finds "[smile]" at offsets 3 to 10.
	 */
	public static String FACE_REG = "\\[[^\\]]+\\]";
	
	private static FaceUtil faceUtil;
	
	
	
	/**
	 * Maps a token to a drawable name, for example "[a]" to "a" from a config line "a.png,[a]";
	 * entries accumulate across parses because the map is never cleared.
	 */
	private HashMap<String, String> faceSRidMap =  new HashMap<String, String>();
	
	private ArrayList<FaceItem> faceList = new ArrayList<FaceItem>();
	
	
	private FaceUtil(){
		
	}
	
	public static FaceUtil getInstace(){
		if(faceUtil == null){
			faceUtil = new FaceUtil();
		}
		return faceUtil;
	}
	
	
	public static ImageSpan getImageSpan(int rid, int faceSize) {
		// A zero id yields no span; a zero size falls back to FACE_SIZE dip converted to pixels.
		if(rid == 0) return null;
		Drawable bd = UApplication.getApplication().getResources().getDrawable(rid);
		if(faceSize == 0) {
			faceSize = UUtil.DipToPixels(UApplication.getApplication(), FACE_SIZE);
		}
		bd.setBounds(0, 0, faceSize, faceSize);
		return new ImageSpan(bd, ImageSpan.ALIGN_BOTTOM);
	}
	
	/**
	 * 多行message中是否包含表情
	 * @param message 要检测的message
	 * @return
	 */
	public static boolean isHaveFace(CharSequence message){
		boolean result = false;
		
		Pattern facePatten;
		try {
			facePatten = Pattern.compile(FaceUtil.FACE_REG,Pattern.CASE_INSENSITIVE);
			if (TextUtils.isEmpty(message)) {
				return result;
			}
			Matcher matcher = facePatten.matcher(message);
			result = matcher.find();
		} catch (Exception e) {
			return false;
		}
		
		
		
		return result;
	}
	
	
	public void dealExpression(Context mContext, SpannableString spannableString,
			Pattern patten, int start, int faceSize) throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// Matches that begin before start were handled by an outer call and are skipped.
			if (matcher.start() < start) {
				continue;
			}
			//获取匹配到的表情string对应的图片名字
			String value = faceSRidMap.get(key);
			if (TextUtils.isEmpty(value)) {
				break;
			}
			//通过名字拿去图片资源id
			int id = mContext.getResources().getIdentifier(value, "drawable",
					mContext.getPackageName());
			// Tokens whose named drawable is absent from the package are left as plain text.
			if(id == 0) continue;
			//生成表情图片
			ImageSpan imageSpan = getImageSpan(id, faceSize);
			int end = matcher.start() + key.length();
			//设置表情到spannableString
			spannableString.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			//替换图片后面的文本
			if (end < spannableString.length()) {
				// Each call places one span and hands the rest of the text to a recursive call
				// starting after it, then stops its own loop.
				dealExpression(mContext, spannableString, patten, end, faceSize);
			}
			break;
		}
	}

	
	
	public SpannableString getExpressionString(Context mContext, String str, int facesize){
		SpannableString spannableString = new SpannableString(str);
		Pattern facePatten;
		try{
			facePatten = Pattern.compile(FaceUtil.FACE_REG,Pattern.CASE_INSENSITIVE);
			dealExpression(mContext, spannableString, facePatten, 0, facesize);
		}catch(Exception e){
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}
	
	public ArrayList<FaceItem> getFaceData(Context context){
		return parseFaceFile(context);
	}
	
	
	
	/**
	 * 读取表情配置文件
	 *@param context
	 *@return
	 */
	private static List<String> loadFace(Context context, String filename) {
		try {
			List<String> facelist = new ArrayList<String>();
			InputStream is = context.getResources().getAssets().open(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while((line = br.readLine()) != null) {
				facelist.add(line);
			}
			return facelist;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 解析表情配置文件
	 * @return
	 */
	protected ArrayList<FaceItem> parseFaceFile(Context context){
		List<String> faceList = loadFace(context, EMOJI_FILE);

		
		try {
			if (faceList == null || faceList.isEmpty()) {
				return null;
			}
			
			String[] tmpFace = null;
			String faceName;
			// Cleared so that repeated parses rebuild the list instead of appending duplicates.
			this.faceList.clear();
			for (String face : faceList) {
				tmpFace = face.split(",");
				// A line's first field loses its extension to give the drawable name, and its
				// second field is the token; a line lacking a dot or a comma throws, and the catch
				// returns null.
				faceName = tmpFace[0].substring(0, tmpFace[0].lastIndexOf("."));
				faceSRidMap.put(tmpFace[1], faceName);
				
				int id = context.getResources().getIdentifier(faceName,
						"drawable", context.getPackageName());
				if (id == 0) {
					continue;
				}
				FaceItem faceItem = new FaceItem(tmpFace[1], faceName , id, 0);
				this.faceList.add(faceItem);
			}
			
			
			
			return this.faceList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
