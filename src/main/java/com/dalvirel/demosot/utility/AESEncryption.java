/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key read from shared preferences
 * under either the email entry or the main server entry. Each encryption makes a random
 * 16-character IV and records it in a per-thread slot. lastInitVector hands that IV over so the
 * caller can send it beside the ciphertext. Decryption instead takes its IV from the stored
 * initVectorAPI preference. Both paths log any failure and return null, so callers must test the
 * result.
 */
package com.dalvirel.demosot.utility;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

    /** The IV of the last encryption made on each thread. */
    private static final ThreadLocal<String> LAST_INIT_VECTOR = new ThreadLocal<>();

    /** A random IV of 16 hex characters, the form the server reads from the IV header. */
    public static String newInitVector() {
        // %016x pads with zeros and prints negative longs in two's-complement form, so the result
        // is always exactly 16 lowercase hex digits. That gives 16 ASCII bytes, the block size a
        // CBC IvParameterSpec needs. Example: 255 becomes 00000000000000ff.
        return String.format("%016x", new SecureRandom().nextLong());
    }

    /**
     * The IV that this thread's last encryption used, for the header sent beside it; the stored
     * one when this thread has encrypted nothing since the last call.
     */
    public static String lastInitVector(String storedInitVector) {
        String initVector = LAST_INIT_VECTOR.get();
        // Clearing the slot makes each recorded IV usable only once. A second call with no
        // encryption in between falls back to the stored value.
        LAST_INIT_VECTOR.remove();
        return initVector != null ? initVector : storedInitVector;
    }

    /**
     * Encrypts a given string (using Android app context for preferences access).
     *
     * @param strToEncrypt String to encrypt.
     * @param isEmail      Should email server key be used?
     * @return Encrypted string.
     */
    public static String encrypt(String strToEncrypt, boolean isEmail) {
        // Uses the context kept by SystemManager; if that is null, the overload below logs it and
        // returns null.
        return encrypt(SystemManager.getAppContext(), strToEncrypt, isEmail);
    }

    /**
     * Encrypts a given string.
     *
     * @param context      Android context for preferences access.
     * @param strToEncrypt String to encrypt.
     * @param isEmail      Should email server key be used?
     * @return Encrypted string.
     */
    public static String encrypt(Context context, String strToEncrypt, boolean isEmail) {
        try {
            if (context == null) {
                Log.e("AES Encryption", "Error while encrypting: null context");
                return null;
            }

            // Use ApplicationContext for shared preferences
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }

            // Ensure app context is set for SystemManager
            SystemManager.ensureAppContext(context);

            String secretKey;
            if (isEmail) {
                // The key is a stored preference passed through UploadDataToServer.decodeString.
                // Its UTF-8 bytes must be 16, 24 or 32 long for the AES key spec; otherwise
                // cipher.init throws and the method returns null.
                secretKey = UploadDataToServer.decodeString(SystemManager.getPreferenceValue(context, "emailServerEncrypt"), false);
            } else {
                secretKey = UploadDataToServer.decodeString(SystemManager.getPreferenceValue(context, "bgtServerEncrypt"), false);
            }
            // A fresh IV for each encryption; the request sends it beside the result (lastInitVector).
            String initVector = newInitVector();
            // The IV is recorded before the cipher is built, so if a later step throws, the slot
            // still holds this IV until lastInitVector reads it.
            LAST_INIT_VECTOR.set(initVector);
            // The hex digits map to one byte each in the platform charset, giving exactly 16
            // bytes.
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            // getBytes with no charset uses the platform default, matching the new
            // String(original) that decrypt uses.
            byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
            // java.util.Base64's basic encoder emits no line breaks.
            return Base64.getEncoder().encodeToString(encrypted).trim();
        } catch (Exception ex) {
            Log.e("AES Encryption", "Error while encrypting:\t" + ex.toString());
            return null;
        }
    }

    /**
     * Decrypts a given string (using Android app context for preferences access).
     *
     * @param strToDecrypt String to decrypt.
     * @param isEmail      Should email server key be used?
     * @return Decrypted string.
     */
    public static String decrypt(String strToDecrypt, boolean isEmail) {
        return decrypt(SystemManager.getAppContext(), strToDecrypt, isEmail);
    }

    /**
     * Decrypts a given string.
     *
     * @param context      Android context for preferences access.
     * @param strToDecrypt String to decrypt.
     * @param isEmail      Should email server key be used?
     * @return Decrypted string.
     */
    public static String decrypt(Context context, String strToDecrypt, boolean isEmail) {
        try {
            if (context == null) {
                Log.e("AES Encryption", "Error while decrypting: null context");
                return null;
            }

            // Use ApplicationContext for shared preferences
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }

            // Ensure app context is set for SystemManager
            SystemManager.ensureAppContext(context);
            // Decryption does not use LAST_INIT_VECTOR; it expects the IV stored under
            // initVectorAPI, so the text must have been encrypted with that IV. If the preference
            // lookup yields null, getBytes throws and the catch returns null.
            byte[] initVectorBytes = SystemManager.getAndDecryptPreferenceValue(context, "initVectorAPI").getBytes();

            String secretKey;
            if (isEmail) {
                secretKey = UploadDataToServer.decodeString(SystemManager.getPreferenceValue(context, "emailServerEncrypt"), false);
            } else {
                secretKey = UploadDataToServer.decodeString(SystemManager.getPreferenceValue(context, "bgtServerEncrypt"), false);
            }

            IvParameterSpec iv = new IvParameterSpec(initVectorBytes);
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // A Base64, padding or key error is caught below and yields null.
            byte[] original = cipher.doFinal(Base64.getDecoder().decode(strToDecrypt));
            return new String(original);
        } catch (Exception ex) {
            Log.e("AES Encryption", "Error while decrypting:\t" + ex.toString());
            return null;
        }
    }
}
