/*
 * Runs DES or triple DES on hex strings. encrypt and decrypt pass a mode and the hex text to run,
 * which picks the cipher by key length and returns raw bytes that ConvertUtil turns back into hex.
 * decryptKey and formatPin are decrypt under other names. xor is used by ConvertUtil when it
 * builds a PIN block.
 */
package com.galriren.ry.pay.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES work on hex text, as the card screens do it for PIN data and keys. A key of 8 bytes (16 hex
 * digits) is single DES, one of 16 or 24 bytes is triple DES (a 16-byte key K1K2 is used as
 * K1K2K1); data is whole 8-byte blocks, ECB, no padding. Results are upper-case hex.
 */
public class CipherUtil {

    public static String encrypt(String keyHex, String dataHex) {
        return ConvertUtil.toHexString(run(Cipher.ENCRYPT_MODE, keyHex, dataHex));
    }

    public static String decrypt(String keyHex, String dataHex) {
        return ConvertUtil.toHexString(run(Cipher.DECRYPT_MODE, keyHex, dataHex));
    }

    /**
     * A key that travels enciphered under another key (e.g. the zone master key), deciphered.
     */
    public static String decryptKey(String keyHex, String encryptedKeyHex) {
        return decrypt(keyHex, encryptedKeyHex);
    }

    /**
     * The clear PIN block from the PIN data a reader enciphered under {@code keyHex}.
     */
    public static String formatPin(String keyHex, String encryptedPinHex) {
        return decrypt(keyHex, encryptedPinHex);
    }

    /**
     * Byte-wise XOR of two hex strings, as long as the shorter one.
     */
    public static String xor(String hexA, String hexB) {
        byte[] a = ConvertUtil.hexToBytes(hexA);
        byte[] b = ConvertUtil.hexToBytes(hexB);
        // Extra bytes of the longer input are dropped, e.g. "0102" xor "FF" gives "FE".
        byte[] result = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return ConvertUtil.toHexString(result);
    }

    private static byte[] run(int mode, String keyHex, String dataHex) {
        // An odd-length or non-hex key or data string throws IllegalArgumentException from
        // hexToBytes before any cipher is built.
        byte[] key = ConvertUtil.hexToBytes(keyHex);
        byte[] data = ConvertUtil.hexToBytes(dataHex);
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else if (key.length == 16 || key.length == 24) {
                byte[] tripleKey = new byte[24];
                System.arraycopy(key, 0, tripleKey, 0, key.length);
                if (key.length == 16) {
                    // A 16-byte key K1K2 gets its first 8 bytes copied to positions 16 to 23,
                    // which gives the 24-byte K1K2K1 key that DESede needs.
                    System.arraycopy(key, 0, tripleKey, 16, 8);
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
            } else {
                throw new IllegalArgumentException("DES key must be 8, 16 or 24 bytes: " + keyHex);
            }
            // With NoPadding, data whose length is not a multiple of 8 bytes fails here and comes
            // out as IllegalArgumentException.
            return cipher.doFinal(data);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
