/*
 * Drives a Bluetooth card reader through the controller for the operation named in the incoming
 * order: binding the reader ("绑定刷卡器"), topping up an account ("账户充值") or querying a balance
 * ("账户余额查询"). onCreate registers a WisePadCallback with the shared WisePadController, loads the
 * order and wires the two buttons. The connection button scans for readers and connects to one.
 * The operation button starts either a device-info query or a card check. The controller then
 * calls back into WisePadCallback, which fills the shared cardPayData through the magnetic-stripe
 * path (card check, then PIN entry) or the chip path (EMV start, amount, online request, batch
 * data); both paths end in startNextActivity, which hands the data to the next screen.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * 与智能POS（BBPOS盒子）交互主界面
 */
@SuppressWarnings("all")
public class BBPOSBlueToothActivity extends BaseActivity implements OnClickListener {
	// BBPOS回调接口
	class WisePadCallback implements WisePadControllerListener {

		@Override
		public void onWaitingForCard(CheckCardMode arg0) {
			messageView.setText("等待刷卡");
		}

		// 获取批处理数据后，进入下一个页面
		@Override
		public void onReturnBatchData(String arg0) {
			// Chip path end point: relies on onRequestOnlineProcess having already filled
			// cardPayData, because startNextActivity reads those fields and then finishes this
			// activity.
			startNextActivity();
		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult arg0,
				Hashtable<String, String> arg1) {
			// Only the ICC and MCR branches move the transaction forward; every other outcome just
			// shows a status message, and a new card check only starts from the operation button.
			if (arg0 == CheckCardResult.NONE) {
				messageView.setText("操作超时");
			} else if (arg0 == CheckCardResult.ICC) {
				messageView.setText("检测到芯片卡，交易结束前请勿取出！");
				// Chip card: the controller carries on through the request callbacks below
				// (amount, application choice, online process).
				Hashtable<String, Object> configMap = new Hashtable<String, Object>();
				configMap.put("emvOption", EmvOption.START);
				configMap.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
				padController.startEmv(configMap);
			} else if (arg0 == CheckCardResult.NOT_ICC) {
				messageView.setText("芯片卡已插入");
			} else if (arg0 == CheckCardResult.BAD_SWIPE) {
				messageView.setText("刷卡不良");
			} else if (arg0 == CheckCardResult.MCR) {
				// Media type "01" marks the stripe path, so onReturnPinEntryResult knows to call
				// startNextActivity by itself.
				cardPayData.setMediaType("01");
				// The ksn value must be present and at least 12 characters long, or substring
				// throws.
				cardPayData.setTrmmodno(arg1.get("ksn").substring(0, 12));
				cardPayData.setEncTrackRandom(arg1.get("randomNumber"));
				// The fixed prefix is followed by both encrypted tracks joined directly, e.g.
				// encTrack2 "AB" and encTrack3 "CD" give "0|24|0|ABCD".
				cardPayData.setTrack("0|24|0|" + arg1.get("encTrack2")
						+ arg1.get("encTrack3"));

				Hashtable<String, Object> configMap = new Hashtable<String, Object>();
				// The PIN result for this stripe swipe comes back in onReturnPinEntryResult.
				configMap.put("pinEntryTimeout", 120);
				padController.startPinEntry(configMap);
			} else if (arg0 == CheckCardResult.NO_RESPONSE) {
				messageView.setText("不正确的操作，请重试");
			} else if (arg0 == CheckCardResult.TRACK2_ONLY) {
				
			} else if (arg0 == CheckCardResult.USE_ICC_CARD) {
				messageView.setText("请使用芯片卡");
			} else if (arg0 == CheckCardResult.TAP_CARD_DETECTED) {
				messageView.setText("");
			}
		}

		@Override
		public void onReturnEmvCardDataResult(boolean arg0, String arg1) {
		}

