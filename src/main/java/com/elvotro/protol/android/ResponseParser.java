/*
 * Decodes fixed-layout frames from a card reader and the card data inside them. parseFrame splits
 * a raw frame into header fields, a data field and a MAC, and checks the MAC with the key given at
 * construction. The caller then passes the data field to parseCardResponse or parsePsamInfo, which
 * fill a CardInfo. parseCardResponse walks the data with one moving offset, and bits of a leading
 * 4-byte control flag decide which fields are present, so the fields must be read in exactly this
 * order. A null key turns all MAC handling off.
 */
package com.elvotro.protol.android;

import com.elvotro.android.common.HexConverter;
import com.elvotro.android.common.Logger;
import com.elvotro.android.util.ByteUtil;

import java.util.Arrays;

/**
 * 对定长帧的返回进行解析
 *
 */
public class ResponseParser {

	private Logger logger = Logger.getLogger(ResponseParser.class);

	public static byte TAG_NORMAL = 0x01;

	public static byte TAG_ERROR = -0x01;

	public static byte TAG_TERMINATOR = 0x0a;

	public static byte TAG_RETRY = -0x09;

	/**
	 * MAC key. When it is null, parseFrame neither extracts a MAC block nor rejects the frame.
	 */
	private byte[] key;

	public ResponseParser(byte[] key) {
		this.key = key;
	}

