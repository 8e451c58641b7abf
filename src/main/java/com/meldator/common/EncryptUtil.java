/*
 * Hashing and DES helpers. They produce MD5 hex strings, a base64-in, base64-out DES encoding with
 * a caller key, and a DES/CBC encode and decode pair for registration passwords that pad with
 * zeros and strip them back. makeSign combines per-entry MD5 digests by XOR. byteArrayToHexString
 * and md5Digest are shared by MD5 and makeSign.
 */
package com.meldator.common;

import java.security.Key;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptUtil {
    /**
     * 加密方式
     */
    public static final String ALGORITHM_DES = "DES/ECB/PKCS7Padding";
    public static final String xmppServKey = "";
    public static final String xmppServIv = "";


    /**
     * 字节数组转十六进制字符串
     * @param byteArray
     * @return
     */
    private static String byteArrayToHexString(byte[] byteArray) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            String hexStr = Integer.toHexString(byteArray[i] & 0XFF);
            if (hexStr.length() == 1)
                resultSb.append("0").append(hexStr);
            else
                resultSb.append(hexStr);
        }
        return resultSb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of str. Any failure leaves the result null, which MD5 turns into a
     * null return.
     */
    private static byte[] md5Digest(String str) {
        byte[] bs = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes("UTF-8"));
            bs = md.digest();
        } catch (Exception e) {
        }
        return bs;
    }

    public static String MD5(String str) {
        byte[] byteArray = md5Digest(str);
        if (byteArray == null) {
            return null;
        }
        return byteArrayToHexString(byteArray);
    }

    /**
     * Base64解码后经过DES加密，再Base64编码
     * @param key
     * @param data
     * @return
     */
    public static String desEncode(String key, String data) {
        String s = "";
        try
        {
            DESKeySpec dks = new DESKeySpec(UBase64.decode(key));
            // 由类似工厂模式的SecretKeyFactory产生密钥钥匙
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            // 生成密钥
            Key secretKey = keyFactory.generateSecret(dks);
            // 对要加密的数据进行加密
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] bytes = cipher.doFinal(UBase64.decode(data));
            s = UBase64.encodeBytes(bytes);
        }
        catch (Exception e)
        {
        }
        return s;

    }

    /**
     * 注册密码加密
     * @return
     * @throws Exception
     */
    public static String desEncode(String data) throws Exception {
        try
        {
            byte[] dataStr = fillDataZero(data);
            IvParameterSpec paraSpec = new IvParameterSpec("".getBytes());
            DESKeySpec dks = new DESKeySpec("".getBytes());
            // 由类似工厂模式的SecretKeyFactory产生密钥钥匙
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            // 生成密钥
            Key secretKey = keyFactory.generateSecret(dks);
            // 对要加密的数据进行加密
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paraSpec);
            byte[] bytes = cipher.doFinal(dataStr);
            return UBase64.encodeBytes(bytes);
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /*
     * 64位补零
     */
    private static byte[] fillDataZero(String data) {
        byte[] dataStr = data.getBytes();
        int data_length = dataStr.length;
        int endata_length = 0;
        if (data_length % 8 == 0)
        {
            endata_length = data_length;
        }
        else
        {
            endata_length = data_length + (8 - dataStr.length % 8);
        }
        byte[] dataStr2 = new byte[endata_length];
        for (int i = 0; i < dataStr2.length; i++)
        {
            dataStr2[i] = (byte) 0x00;
        }
        for (int i = 0; i < data_length; i++)
        {
            dataStr2[i] = dataStr[i];
        }
        return dataStr2;
    }

    /**
     * 注册密码解密
     * @return
     * @throws Exception
     */
    public static String desDecode(String data) throws Exception {
        try
        {
            IvParameterSpec paraSpec = new IvParameterSpec("".getBytes());
            byte[] enStr = UBase64.decode(data);
            DESKeySpec dks = new DESKeySpec("".getBytes());
            // 由类似工厂模式的SecretKeyFactory产生密钥钥匙
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            // 生成密钥
            Key secretKey = keyFactory.generateSecret(dks);
            // 对要解密的数据进行解密
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paraSpec);
            byte[] bytes = cipher.doFinal(enStr);
            return new String(bytes).replace('\0', ' ').trim();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * 生成签名值
     * 对Map每条记录拼接成 key + signKey + value 的串，分别取MD5后逐字节异或，得到签名值
     * @param params
     * @param signKey
     * @return
     */
    public static String makeSign(Map<String,String> params, String signKey){
        String sign = null;
        String mapSign[] = new String[params.size()];
        int i=0;

        for(String key :params.keySet()){
            StringBuilder sbStr = new StringBuilder();
            sbStr.append(key).append(signKey).append(params.get(key));
            mapSign[i++] = sbStr.toString();
        }
        if(mapSign==null || mapSign.length<1 || mapSign[0]==null || mapSign[0].length()==0){
            return sign;
        }
        else {
            byte[] bFirestItem = md5Digest(mapSign[0]);
            for (int j = 1; j <  mapSign.length; j++) {
                if(mapSign[j]==null || mapSign[j].length()==0){
                    continue;
                }
                byte[] bItem =  md5Digest(mapSign[j]);
                for (int k = 0; k < bFirestItem.length; k++) {
                    bFirestItem[k] ^= bItem[k];
                }
            }
            sign = byteArrayToHexString(bFirestItem);
        }
        return sign;
    }

}