		// PIN结果回调
		@Override
		public void onReturnPinEntryResult(PinEntryResult arg0,
				Hashtable<String, String> arg1) {
			if (arg0 == PinEntryResult.ENTERED) {
				// PayPwd holds the encrypted PIN block and its random number joined by a comma;
				// startNextActivity splits on that comma for balance queries.
				cardPayData.setPayPwd(arg1.get("epb") + ","
						+ arg1.get("randomNumber"));
				cardPayData.setPinRandom(arg1.get("randomNumber"));
				messageView.setText("交易成功，请稍后...");
				// 如果是磁条卡交易，进入下一个界面
				if ("01".equals(cardPayData.getMediaType())) {
					startNextActivity();
				}
			} else if (arg0 == PinEntryResult.BYPASS) {
				messageView.setText("跳过密码");
			} else if (arg0 == PinEntryResult.CANCEL) {
				messageView.setText("密码已取消");
			} else if (arg0 == PinEntryResult.TIMEOUT) {
				messageView.setText("密码输入超时");
			} else if (arg0 == PinEntryResult.KEY_ERROR) {
				messageView.setText("密码加密错误");
			} else if (arg0 == PinEntryResult.NO_PIN) {
				messageView.setText("没有密码");
			}
		}

		@Override
		public void onRequestOnlineProcess(String arg0) {
			// Chip data arrives as one TLV string; decodeTlv turns it into tag-to-value pairs, and
			// the lines below copy fixed tags into cardPayData.
			Hashtable<String, String> tlvByte = WisePadController
					.decodeTlv(arg0);
			Object[] keyarray = tlvByte.keySet().toArray();
			// Sorting only orders the tag list written to the log.
			Arrays.sort(keyarray);
			String displayStr = "向服务器请求数据:\n";
			// 只记录标签，不把卡片数据写入日志
			for (Object key : keyarray) {
				displayStr += key + "\n";
			}
			// Overwrites any trmmodno stored earlier, using the first 12 characters of tag C0.
			cardPayData.setTrmmodno(tlvByte.get("C0").substring(0, 12));
			cardPayData.setTrack("0|24|0|" + tlvByte.get("C8"));
			cardPayData.setPinRandom(tlvByte.get("CA"));
			cardPayData.setEncBatch(tlvByte.get("C2"));
			// Same "pinBlock,random" layout as the stripe path, taken here from tags 99 and CA.
			cardPayData.setPayPwd(tlvByte.get("99") + "," + tlvByte.get("CA"));
			cardPayData.setEncTrackRandom(tlvByte.get("CA"));
			// Media type "02" keeps a later PIN result from calling startNextActivity; on this
			// path onReturnBatchData does it.
			cardPayData.setMediaType("02");
			// Prefixes a zero to tag 5f34, e.g. "01" becomes "001".
			cardPayData.setIcNumber("0" + tlvByte.get("5f34"));
			// The reply is a fixed value, sent at once; no network call happens in this method.
			padController.sendOnlineProcessResult("8A023030");
			Log.i(TAG, displayStr);
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> arg0) {
			// 默认选择第一个应用
			padController.selectApplication(0);
		}

		@Override
		public void onRequestSetAmount() {
			// The amount depends on the operation; see setTransactionAmount.
			setTransactionAmount();
		}

		@Override
		public void onReturnDisableInputAmountResult(boolean arg0) {
		}

		@Override
		public void onReturnEnableInputAmountResult(boolean arg0) {
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> arg0) {
			// The bind operation gets the reader id here: the first 12 characters of csn become
			// trmmodno.
			cardPayData.setTrmmodno(arg0.get("csn").substring(0, 12));
			// Only the bind operation leaves this screen here; for the others the id is only
			// stored.
			if ("绑定刷卡器".equals(operationName)) {
				Intent intent = new Intent(BBPOSBlueToothActivity.this,
						BoundMobilePos.class);
				intent.putExtra("TRMMODNO", cardPayData.getTrmmodno());
				intent.putExtra("POSTYPE", cardPayData.getTratyp());
				startActivity(intent);
				// Removing this screen triggers onDestroy, which stops scanning and disconnects
				// the reader.
				finish();
			}
		}