	/**
	 * 指令解析，对读卡器返回的卡信息进行解码
	 * 
	 * @param str
	 *            指令代码
	 * @param data
	 *            应答数据
	 * @param cardInfo
	 *            用于填充的卡片信息
	 * @return 解析后的卡片信息
	 */
	public CardInfo parseCardResponse(int str, byte[] data, CardInfo cardInfo) {
		// Each field starts where the previous one ended, so skipping or reordering a read shifts
		// every later field. Length-prefixed fields that have a bounds check return the partly
		// filled cardInfo as soon as a declared length runs past the data. A null data array
		// returns cardInfo unchanged.
		int offset = 0;

		if (data != null) {
			int dataLen = data.length;

			// 控制标志（4字节）
			offset = 0;
			// kzbz holds the control flag bytes, and the bit tests below on kzbz[0] to kzbz[3]
			// decide which optional fields follow.
			byte[] kzbz = new byte[4];
			System.arraycopy(data, offset, kzbz, 0, kzbz.length);
			offset += kzbz.length;
			logger.log("控制标志:" + ByteUtil.toHexString(kzbz, 0, 4));

			// 卡类型(1字节)
			cardInfo.cardType = data[offset];
			offset++;
			logger.log("卡类型:" + cardInfo.cardType);

			// 输入卡号
			if ((str == 0x02) || (str == 0x03))
			{
				// Only command codes 0x02 and 0x03 carry an input card number: one unsigned length
				// byte, then that many bytes. A zero length stores nothing.
				int kh = ByteUtil.toUnsigned(data[offset++]);
				if (offset + kh > dataLen) {
					return cardInfo;
				}

				if (kh != 0) {
					cardInfo.inputCardNo = new byte[kh];
					System.arraycopy(data, offset, cardInfo.inputCardNo, 0, kh);
					offset += kh;
					logger.log("输入卡号：" + ByteUtil.toHexString(cardInfo.inputCardNo, 0, kh));
				}
			}

			// 判断卡号格式
			if ((kzbz[1] & 0x08) == 0x08) {
				// kh is the card-number length byte. In the 0x40 branch it only signals presence,
				// and the cipher part and the plain part each carry their own length byte.
				int kh = ByteUtil.toUnsigned(data[offset++]);
				if ((kzbz[2] & 0x40) == 0x40) {
					logger.log("宏远卡号密文和明文");
					if (kh != 0) {
						// 卡号密文
						int cipherLen = ByteUtil.toUnsigned(data[offset++]);
						if (cipherLen != 0) {
							cardInfo.cardNoCipher = new byte[cipherLen];
							System.arraycopy(data, offset, cardInfo.cardNoCipher, 0, cipherLen);
							offset += cipherLen;
							logger.log("宏远卡号密文：" + ByteUtil.toHexString(cardInfo.cardNoCipher, 0, cipherLen));
						}
						// 卡号明文
						int textLen = ByteUtil.toUnsigned(data[offset++]);
						if (textLen != 0) {
							cardInfo.cardNo = new byte[textLen];
							System.arraycopy(data, offset, cardInfo.cardNo, 0, textLen);
							offset += textLen;
							logger.log("宏远卡号明文：" + ByteUtil.toHexString(cardInfo.cardNo, 0, textLen));
						}
					}
				} else {
					if (offset + kh > dataLen) {
						return cardInfo;
					}

					if (kh != 0) {
						cardInfo.cardNo = new byte[kh];
						System.arraycopy(data, offset, cardInfo.cardNo, 0, kh);
						offset += kh;
						logger.log("卡号密文：" + ByteUtil.toHexString(cardInfo.cardNo, 0, kh));
					}
				}
			}

			// 用户信息域(P_YHXXY)
			if ((kzbz[0] & 0x10) == 0x10) {
				// The declared length includes the trailing PAN when kzbz[0] bit 0x20 is clear (8
				// bytes) and the expiry when kzbz[2] bit 0x04 is set (4 bytes). Both are
				// subtracted so that only the track bytes go to parseTrackData. Example: a length
				// of 40 with both present gives 28 track bytes, then 8 PAN bytes and 4 expiry
				// bytes.
				int yhxxyLen = ByteUtil.toUnsigned(data[offset]);
				// 输入卡号
				if ((kzbz[0] & 0x20) != 0x20) {
					yhxxyLen -= 8;
				}
				// 卡有效期
				if ((kzbz[2] & 0x04) == 0x04) {
					yhxxyLen -= 4;
				}
				// The offset moves past the length byte only after the length is adjusted, so the
				// bounds check below covers the track part alone.
				offset++;

				if (offset + yhxxyLen > dataLen) {
					return cardInfo;
				}

				if (yhxxyLen != 0) {
					byte[] kyhxxy = new byte[yhxxyLen];
					System.arraycopy(data, offset, kyhxxy, 0, yhxxyLen);
					offset += yhxxyLen;
					parseTrackData(kyhxxy, cardInfo);
				}

				// 输入卡号
				if ((kzbz[0] & 0x20) != 0x20) {
					// The PAN and expiry follow the track bytes directly and are read without a
					// bounds check.
					cardInfo.pan = new byte[8];
					System.arraycopy(data, offset, cardInfo.pan, 0, 8);
					logger.log("PAN:" + ByteUtil.toHexString(cardInfo.pan, 0, cardInfo.pan.length));
					offset += 8;
				}

				// 卡有效期
				if ((kzbz[2] & 0x04) == 0x04) {
					cardInfo.expiryDate = new byte[4];
					System.arraycopy(data, offset, cardInfo.expiryDate, 0, 4);
					logger.log("卡有效期:" + ByteUtil.toHexString(cardInfo.expiryDate, 0, cardInfo.expiryDate.length));
					offset += 4;
				}
			} else {
				// 用户信息域(P_YHXX)
				int yhxxLen = ByteUtil.toUnsigned(data[offset]);
				// 输入卡号
				if ((kzbz[0] & 0x20) != 0x20) {
					// In this layout nothing is subtracted for the PAN when kzbz[2] bit 0x10 is
					// set, and nothing for the expiry when kzbz[2] bit 0x40 is set. The PAN and
					// expiry are still read after the cipher below, because those reads depend
					// only on kzbz[0] bit 0x20 and kzbz[2] bit 0x04.
					if ((kzbz[2] & 0x10) == 0x10) {
						logger.log("PAN定长8字节,单独作为独立字段");
					} else {
						yhxxLen -= 8;
					}
				}
				// 卡有效期
				if ((kzbz[2] & 0x04) == 0x04) {
					if ((kzbz[2] & 0x40) == 0x40) {
						logger.log("宏远有效期");
					} else {
						yhxxLen -= 4;
					}
				}
				offset++;

				if (offset + yhxxLen > dataLen) {
					return cardInfo;
				}

				if (yhxxLen != 0) {
					int umdLen = yhxxLen;
					// The remaining bytes are stored whole as the track cipher, without the 0xFF
					// splitting used in the other branch.
					cardInfo.trackCipher = new byte[umdLen];
					System.arraycopy(data, offset, cardInfo.trackCipher, 0, umdLen);
					offset += umdLen;
					logger.log("磁道密文：" + ByteUtil.toHexString(cardInfo.trackCipher, 0, umdLen));
				}

				// 输入卡号
				if ((kzbz[0] & 0x20) != 0x20) {
					cardInfo.pan = new byte[8];
					System.arraycopy(data, offset, cardInfo.pan, 0, 8);
					logger.log("PAN:" + ByteUtil.toHexString(cardInfo.pan, 0, cardInfo.pan.length));
					offset += 8;
				}

				// 卡有效期
				if ((kzbz[2] & 0x04) == 0x04) {
					cardInfo.expiryDate = new byte[4];
					System.arraycopy(data, offset, cardInfo.expiryDate, 0, 4);
					logger.log("卡有效期:" + ByteUtil.toHexString(cardInfo.expiryDate, 0, cardInfo.expiryDate.length));
					offset += 4;
				}
			}

			// 单独上送的随机数
			if ((kzbz[3] & 0x04) == 0x04) {
				logger.log("泰和版本单独上送随机数" + (int) data[offset]);
				// The length byte is taken as a signed value and is not checked against the data
				// length.
				int yhbblen = (byte) data[offset];
				cardInfo.randomNumber = new byte[yhbblen];

				offset++;
				System.arraycopy(data, offset, cardInfo.randomNumber, 0, yhbblen);
				logger.log("泰和版本随机数:" + ByteUtil.toHexString(cardInfo.randomNumber, 0, cardInfo.randomNumber.length));
				offset += yhbblen;
			}

			// 上送磁道密文
			if ((kzbz[0] & 0x80) == 0x80) {
				logger.log("上送磁道密文长度:" + (int) data[offset + 1] + " " + (int) data[offset + 2] + " " + (int) data[offset + 3]);
				// Four bytes are consumed: the first is skipped and the next three are kept as the
				// per-track cipher lengths.
				cardInfo.trackCipherLengths = new byte[3];
				System.arraycopy(data, offset + 1, cardInfo.trackCipherLengths, 0, 3);
				offset += 4;
			}

			// 上送磁道原文
			if ((kzbz[0] & 0x08) == 0x08) {
				logger.log("上送磁道原始文长度:" + (int) data[offset + 1] + " " + (int) data[offset + 2] + " " + (int) data[offset + 3]);
				// This uses the same four-byte layout as the cipher lengths: one skipped byte,
				// then three kept bytes.
				cardInfo.trackPlainLengths = new byte[3];
				System.arraycopy(data, offset + 1, cardInfo.trackPlainLengths, 0, 3);
				offset += 4;
			}

			if (str != 0x00) {
				// 密码
				int mmlen = ByteUtil.toUnsigned(data[offset++]);
				if (offset + mmlen > dataLen) {
					return cardInfo;
				}
				if (mmlen != 0) {
					cardInfo.pin = new byte[mmlen];
					System.arraycopy(data, offset, cardInfo.pin, 0, mmlen);
					offset += mmlen;
					logger.log("密码长度：" + mmlen);
				}
			}

			// IC卡域55参数
			final int IC_CARD_TYPE = 1;
			if (IC_CARD_TYPE == cardInfo.cardType) {
				// Domain length
				int domain55DataLen = ByteUtil.toUnsigned(data[offset]) * 256 + ByteUtil.toUnsigned(data[offset + 1]);
				logger.log("IC卡数据域长度" + domain55DataLen);
				offset += 2;

				// Seq length
				int iCSeqSize = ByteUtil.toUnsigned(data[offset++]);
				cardInfo.icSerialNumber = new byte[iCSeqSize];
				System.arraycopy(data, offset, cardInfo.icSerialNumber, 0, iCSeqSize);
				logger.log("IC卡序列号:" + ByteUtil.toHexString(cardInfo.icSerialNumber, 0, cardInfo.icSerialNumber.length));
				System.arraycopy(data, offset, cardInfo.icSerialNumber, 0, iCSeqSize);
				offset += iCSeqSize;

				// CVM
				cardInfo.cvm = new byte[3];
				System.arraycopy(data, offset, cardInfo.cvm, 0, 3);
				logger.log("CVM:" + ByteUtil.toHexString(cardInfo.cvm, 0, 3));
				offset += 3;

				// 0x55【域】数据长度
				int ic55DataLen = ByteUtil.toUnsigned(data[offset]) * 256 + ByteUtil.toUnsigned(data[offset + 1]);
				logger.log("55域数据长度:" + ic55DataLen);
				offset += 2;

				// 0x55【域】数据
				cardInfo.field55 = new byte[ic55DataLen];
				System.arraycopy(data, offset, cardInfo.field55, 0, ic55DataLen);
				logger.log("55域数据:" + ByteUtil.toHexString(cardInfo.field55, 0, cardInfo.field55.length));
				offset += ic55DataLen;
			}

			// PSAM卡卡号
			if ((kzbz[1] & 0x10) == 0x10) {
				// The PSAM number and the terminal serial use the same one-byte length prefix and
				// bounds check as the earlier fields.
				int psam = ByteUtil.toUnsigned(data[offset++]);
				if (offset + psam > dataLen) {
					return cardInfo;
				}
				if (psam != 0) {
					cardInfo.psamNo = new byte[psam];
					System.arraycopy(data, offset, cardInfo.psamNo, 0, psam);
					offset += psam;
					logger.log("PSAM卡号：" + ByteUtil.toHexString(cardInfo.psamNo, 0, psam));
				}
			}

			// 终端序列号
			if ((kzbz[1] & 0x20) == 0x20) {
				int zdxlh = ByteUtil.toUnsigned(data[offset++]);
				if (offset + zdxlh > dataLen) {
					return cardInfo;
				}
				if (zdxlh != 0) {
					cardInfo.terminalId = new byte[zdxlh];
					System.arraycopy(data, offset, cardInfo.terminalId, 0, zdxlh);
					offset += zdxlh;
					logger.log("终端序列号：" + ByteUtil.toHexString(cardInfo.terminalId, 0, zdxlh));
				}
			}

			// MAC
			if ((kzbz[0] & 0x02) == 0x02) {
				int maclen = ByteUtil.toUnsigned(data[offset++]);
				// The MAC must end exactly at the last data byte. Any other total, shorter or
				// longer, returns without setting cardInfo.mac.
				if (offset + maclen != dataLen) {
					return cardInfo;
				}
				if (maclen != 0) {
					cardInfo.mac = new byte[maclen];
					System.arraycopy(data, offset, cardInfo.mac, 0, maclen);
					offset += maclen;
					logger.log("MAC：" + ByteUtil.toHexString(cardInfo.mac, 0, maclen));
				}
			}
		}

		return cardInfo;
	}

