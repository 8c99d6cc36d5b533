/*
 * Computes a 4-byte frame MAC. computeMac reshapes the data with ByteUtil.toMacBlock, encrypts the
 * result with single DES in ECB mode without padding, and keeps the first four cipher bytes.
 */
package com.elvotro.protol.android;

import com.elvotro.android.util.ByteUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCrypto {
	/**
	 * 加密Des
	 * 
	 * @param sourceData 源数据
	 * @param encryptKey 密钥
	 */
	public static byte[] encryptDes(byte[] sourceData, byte[] encryptKey) throws Exception {
		byte key[] = new byte[8];
		// Only the first 8 bytes of the key are used, and a key shorter than 8 bytes makes this
		// copy throw.
		System.arraycopy(encryptKey, 0, key, 0, 8);
		SecretKeySpec spec = new SecretKeySpec(key, "DES");

		// With NOPADDING the input length must be a multiple of 8 or doFinal throws, so the output
		// is exactly as long as the input.
		Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, spec);

		byte[] target = new byte[cipher.getOutputSize(sourceData.length)];
		int len = cipher.update(sourceData, 0, sourceData.length, target, 0);	
		len += cipher.doFinal(target, len);
		
		return target;
	}

	/**
	 * 本函数用于计算帧中mac模块
	 * 
	 * @param sourceData 源数据
	 * @param key 密钥
	 */
	public static byte[] computeMac(byte[] sourceData, byte[] key) throws Exception {
		byte[] desData = null;
		byte[] data = sourceData;

		data = ByteUtil.toMacBlock(data);
		desData = encryptDes(data, key);

		byte[] result = new byte[4];
		System.arraycopy(desData, 0, result, 0, 4);

		return result;
	}
}