		@Override
		public void onRequestFinalConfirm() {
			// Final confirmation, server connectivity and ID verification requests are all
			// answered true without asking the user.
			padController.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestTerminalTime() {
			// Twelve digits, two each for year, month, day, hour, minute and second, in the
			// device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String formatTime = df.format(Calendar.getInstance().getTime());
			padController.sendTerminalTime(formatTime);
		}

		@Override
		public void onRequestCheckServerConnectivity() {
			padController.sendServerConnectivity(true);
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean arg0) {
		}

		@Override
		public void onReturnTransactionLog(String arg0) {
		}

		@Override
		public void onReturnTransactionResult(TransactionResult arg0) {
		}

		@Override
		public void onReturnReversalData(String arg0) {
		}

		@Override
		public void onRequestDisplayText(DisplayText arg0) {
		}

		@Override
		public void onRequestReferProcess(String arg0) {
		}

		@Override
		public void onReturnAmount(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnAmountConfirmResult(boolean arg0) {
		}

		@Override
		public void onRequestPinEntry(PinEntrySource arg0) {
		}

		@Override
		public void onReturnMagStripeCardNumber(CheckCardResult arg0,
				String arg1) {
		}

		@Override
		public void onAudioDeviceNotFound() {
			messageView.setText("未找到设备");
		}

		@Override
		public void onBatteryLow(BatteryStatus arg0) {
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDeviceUnplugged() {
		}

		@Override
		public void onError(Error arg0, String arg1) {
		}

		@Override
		public void onRequestClearDisplay() {
		}

		@Override
		public void onRequestVerifyID(String arg0) {
			padController.sendVerifyIDResult(true);
		}

		@Override
		public void onRequestInsertCard() {
		}

		@Override
		public void onReturnTransactionResult(TransactionResult arg0,
				Hashtable<String, String> arg1) {
		}

		@Override
		public void onRequestAdviceProcess(String arg0) {
		}

		@Override
		public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg0, String arg1) {

		}

		@Override
		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0) {
		}

		@Override
		public void onReturnEmvCardBalance(boolean arg0, String arg1) {		
		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {
			// Integer keys are sorted, so {2:"B", 1:"A"} shows "1: A" and then "2: B".
			Object[] keyarray = arg0.keySet().toArray();
			Arrays.sort(keyarray);
			String displayStr = "APDU结果\n";
			for (int i = 0; i < keyarray.length; i++) {
				displayStr += keyarray[i] + ": "
						+ arg0.get(keyarray[i]) + "\n";
			}
			messageView.setText(displayStr);
		}

		@Override
		public void onReturnViposExchangeApduResult(String data) {
			
		}

		@Override
		public void onReturnEmvTransactionLog(String[] arg0) {		
		}

		@Override
		public void onReturnEmvLoadLog(String[] arg0) {			
		}

		@Override
		public void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1) {
			
		}

		@Override
		public void onReturnUpdateCAPKResult(boolean arg0) {
		}

		@Override
		public void onReturnEmvCardNumber(String arg0) {
		}

		@Override
		public void onReturnCAPKDetail(CAPK arg0) {
		}

		@Override
		public void onReturnCAPKList(List<CAPK> arg0) {
		}

		@Override
		public void onReturnCAPKLocation(String arg0) {
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {
		}

		@Override
		public void onWaitingReprintOrPrintNext() {
		}

		@Override
		public void onReturnPanConfirmResult(boolean arg0) {
		}

		@Override
		public void onRequestPanConfirm() {
		}

		@Override
		public void onPrintDataEnd() {
		}

		@Override
		public void onPrintDataCancelled() {
		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnEmvReport(String arg0) {
		}

		@Override
		public void onRequestPrintData(int arg0, boolean arg1) {
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {
		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String icType, String version, int atrLen) {
		}

		@Override
		public void onReturnPrintResult(PrintResult arg0) {
		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {
		}

		@Override
		public void onConnected(BluetoothDevice bdevice) {
			messageView.setText("连接成功:" + bdevice.getAddress());
		}

		@Override
		public void onDisconnected() {
			messageView.setText("设备断开");
		}

		@Override
		public void onReturnScanResults(List<BluetoothDevice> bluetoothDevices) {
			for (int index = 0; index < bluetoothDevices.size(); index++) {
				System.out.println("蓝牙刷卡器名称................"
						+ bluetoothDevices.get(index));
			}
			System.out.println();
			// scannedDevices and deviceAdapter must stay in the same order, because a dialog item
			// click uses the tapped position as an index into scannedDevices.
			scannedDevices = bluetoothDevices;
			// deviceAdapter exists only after showDeviceDialog has run; results that arrive
			// earlier update scannedDevices alone.
			if (deviceAdapter != null) {
				// Each scan result replaces the whole list instead of adding to it.
				deviceAdapter.clear();
				for (int index = 0; index < bluetoothDevices.size(); index++) {
					deviceAdapter
							.add(bluetoothDevices.get(index).getName());
				}
				deviceAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScanStopped() {
		}

		@Override
		public void onScanTimeout() {
		}

		@Override
		public void onSessionError(SessionError arg0, String arg1) {
			
		}

		@Override
		public void onSessionInitialized() {
			
		}
	}
	
	
	/**
	 * Passed as the first argument of startScan in showDeviceDialog.
	 */
	protected static final String[] alphaNumericChars = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9" };
		
	private static final String TAG = "BBPOSBlueToothActivity";
	private WisePadCallback listener;

	/**
	 * Obtained once in onCreate and used by every callback and click handler.
	 */
	private WisePadController padController;
	
	private TextView messageView, titleView;
	
	private Button connectionButton;
	private Button optionButton;

	/**
	 * Created in loadOrderInfo and filled step by step by the callbacks before startNextActivity
	 * reads it.
	 */
	private EmvCardInfo cardPayData;
	
	/**
	 * Latest scan list; positions in deviceAdapter index into it.
	 */
	private List<BluetoothDevice> scannedDevices;
	private ArrayAdapter<String> deviceAdapter;
	
	// 订单info
	private OrderBean orderInfo;
	
	// 本次操作类型: e.g. 绑定刷卡器，账户充值，账户余额查询
	private String operationName;

	@Override
	public void onClick(View arg0) {
		int viewId = arg0.getId();
		// Separate ifs; a view id matches at most one of them.
		if (viewId == R.id.pbbbt_btn_connection) {
			showDeviceDialog();
		}
		if (viewId == R.id.pbbbt_btn_opt) {
			if ("绑定刷卡器".equals(operationName)) {
				// Bind: onReturnDeviceInfo finishes this flow.
				queryDeviceInfo();
			} else if ("账户充值".equals(operationName)
					|| "账户余额查询".equals(operationName)) {
				// Top-up and balance query both start with a card check that accepts swipe or
				// insert; any other operation name makes this button do nothing.
				Hashtable<String, Object> configMap = new Hashtable<String, Object>();
				configMap.put("checkCardMode",
						CheckCardMode.SWIPE_OR_INSERT);
				padController.checkCard(configMap);
			}
		}
	}

	// 检测刷卡器信息
	private void queryDeviceInfo() {
		padController.getDeviceInfo();
	}

	// 弹出蓝牙设配搜索对话框
	private void showDeviceDialog() {
		BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices().toArray();
		final Dialog bluetoothDeviceDialog = new Dialog(this);
		bluetoothDeviceDialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		bluetoothDeviceDialog.setTitle("蓝牙装置");
		int bluetoothDeviceDialogItemLayout = android.R.layout.simple_list_item_1;
		// A fresh adapter for each dialog; onReturnScanResults fills it as results arrive.
		deviceAdapter = new ArrayAdapter<String>(BBPOSBlueToothActivity.this,
				bluetoothDeviceDialogItemLayout);
		ListView listView = (ListView) bluetoothDeviceDialog
				.findViewById(R.id.bbtd_lv2);
		listView.setAdapter(deviceAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 indexes the current scannedDevices, which every scan result replaces; the
				// scan is not stopped on this path.
				padController.connect(scannedDevices.get(arg2));
				bluetoothDeviceDialog.cancel();
			}
		});
		bluetoothDeviceDialog.findViewById(R.id.bbtd_btn_cancle)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View dialogarg0) {
						padController.stopScan();
						bluetoothDeviceDialog.cancel();
					}
				});
		// Not cancelable, so the dialog closes only through a device tap or the cancel button, and
		// only the cancel button stops the scan.
		bluetoothDeviceDialog.setCancelable(false);
		bluetoothDeviceDialog.show();
		// Scanning starts only after the adapter exists, so the first results can already fill the
		// list.
		padController.startScan(
				BBPOSBlueToothActivity.alphaNumericChars, 120);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.pay_by_bbpos_blue_tooth);
		listener = new WisePadCallback();
		// The listener is created first so the controller can report back to this activity from
		// the start.
		padController = WisePadController.getInstance(getApplicationContext(), listener);
		
		// Must run before initViews, which labels the button and the title with operationName.
		loadOrderInfo();
		initViews();
		
		View view = findViewById(R.id.back);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "back......");
				BBPOSBlueToothActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops scanning and closes the reader link before the activity goes away.
		padController.stopScan();
		padController.disconnect();
		super.onDestroy();
	}
	