	// 解析磁道数据
	private void parseTrackData(byte[] data, CardInfo cardInfo) {
		// Splits the user-info bytes at 0xFF separators. The bytes before the first 0xFF form the
		// first segment, a run of consecutive 0xFF bytes is skipped, and the bytes up to the next
		// 0xFF form the second segment. Anything after that is ignored.
		byte[] st1 = null;
		byte[] st2 = null;
		int index = 0;

		if (data != null) {
			// 查找第一个分割符
			while (index < data.length) {
				if (data[index] == (byte) 0xff) {
					break;
				}
				index++;
			}

			// 得到第一段磁道数据
			int len = index - 0;
			// If the data is empty or begins with 0xFF, st1 is a zero-length array, and it is
			// still stored below as track2.
			st1 = new byte[len];
			System.arraycopy(data, 0, st1, 0, len);

			// 略过分割符
			while (index < data.length) {
				if (data[index] != (byte) 0xff) {
					break;
				}
				index++;
			}

			// 查找下一个分割符
			int st2Index = index;
			while (index < data.length) {
				if (data[index] == (byte) 0xff) {
					break;
				}
				index++;
			}

			// 得到第二段磁道数据
			len = index - st2Index;
			// An empty second segment leaves st2 null, so a track3 set from the first segment is
			// not overwritten.
			if (len != 0) {
				st2 = new byte[len];
				System.arraycopy(data, st2Index, st2, 0, len);
			}
		}

		if (st1 != null) {
			// A first segment of 21 or more bytes becomes track3, and a shorter one becomes
			// track2. Example: 19 bytes, then 0xFF, then 50 bytes gives a 19-byte track2 and a
			// 50-byte track3. If the first segment is 30 bytes and a second segment exists, the
			// second segment replaces it as track3.
			if (st1.length >= 21) {
				cardInfo.track3 = st1;
				logger.log("三磁道数据：" + ByteUtil.toHexString(cardInfo.track3, 0, cardInfo.track3.length));
			} else {
				cardInfo.track2 = st1;
				logger.log("二磁道数据：" + ByteUtil.toHexString(cardInfo.track2, 0, cardInfo.track2.length));
			}
		}

		if (st2 != null) {
			cardInfo.track3 = st2;
			logger.log("三磁道数据：" + ByteUtil.toHexString(cardInfo.track3, 0, cardInfo.track3.length));
		}

	}

