/*
 * Drives a Bluetooth card reader through AndroidDeviceApi, covering connect and init, card reading
 * with PIN entry, MAC requests, serial numbers and working-key updates. Each device command is a
 * byte array exchanged by transCommand into a 300-byte buffer with 3000L as the timeout, and a
 * reply counts as success only when its last two bytes are 0x90 0x00. Most public methods first
 * call isConnected, which reads two static Bluetooth flags rather than state held by this object.
 * Results are returned and, when a delegate is set, also pushed to it. A successful readCard
 * chains a PIN request and then confirmTransaction.
 */
package com.cylalix.mpos.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.mpos.AdiPlugin;
import com.cylalix.mpos.api.util.BcdUtil;
import com.cylalix.mpos.api.util.Logger;
import com.cylalix.mpos.api.util.TlvField;
import com.cylalix.mpos.api.util.TlvParser;

import java.util.Arrays;
import java.util.HashMap;

@SuppressLint("NewApi")
public class DeviceApi implements IDeviceApi{

	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private String tag = DeviceApi.class.getSimpleName();

	/**
	 * Context kept from the constructor and handed to the device layer in initDevice.
	 */
	private Context context;

	/**
	 * Optional listener. Every callback site checks it for null, so when it is unset results are
	 * only returned.
	 */
	private IDeviceDelegate delegate;

	/**
	 * Transport to the reader, created in the constructor and not reassigned in this class.
	 */
	private AndroidDeviceApi androidDeviceApi;

	/**
	 * Builds the transport eagerly; no Bluetooth work happens until initDevice or connectDevice is
	 * called.
	 */
	public DeviceApi(Context context) {

		this.context = context;

		this.androidDeviceApi = new AndroidDeviceApi<>();

	}

	/**
	 * 发送指令回调获取PIN
	 * 
	 * @return
	 */
	private String getReqPin(){

		// Stays null when there is no reply or the status is anything but 0x90 0x00; the 0x80 0x05
		// and 0x80 0x04 statuses are only logged.
		String PIN = null; // 银行卡密码

		byte[] requesttCommand = {};

		byte[] RequestPinResponse = sendCmd(requesttCommand);

		if (RequestPinResponse != null) {

			// sendCmd only returns replies of at least two bytes, so this slice is always the
			// two-byte status word.
			byte[] pinStatus = Arrays.copyOfRange(RequestPinResponse, Math.max(0, RequestPinResponse.length - 2), RequestPinResponse.length);

			Logger.log(tag, "" + Utils.bytesToHexString(pinStatus, pinStatus.length));
			
			if (RequestPinResponse[RequestPinResponse.length - 2] == (byte) 0x90 && RequestPinResponse[RequestPinResponse.length - 1] == 0x00) {

                // A bare status with no payload yields sixteen F characters instead of null, so a
                // successful step with no PIN block still gives callers a non-null value.
                if (RequestPinResponse.length == 2) {

                    PIN = "FFFFFFFFFFFFFFFF";

                } else {

                    // Passing length - 2 leaves the status bytes out of the hex string.
                    PIN = Utils.bytesToHexString(RequestPinResponse, RequestPinResponse.length - 2);
                }

            } else if (RequestPinResponse[RequestPinResponse.length - 2] == (byte) 0x80 && RequestPinResponse[RequestPinResponse.length - 1] == 0x05) {
				
				Logger.log(tag, "用户取消操作!");
				
			}else if (RequestPinResponse[RequestPinResponse.length - 2] == (byte) 0x80 && RequestPinResponse[RequestPinResponse.length - 1] == 0x04) {
				
				Logger.log(tag, "用户输入超时!");
				
			}
		}

		// Runs on every path, including cancel, timeout and a missing reply, so the device is told
		// to end the step whatever the PIN outcome; its result is ignored.
		confirmTransaction();

		return PIN;
	}

	/**
	 * 日志中只显示末四位
	 * 
	 * @param value
	 * @return
	 */
	private String maskForLog(String value){

		// Nothing is revealed for null values or values of four characters or fewer; for example
		// "6222001234" logs as "****1234".
		if (value == null || value.length() <= 4) {

			return "****";
		}

		return "****" + value.substring(value.length() - 4);
	}

