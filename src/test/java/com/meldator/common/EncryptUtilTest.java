/*
 * Checks the hashing and signing rules by recomputing them with the JDK's own MD5 and comparing
 * the results. Digests must be zero-padded hex. The sign must be the XOR of one digest per
 * parameter, each taken over the name, the secret and the value, so the order of parameters does
 * not change it. The request URL must carry URL-encoded values with the sign appended last.
 */
package com.meldator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.meldator.http.HTTPUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the first commit that every request rests on: the password hash and the request
 * sign (EncryptUtil), and the signed request URL (HTTPUtil).
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

	/**
	 * Raw 16-byte MD5 of the UTF-8 bytes, used to rebuild the expected sign without going through
	 * EncryptUtil.
	 */
	private static byte[] md5(String s) throws Exception {
		return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void md5IsZeroPaddedHexThatTheAppUpperCases() {
		// bytes 0x0a and 0x0f must keep their leading zero
		assertEquals("e10adc3949ba59abbe56e057f20f883e", EncryptUtil.MD5("123456"));
		// Empty input must still give all 32 hex digits; comparing after toUpperCase checks the
		// digits whatever their case.
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", EncryptUtil.MD5("").toUpperCase());
	}

	@Test
	public void signIsTheXorOfEachParameterHashAndEndsTheUrl() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("method", "login");
		map.put("phone", "13800000000");
		map.put("email", "a b&c");
		// XOR is commutative, so folding each entry's digest into x gives the same 16 bytes in any
		// iteration order, which is what the reversed map below relies on.
		byte[] x = new byte[16];
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Each entry is hashed as name, then secret, then value, with no separator between
			// them.
			byte[] d = md5(e.getKey() + "KEY" + e.getValue());
			for (int i = 0; i < 16; i++)
				x[i] ^= d[i];
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : x)
			hex.append(String.format("%02x", b & 0xff));
		String sign = EncryptUtil.makeSign(map, "KEY");
		assertEquals(hex.toString(), sign);

		// the same parameters in another order sign alike; another key signs otherwise
		Map<String, String> reversed = new LinkedHashMap<String, String>();
		reversed.put("email", "a b&c");
		reversed.put("phone", "13800000000");
		reversed.put("method", "login");
		assertEquals(sign, EncryptUtil.makeSign(reversed, "KEY"));
		// An empty secret changes every per-entry digest, so their XOR differs as well.
		assertNotEquals(sign, EncryptUtil.makeSign(map, ""));

		// values are URL-encoded, the sign comes last, an empty base means the service URL
		assertEquals("http://service.example/httpservice?method=login&phone=13800000000"
				+ "&email=a+b%26c&sign=" + sign, HTTPUtil.makeHttpRequestUrl("", map, "KEY"));
	}
}