	/**
	 * 解析PSAM卡信息。
	 * 
	 * @param cardInfo
	 *            含PSAM信息的卡片信息
	 */
	public CardInfo parsePsamInfo(CardInfo cardInfo) {
		// Reads cardInfo.data at fixed offsets: bytes 0-7 are the PSAM number, bytes 8-17 the
		// terminal id, byte 18 a version length, and the version starts at byte 19. Fields the
		// data is too short for are set to null, and a null data array leaves cardInfo untouched.
		if (cardInfo.data != null) {
			if (cardInfo.data.length < 8) {
				cardInfo.psamNo = null;
				cardInfo.terminalId = null;
				cardInfo.version = null;
			} else {
				cardInfo.psamNo = new byte[8];
				System.arraycopy(cardInfo.data, 0, cardInfo.psamNo, 0, 8);
				logger.log("PSAM卡号=" + ByteUtil.toHexString(cardInfo.psamNo, 0, 8));

				if (cardInfo.data.length < 18) {
					cardInfo.terminalId = null;
					cardInfo.version = null;
				} else {
					cardInfo.terminalId = new byte[10];
					System.arraycopy(cardInfo.data, 8, cardInfo.terminalId, 0, 10);
					logger.log("   终端ID=" + ByteUtil.toHexString(cardInfo.terminalId, 0, 10));

					if (cardInfo.data.length > 18) {
						int len = ByteUtil.toUnsigned(cardInfo.data[18]);
						// A zero version length assigns nothing, so any version already in
						// cardInfo is kept and logged. A nonzero length is not checked against the
						// data length.
						if (len != 0) {
							cardInfo.version = new byte[len];
							System.arraycopy(cardInfo.data, 19, cardInfo.version, 0, len);
						}
						if (cardInfo.version != null) {
							logger.log("    版本信息=" + ByteUtil.bytesToString(cardInfo.version, 0, cardInfo.version.length));
						}

					} else {
						cardInfo.version = null;
					}
				}
			}
		}

		return cardInfo;
	}