	/**
	 * 补齐12位
	 * 
	 * @param string
	 * @return
	 */
	private String paddingLeft(String string){

		String resultStr = "";
		int resultLen = 12;
		int strLen = string.length();
		// Pads on the left with zeros to the next multiple of 12. For "500", 12 - 3 % 12 = 9 zeros
		// give "000000000500". A length of exactly 12, or 0, gives diffLen 12 and the string comes
		// back unchanged, while a 13-character string grows to 24.
		int diffLen = resultLen - strLen % 12;
		
		if (diffLen == resultLen) {

			return string;

		} else {

			for (int i = 0; i < diffLen; i++) {

				resultStr += "0";

			}

			resultStr += string;

		}

		return resultStr;
	}

	/**
	 * 发生指令并接收返回的数据
	 * 
	 * @param data
	 * 		要发送的数据
	 * @return byte[]
	 * 		返回的数据，若有
	 */
	private byte[] sendCmd(byte[] data){
		
		// The reply handed back can be no longer than this 300-byte buffer.
		byte[] buff = new byte[300];
		
		// A missing transport or null data gives the same null as a failed exchange, so callers
		// cannot tell them apart.
		if(androidDeviceApi == null || data == null){

			return null;

		}

		// The return value is used as the byte count received; negative values and counts below
		// two are both treated as failure.
		int ret = this.androidDeviceApi.transCommand(data, data.length, buff, 3000L);
		
		// 数据返回
		if (ret >= 0x02) {

			// Because only replies of two or more bytes get through, callers can index the two
			// trailing status bytes without their own length check.
			byte[] temp = Arrays.copyOfRange(buff, 0, ret);

			return temp;

		} else {

			Logger.log(tag, "数据返回长度:" + ret);

			return null;
		}

	}

	@Override
	public void cancel(){
		
		// The cancel request is forwarded only while both connection flags are set; otherwise a
		// log line is the only effect.
		if (!this.isConnected()) {

			Logger.log(tag,"当前无设备连接，无法通讯！");
			
			return;

		} else{
			
			if (this.androidDeviceApi != null) {
				
				Logger.log(tag,"用户取消操作！");

				this.androidDeviceApi.cancel();
			}
		}
	}

	/**
	 * 在线验证交易
	 * 
	 * @param hostResponseData
	 * 		主机给的数据
	 */
	@Override
	public boolean confirmTradeResponse(byte[] hostResponseData){

		boolean isSuccess = false;

		if (!this.isConnected()) {

			Logger.log(tag, "当前无设备连接，无法通讯！");

			isSuccess = false;

		} else {

			try {

				// The first five bytes are left zero ahead of the host data. For example, 10 bytes
				// of host data give a 15-byte command with the payload at offset 5. A null
				// hostResponseData throws here and the catch below turns it into false.
				byte[] verifyComand = new byte[5 + hostResponseData.length];

				System.arraycopy(hostResponseData, 0, verifyComand, 5, hostResponseData.length);
				
				// 发送指令并接收响应指令
				byte[] VerifyResponse = sendCmd(verifyComand);

				// When sendCmd returns null this line throws a NullPointerException, which the
				// catch also maps to false.
				Logger.log(tag, "" + Utils.bytesToHexString(VerifyResponse, VerifyResponse.length));

				// Any status other than 0x90 0x00 leaves the result false.
				if (VerifyResponse[VerifyResponse.length - 2] == (byte) 0x90 && 
						VerifyResponse[VerifyResponse.length - 1] == 0x00) {

					isSuccess = true;
				}

			} catch (Exception e) {

				e.printStackTrace();

				isSuccess = false;
			}
		}

		return isSuccess;
	}

	/**
	 * 确认结束交易
	 */
	@Override
	public boolean confirmTransaction(){

		boolean isSuccess = false;

		if (!this.isConnected()) {

			Logger.log(tag,"当前无设备连接，无法通讯！");

			isSuccess = false;

		} else {

			byte[] result = {};

			byte[] ConfirmTransactionResponse = sendCmd(result);
			
			if (ConfirmTransactionResponse != null) {

				Logger.log(tag, "" + Utils.bytesToHexString(ConfirmTransactionResponse, ConfirmTransactionResponse.length));
			}

			// A null reply or any other status returns false. Non-null replies have at least two
			// bytes, so this indexing stays in range.
			if (ConfirmTransactionResponse != null && 
					ConfirmTransactionResponse[ConfirmTransactionResponse.length - 2] == (byte) 0x90 && 
					ConfirmTransactionResponse[ConfirmTransactionResponse.length - 1] == 0x00) {
				
				Logger.log(tag, "");
				isSuccess = true;
				
			} else {
				
				Logger.log(tag,"交易执行错误！");
				isSuccess = false;
				
			}
		}

		return isSuccess;
	}

