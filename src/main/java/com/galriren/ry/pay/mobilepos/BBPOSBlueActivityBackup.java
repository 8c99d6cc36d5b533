/*
 * Drives a Bluetooth card reader through WisePadController to bind the reader, top up an account
 * or query a balance; the order type in the launching intent picks which. onCreate registers a
 * WisePadListener, loads the order and starts a scan. Either the user or an automatic reconnect to
 * the last saved reader then connects, and performOption asks for device info or starts a card
 * check. The listener callbacks fill the shared EmvCardInfo with card data and end in
 * goToNextPage, which bundles it for the next screen. Two atomic flags limit the automatic
 * reconnect and its automatic operation to once per launch.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.cache.PreferenceCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BBPOSBlueActivityBackup extends BaseActivity implements OnClickListener {
	/**
	 * Passed as the first argument to every startScan call here, both at launch and when the
	 * device dialog opens.
	 */
	protected static final String[] ALPHANUMERIC = { "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9" };

	private Button connectionButton, optionButton;
	private TextView msgView, titleView;
	private WisePadController padController;
	/**
	 * Kept in the same order as the names in deviceAdapter, so a list position in the dialog
	 * indexes straight into this list.
	 */
	private List<BluetoothDevice> devices;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Copied from the order type in initData; every branch that picks bind, top-up or balance
	 * behaviour compares against this string.
	 */
	private String title;
	private OrderBean orderInfo;
	private EmvCardInfo payInfo; // 支付所有需要信息

	/**
	 * 设备返回支付结果和银行卡信息
	 */
	private WisePadListener listener;

	/**
	 * Receives every reader event on the controller obtained in onCreate. Only card, PIN,
	 * device-info, online-process, batch, scan and connection events do real work; the empty
	 * methods leave those events unhandled.
	 */
	class WisePadListener implements WisePadControllerListener {
		@Override
		public void onWaitingForCard(CheckCardMode checkCardMode) {
			msgView.setText("等待刷卡");
		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult checkCardResult,
				Hashtable<String, String> decodeData) {
			// NONE is shown as a timeout; only the ICC and MCR branches move the payment forward,
			// the others just update the message.
			if (checkCardResult == CheckCardResult.NONE) {
				msgView.setText("操作超时");
			} else if (checkCardResult == CheckCardResult.ICC) {
				msgView.setText("检测到芯片卡，交易结束前请勿取出！");

				// 刷IC卡 STEP1

				Hashtable<String, Object> emvparams = new Hashtable<String, Object>();
				// START with SWIPE_OR_INSERT hands the inserted chip card to the EMV flow, whose
				// later callbacks ask for the amount, the application and the PIN, and send the
				// online-process data.
				emvparams.put("emvOption", EmvOption.START);
				emvparams.put("checkCardMode",
						WisePadController.CheckCardMode.SWIPE_OR_INSERT);

				padController.startEmv(emvparams);

			} else if (checkCardResult == CheckCardResult.NOT_ICC) {
				msgView.setText("芯片卡已插入");

			} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
				msgView.setText("刷卡不良");
			} else if (checkCardResult == CheckCardResult.MCR) {
				Log.i("BBPOSBlueActivity", "checkCardResult");
				// The key serial from the reader must be at least 12 characters, since only its
				// first 12 become the terminal model number.
				payInfo.setMediaType("01");// 01：磁条卡
				payInfo.setTrmmodno(decodeData.get("ksn").substring(0, 12));// 前12位
				payInfo.setEncTrackRandom(decodeData.get("randomNumber"));
				// The encrypted track 2 and track 3 strings are joined directly after the fixed
				// prefix, with no separator between them.
				payInfo.setTrack("0|24|0|" + decodeData.get("encTrack2")
						+ decodeData.get("encTrack3"));

				// 输入pin码
				Hashtable<String, Object> pinparams = new Hashtable<String, Object>();
				// The PIN keypad is started only for an L04 transaction type; any other type skips
				// the PIN and leaves with the card data gathered so far.
				pinparams.put("pinEntryTimeout", 120);

				// With L04 the page changes once the PIN result is in (onReturnPinEntryResult).
				if ("L04".equals(payInfo.getTratyp())) {
					padController.startPinEntry(pinparams);
				} else {
					goToNextPage();
				}

			} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
				msgView.setText("不正确的操作，请重试");
			} else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {
				// 仅有二磁道时不处理
			} else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {
				msgView.setText("请使用芯片卡");
			} else if (checkCardResult == CheckCardResult.TAP_CARD_DETECTED) {
				msgView.setText("");
			}
		}

		@Override
		public void onReturnPinEntryResult(PinEntryResult pinEntryResult,
				Hashtable<String, String> decodeData) {
			// decodeData里有pin加密后的密码
			if (pinEntryResult == PinEntryResult.ENTERED) {
				// Only the random number is kept from the PIN result; the entered PIN itself
				// reaches payInfo through the dialog in onRequestPinEntry.
				payInfo.setPinRandom(decodeData.get("randomNumber"));
				msgView.setText("交易成功，请稍后...");

				Log.i("BBPOSBlueActivity", "pin entered");
				// Only a magnetic-stripe card leaves the screen here; a chip card waits for
				// onReturnBatchData instead, so a PIN entered during EMV does not trigger a second
				// page change.
				if ("01".equals(payInfo.getMediaType())) {
					goToNextPage();
				}

			} else if (pinEntryResult == PinEntryResult.BYPASS) {
				msgView.setText("跳过密码");
			} else if (pinEntryResult == PinEntryResult.CANCEL) {
				msgView.setText("密码已取消");
			} else if (pinEntryResult == PinEntryResult.TIMEOUT) {
				msgView.setText("密码输入超时");
			} else if (pinEntryResult == PinEntryResult.KEY_ERROR) {
				msgView.setText("密码加密错误");
			} else if (pinEntryResult == PinEntryResult.NO_PIN) {
				msgView.setText("没有密码");
			}
		}

		@Override
		public void onReturnTransactionResult(TransactionResult transactionResult) {

		}

		@Override
		public void onReturnTransactionResult(
				TransactionResult transactionResult,
				Hashtable<String, String> decodeData) {
			
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
			// The serial from device info must hold at least 12 characters; its first 12 become
			// the terminal model number that the bind screen receives.
			payInfo.setTrmmodno(deviceInfo.get("csn").substring(0, 12));

			// On the bind screen, device info is the last step: the bind activity starts with the
			// model number and the transaction type, and this activity closes.
			if ("绑定刷卡器".equals(title)) {
				Intent intent = new Intent(BBPOSBlueActivityBackup.this,
						BoundMobilePos.class);
				intent.putExtra("TRMMODNO", payInfo.getTrmmodno());
				intent.putExtra("POSTYPE", payInfo.getTratyp());
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			Hashtable<String, String> decodeData = WisePadController
					.decodeTlv(tlv);

			// Keys are sorted only so the logged dump reads in a stable order; the fields used
			// below are read by key and do not depend on it.
			Object[] keys = decodeData.keySet().toArray();
			Arrays.sort(keys); // Key 排序后显示
			String info = "向服务器请求数据:\n";
			for (Object key : keys) {
				String keyValue = decodeData.get(key);

				info += key + ": " + keyValue + "\n";
			}
			Log.i("BBPOSBlueActivity...", info);

			payInfo.setTrmmodno(decodeData.get("C0").substring(0, 12));
			payInfo.setTrack("0|24|0|" + decodeData.get("C8"));
			// Key CA feeds both the PIN random and the track random. The chip-card sequence value
			// gets a leading "0", so a value of "1" becomes "01".
			payInfo.setPinRandom(decodeData.get("CA"));
			payInfo.setEncBatch(decodeData.get("C2"));
			payInfo.setEncTrackRandom(decodeData.get("CA"));
			payInfo.setMediaType("02");// 02：IC卡
			payInfo.setIcNumber("0" + decodeData.get("5f34"));

			// The same TLV the reader sent is handed straight back as the online result, so no
			// server reply is involved at this step.
			padController.sendOnlineProcessResult(tlv);
		}

		@Override
		public void onRequestCheckServerConnectivity() {
			// Connectivity is always reported as available without any check.
			padController.sendServerConnectivity(true);
		}

		@Override
		public void onReturnReversalData(String tlv) {

		}

		@Override
		public void onRequestTerminalTime() {

			// Formats the phone's current time as two-digit fields from year down to second; a
			// time of 14:05:09 makes the string end in 140509.
			String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			padController.sendTerminalTime(terminalTime);
		}

		@Override
		public void onRequestDisplayText(DisplayText displayText) {
		}

		@Override
		public void onBatteryLow(BatteryStatus batteryStatus) {

		}

		@Override
		public void onReturnAmountConfirmResult(boolean isSuccess) {

		}

		@Override
		public void onRequestFinalConfirm() {
			// Final confirmation, like identity verification below, is always answered with true,
			// so the reader never waits on the user for these steps.
			padController.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestClearDisplay() {
		}

		@Override
		public void onRequestInsertCard() {
		}

		@Override
		public void onRequestAdviceProcess(String tlv) {

		}

		@Override
		public void onRequestVerifyID(String arg0) {
			padController.sendVerifyIDResult(true);
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDeviceUnplugged() {
		}

		@Override
		public void onConnected(BluetoothDevice bluetoothDevice) {
			String deviceName = bluetoothDevice.getName() == null ? bluetoothDevice
					.getAddress() : bluetoothDevice.getName();

			// A device without a name is shown by its Bluetooth address, the same fallback the
			// scan list and the dialog use.
			msgView.setText("连接成功:" + deviceName);
			
			//记住蓝牙刷卡器的mac地址
	        String lastMac=PreferenceCache.getBbposMac(getApplication());
			PreferenceCache.saveBbposMac(getApplication(), bluetoothDevice.getAddress());
	        
			//连上的是上次使用的刷卡器且已不在自动连接中时，自动执行一次操作
			if(!lastMac.equals("")&&bluetoothDevice.getAddress().equals(lastMac)&&!autoConnectPending.get()&&autoConnectAllowed.get()){
				autoConnectAllowed.set(false);
				System.out.println("蓝牙刷卡器最近一次主动记账................");
				performOption();
			}

		}

		@Override
		public void onDisconnected() {
			msgView.setText("设备断开");
		}

		@Override
		public void onRequestSetAmount() {
			// Triggered during the EMV flow; requestAmount chooses the amount and transaction type
			// from the title.
			requestAmount();
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {

			// The first application on the card is always selected, whatever the list holds.
			padController.selectApplication(0);
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {

		}

		@Override
		public void onReturnBatchData(String tlv) {
			// Batch data marks the end of a chip-card transaction and is the point where it moves
			// to the next page.
			goToNextPage();
		}

		@Override
		public void onReturnAmount(Hashtable<String, String> result) {

		}

		@Override
		public void onWaitingReprintOrPrintNext() {

		}

		@Override
		public void onReturnTransactionLog(String tlv) {

		}

		@Override
		public void onReturnApduResult(boolean isSuccess, String arg1, int arg2) {

		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess,
				String arg1) {

		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean isSuccess,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnPrintResult(PrintResult result) {

		}

		@Override
		public void onReturnScanResults(List<BluetoothDevice> listDevice) {

			String mac=PreferenceCache.getBbposMac(getApplication());
			System.out.println("蓝牙刷卡器最近一次使用的mac................"+mac);
			BluetoothDevice device=null;
			// Searches for the saved address; device is reset to null after each miss, so it stays
			// non-null after the loop only on a match. For scan results [A, B] with B saved, the
			// loop breaks at B; with no saved address, nothing matches.
			for(int i=0;i<listDevice.size();i++){
				device=listDevice.get(i);
				System.out.println("蓝牙刷卡器最近一次匹配中................/"+mac+"/"+device.getAddress());
				if(!mac.equals("")&&mac.equals(device.getAddress())){
					System.out.println("蓝牙刷卡器最近一次匹配完成................");
					break;
				}
				device=null;
			}	

			// Automatic connect happens only while a reconnect is pending and has not been turned
			// off by the device dialog; clearing pending before connecting keeps later scan
			// results from connecting again.
			if(device!=null&&padController!=null&&autoConnectPending.get()&&autoConnectAllowed.get()){
				System.out.println("蓝牙刷卡器最近一次主动连接................");
				autoConnectPending.set(false);
				padController.connect(device);
			}

			// Scan results replace the paired-device list, so positions in the dialog now index
			// these devices.
			devices = listDevice;
			// The adapter exists only once the device dialog has been opened; before that only the
			// device list is updated.
			if (deviceAdapter != null) {
				deviceAdapter.clear();
				for (int i = 0; i < listDevice.size(); i++) {
					String deviceName = listDevice.get(i).getName() == null ? listDevice
							.get(i).getAddress() : listDevice.get(i).getName();
					deviceAdapter.add(deviceName);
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
		public void onPrintDataCancelled() {

		}

		@Override
		public void onPrintDataEnd() {

		}

		@Override
		public void onRequestPrintData(int index, boolean isReprint) {

		}

		@Override
		public void onError(WisePadController.Error errorState, String message) {

		}

		@Override
		public void onAudioDeviceNotFound() {
			msgView.setText("未找到设备");
		}

		@Override
		public void onReturnEmvCardBalance(boolean isSuccess, String balance) {

		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String result) {

		}

		@Override
		public void onReturnEmvCardNumber(String cardNumber) {

		}

		@Override
		public void onReturnEmvLoadLog(String[] log) {

		}

		@Override
		public void onReturnEmvTransactionLog(String[] log) {

		}

		@Override
		public void onReturnEnableInputAmountResult(boolean success) {

		}

		@Override
		public void onReturnDisableInputAmountResult(boolean success) {

		}

		@Override
		public void onReturnCAPKList(List<CAPK> list) {

		}

		@Override
		public void onReturnCAPKDetail(CAPK capk) {

		}

		@Override
		public void onReturnCAPKLocation(String location) {

		}

		@Override
		public void onReturnUpdateCAPKResult(boolean isSuccess) {

		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> id_info_list) {
			
		}

		@Override
		public void onReturnEmvReport(String emvReport) {
			
		}

		@Override
		public void onSessionInitialized() {
			
		}

		@Override
		public void onSessionError(SessionError error, String message) {
			
		}

		@Override
		public void onReturnEncryptDataResult(boolean isSuccess,
				Hashtable<String, String> decodeData) {
			
		}

		@Override
		public void onRequestPanConfirm() {
			
		}

		@Override
		public void onReturnPanConfirmResult(boolean isConfirm) {
			
		}

		@Override
		public void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {
			
		}

		@Override
		public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult,
				String cardNumber) {
			
		}

		@Override
		public void onReturnReadTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus, String result) {
			
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus) {
			
		}

		@Override
		public void onRequestPinEntry(PinEntrySource pinEntrySource) {
			// Collects the PIN on the phone for the EMV flow rather than on the reader. The dialog
			// cannot be dismissed by back or outside taps, so only one of its two buttons closes
			// it.
			AlertDialog.Builder builder = new AlertDialog.Builder(
            		BBPOSBlueActivityBackup.this);
            LayoutInflater factory = LayoutInflater
                    .from(BBPOSBlueActivityBackup.this);
            final View pinView = factory.inflate(R.layout.pin_dialog,
                    null);
            builder.setView(pinView);
            final Dialog pinDialog = builder.create();
            pinDialog.setCancelable(false);
            pinView.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String pin = ((EditText) pinView.findViewById(R.id.pd_et_pin))
                                    .getText().toString();
                            // Anything under six characters is rejected with a toast and the
                            // dialog stays open for another try.
                            if (pin.length() < 6) {
                                Toast.makeText(BBPOSBlueActivityBackup.this,
                                        "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
							} else {
								// The same PIN goes to the reader and into payInfo, where
								// goToNextPage passes it on as PAYPWD.
								padController.sendPinEntryResult(pin);
								payInfo.setPayPwd(pin);
								pinDialog.cancel();
							}
							
						}
					}
					);
			pinView.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling stops the reader's PIN step and then closes the whole
							// activity, abandoning the transaction.
							padController.cancelPinEntry();
							pinDialog.cancel();
							finish(); //退出
						}
					});
			pinDialog.show();
			
		}

		@Override
		public void onReturnViposBatchExchangeApduResult(
				Hashtable<Integer, String> apduResult) {
			// The Integer keys are sorted so the APDU results appear in key order on screen.
			Object[] keys = apduResult.keySet().toArray();
            Arrays.sort(keys); //Key 排序后显示

            String info = "APDU结果\n";
            for (int i = 0; i < keys.length; i++) {
                String keyValue = (String) apduResult.get(keys[i]);

                info += keys[i] + ": " + keyValue + "\n";
            }
            msgView.setText(info);
		}

		@Override
		public void onReturnViposExchangeApduResult(String apduResult) {
			
		}

		@Override
		public void onRequestReferProcess(String arg0) {
			
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult result, String arg1) {
			
		}
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_bbpos_blue_tooth);
		listener = new WisePadListener();
		// The listener must exist before the controller is obtained, since it is passed in here;
		// initData then uses the controller to start scanning.
		padController = WisePadController.getInstance(this, listener);
		// initData runs first because initViews shows the title it sets.
		initData();
		initViews();

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BBPOSBlueActivityBackup.this.finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (padController != null) {
			// Disconnects each time the activity pauses, including when it moves on to the next
			// page, so returning here requires a new connection.
			padController.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		padController.disconnect();
		
		Log.i("BBPOSBlue", "disconnect...");
		super.onDestroy();
	}

	private void initData() {
		// The launching intent must carry an OrderBean under "orderInfo"; its order type becomes
		// the title that steers every later branch.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		title = orderInfo.getOrderType();

		// An EmvCardInfo already on the order is reused so its fields, such as the transaction
		// type read in the MCR branch, stay available; otherwise a new one is created and
		// attached.
		if (orderInfo.getEmvCardInfo() != null) {
			payInfo = orderInfo.getEmvCardInfo();
		} else {
			payInfo = new EmvCardInfo();
			orderInfo.setEmvCardInfo(payInfo);
		}
		
		// Both flags are armed before scanning starts so the first scan result can connect to the
		// last used reader.
		autoConnectPending.set(true);
		autoConnectAllowed.set(true);

		// 启动蓝牙刷卡器扫描
		padController.startScan(ALPHANUMERIC, 120);
	}

	private void initViews() {
		connectionButton = (Button) findViewById(R.id.pbbbt_btn_connection);
		optionButton = (Button) findViewById(R.id.pbbbt_btn_opt);
		titleView = (TextView) findViewById(R.id.pbbbt_tv_title);
		msgView = (TextView) findViewById(R.id.pbbt_tv_msg);

		optionButton.setText(title);
		titleView.setText(title);

		connectionButton.setOnClickListener(this);
		optionButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Two separate ifs rather than else-if; the ids differ, so at most one branch runs per
		// click.
		if (id == R.id.pbbbt_btn_connection) {
			// 连接蓝牙刷卡器
			showDeviceDialog();
		}
		if (id == R.id.pbbbt_btn_opt) {
			performOption();
		}
	}

	// 按标题执行绑定刷卡器或开始检卡
	private void performOption() {
		// Binding only queries device info; the card check serves both top-up and balance query.
		// Other titles do nothing.
		if ("绑定刷卡器".equals(title)) { // 绑定刷卡器
			queryDeviceInfo();
		} else if ("账户充值".equals(title) || "账户余额查询".equals(title)) {
			Hashtable<String, Object> emvparams = new Hashtable<String, Object>();
			emvparams.put("checkCardMode",
					WisePadController.CheckCardMode.SWIPE_OR_INSERT);
			padController.checkCard(emvparams);
		}
	}

	private void queryDeviceInfo() {
		padController.getDeviceInfo();
	}

	private void showDeviceDialog() {
		// Paired devices fill the list at once, so a known reader can be picked before the scan
		// returns anything.
		Object[] pairedDevices = BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices().toArray();
		System.out.println("蓝牙设备数量：" + pairedDevices.length);

		final Dialog dialog = new Dialog(this);
		dialog
				.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");

		deviceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		// The list shows the paired devices until scan results replace both.
		devices = new ArrayList<BluetoothDevice>();
		for (Object object : pairedDevices) {
			BluetoothDevice device = (BluetoothDevice) object;
			devices.add(device);
			deviceAdapter.add(device.getName() == null ? device.getAddress()
					: device.getName());
		}

		ListView deviceList = (ListView) dialog
				.findViewById(R.id.bbtd_lv2);
		deviceList.setAdapter(deviceAdapter);
		
		//手动选择设备后，不再自动连接
		if(autoConnectPending.get()){
			autoConnectPending.set(false);
			autoConnectAllowed.set(false);
		}

		deviceList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				padController.connect(devices.get(position));
				dialog.cancel();
			}
		});

		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling stops the scan; selecting a device closes the dialog without
						// stopping it.
						padController.stopScan(); // 关闭搜索
						dialog.cancel();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
		// If Bluetooth is off it is switched on before the scan starts, without asking the user.
		if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
			System.out.println("蓝牙不可用");
			BluetoothAdapter.getDefaultAdapter().enable();// 若蓝牙不可用，则打开
		}

		padController.startScan(ALPHANUMERIC, 120); // 启动蓝牙搜索
	}

	// 设置交易金额，失败时提示
	private void requestAmount() {
		boolean isSuccess;
		// A balance query sends amount "0" as an INQUIRY; any other title sends the order total as
		// GOODS. Both use the same currency code and symbol.
		if ("账户余额查询".equals(title)) {
			isSuccess = padController.setAmount("0", "",
					"840",
					WisePadController.TransactionType.INQUIRY,
					new WisePadController.CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		} else {
			isSuccess = padController.setAmount(orderInfo.getAmountSum(), "",
					"840",
					WisePadController.TransactionType.GOODS,
					new WisePadController.CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		}
		if (!isSuccess) {
			msgView.setText("设置金额失败，请重试");
		}
	}

	/**
	 * 跳转
	 */
	private void goToNextPage() {
		// Stores the current payInfo on the order before the bundle is built, so the order sent to
		// the balance screen carries the card data.
		orderInfo.setEmvCardInfo(payInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The bundle always sends transaction type X04 and empty card number, period and DC data,
		// whatever the order's own values are.
		bundle.putString("tratyp", "X04");
		bundle.putString("TXAMT", orderInfo.getAmountSum());
		bundle.putString("trmmodno", payInfo.getTrmmodno());
		bundle.putString("PERIOD", "");
		bundle.putString("PAY_TYPE", payInfo.getMediaType());// 设备统一标识符:01-磁条设备.02-IC卡设备
		// 加密磁道 批次号 PIN加密信息
		bundle.putString("ENCBATCH", payInfo.getEncBatch());
		bundle.putString("PAYPWD", payInfo.getPayPwd());
		bundle.putString("cardNo", "");
		bundle.putString("randomNum", payInfo.getEncTrackRandom());
		bundle.putString("encTrackData", payInfo.getTrack());

		bundle.putString("RATE_TYPE", orderInfo.getRemark()); // 附言
		bundle.putString("DCdata", "");

		bundle.putString("ICnumber", payInfo.getIcNumber());

		intent.putExtra("CardPayData", bundle);

		// Top-up goes to the signature upload screen and balance query to the balance screen; only
		// the balance branch also attaches the order and sets payInfo's type to X04.
		if ("账户充值".equals(title)) {
			intent.setClass(this, UploadSignActivity.class);
		} else if ("账户余额查询".equals(title)) {
			intent.setClass(this, BalanceQueryActivity.class);
			payInfo.setTratyp("X04");
			intent.putExtra("orderInfo", orderInfo);
		}
		
		// The launching intent's "value" extra is passed through unchanged before this screen
		// closes.
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}
	
	//使用最近一次蓝牙支付机器时进行关联
	AtomicBoolean autoConnectAllowed = new AtomicBoolean(true);
	/**
	 * Pending means an automatic connect to the saved reader has not happened yet; allowed means
	 * the single automatic operation after that connect is still permitted. Both start true,
	 * initData sets them again, and the device dialog clears both while a connect is pending.
	 */
	AtomicBoolean autoConnectPending = new AtomicBoolean(true);
	

}
