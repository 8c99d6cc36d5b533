/*
 * Wraps one vendor device object, created from an Android Context and a CommunicationListener,
 * behind methods that mostly forward to a single call on it. readKsn and pay do not return their
 * outcome: each builds a text message and hands it to device.a().a(...). pay validates and
 * converts a yuan amount, assembles a j object from four parts, and calls the device with fixed
 * flags, an id and a timeout. It then joins the text forms of the response fields into one
 * comma-separated string.
 */
package com.galriren.ry.pay.posutils;

import android.content.Context;

import com.galriren.ry.pay.util.StringUtil;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.protol.android.CommunicationListener;
import com.elvotro.protol.android.a_2;
import com.elvotro.protol.android.c;
import com.elvotro.protol.android.i;
import com.elvotro.protol.android.j;
import com.elvotro.protol.android.k;
import com.elvotro.protol.android.m;
import com.elvotro.protol.android.n;

public class PosTerminal {

	
	static com.elvotro.android.c.a LOGGER = 
			com.elvotro.android.c.a.a(PosTerminal.class);

	private int retryCount = 0;
	/**
	 * Set only around the device.h() call in runTransaction; while it is true, further
	 * runTransaction calls return without reaching the device.
	 */
	boolean busy = false;
	byte[] cachedData = null;
	byte[] passwordBytes = "123".getBytes();

	byte[] operatorIdBytes = "23347".getBytes();//操作员号
	
	byte[] desKey = new byte[36];