	@Override
	public boolean connectDevice(String devInfo){

		boolean isSuccess = false;

		if (this.androidDeviceApi != null) {

			// A null or empty address returns false before anything is touched, and the delegate
			// is not called.
			if (devInfo == null || devInfo.length() == 0) {

				return false;
			}

			// fixupConn receives the transport and the address before the device is resolved and
			// connected, so it runs ahead of every connect attempt.
			AdiPlugin.fixupConn(this.androidDeviceApi, devInfo);

			// Uses the shared adapter held statically in BlueToothConfig. Android's
			// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
			// hardware address.
			BluetoothDevice mBluetoothDevice = BlueToothConfig.mBluetoothAdapter.getRemoteDevice(devInfo);

			isSuccess = this.androidDeviceApi.connect(mBluetoothDevice);

			Logger.log(tag,""+isSuccess);

			// Once a connect is attempted, the delegate hears the outcome whether it is true or
			// false.
			if (this.delegate != null) {

				this.delegate.onConnectedDevice(isSuccess);

			}
		}

		return isSuccess;
	}

	/** 断开蓝牙连接 */
	@Override
	public boolean disconnectDevice(){

		boolean isSuccess = false;

		// Returns false without calling the delegate when there is no transport or no live
		// connection.
		if (this.androidDeviceApi != null) {

			if (this.isConnected()) {

				// 断开蓝牙

				isSuccess = this.androidDeviceApi.disConnect();

				Logger.log(tag, "" + isSuccess);

				if (this.delegate != null) {

					this.delegate.onDisconnectedDevice(isSuccess);

				}

			} else {

				Logger.log(tag, "当前无设备连接，无需断开！");

			}
		}

		return isSuccess;
	}

	/**
	 * 获取设备CSN
	 */
	@Override
	public String getDeviceCSN(){

		// Stays null unless the device is connected and the reply ends in 0x90 0x00.
		String deviceCSN = null;

		if (!this.isConnected()) {

			Logger.log(tag,"当前无设备连接，无法通讯！");

		} else {

			/** 获取CSN **/
			byte[] deviceCSNCommand = {};

			byte[] deviceCSNResponse = sendCmd(deviceCSNCommand);

			/** 验证返回的数据 **/
			if (deviceCSNResponse != null) {

				if (deviceCSNResponse[deviceCSNResponse.length - 2] == (byte) 0x90 && 
						deviceCSNResponse[deviceCSNResponse.length - 1] == 0x00) {

					// Everything before the two status bytes is taken as the CSN and turned into
					// hex.
					byte[] getDeviceCSNorSN = new byte[deviceCSNResponse.length - 2];

					System.arraycopy(deviceCSNResponse, 0, getDeviceCSNorSN, 0, deviceCSNResponse.length - 2);

					deviceCSN = Utils.bytesToHexString(getDeviceCSNorSN, getDeviceCSNorSN.length);

				}
			}
		}

		return deviceCSN;
	}

	/**
	 * 获取设备SN
	 */
	@Override
	public String getDeviceSN() {

		String deviceSN = null;

		if (!this.isConnected()) {

			Logger.log(tag,"当前无设备连接，无法通讯！");

		} else{

			/** 获取SN **/
			byte[] deviceSNCommand = {};

			byte[] deviceSNResponse = sendCmd(deviceSNCommand);

			if (deviceSNResponse != null) {

				int responseLen = deviceSNResponse.length;
				
				TlvParser parser = new TlvParser(new byte[]{1,2,3,4,5,6,7,8,9,10});

				// Unlike the CSN path, a bare two-byte status is rejected here by the responseLen
				// > 2 test.
				if (responseLen > 2 && deviceSNResponse[responseLen - 2] == (byte) 0x90 && 
						deviceSNResponse[responseLen - 1] == 0x00) {

					byte[] data = new byte[responseLen - 2];
					
					System.arraycopy(deviceSNResponse, 0, data, 0, data.length);
					
					// Only the first parsed TLV field is used; any further fields are ignored.
					TlvField[] fields = parser.parse(data);
					
					if (fields != null && fields.length > 0 ) {
						
						// 第一个字段为SN
						deviceSN = Utils.bytesToHexString(fields[0].getValue(), fields[0].getValue().length);
					}
				}
			}

			if (deviceSN != null) {

				int len = deviceSN.length();
				// Keeps at most the last 16 hex characters. A 20-character value loses its first
				// 4, and a 10-character value is kept whole.
				int fieIdx = Math.min(len, 16);
				deviceSN = deviceSN.substring(deviceSN.length() - fieIdx, deviceSN.length());
			}
		}
		
		return deviceSN;
	}

