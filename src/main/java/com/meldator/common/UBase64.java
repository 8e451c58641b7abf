/*
 * Thin wrappers over android.util.Base64. Encoding uses NO_WRAP so the text has no line breaks,
 * decoding uses DEFAULT, and encodeFromFile reads the whole file into memory before encoding it.
 */
package com.meldator.common;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 标准 Base64 编解码，编码结果不换行
 */
public class UBase64 {

	/**
	 * 编码字节数组
	 * @param source
	 * @return Base64 字符串
	 */
	public static String encodeBytes(byte[] source) {
		return Base64.encodeToString(source, Base64.NO_WRAP);
	}

	/**
	 * 解码 Base64 字符串
	 * @param s
	 * @return 原始字节
	 */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	/**
	 * 读取文件并编码
	 * @param filename 文件路径
	 * @return Base64 字符串，读取失败返回 null
	 */
	public static String encodeFromFile(String filename) {
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads in 4096-byte chunks; len is how many bytes this read filled, so only that
			// slice is copied.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return encodeBytes(out.toByteArray());
		} catch (IOException e) {
			// Any open or read failure, including a missing file, gives null; the finally block
			// still closes the stream.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
