/*
 * Produces Base64 text of the given bytes; encrypt is only another name for encode, and DEFAULT
 * wraps long lines and ends with a newline.
 */
package com.galriren.pay.net;

import android.util.Base64;

/**
 * Encodes the signed request string for the sText field (base64; the callers strip the line breaks).
 */
public class RequestEncryptor {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String encrypt(byte[] data) {
        return encode(data);
    }
}