	@Override
	public byte[] getMacWithMKIndex(int mKeyIndex, byte[] data) {

		// Null when not connected or on any failure. The delegate is called on every connected
		// path, with null when the request fails.
		byte[] macData = null;

		if (!this.isConnected()) {

			Logger.log(tag, "当前无设备连接，无法通讯！");

		} else {

			byte[] getMacDatas;
			
			if (data.length < 256) {
				
				getMacDatas = new byte[]{};
				
			} else {

				// Data of 256 bytes or more gets a seven-byte header whose last two bytes hold the
				// length high byte first. For example, 300 bytes give 0x01 and 0x2C. Each byte is
				// a cast, so only lengths up to 65535 are represented exactly.
				getMacDatas = new byte[]{
						(byte) 0xF0, (byte) 0xA6,
						(byte) 0x00, (byte) 0x00, (byte) 0x00,
						(byte) (data.length / 256),
						(byte) (data.length % 256)
				};
			}

			// The command is the header followed directly by the data.
			byte[] macRequestCommand = new byte[getMacDatas.length + data.length];

			System.arraycopy(getMacDatas, 0, macRequestCommand, 0, getMacDatas.length);

			System.arraycopy(data, 0, macRequestCommand, getMacDatas.length, data.length);

			/** 发送指令并接收响应指令 **/
			byte[] RequestMacResponse = sendCmd(macRequestCommand);

			if (RequestMacResponse != null) {

				Logger.log(tag, "" + Utils.bytesToHexString(RequestMacResponse, RequestMacResponse.length));

				if (RequestMacResponse[RequestMacResponse.length - 2] == (byte) 0x90 && 
						RequestMacResponse[RequestMacResponse.length - 1] == 0x00) {

					// The whole reply, status bytes included, is returned and passed to the
					// delegate as the MAC.
					macData = RequestMacResponse;

					if (this.delegate != null) {

						this.delegate.onGetMacWithMKIndex(macData);

					}

				} else {

					Logger.log(tag, "");

					if (this.delegate != null) {

						this.delegate.onGetMacWithMKIndex(null);

					}
				}
				
			} else {
				
				// A null reply is logged as an unsupported command, and the delegate is still told
				// with null.
				Logger.log(tag, "该版本不支持此指令");

				if (this.delegate != null) {

					this.delegate.onGetMacWithMKIndex(null);
				}
			}
		}

		return macData;
	}

	@Override
	public String getVersion(){
		// Always the empty string.
		String version = "";

		return version;
	}

	@Override
	public boolean initDevice(String userName){
		
		boolean isSuccess = false;
		
		if (this.androidDeviceApi != null) {
			
			// init receives the context and a five-element argument array whose first element is
			// userName. Its Object result is read as a Boolean.
			Object result = this.androidDeviceApi.init(
					this.context, 
					new Object[]{
							userName,
							null, 
							"", 
							0, 
							0});
			
			isSuccess = (Boolean) result;
		}
		
		return isSuccess;
	}
	
	@Override
	public boolean isConnected(){

		// Both static flags must be true. They are shared by every instance, so this reflects
		// global Bluetooth state and not this object's transport.
		return (BlueToothUtil.ACL_BT_CONN_STATE && BlueToothConfig.BT_CONN_STATE);
	}

