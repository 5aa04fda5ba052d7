/*
 * Offers two AES forms. String encrypt and decrypt use GCM, with a random 12-byte nonce prefixed
 * to the ciphertext and the pair Base64-encoded. Raw byte-array CBC without padding serves callers
 * that supply their own key, IV and block-aligned data. Every failure propagates to the caller as
 * an exception.
 */
package com.dalvirel.demosot.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    public static String encrypt(String text, String key) throws Exception {
        key = padOrTruncate(key);
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        // A fresh 12-byte nonce is made on each call. decrypt reads it back from the first 12
        // bytes, so this layout must stay in step with decrypt.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);

        // 128 is the tag length in bits; doFinal appends the 16-byte tag to the ciphertext.
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);

        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        byte[] combined = new byte[nonce.length + encrypted.length];
        System.arraycopy(nonce, 0, combined, 0, nonce.length);
        System.arraycopy(encrypted, 0, combined, nonce.length, encrypted.length);

        // Base64.DEFAULT inserts line breaks in long output, and decoding with the same flag
        // accepts them.
        return Base64.encodeToString(combined, Base64.DEFAULT);
    }

    public static String decrypt(String encrypted, String key) throws Exception {
        key = padOrTruncate(key);
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        byte[] combined = Base64.decode(encrypted, Base64.DEFAULT);

        byte[] nonce = new byte[12];
        System.arraycopy(combined, 0, nonce, 0, nonce.length);

        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

        // The tag is checked inside doFinal, so a wrong key or altered data throws instead of
        // returning text.
        byte[] decrypted = cipher.doFinal(combined, nonce.length, combined.length - nonce.length);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Pads short keys with A up to 32 characters and cuts long ones to 32, which gives a 256-bit
     * key when every character is a single UTF-8 byte. The replace also turns any space already in
     * the key into A. Example: abc becomes abc followed by 29 A characters. A null key throws
     * NullPointerException.
     */
    public static String padOrTruncate(String key) {
        if (key.length() < 32) {
            return String.format("%-32s", key).replace(' ', 'A');
        } else if (key.length() > 32) {
            return key.substring(0, 32);
        }
        return key;
    }

    public static byte[] encryptData(byte[] key, byte[] data, byte[] iv) throws Exception {
        IvParameterSpec initVector = new IvParameterSpec(iv);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // NoPadding requires the data length to be a multiple of 16 and the iv to be 16 bytes. The
        // key must be 16, 24 or 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);

        return cipher.doFinal(data);
    }

    public static byte[] decryptData(byte[] key, byte[] data, byte[] iv) throws Exception {
        IvParameterSpec initVector = new IvParameterSpec(iv);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, initVector);

        return cipher.doFinal(data);
    }
}
