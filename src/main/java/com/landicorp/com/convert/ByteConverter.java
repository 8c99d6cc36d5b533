/*
 * Converts between ints, big-endian byte arrays and hex text, and logs through Logger on some
 * paths. The int and byte helpers undo each other for 1 to 4 bytes. hexStringToBytes decodes each
 * pair of characters with hexCharToNibble.
 */
package com.landicorp.com.convert;

import com.landicorp.com.log.Logger;

public class ByteConverter {
    private final static String TAG = "landi_tag_andcomlib_TypeTrans";

    /**
     * Writes the low length bytes of src, most significant first: src 0x1234 with length 2 gives
     * {0x12, 0x34}, and length 1 keeps only 0x34. Any length outside 1 to 4 returns null.
     */
    public static byte[] intToBytes(int src, int length){
        if(length > 4 || length <= 0){
            return null;
        }
        byte[] ret = new byte[length];
        for(int i=0; i<length; i++) {
            ret[i] = (byte) ((src >> (length - 1 - i) * 8) & 0xFF);
        }
        return ret;
    }
    /**
     * Reads up to four bytes as big-endian and adds them into res: {0x12, 0x34} gives 4660 and an
     * empty array gives 0. Four 0xFF bytes overflow the int to -1.
     */
    public static int bytesToInt(byte[] src){
        int res = 0;
        int byteNum = src.length;
        if(byteNum > 4){
            return 0;
        }
        for(int i=0; i < byteNum; i++){
            res += (src[i]&0xFF) << (byteNum - 1 - i)*8;
        }
        Logger.log(TAG, "byte2Int ret = " + res);
        return res;
    }

    public static String bytesToHexString(byte[] src) {
        if(src == null){
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        final int LENGTH = src.length;
        for(int i=0; i < LENGTH; i++){
            // Each byte becomes two lowercase hex digits followed by a space, so {0x0A, 0xFF}
            // gives "0a ff " with a trailing space, which hexStringToBytes would reject as a
            // non-hex character.
            stringBuilder.append(String.format("%02x ",src[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * Each pair of characters becomes one byte, so "1aFF" gives {0x1A, 0xFF}. A null input, an odd
     * length or any non-hex character returns null, and "" gives an empty array.
     */
    public static byte[] hexStringToBytes(String hexStr) {

        byte[] output = null;

        if (hexStr == null || hexStr.length() % 2 != 0) {// 2個字符對應一個字節
            Logger.log(TAG, "hexString2ByteArray: hexStr % 2 != 0");
            return null;
        }

        output = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            char high = hexStr.charAt(i * 2);
            char low = hexStr.charAt(i * 2 + 1);

            byte bHigh = hexCharToNibble(high);
            byte bLow = hexCharToNibble(low);

            if (bHigh < 0 || bLow < 0) {
                return null;
            }

            output[i] = (byte) ((bHigh << 4) + bLow);
        }

        return output;

    }

    private static byte hexCharToNibble(char c) {
        if (c >= '0' && c <= '9')
            return (byte) (c - '0');

        if (c >= 'a' && c <= 'f')
            return (byte) (c - 'a' + 10);

        if (c >= 'A' && c <= 'F')
            return (byte) (c - 'A' + 10);

        return -1;
    }
}