	@Override
	public HashMap readCard(String formCurrency, String currentTime, byte cardType){

		HashMap datas = null;
		
		byte[] readCardInfoResponse = null;
		
		/** 初始化磁道密文数据 **/
		String cardNo = "";
		// These start as empty strings, so fields the device omits go into the map as "" rather
		// than null.
		String encTrack2 = "";
		String encTrack3 = ""; 
		String expiryDate = ""; // 卡有效期
		String serviceCode = ""; // 服务代码
		String randomNum = "";

		/** 判断当前是否有设备连接 **/
		if (!this.isConnected()) {

			Logger.log(tag, "当前无设备连接，无法通讯！");

			// Every validation failure returns null without calling the delegate.
			return null;
		}

		/** 判断传入的交易金额是否符合规定 **/
		if (formCurrency.length() > 12) {

			// Amounts longer than 12 characters are rejected because the command keeps six BCD
			// bytes for the amount.
			Logger.log(tag, "传入的交易金额长度错误！");

			return null;
		}

		if (currentTime.length() != 12) {

			// The time, YYMMDDhhmmss in the interface, must be exactly 12 characters; it is copied
			// as six bytes below.
			Logger.log(tag,"传入的交易时间错误！");

			return null;
		}

		// Only 0x00 and 0x31 are accepted as the requested read mode.
		if (cardType != 0x00 && cardType != 0x31) {
					
			Logger.log(tag,"");
			return null;
			
		}
		
		
		
		// The map is created only after every check passes.
		datas = new HashMap<>();

		/** 将交易金额和交易时间补齐成规定长度 **/
		String formCurrencyData = paddingLeft(paddingLeft(String.valueOf(formCurrency)));

		// paddingLeft is applied twice above, and the second call sees 12 characters and changes
		// nothing. For example, "100" becomes "000000000100" before BCD conversion.
		byte[] formCurrencyBytes = BcdUtil.convert(formCurrencyData);

		byte[] currentTimeBytes = BcdUtil.convert(currentTime);

		// 14-byte payload: bytes 0 to 5 hold the amount, 6 to 11 the time, 12 the card type and 13
		// the PIN input time.
		byte[] readCardCommand = new byte[14];

		System.arraycopy(formCurrencyBytes, 0, readCardCommand, 0, 6);

		System.arraycopy(currentTimeBytes, 0, readCardCommand, 6, 6);

		/** 读卡方式：磁条卡或IC卡 **/
		readCardCommand[12] = cardType;

		/** 获取密码的最大输入时间 **/
		readCardCommand[13] = 100; // 密码最大输入时间
		
		byte[] readByte = new byte[300];

		/* 指令名称: 刷卡指令 */
		byte[] AT = { 
				(byte) 0xF0, (byte) 0xF0,
				0x00, 0x00,
				0x0e, // 长度
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};

		// AT is 19 bytes long: a five-byte header plus 14 zeroed payload slots.
		byte[] ATdata = new byte[AT.length];

		// 给指令赋值
		AT[4] = (byte) readCardCommand.length;

		// 重新给AT指令赋值，最终送入此AT指令
		System.arraycopy(AT, 0, ATdata, 0, AT.length);

		// The payload lands at offset 5. AT[4] was set to 14 just above, so the header's length
		// byte matches it.
		System.arraycopy(readCardCommand, 0, ATdata, 5, readCardCommand.length);

		// This is sent directly rather than through sendCmd, so only a non-positive count is
		// rejected below instead of sendCmd's two-byte minimum.
		int iRet = this.androidDeviceApi.transCommand(
				ATdata, 
				ATdata.length, 
				readByte, 
				3000L);
		
		if (iRet <= 0) {

			Logger.log(tag, "刷卡指令超时");
			
			return null;
		}

		// 处理读卡的回复内容
		readCardInfoResponse = new byte[iRet];

		System.arraycopy(readByte, 0, readCardInfoResponse, 0, iRet);

		byte[] readCardStatus = Arrays.copyOfRange(readCardInfoResponse, Math.max(0, readCardInfoResponse.length - 2), readCardInfoResponse.length);

		Logger.log(tag, "" + Utils.bytesToHexString(readCardStatus, readCardStatus.length));

		if (readCardInfoResponse[readCardInfoResponse.length - 2] == (byte) 0x90 && 
				readCardInfoResponse[readCardInfoResponse.length - 1] == 0x00) {
			
			/** 读卡成功后的处理 **/

			// 去掉首字节的卡类型和末尾的状态字
			int len = readCardInfoResponse.length - 2;
			byte[] temp = new byte[len];
			// The first reply byte, the type of card read, is skipped in the body copy; that byte
			// alone picks the branch below.
			System.arraycopy(readCardInfoResponse, 1, temp, 0, len - 1);

			if (readCardInfoResponse[0] == 0x00) {

				// 磁条卡

				TlvParser parser = new TlvParser(new byte[]{1,2,3,4,5,6,7,8,9,10});
				
				TlvField[] fields = parser.parse(temp);
				
				// Fewer than five fields ends the read with null, before any PIN request.
				if (fields == null || fields.length < 5) {
					Logger.log(tag,"readCard返回信息不全！");
					return null;
				} else if (fields.length == 6) {

                    // With six fields the order is card number, track 2, track 3, expiry, service
                    // code and random number. An empty field leaves its variable as "".
                    if (!(fields[0].getValue() == null || fields[0].getValue().length <= 0)) {
                        cardNo = Utils.bytesToHexString(fields[0].getValue(), fields[0].getValue().length);
                        Logger.log(tag, "readCard cardNumber:" + maskForLog(cardNo));
                    } else
                        cardNo = "";

                    if (!(fields[1].getValue() == null || fields[1].getValue().length <= 0)) {
						encTrack2 = Utils.bytesToHexString(fields[1].getValue(), fields[1].getValue().length);
						Logger.log(tag, "readCard encTrack2Ex:" + maskForLog(encTrack2));
					} else
						encTrack2 = "";
                    if (!(fields[2].getValue() == null || fields[2].getValue().length <= 0)) {
						encTrack3 = Utils.bytesToHexString(fields[2].getValue(), fields[2].getValue().length);
						Logger.log(tag, "readCard encTrack3Ex:" + maskForLog(encTrack3));
					} else
						encTrack3 = "";
                    if (!(fields[3].getValue() == null || fields[3].getValue().length <= 0)) {
						expiryDate = Utils.bytesToHexString(fields[3].getValue(), fields[3].getValue().length);
                        Logger.log(tag, "readCard expiryDate:" + maskForLog(expiryDate));
                    } else
                        expiryDate = "";
                    if (!(fields[4].getValue() == null || fields[4].getValue().length <= 0)) {
                        serviceCode = Utils.bytesToHexString(fields[4].getValue(), fields[4].getValue().length);
                        Logger.log(tag, "readCard serviceCode:" + maskForLog(serviceCode));
                    } else
                        serviceCode = "";
                    if (!(fields[5].getValue() == null || fields[5].getValue().length <= 0)) {
                        randomNum = Utils.bytesToHexString(fields[5].getValue(), fields[5].getValue().length);
                        Logger.log(tag, "readCard randomNum:" + randomNum);
                    } else
                        randomNum = "";
                } else if (fields.length == 5) {
					// With five fields there is no track 3, so the later indices shift down and
					// encTrack3 stays "". Counts above six match neither branch and all values
					// stay "".
					if(fields[0].getValue() == null || fields[0].getValue().length <= 0){

					}else{
						cardNo = Utils.bytesToHexString(fields[0].getValue(), fields[0].getValue().length);
						Logger.log(tag, "readCard cardNumber:" + maskForLog(cardNo));
					}
					
					if(fields[1].getValue() == null || fields[1].getValue().length <= 0){
						
					}else{
						encTrack2 = Utils.bytesToHexString(fields[1].getValue(),fields[1].getValue().length);
						Logger.log(tag, "readCard encTrack2Ex:" + maskForLog(encTrack2));
					}
					
					if(fields[2].getValue() == null || fields[2].getValue().length <= 0){
						
					}else{
						expiryDate = Utils.bytesToHexString(fields[2].getValue(), fields[2].getValue().length);
						Logger.log(tag, "readCard expiryDate:" + maskForLog(expiryDate));
					}
					
					if(fields[3].getValue() == null || fields[3].getValue().length <= 0){
						
					}else{
						serviceCode = Utils.bytesToHexString(fields[3].getValue(), fields[3].getValue().length);
						Logger.log(tag, "readCard serviceCode:" + maskForLog(serviceCode));
					}
					
					if(fields[4].getValue() == null || fields[4].getValue().length <= 0){
						
					}else{
						randomNum = Utils.bytesToHexString(fields[4].getValue(), fields[4].getValue().length);
						Logger.log(tag, "readCard randomNum:" + randomNum);
					}

					
				}

				// 去掉末尾的分隔符
				int len2 = cardNo.indexOf("");
				if(len2 > 0){
					cardNo = cardNo.substring(0, cardNo.length()-1);
				}

				/** 获取银行卡密码 **/
				String pin = this.getReqPin();
				
				// The PIN has already been requested at this point, and getReqPin sends its own
				// confirmTransaction. With a second one after the callback, this path confirms
				// twice. A cancelled, timed-out or failed PIN is stored as null.
				datas.put("cardType", "");
				datas.put("cardNumber", cardNo);
				datas.put("expiryDate", expiryDate);
				datas.put("serviceCode", serviceCode);
				datas.put("", encTrack2);
				datas.put("", encTrack3);
				datas.put("randomNum", randomNum);
				datas.put("pin", pin);
				
				// The delegate receives the same map instance that the method returns.
				if (this.delegate != null) {

					this.delegate.onReadCard(datas);
				}

				// The magstripe path then leaves through the final return datas.
				confirmTransaction();
				

			}else if (readCardInfoResponse[0] == 0x01){ // IC 卡

				/** 获取IC卡读取信息 **/
				TlvParser parser = new TlvParser(new byte[]{1,2,3,4,5,6,7,8,9,10,11,12});
				
				TlvField[] fields = parser.parse(temp);
				
                // Fewer than five IC fields returns null with no PIN request.
                if (fields == null || fields.length < 5) {
                    Logger.log(tag, "readCard返回信息不全！");
                    return null;
                } else if (fields.length == 5) {
					// Only exactly five IC fields are accepted: sequence number, card number, IC
					// data, track 2 and random number. Other counts fall to the return null below.
					String cardSerialNumber = "";
					String Icdata = "";

					if(fields[0].getValue() == null || fields[0].getValue().length <= 0){

					}else{
						cardSerialNumber = Utils.bytesToHexString(fields[0].getValue(), fields[0].getValue().length);
						Logger.log(tag, "readCard ic cardSeqNum:" + cardSerialNumber);
					}

					if(fields[1].getValue() == null || fields[1].getValue().length <= 0){

					}else{
						cardNo = Utils.bytesToHexString(fields[1].getValue(),fields[1].getValue().length);
						Logger.log(tag, "readCard ic cardNumber:" + maskForLog(cardNo));
					}

					if (fields[2].getValue() == null || fields[2].getValue().length <= 0) {

					} else {
						Icdata = Utils.bytesToHexString(fields[2].getValue(), fields[2].getValue().length);
						Logger.log(tag, "readCard ic icData:" + maskForLog(Icdata));
					}

					if (fields[3].getValue() == null || fields[3].getValue().length <= 0) {

					} else {
						encTrack2 = Utils.bytesToHexString(fields[3].getValue(), fields[3].getValue().length);
						Logger.log(tag, "readCard ic encTrack2Ex:" + maskForLog(encTrack2));
					}

					if (fields[4].getValue() == null || fields[4].getValue().length <= 0) {

					} else {
						randomNum = Utils.bytesToHexString(fields[4].getValue(), fields[4].getValue().length);
						Logger.log(tag, "readCard ic randomNum:" + randomNum);
					}

					// 去掉末尾的分隔符
					int len2 = cardNo.indexOf("");
					if (len2 > 0) {
						cardNo = cardNo.substring(0, cardNo.length() - 1);
					}

					/** 获取银行卡密码 **/
					String pin = this.getReqPin();

					datas.put("cardType", "");
					datas.put("cardSeqNum", cardSerialNumber);
					datas.put("cardNumber", cardNo);
					datas.put("icData", Icdata);
					datas.put("", encTrack2);// 二磁道
					datas.put("randomNum", randomNum);
					datas.put("pin", pin);

					if (this.delegate != null) {
						this.delegate.onReadCard(datas);
					}
					confirmTransaction();

					// As on the magstripe path, the map goes to the delegate before the second
					// confirmTransaction and is then returned.
					return datas;
				}

				return null;
				
			} else {

				// An unknown type byte returns null without a PIN request, confirm or callback.
				return null;
			}

		} else {

			Logger.log(tag, "");

			// Every non-success status returns null without a delegate callback; 0x80 0x05 and
			// 0x80 0x27 only add their own log lines.
			if (readCardInfoResponse[readCardInfoResponse.length - 2] == (byte) 0x80 && 
					readCardInfoResponse[readCardInfoResponse.length - 1] == 0x05) {

				Logger.log(tag, "用户取消操作!");

			}

			if (readCardInfoResponse[readCardInfoResponse.length - 2] == (byte) 0x80 && 
					readCardInfoResponse[readCardInfoResponse.length - 1] == 0x27) {

				Logger.log(tag, "命令执行超时!");
				
			}

			return null;
			
		}

		return datas;
		
	}

