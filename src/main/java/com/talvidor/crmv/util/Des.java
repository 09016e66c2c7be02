/*
 * Converts UTF-8 text to DES-encrypted Base64 without line breaks and back, and computes MD5 hex
 * digests. Both cipher methods derive the key the same way, so a text decrypts only with the key
 * it was encrypted with; null or empty input returns an empty string either way.
 */
package com.talvidor.crmv.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密（保存登录信息用），结果为 Base64 文本
 */
public class Des {

    private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

    public static String enCrypto(String text, String key) throws Exception {
        if (text == null || text.length() == 0) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
        byte[] bytes = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String deCrypto(String text, String key) throws Exception {
        if (text == null || text.length() == 0) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getKey(key));
        byte[] bytes = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(bytes, "UTF-8");
    }

    /**
     * 32 位小写 MD5
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes each byte unsigned, so -1 prints as ff and the digest is
                // always 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static SecretKey getKey(String key) throws Exception {
        // DESKeySpec uses only the first 8 bytes of the UTF-8 key and throws if there are fewer,
        // so shorter keys fail here.
        DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
        return SecretKeyFactory.getInstance("DES").generateSecret(spec);
    }
}
