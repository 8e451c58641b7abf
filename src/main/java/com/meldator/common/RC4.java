/*
 * Encrypts byte arrays with the platform RC4 cipher. Each call re-inits the Cipher with the stored
 * key, so every message starts at the beginning of the keystream and encrypting twice restores the
 * input. getInstance shares one instance built with the fixed built-in key, while the byte-array
 * constructor takes a caller key.
 */
package com.meldator.common;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RC4 {
	private final byte[] mState = new byte[256];

	private SecretKey mSecKey;
	private Cipher mCipher;
	private static RC4 mInstance = null;
	
	public RC4(){
		String strKey = "RC4_KEY_PLACEHOLDER";
		byte[] byteKey = strKey.getBytes();
		mSecKey = new SecretKeySpec(byteKey, "RC4");
		try {
			mCipher = Cipher.getInstance("RC4");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RC4(byte[] key) {
		byte[] T = new byte[256];
		// Rejects keys outside 1 to 256 bytes before any state is built.
		if (key.length < 1 || key.length > 256) {
			throw new IllegalArgumentException("key must be between 1 and 256 bytes");
		} else {
			int keylen = key.length;

			// Runs the RC4 key schedule into mState: the identity permutation, then swaps driven
			// by the repeated key.
			for (int i = 0; i < 256; i++) {
				mState[i] = (byte) i;
				T[i] = key[i % keylen];
			}
			int j = 0;
			for (int i = 0; i < 256; i++) {
				j = (j + mState[i] + T[i]) & 0xff;
				// The three XORs swap mState[i] and mState[j] without a temporary.
				mState[i] ^= mState[j];
				mState[j] ^= mState[i];
				mState[i] ^= mState[j];
			}
			mSecKey = new SecretKeySpec(key, "RC4");
			try {
				mCipher = Cipher.getInstance("RC4");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public synchronized static RC4 getInstance(){
		if(mInstance == null){
			mInstance = new RC4();
		}
		return mInstance;
	}

	/** 
     * 以十六进制逐字节输出到日志
     */  
    public static void printHexString(byte[] b) {
        for (int i = 0; i < b.length; i++) {  
          // Masking with 0xFF maps negative bytes to 0 to 255, and one-digit results get a leading
          // zero.
          String hex = Integer.toHexString(b[i] & 0xFF);  
          if (hex.length() == 1) {  
            hex = '0' + hex;  
          }
          Log.v("Crypt", hex.toUpperCase());
        }
    }  

	public byte[] doCrypt(byte[] rawData) {
		
		// Failures are printed and give null, so callers must handle a null result.
		byte[] rc4Data = null;
		try {
			mCipher.init(Cipher.ENCRYPT_MODE, mSecKey);
			rc4Data = mCipher.doFinal(rawData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc4Data;
	}

	// This routine encrypts in-place.
	public void doCrypt(byte[] buf, int start, int len) {
		// Output overwrites the input range. Unlike the other overload, failures are thrown as
		// IllegalStateException.
		try {
			mCipher.init(Cipher.ENCRYPT_MODE, mSecKey);
			mCipher.doFinal(buf, start, len, buf, start);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
