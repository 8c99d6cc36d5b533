/*
 * DES-encrypts a string with the shared static desKey and returns the ciphertext as lowercase hex.
 * encryptDes builds an 8-byte key, encrypts the input's platform-default bytes, and then
 * hex-encodes the result.
 */
package com.galriren.ry.pay.util;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**  
 * @Description: DES加密的封装
 *
 */
public class DesEncryptor {

    /**
     * DES密匙
     */
    public static String desKey = "{PONY}";

    public static String encryptDes(String src) throws Exception {
        Security.addProvider(new com.sun.crypto.provider.SunJCE());
        Key k = buildDesKey(desKey);
        Cipher c = Cipher.getInstance("DES");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        c.init(1, k);
        byte[] m = c.doFinal(src.getBytes());
        return toHex(m);
    }

    private static Key buildDesKey(String strKey) throws Exception {
        byte[] arrB = strKey.getBytes();
        // Key bytes go into a fixed 8-byte array: longer keys are cut to their first 8 bytes, and
        // shorter ones are padded with zero bytes at the end.
        byte[] arrTmp = new byte[8];
        for (int i = 0; i < arrB.length && i < arrTmp.length; i++) {
            arrTmp[i] = arrB[i];
        }
        Key k = new SecretKeySpec(arrTmp, "DES");
        return k;
    }

    // 将二进制转换成十六进制的PLAIN字符串
    private static String toHex(byte[] buf) throws Exception
    {
        int len = buf.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++)
        {
            int tmp = (int) buf[i];
            // Maps a signed byte to 0..255, so -1 becomes 255 and prints "ff"; values under 16 get
            // a leading zero, so 10 prints "0a".
            while (tmp < 0)
                tmp = tmp + 256;
            if (tmp < 16)
                sb.append("0");
            sb.append(Integer.toString(tmp, 16));
        }
        return sb.toString();
    }

}
