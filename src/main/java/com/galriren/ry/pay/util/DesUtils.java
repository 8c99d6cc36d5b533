/*
 * DES encryption helpers. desEncrypt turns raw key bytes into a key through DESKeySpec and a
 * SecretKeyFactory, and encryptToHex wraps it for strings and returns uppercase hex. Every failure
 * is rethrown as a RuntimeException.
 */
package com.galriren.ry.pay.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtils {

    /** 
     * @Description: encrypt with DES
     * @param @param src
     * @param @param key
     * @param @return
     * @return byte[]  
     */
    public static byte[] desEncrypt(byte[] src, byte[] key) throws RuntimeException {
        try {
            SecureRandom sr = new SecureRandom();
            // 从原始密钥数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(key);
            // 创建一个密钥工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            // 现在，获取数据并加密
            // 正式执行加密操作
            return cipher.doFinal(src);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static final String encryptToHex(String src,String key) {
        try {
            // A null src returns null before the key is used; both strings are converted with the
            // platform default charset.
            return src != null ? bytesToHex(desEncrypt(src.getBytes(), key.getBytes())) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private static String bytesToHex(byte[] bytes){
        StringBuilder sb=new StringBuilder();
        for (int i=0;bytes!=null && i< bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, and single-digit results get a
            // leading zero; after uppercasing, -1 ends as "FF".
            String hex=Integer.toHexString(bytes[i] & 0xFF);
            if(hex.length()==1){
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }
 
}
