package com.brinoren.iptv.standard.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/ECB/PKCS5Padding) over Base64 text. The 24-byte key is the key string's
 * UTF-8 bytes repeated until 24 bytes are filled (longer keys are cut at 24).
 */
public class TripleDES2 {

    /** The plain text, "" when it cannot be decrypted. */
    public static String decrypt(String cipherText, String key) {
        try {
            byte[] data = Base64.decode(cipherText.trim(), Base64.DEFAULT);
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Base64 text (no line breaks), "" when it cannot be encrypted. */
    public static String encrypt(String plain, String key) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] raw = key.getBytes("UTF-8");
        byte[] k = new byte[24];
        for (int i = 0; i < k.length; i++)
            k[i] = raw[i % raw.length];
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c;
    }
}
