/*
 * Converts a string to uppercase hexadecimal. It encodes the string as UTF-8 and writes two hex
 * digits per byte, high nibble first.
 */
package com.galriren.pay.net;

public class HexEncoder {
    private static String HEX_CHARS = "0123456789ABCDEF";
    
    public static String toHex(String str) {
        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i ++) {
            // Masking before shifting keeps the index in 0–15 even for negative bytes; byte 0xC3
            // gives 'C' here and '3' on the next line.
            result.append(HEX_CHARS.charAt((bytes[i] & 0xF0) >> 4));
            result.append(HEX_CHARS.charAt((bytes[i] & 0x0F) >> 0));
        }

        return result.toString();
    }
}