	/**
	 * 解析定长帧
	 * 
	 * @param data
	 */
	public CardInfo parseFrame(byte[] data) {
		// Header layout: bytes 0-1 hold the frame length, byte 2 the frame type, bytes 3-4 the
		// transaction id, byte 5 the command code, bytes 6-7 the data length, the data starts at
		// byte 8, and the MAC is in the last four bytes.
		CardInfo cmdInfo = new CardInfo();

		cmdInfo.frameType = getFrameType(data);
		cmdInfo.transactionId = getTransactionId(data);
		cmdInfo.commandCode = getCommandCode(data);
		cmdInfo.data = getDataField(data);
		cmdInfo.frameMac = getMacBlock(data);

		String idString = HexConverter.toHex(cmdInfo.transactionId);
		// A failed MAC check sets commandCode to -2, which is 0xFE as a byte. The exception is a
		// transaction id whose hex text equals "0200", which is accepted whatever its MAC.
		if (!verifyMac(data, key) && !idString.equals("0200")) {
			logger.log("校验不对返回 FE");
			cmdInfo.commandCode = -2;
		}

		return cmdInfo;
	}

	private byte getFrameType(byte[] data) {
		return data[2];
	}

	private byte[] getTransactionId(byte[] data) {
		byte[] ret = new byte[2];
		System.arraycopy(data, 3, ret, 0, ret.length);
		return ret;
	}

	public byte getCommandCode(byte[] data) {
		return data[5];
	}

	private byte[] getDataField(byte[] data) {
		byte[] ret = null;
		// The length is big-endian: for example, 0x01 0x2C gives 256+44 = 300. A zero length
		// returns null rather than an empty array.
		int dataLen = ByteUtil.toUnsigned(data[6]) * 256 + ByteUtil.toUnsigned(data[7]);
		if (dataLen != 0) {
			ret = new byte[dataLen];
			System.arraycopy(data, 8, ret, 0, ret.length);
		}

		return ret;
	}

	private byte[] getMacBlock(byte[] data) {
		byte[] ret = null;

		if (key != null) {
			ret = new byte[4];
			// The MAC is located from the declared length in bytes 0-1, at offset length-2. For a
			// 20-byte frame whose length field holds 18, this is offset 16, the same four bytes
			// that verifyMac reads from the array end.
			int len = ByteUtil.toUnsigned(data[0]) * 256 + ByteUtil.toUnsigned(data[1]);
			// 根据帧长度定位Mac块
			System.arraycopy(data, len - 2, ret, 0, ret.length);
		}

		return ret;
	}

	private boolean verifyMac(byte[] orginddata, byte[] macKey) {
		if (macKey == null) {
			return true;
		}
		byte[] sourceMac = new byte[4];
		// The received MAC is the last four bytes of the whole array. The MAC input is everything
		// between the 2-byte length prefix and those four bytes, so a 20-byte frame gives 14
		// content bytes at offsets 2-15.
		System.arraycopy(orginddata, orginddata.length - 4, sourceMac, 0, 4);
		byte[] content = new byte[orginddata.length - 6];
		System.arraycopy(orginddata, 2, content, 0, orginddata.length - 6);
		try {
			byte[] mac = DesCrypto.computeMac(content, macKey);
			if (Arrays.equals(sourceMac, mac)) return true;
			else return false;
		} catch (Exception e) {
			// Any exception from computeMac counts as a mismatch.
			e.printStackTrace();
		}
		return false;
	}
}
