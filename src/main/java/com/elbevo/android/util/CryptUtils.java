/*
 * Hashes a string with MD5 and returns the digest as uppercase hexadecimal.
 */
package com.elbevo.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

    /**
     * the private constructor
     */
    private CryptUtils() {
    }

    /**
     * convert str to md5 string
     */
    public static final String toMD5(String str) {
        // Stays empty if the MD5 algorithm is unavailable, so callers get an empty string rather
        // than an exception; a null str throws at getBytes.
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte msgDigest[] = digest.digest();
            StringBuffer msgStrBuf = new StringBuffer();
            for (byte tmp : msgDigest) {
                // Masking with 0xFF keeps negative bytes positive, so byte -1 becomes "ff", later
                // "FF"; 16 digest bytes give 32 characters.
                msgStrBuf.append(String.format("%02x", tmp & 0xFF));
            }
            result = msgStrBuf.toString();
            result = result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