	@Override
	public void setDelegate(IDeviceDelegate delegate) {

		this.delegate = delegate;

	}

	@Override
	public boolean[] updateWorkingKey(byte[] cardKey, byte[] pinKey, byte[] macKey) {

		// Index 0 is the track key, 1 the PIN key and 2 the MAC key. Each is sent and judged on
		// its own, so one failure does not stop the others.
		boolean isSuccess[] = new boolean[3];
		
		if (!this.isConnected()) {

			Logger.log(tag,"当前无设备连接，无法通讯！");

			// When not connected this returns null instead of an array, and the delegate is not
			// told.
			return null;

		} else {

			// A null key marks its slot false without sending anything.
			if (cardKey != null) {
				
				byte[] cardKeyCommand = {};
				
				byte[] downBackgroundKeyData = new byte[cardKeyCommand.length + cardKey.length];
				
				// 给指令赋值
				System.arraycopy(cardKeyCommand, 0, downBackgroundKeyData, 0, cardKeyCommand.length);
				System.arraycopy(cardKey, 0, downBackgroundKeyData, cardKeyCommand.length, cardKey.length);
				
				byte[] downBackgrounKeyResponse = sendCmd(downBackgroundKeyData);
				// Only a non-null reply ending in 0x90 0x00 marks the slot true.
				if (downBackgrounKeyResponse != null && 
						downBackgrounKeyResponse[downBackgrounKeyResponse.length - 2] == (byte) 0x90 && 
						downBackgrounKeyResponse[downBackgrounKeyResponse.length - 1] == 0x00) {
					
					Logger.log(tag,"磁道工作密钥更新成功");
					isSuccess[0] = true;
					
				} else {

					Logger.log(tag,"磁道工作密钥更新失败");
					isSuccess[0] = false;
				}
				
			} else {

				Logger.log(tag,"磁道工作密钥更新失败");
				isSuccess[0] = false;
			}

			if(pinKey != null){

				byte[] PINKeyCommand = {};
				byte[] downPINKeyData = new byte[PINKeyCommand.length + pinKey.length];
				// 给指令赋值
				System.arraycopy(PINKeyCommand, 0, downPINKeyData, 0, PINKeyCommand.length);
				System.arraycopy(pinKey, 0, downPINKeyData, PINKeyCommand.length, pinKey.length);
				
				/** 下载pin工作密钥 **/
				byte[] downPINKeyResponse = sendCmd(downPINKeyData);
				if (downPINKeyResponse != null && 
						downPINKeyResponse[downPINKeyResponse.length - 2] == (byte) 0x90 && 
						downPINKeyResponse[downPINKeyResponse.length - 1] == 0x00) {
					
					Logger.log(tag,"PIN工作密钥更新成功");
					isSuccess[1] = true;
					
				} else {

					Logger.log(tag,"PIN工作密钥更新失败");
					isSuccess[1] = false;
				}
				
			} else {

				Logger.log(tag,"PIN工作密钥更新失败");
				isSuccess[1] = false;
			}

			if(macKey != null){
				/** 下载MAC工作密钥指令 **/
				byte[] MACKeyCommand = {};
				byte[] downMACKeyData = new byte[MACKeyCommand.length + macKey.length];
				// 给指令赋值
				System.arraycopy(MACKeyCommand, 0, downMACKeyData, 0, MACKeyCommand.length);
				System.arraycopy(macKey, 0, downMACKeyData, MACKeyCommand.length, macKey.length);
				
				/** 下载Mac工作密钥 **/
				byte[] downMACKeyResponse = sendCmd(downMACKeyData);
				if (downMACKeyResponse != null && 
						downMACKeyResponse[downMACKeyResponse.length - 2] == (byte) 0x90 && 
						downMACKeyResponse[downMACKeyResponse.length - 1] == 0x00) {
					
					Logger.log(tag,"MAC工作密钥更新成功");
					isSuccess[2] = true;
					
				} else {

					Logger.log(tag,"MAC工作密钥更新失败");
					isSuccess[2] = false;
				}
				
			} else {

				Logger.log(tag,"MAC工作密钥更新失败");
				isSuccess[2] = false;
			}

			// After all three attempts the delegate receives the same array that is returned.
			if (this.delegate != null) {

				this.delegate.onUpdateWorkingKey(isSuccess);
			}

			// A partial failure is only logged; the per-key results stay in the array.
			if (isSuccess[0] && isSuccess[1] && isSuccess[2]) {
			} else {

				Logger.log(tag,"工作秘钥更新失败");
			}
		}
		
		return isSuccess;
	}
}