	private void loadOrderInfo(){
		Intent intent = getIntent();
		// The launching intent must carry a serializable OrderBean under "orderInfo"; its order
		// type becomes operationName.
		orderInfo = (OrderBean)intent.getSerializableExtra("orderInfo");
		operationName = orderInfo.getOrderType();
		
		cardPayData = new EmvCardInfo();
		// The same "L04" is used for every operation and is passed on as tratyp or POSTYPE.
		cardPayData.setTratyp("L04");
	}
	
	private void initViews(){
		connectionButton = (Button)findViewById(R.id.pbbbt_btn_connection);
		optionButton = (Button)findViewById(R.id.pbbbt_btn_opt);
		titleView = (TextView)findViewById(R.id.pbbbt_tv_title);
		messageView = (TextView)findViewById(R.id.pbbt_tv_msg);
		
		optionButton.setText(operationName);
		titleView.setText(operationName);
		connectionButton.setOnClickListener(this);
		optionButton.setOnClickListener(this);
	}
	
	
	/**
	 * 设置交易金额，失败时提示
	 */
	private void setTransactionAmount() {
		boolean isSuccess;
		// Balance query sends amount "0" with INQUIRY; other operations send the order's amountSum
		// with GOODS, both with the same currency code and DOLLAR symbol.
		if ("账户余额查询".equals(operationName)) {
			isSuccess = padController.setAmount(
					"0", "", "840",
					TransactionType.INQUIRY,
					new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		} else{
			isSuccess = padController.setAmount(
					orderInfo.getAmountSum(), "", "840",
					TransactionType.GOODS,
					new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		}
		// On failure only a message is shown; this method makes no retry.
		if (!isSuccess) {
			messageView.setText("设置金额失败，请重试");
		}
	}

	/**
	 * 进入下一个界面（签名上传或余额查询）
	 */
	private void startNextActivity(){
		// orderInfo now refers to cardPayData, so the balance-query PIN change below also shows
		// through orderInfo.
		orderInfo.setEmvCardInfo(cardPayData);
		Intent intent = new Intent();
		Bundle cardPayDataBundle = new Bundle();
		cardPayDataBundle.putString("tratyp", cardPayData.getTratyp());
		cardPayDataBundle.putString("TXAMT", orderInfo.getAmountSum());			//充值金额
		cardPayDataBundle.putString("trmmodno",cardPayData.getTrmmodno());
		cardPayDataBundle.putString("PERIOD", "");
		cardPayDataBundle.putString("PAY_TYPE",cardPayData.getMediaType());
		cardPayDataBundle.putString("ENCBATCH", cardPayData.getEncBatch());		//加密批次号
		// Stored before the split below, so the bundle keeps the full "pinBlock,random" value even
		// for balance queries.
		cardPayDataBundle.putString("PAYPWD", cardPayData.getPayPwd() );
		cardPayDataBundle.putString("cardNo", "");
		cardPayDataBundle.putString("randomNum", cardPayData.getEncTrackRandom());	//随机数
		cardPayDataBundle.putString("encTrackData", cardPayData.getTrack());	//加密磁道数据，格式为：0|24|0|...
		cardPayDataBundle.putString("RATE_TYPE", orderInfo.getRemark());
		cardPayDataBundle.putString("DCdata", "");
		cardPayDataBundle.putString("ICnumber", cardPayData.getIcNumber());
		intent.putExtra("CardPayData", cardPayDataBundle);
		
		// Top-up goes to signature upload, and balance query goes to the balance screen with
		// orderInfo attached; no other operation sets a target class.
		if ("账户充值".equals(operationName)) {
			intent.setClass(this, UploadSignActivity.class);
		}else if ("账户余额查询".equals(operationName)) {
			intent.setClass(this, BalanceQueryActivity.class);
			String payPwd = cardPayData.getPayPwd();
			// Keeps the part before the first comma, e.g. "AB12,9F" leaves "AB12".
			String[] payPwds = payPwd.split(",");
			cardPayData.setPayPwd(payPwds[0]);
			intent.putExtra("orderInfo", orderInfo);
		}
		// The incoming "value" extra is passed through unchanged.
		intent.putExtra("value",getIntent().getStringExtra("value"));
		startActivity(intent);
		// Finishing here means going back from the next screen does not return to the card screen.
		finish();
	}
}
