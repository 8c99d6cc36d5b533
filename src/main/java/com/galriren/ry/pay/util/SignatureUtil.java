/*
 * Produces the request signature as a 32-character upper-case hex MD5 digest.
 */
package com.galriren.ry.pay.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a request: upper-case hex MD5 of the UTF-8 bytes of the string.
 */
public class SignatureUtil {

    public static String sign(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask to 0–255 keeps negative bytes from printing as long hex, e.g. -1 prints
                // "FF".
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
