package com.belmefen.framework.library.util;

import java.security.MessageDigest;

/**
 * Timestamp and hash used to sign API requests.
 */
public class SignHelper {

    /**
     * Current time in unix seconds.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * MD5 of the UTF-8 bytes of s, as lower-case hex.
     */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always available on Android.
            throw new RuntimeException(e);
        }
    }
}