	byte[] cmdHeader1 = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90,
			0x19, };

	byte[] cmdHeader2 = { (byte) 0xAA, (byte) 0xBA, (byte) 0xC7, (byte) 0x80,
			0x2D, (byte) 0xF4, (byte) 0x9F, 0x68, 0x44, (byte) 0xB4,
			(byte) 0xD4, 0x39 };

	byte[] cmdHeader3 = { 0x22, 0x34, 0x56, 0x78, (byte) 0x90,
			0x19, };
	byte[] cmdHeader4 = { 0x32, 0x34, 0x56, 0x78, (byte) 0x90,
			0x19, };


	byte[] merchantIdBytes = "123456789012345".getBytes();
	byte[] terminalIdBytes = "32145678".getBytes();

	String[] receiptTemplates = {
			"11      商户名称：***\n商户存根            请妥善保管\n",
			"12    商户名称：***\n持卡人存根             请妥善保管\n",
			"00商户编号（MERCHAANT NO） 123456", 
			"00终端编号（TERMINAL NO） 123456",
			"00发卡行：中国银行", "00卡号（CARD NO）622209******6620",
			"00交易类型（TRANS TYPE）", "00    消费（SALE）",
			"00交易时间（DATE/TIME）", "00    2012/12/02   19:05:26",
			"00参考号（REFERENCE NO）P000000000324", "00交易金额（RMB）￥ 200.00",
			"00交易金额：1000.00元", "00备注（REFERENCE）：", "00交易时间（DATE/TIME）",
			"00    2012/12/02   19:05:26", "00参考号（REFERENCE NO）P000000000324",
			"00交易金额（RMB）￥ 200.00", "00交易金额：1000.00元","00备注（REFERENCE）：",
			"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易",
			"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易，同意将其计入本卡账户\nI ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES",
			"22" };

	/**
	 * Created once in the constructor and used by every other method; nothing here replaces it.
	 */
	private a_2 device;

	public PosTerminal(Context context, CommunicationListener cb) {
		device = a_2.a(context, cb);
	}

	public int sendCommand(String address){

		return device.a(address);
	}
	
	public void close(){
		device.b();
	}
	
	public void searchDevices(DeviceSearchListener listener) {
		device.a(listener);
	}

	public void reset() {
		device.k();
	}

	public void runTransaction() {
		System.out.println("............2.1...................");
		if (!busy) {
			System.out.println("............2.2...................");
			busy = true;
			device.h();
			System.out.println("............2.3...................");
			busy = false;
		}
	}

	public void stop(){
		device.c();
	}
	
	public void readKsn() {
		LOGGER.a("getKSN()");
		// A null result means no reply and is reported as a communication failure; otherwise n
		// selects between the success and error messages.
		c result = device.f();
		if (result != null) {

			// An n of 0 is success: the text com.elvotro.android.b.a.a gives for q is sent with a
			// trailing comma, so text "AB12" becomes "AB12,".
			if (result.n == 0) {
				StringBuffer sbuff = new StringBuffer();

				sbuff.append(
						com.elvotro.android.b.a.a(result.q, 0,result.q.length))
						.append(",");

				device.a().a(sbuff.toString());

			} else {
				// Any non-zero n is reported with its value, and the text of o is appended only
				// when o is present.
				StringBuffer sbuff = new StringBuffer();
				sbuff.append("Return_Result:" + result.n);
				if (result.o != null) {
					sbuff.append("\n错误码:"
							+ com.elvotro.android.b.a.a(result.o,
									0, result.o.length));
				}
				device.a().a(sbuff.toString());
			}

		} else {
			device.a().a("通信失败");
		}
	}

	/**
	 * amount is in yuan and is multiplied by 100, so "12.50" becomes "1250". Text that does
	 * not parse reports an error and returns before any device call. Values above 21474836 overflow
	 * int.
	 */
	public void pay(String amount) {

		// Null or empty text is rejected here, before parsing; whitespace-only text passes this
		// check but then fails the parse below.
		if (amount == null || "".equals(amount)) {//金额不能为空

			device.a().a("操作错误");

			return;
		}
		
		int amountInt = 0;
		try{
			// Rounding matters for binary fractions: 0.29 * 100 is 28.999999999999996, which a
			// plain cast would cut to 28, while Math.round gives 29.
			amountInt = (int) Math.round(Double.parseDouble(amount) * 100);
		}catch(Exception e){
			device.a().a("操作错误");
			return;
		}
		
		// From here amount holds the integer digits of the scaled value, and
		// StringUtil.formatAmount receives that text below.
		amount = "" + amountInt;
		
		//结果
		c result = new c();

		j transData = new j();

		i head = new i();
		head.a(com.elvotro.android.b.a.b());
		
		m randomTag = new m();
		randomTag.a(com.elvotro.android.b.a.c());

		k pram = new k();
		pram.a("0156");

		n tag = new n();
		tag.a("00");

		transData.a(head);
		transData.a(pram);
		transData.a(randomTag);
		transData.a(tag);

		int flag1 = com.elvotro.android.b.a.a("00100010");
		int flag2 = com.elvotro.android.b.a.a("01111001");

		int sessionTimeout = 50;
		String id = "123";
		
		byte[] idBytes = id.getBytes();
		
		// result is read below without a null check, so this call must return an object.
		result = device.a(1, 1, 1, 1, new byte[] { (byte) flag1,
						(byte) flag2, 0, 0 }, idBytes ,StringUtil.formatAmount(amount),
				null, sessionTimeout,transData);

		// Each field that is present adds a leading comma, so any non-empty message starts with
		// ",".
		StringBuffer sb = new StringBuffer();

		if (result.q != null) {

			sb.append(","
					+ com.elvotro.android.b.a.a(result.q, 0,
							result.q.length));
		}

		if (result.s != null) {

			sb.append(","
					+ com.elvotro.android.b.a.a(result.s,
							0, result.s.length));
		}

		// u decides the outcome: without it, the q and s text collected so far is dropped and only
		// the failure line with n's response code is sent.
		if (result.u != null) {
			String C6D1 = com.elvotro.android.b.a.a(result.u, 0, result.u.length);

			// u's text must have at least 8 characters, or substring throws; for
			// "ABCDEF0123456789", check is "23456789", temp becomes "FF23456789313233" and tlv
			// becomes "0|24|56|ABCDEF01".
			String check = C6D1.substring(C6D1.length() - 8, C6D1.length());

			String tlv = "0|24|56|" + C6D1.substring(0, C6D1.length() - 8);

			StringBuffer temp = new StringBuffer();

			temp.append("FF");
			temp.append(check);

			temp.append("313233");

			sb.append(","
					+ temp.toString());
			sb.append("," + tlv);

			// R and P are appended only on the success path, after the two parts derived from u.
			if (result.R != null) {

				sb.append(","
						+ com.elvotro.android.b.a.a(result.R, 0,
								result.R.length));
			}

			if (result.P != null) {

				sb.append(","
						+ com.elvotro.android.b.a.a(result.P,
								0, result.P.length));
			}

			device.a().a(sb.toString());

		} else {
			device.a().a(
					"失败," + "应答码:"
							+ com.elvotro.android.b.a.d(result.n));
		}
		
	}

}
