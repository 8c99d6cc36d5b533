/*
 * Runs a card-reader payment screen. It opens a reader through QPOSService over audio, UART, USB
 * or Bluetooth, checks the reader's id, runs a swipe or chip trade, and then hands the captured
 * card data to the next screen chosen by the order type. onResume lists bonded Bluetooth devices
 * and reconnects using the connection saved in PreferenceCache. connectDevice builds the service,
 * and for Bluetooth it posts messages to messageHandler that end in connectBluetoothDevice. Reader
 * events reach QposEventListener, where qposIdPending separates the first id result after
 * connecting (check the id, then start the trade) from later ones (forward payInfo). For binding,
 * FetchKeysTask downloads keys, setMasterKey and then udpateWorkKey load them, and a successful
 * work-key update opens BoundMobilePos.
 */
package com.galriren.ry.pay.mobilepos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.KsnUtils;
import com.galriren.ry.pay.util.PosErrorMessages;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.CommunicationMode;
import com.dspread.xpos.QPOSService.Display;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.EmvOption;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.QPOSServiceListener;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.TransactionType;
import com.dspread.xpos.QPOSService.UpdateInformationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 产品与机器之间的交互
 */
public class QPOSBluetoothActivity extends BaseActivity {
	private Button tradeButton;
	private Button bluetoothButton;
	private Button disconnectButton;
	/**
	 * Status line for every step. Callbacks replace its text, except the NFC batch message, which
	 * appends to it.
	 */
	private TextView statusView;
	/**
	 * The final-confirm dialog. dismissConfirmDialog nulls this field, so the many callbacks that
	 * call it first are harmless when no dialog is open.
	 */
	private Dialog confirmDialog;// 确认框
	/**
	 * Amount in cents as a string. onRequestSetAmount sets it, the final-confirm dialog shows it,
	 * and every transaction result clears it. onGetPosComm mode 1 sets it to "FFFFFFFF" instead.
	 */
	private String amount = "";
	private String cashbackAmount = "";
	private QPOSService qposService;
	private QposEventListener qposListener;
	/**
	 * Set when the user cancels PIN entry, so a later final-confirm request is refused without a
	 * dialog. Each trade started from the button or from the id check resets it to false.
	 */
	private boolean cancelled = false;
	/**
	 * Empty until connectDevice takes the Bluetooth branch. In Bluetooth mode the trade button and
	 * the id check refuse to start a trade while it is empty.
	 */
	private String bluetoothAddress = "";
	private boolean reconnecting = false;
	/**
	 * Together with uartEnabled, picks the transport that connectDevice opens for index 1. UART is
	 * tested first, so if both are true UART wins. refreshDevices restores both flags from the
	 * saved connection.
	 */
	private boolean usbEnabled = true;
	private boolean uartEnabled = false;
	/**
	 * Set by onGetPosComm mode 1 and consumed by the next onRequestSetAmount, which clears it.
	 */
	private boolean amountPending = false;
	private OrderBean orderInfo;// 完整的订单item,从上一个页面传过来
	private EmvCardInfo payInfo;// 用于支付的刷卡信息

	/**
	 * Records which transport was opened, so closeDevice can call the matching close method.
	 */
	private static enum ConnectionMode {
		BLUETOOTH, AUDIO, UART, USB
	};

	// scan by audio jack mode, uart mode or bluetooth mode?
	private ConnectionMode connectionMode = ConnectionMode.BLUETOOTH;
	/**
	 * True from connect until the first id result for every order type except binding. While it is
	 * true, onQposIdResult starts the trade instead of forwarding card data.
	 */
	private AtomicBoolean qposIdPending = new AtomicBoolean(false);// 连接后是否处于设备校验阶段
	private long unusedTime = 0;
	/**
	 * Fourteen-digit local timestamp. It is refreshed whenever a trade is started and sent back to
	 * the reader in onRequestTime.
	 */
	private String tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(Calendar.getInstance().getTime());
	/**
	 * Currency code passed unchanged to every setAmount call.
	 */
	private String currencyCode = "156";
	/**
	 * The eight key fields below are filled from the server reply in handleKeyResponse. The trans
	 * pair goes to setMasterKey; the pin, zmk and mac pairs go to udpateWorkKey once the
	 * master-key result arrives.
	 */
	private String transKey;
	private String transKeyCheckValue;
	private String zmkKey;
	private String zmkKeyCheckValue;
	private String pinKey;
	private String pinKeyCheckValue;
	private String macKey;
	private String macKeyCheckValue;

	/**
	 * Reset to GOODS at each amount request before it is passed to setAmount.
	 */
	private TransactionType transactionType = TransactionType.GOODS;

	/**
	 * Request codes for the device picker and the connected-socket picker, matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUSET_CONNECT_DISCONNECT_DEVICE = 2;

	private String sdkVersion;// QPOS版本号

	/**
	 * True from the first connect message until the second one is handled. While it is true,
	 * ActionClickListener ignores every click.
	 */
	private boolean connecting = false;
	/**
	 * Start of the current connect attempt. onRequestQposConnected subtracts it to show how long
	 * the connection took.
	 */
	private long connectStartTime = 0;

	/**
	 * Requires the "orderInfo" extra, because its order type is read at once. The method makes
	 * sure the order carries an EmvCardInfo, wires the three buttons and asks the system to turn
	 * Bluetooth on. Listing devices and reconnecting happen in onResume.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// uartEnabled still holds its initializer false at this point, so portrait is requested on
		// every creation.
		if (!uartEnabled) {
			// Make sure the app does not go into landscape view when docked
			// since there is no UI update
			// for this case.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.qpos_blue_tooth);

		TextView title = (TextView) findViewById(R.id.title);
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");// 获得从上页传过来的对象
		title.setText(orderInfo.getOrderType());

		// payInfo and the order's EmvCardInfo are the same object. Card data written into payInfo
		// later is therefore carried by orderInfo when it is passed to the balance and sign
		// screens.
		if (orderInfo.getEmvCardInfo() != null) {
			payInfo = orderInfo.getEmvCardInfo();
		} else {
			payInfo = new EmvCardInfo();
			orderInfo.setEmvCardInfo(payInfo);// 把刷卡信息实例化到订单信息中去
		}

		tradeButton = (Button) findViewById(R.id.doTradeButton);
		statusView = (TextView) findViewById(R.id.statusEditText);
		bluetoothButton = (Button) findViewById(R.id.btnBT);
		disconnectButton = (Button) findViewById(R.id.disconnect);

		ActionClickListener clickListener = new ActionClickListener();
		tradeButton.setOnClickListener(clickListener);
		bluetoothButton.setOnClickListener(clickListener);
		disconnectButton.setOnClickListener(clickListener);
		// Started with startActivity rather than for a result, so whether the user enables
		// Bluetooth is not checked here.
		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	/**
	 * 用于展示设备列表,以及连接最后一个连接成功的设备
	 */
	private void refreshDevices() {
		// Fills the list with paired devices, then reconnects automatically if a connection was
		// saved. Because onResume calls it, the list is refreshed and the saved connection retried
		// on every resume.
		ListView lv_device = (ListView) this.findViewById(R.id.lv_device);// 用于展示移动卡口设备列表
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Only bonded (already paired) devices are listed; no discovery scan runs here.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();// 已配对的蓝牙设备

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();// 准备listview数据源
		for (BluetoothDevice device : pairedDevices) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", device.getName());
			map.put("address", device.getAddress());
			list.add(map);
		}

		// SimpleAdapter binds each map's "name" and "address" to the two row text views, in that
		// order.
		SimpleAdapter simPhoneInfoAdapter = new SimpleAdapter(this, list,
				R.layout.bank_list_item_adapter, new String[] {
						"name", "address" }, new int[] {
						R.id.blia_tv_bank_name, R.id.blia_tv_holder });
		lv_device.setAdapter(simPhoneInfoAdapter);// 配置适配器

		// ------------------------------------------点击设备自动进行匹配及连接------------------------------------------------
		lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				// The address is read back from the row's second text view. Index -1 then makes
				// connectDevice take the Bluetooth branch.
				TextView tv_holder = (TextView) v
						.findViewById(R.id.blia_tv_holder);
				String holder = tv_holder.getText().toString();
				connectDevice(-1, false, false, holder);
			}
		});
		// ---------------------------查询之前保存的连接信息,如果有,就自动连接到对应的设备,如果没有就等待用户选择----------------------------------------------------
		Map<String, String> condition = PreferenceCache
				.loadConnectInfo(getApplicationContext());
		// Saved values are strings written by connectDevice. Example: index "-1", isUART "0",
		// isUSB "1" gives uartEnabled false and usbEnabled true, but index -1 still leads to the
		// Bluetooth branch with the saved address.
		if (condition != null) {
			String index = condition.get("index");
			String isUart = condition.get("isUART");
			String isUsb = condition.get("isUSB");
			String address = condition.get("address");
			uartEnabled = isUart.equals("1");
			usbEnabled = isUsb.equals("1");
			connectDevice(Integer.parseInt(index), uartEnabled, usbEnabled,
					address);
		}
	}

	// 按通信模式初始化QPOS服务
	private void initService(CommunicationMode communicationMode) {
		// Each call replaces both the listener and the service instance. If getInstance returns
		// null for the mode, only the status text reports it and qposService stays null.
		qposListener = new QposEventListener();
		qposService = QPOSService.getInstance(communicationMode);
		if (qposService == null) {
			statusView.setText("CommunicationMode unknow");
		} else {
			qposService.setConext(this.getApplicationContext());
			// The handler is bound to the calling thread's looper and registered with the listener
			// through initListener.
			Handler handler = new Handler(Looper.myLooper());
			qposService.initListener(handler,qposListener);
			sdkVersion = QPOSService.getSdkVersion();
		}
	}

	// 根据连接区别进行对应的断开
	private void closeDevice() {
		// Picks the close call by connectionMode. It does nothing if no service was ever created.
		if (qposService != null) {
			if (this.connectionMode == ConnectionMode.AUDIO) {
				qposService.closeAudio();
			} else if (this.connectionMode == ConnectionMode.BLUETOOTH) {
				qposService.disconnectBT();
			} else if (this.connectionMode == ConnectionMode.UART) {
				qposService.closeUart();
			} else if (this.connectionMode == ConnectionMode.USB) {
				qposService.closeUsb();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// 刷新设备列表
		refreshDevices();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Closes the current transport before the service is torn down.
		super.onDestroy();
		closeDevice();
		if (qposService != null) {
			qposService.onDestroy();
		}
	}

	public void dismissConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	private void clearStatus() {
		statusView.setText("");
	}

	// 扫到设备后返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The device picker returns an index and an address. A null address becomes "", so with an
		// index other than 0 or 1 connectDevice opens the Bluetooth settings instead of
		// connecting.
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				int index = data.getExtras().getInt("index");
				String address = data.getExtras().getString(
						DeviceListActivity.deviceAddressKey);
				if (address == null) {
					address = "";
				}
				connectDevice(index, uartEnabled, usbEnabled, address);
			}
			break;

		case REQUSET_CONNECT_DISCONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				String disconnectAddress = data.getExtras().getString(
						ConnectedDeviceListActivity.disconnectAddressKey);
				// "no_devices" is the marker for nothing chosen; any other value is disconnected
				// by address.
				if (!disconnectAddress.equals("no_devices")) {
					qposService.disconnectBT(disconnectAddress);
				}
			}
			break;
		}
	}

	/**
	 * @param index
	 *            0=AUDIO 1=UART/USB
	 */
	private void connectDevice(int index, boolean isUART, boolean isUSB,
			String address) {
		// The isUART and isUSB parameters are only logged; the index-1 branches test the
		// uartEnabled and usbEnabled fields. Example: index 1 with uartEnabled false and
		// usbEnabled true opens USB and saves index "1", isUART "0", isUSB "1".
		System.out.println("index:" + index + "/isUART:" + isUART + "/isUSB:"
				+ isUSB + " /address:" + address);
		connectStartTime = new Date().getTime();
		// Audio and cable modes open at once. Bluetooth goes through messageHandler, so the
		// connect call runs later on the handler's thread.
		if (index == 0) {
			initService(CommunicationMode.AUDIO);
			this.connectionMode = ConnectionMode.AUDIO;
			qposService.openAudio();
		} else if (index == 1 && uartEnabled) {
			initService(CommunicationMode.UART);
			this.connectionMode = ConnectionMode.UART;
			qposService.openUart();
		} else if (index == 1 && usbEnabled) {
			initService(CommunicationMode.USB);
			this.connectionMode = ConnectionMode.USB;
			qposService.openUsb();
		} else {
			// With no address the Bluetooth settings screen opens and the method returns before
			// saving anything, so the previous saved connection stays.
			if (address.equals("")) {
				// 未选择蓝牙设备,打开蓝牙设置
				Intent serverIntent = new Intent(
						Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(serverIntent);
				return;
			}
			// Forcing -1 makes the saved index lead back to the Bluetooth branch on the next
			// refreshDevices.
			index = -1;
			initService(CommunicationMode.BLUETOOTH_2Mode);
			this.connectionMode = ConnectionMode.BLUETOOTH;
			this.bluetoothAddress = address;
			sendWhat(CONNECT_DEVICE_CAL);
		}
		// 将连接方式保存到手机中去
		Map<String, String> map = new HashMap<String, String>();
		map.put("index", index + "");
		map.put("isUART", (uartEnabled ? 1 : 0) + "");
		map.put("isUSB", (usbEnabled ? 1 : 0) + "");
		map.put("address", address);
		PreferenceCache.saveConnectInfo(getApplicationContext(), map);
	}

	/**
	 * Message codes for messageHandler. They and the two codes declared after it are distinct
	 * values, which keeps the switch cases apart.
	 */
	final static private int CONNECT_DEVICE_CAL = 1001;// 连接设备
	final static private int CONNECT_DEVICE_CALLBACK = 1002;// 连接设备回调
	final static private int DO_TRADE_CAL = 1003; // 交易

	/**
	 * Created without a looper, so it is tied to the thread that builds the activity. Connecting
	 * takes two messages: the first disables the buttons and marks connecting, and the second,
	 * handled after the first returns, issues the Bluetooth connect.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case CONNECT_DEVICE_CAL:
				bluetoothButton.setEnabled(false);
				tradeButton.setEnabled(false);
				connecting = true;
				statusView.setText("连接设备中，请稍后...");
				sendWhat(CONNECT_DEVICE_CALLBACK);
				break;
			case CONNECT_DEVICE_CALLBACK:
				Log.i("blueToothchAddress...................", bluetoothAddress);
				// After the connect call returns, the Bluetooth button is re-enabled and
				// connecting is cleared. The trade button stays disabled until
				// onRequestQposConnected enables it.
				qposService.connectBluetoothDevice(true, 25, bluetoothAddress);
				bluetoothButton.setEnabled(true);
				connecting = false;
				break;
			case DO_TRADE_CAL:
				qposService.doTrade(30);
				break;
			// Appends the NFC batch TLV to the current status text rather than replacing it.
			case NFC_BATCH_DATA:
				Hashtable<String, String> nfcbatchData = qposService
						.getNFCBatchData();
				String tlv = nfcbatchData.get("tlv");
				String str = statusView.getText().toString();
				str += "\nNFCbatchData: " + tlv;
				statusView.setText(str);
				break;
			// Shows msg.obj as a short toast. The PIN dialog and the master-key result post
			// through this case.
			case SHOW_INFO:
				Toast.makeText(QPOSBluetoothActivity.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	final static int NFC_BATCH_DATA = 8003;
	final static int SHOW_INFO = 1;

	// 交互回调事件
	class QposEventListener implements QPOSServiceListener {

		@Override
		public void onError(Error errorState) {
			// The dialog is closed first so an error does not leave a stale confirmation open. The
			// message text comes from PosErrorMessages.
			dismissConfirmDialog();
			System.out.println("-----------------onError");
			statusView.setText(PosErrorMessages.emvErrorMessage(errorState));
		}

		@Override
		public void onReturnReversalData(String arg0) {
			String str = "反转数据：" + arg0;
			statusView.setText(str);
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
			String pinBlock = arg0.get("pinBlock");
			String pinKsn = arg0.get("pinKsn");
			String str = "";
			str += "get pin result";
			str += "\ngetString(R.string.pinKsn) " + pinKsn + "\n";
			str += "getString(R.string.pinBlock) " + pinBlock + "\n";
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			String result = "设置睡眠时间" + (arg0 ? "成功" : "");
			statusView.setText(result);
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			statusView.setText("cardNo: " + cardNo);
		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			String result = calMac;
			// Null or empty values are shown as they are; any other value is shown as the hex of
			// its default-charset bytes.
			if (calMac != null && !"".equals(calMac)) {
				result = FormatUtil.bytesToHex(calMac.getBytes());
			}
			statusView.setText("calMac: " + result);
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		}

		@Override
		public void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {

			// On success the bound-device screen receives the reader id and trade type. The id was
			// stored in payInfo by onQposIdResult before the key fetch began. Results not listed
			// here leave the status unchanged.
			if (result == UpdateInformationResult.UPDATE_SUCCESS) {
				statusView.setText("初始化成功");
				// 打开工作密钥初始化成功页面
				Intent intent = new Intent(QPOSBluetoothActivity.this,
						BoundMobilePos.class);
				intent.putExtra("TRMMODNO", payInfo.getTrmmodno());
				intent.putExtra("POSTYPE", payInfo.getTratyp());
				startActivity(intent);
			} else if (result == UpdateInformationResult.UPDATE_FAIL) {
				statusView.setText("工作密钥初始化失败");
			} else if (result == UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR) {
				statusView.setText("工作密钥验证失败");
			} else if (result == UpdateInformationResult.UPDATE_PACKET_LEN_ERROR) {
				statusView.setText("工作密钥长度错误");
			}
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
			String result = arg0 ? "Success" : "Failed";
			statusView.setText("result: " + result + "\ndata: " + arg1);
		}

		@SuppressLint("InflateParams")
		// 密码输入弹出个框来
		@Override
		public void onRequestSetPin() {
			// The dialog cannot be cancelled by back or an outside tap, so only its two buttons
			// close it.
			dismissConfirmDialog();
			statusView.setText("请输入密码");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QPOSBluetoothActivity.this);
			final View pinView = LayoutInflater.from(QPOSBluetoothActivity.this)
					.inflate(R.layout.pin_dialog, null);
			builder.setView(pinView);
			final Dialog pinDialog = builder.create();
			pinDialog.setCancelable(false);

			pinView.findViewById(R.id.pd_btn_confirm_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String pin = ((EditText) pinView
									.findViewById(R.id.pd_et_pin)).getText()
									.toString();
							// Only the length is checked. Five characters, for example, produce a
							// toast and leave the dialog open for another try.
							if (pin.length() == 6) {
								qposService.sendPin(pin);
								pinDialog.dismiss();
								messageHandler.sendMessage(messageHandler
										.obtainMessage(SHOW_INFO,
												"密码输入完成，请稍后..."));
							} else {
								messageHandler.sendMessage(messageHandler
										.obtainMessage(SHOW_INFO,
												"请输入6位银行卡密码"));
							}
						}
					});
			pinView.findViewById(R.id.pd_btn_cancel_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling also marks cancelled, tells the reader to cancel the PIN,
							// and closes this screen.
							cancelled = true;
							qposService.cancelPin();
							pinDialog.cancel();
							QPOSBluetoothActivity.this.finish();
						}
					});

			pinDialog.show();
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean isSuccess) {

			// Step two of key loading, after handleKeyResponse's setMasterKey. Both branches send
			// the work keys; only success shows a message. The reply arrives in
			// onRequestUpdateWorkKeyResult.
			if (isSuccess) {
				qposService.udpateWorkKey(pinKey, pinKeyCheckValue, zmkKey,
						zmkKeyCheckValue, macKey, macKeyCheckValue);
				statusView.setText("主密钥初始化成功");
				messageHandler.sendMessage(messageHandler.obtainMessage(
						SHOW_INFO, "主密钥初始化成功"));
			} else {
				qposService.udpateWorkKey(pinKey, pinKeyCheckValue, zmkKey,
						zmkKeyCheckValue, macKey, macKeyCheckValue);
			}
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> arg0) {

			StringBuilder apduSb = new StringBuilder();
			apduSb.append("APDU Responses: " + "\n");
			// One line per response, in the map's insertion order, for example "[0]: 9000".
			for (Map.Entry<Integer, String> entry : arg0.entrySet()) {
				apduSb.append("[" + entry.getKey() + "]: "
						+ entry.getValue() + "\n");
			}
			String result = "\n" + apduSb.toString();
			statusView.setText(result);
		}

		@Override
		public void onBluetoothBondFailed() {

			statusView.setText("bond failed");
		}

		@Override
		public void onBluetoothBondTimeout() {

			statusView.setText("bond timeout");
		}

		@Override
		public void onBluetoothBonded() {
			statusView.setText("bond success");
		}

		@Override
		public void onBluetoothBonding() {

			statusView.setText("bonding .....");
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {

			String serviceCode = "serviceCode: " + result.get("serviceCode");
			String trackblock = "trackblock: " + result.get("trackblock");

			serviceCode += "\n";
			serviceCode += trackblock;

			statusView.setText(serviceCode);
		}

		@Override
		public void onLcdShowCustomDisplay(final boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(
				UpdateInformationResult updateInformationResult) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

			if (map != null) {
				String randomKeyLen = map.get("randomKeyLen");
				String randomKey = map.get("randomKey");
				String randomKeyCheckValueLen = map.get("randomKeyCheckValueLen");
				String randomKeyCheckValue = map.get("randomKeyCheckValue");
				String result = "randomKeyLen:" + randomKeyLen + "\nrandomKey:"
						+ randomKey + "\nrandomKeyCheckValueLen:"
						+ randomKeyCheckValueLen + "\nrandomKeyCheckValue:"
						+ randomKeyCheckValue;
				statusView.setText(result);
			}
		}

		@Override
		public void onGetPosComm(int mod, String amount, String posid) {

			// Only mode 1 acts. It marks the next amount request as coming from here and starts a
			// 30-argument trade; other modes are ignored.
			if (mod == 1) {
				amountPending = true;
				QPOSBluetoothActivity.this.amount = "FFFFFFFF";
				qposService.doTrade(30);
			}
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

			statusView.setText("result:" + arg0);
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

		}

		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onCbcMacResult(String result) {
			// A null or empty result is shown as "cbc_mac:false".
			if (result == null || "".equals(result)) {
				statusView.setText("cbc_mac:false");
			} else {
				statusView.setText("cbc_mac: " + result);
			}
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onRequestWaitingUser() {
			dismissConfirmDialog();
			statusView.setText("等待刷卡");
			System.out.println("-----------------onRequestWaitingUser");
		}

		@Override
		public void onDoTradeResult(DoTradeResult arg0,
				Hashtable<String, String> arg1) {
			// Swipe and chip cards take different paths. A chip card starts the EMV application,
			// and its data arrives later in onRequestOnlineProcess. A swipe fills payInfo here and
			// then requests the reader id, so the card data is forwarded in onQposIdResult.
			dismissConfirmDialog();
			if (arg0 == DoTradeResult.NONE) {
				statusView.setText("刷卡或插卡已超时\n请按开始再试一次");
			} else if (arg0 == DoTradeResult.ICC) {
				statusView.setText("芯片卡插入");
				qposService.doEmvApp(EmvOption.START);
			} else if (arg0 == DoTradeResult.NOT_ICC) {
				statusView.setText("不是正确的ICC卡\n请按开始再试一次");
			} else if (arg0 == DoTradeResult.BAD_SWIPE) {
				statusView.setText("刷卡不良好\n请再试刷卡");
			} else if (arg0 == DoTradeResult.MCR) {
				payInfo.setTratyp(payInfo.getTratyp());
				payInfo.setMediaType("01");// 银行卡
				// The encrypted tracks get a fixed "0|24|0|" prefix. For example "ABC" becomes
				// "0|24|0|ABC"; a missing key gives "0|24|0|null" through string concatenation.
				payInfo.setTrack("0|24|0|" + arg1.get("encTracks"));
				payInfo.setEncTrackRandom(arg1.get("trackRandomNumber"));
				payInfo.setPayPwd(arg1.get("pinBlock"));
				payInfo.setPinRandom(arg1.get("pinRandomNumber"));
				// qposIdPending is false by now, so this id result takes the forwarding branch.
				qposService.getQposId();
				statusView.setText("刷卡成功请稍后");
			} else if (arg0 == DoTradeResult.NO_RESPONSE) {
				statusView.setText("刷卡或插卡不正常\n请按开始再试一次");
			}
			System.out.println("-----------------onDoTradeResult");
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

			// Each missing key becomes "", so the text never shows "null". The battery value is
			// read from the "batteryLevel" key.
			String isSupportedTrack1 = posInfoData.get("isSupportedTrack1") == null ? ""
					: posInfoData.get("isSupportedTrack1");
			String isSupportedTrack2 = posInfoData.get("isSupportedTrack2") == null ? ""
					: posInfoData.get("isSupportedTrack2");
			String isSupportedTrack3 = posInfoData.get("isSupportedTrack3") == null ? ""
					: posInfoData.get("isSupportedTrack3");
			String bootloaderVersion = posInfoData.get("bootloaderVersion") == null ? ""
					: posInfoData.get("bootloaderVersion");
			String firmwareVersion = posInfoData.get("firmwareVersion") == null ? ""
					: posInfoData.get("firmwareVersion");
			String isUsbConnected = posInfoData.get("isUsbConnected") == null ? ""
					: posInfoData.get("isUsbConnected");
			String isCharging = posInfoData.get("isCharging") == null ? ""
					: posInfoData.get("isCharging");
			String powerlevel = posInfoData.get("batteryLevel") == null ? ""
					: posInfoData.get("batteryLevel");
			String hardwareVersion = posInfoData.get("hardwareVersion") == null ? ""
					: posInfoData.get("hardwareVersion");
			String info = "引导程序版本：" + bootloaderVersion + "\n";
			info += "固件版本" + firmwareVersion + "\n";
			info += "usb" + isUsbConnected + "\n";
			info += "充电" + isCharging + "\n";
			info += "battery_level" + powerlevel + "\n";
			info += "hardware_version" + hardwareVersion + "\n";
			info += "一磁道" + isSupportedTrack1 + "\n";
			info += "二磁道" + isSupportedTrack2 + "\n";
			info += "三磁道" + isSupportedTrack3 + "\n";
			statusView.setText(info);
			System.out.println("-----------------onQposInfoResult");
		}

		@Override
		public void onRequestTransactionResult(TransactionResult transactionResult) {

			if (transactionResult == TransactionResult.APPROVED) {
				statusView.setText("交易成功");
				// An approved chip trade requests the id again, which leads onQposIdResult to
				// forward the card data filled in onRequestOnlineProcess.
				qposService.getQposId();
			} else if (transactionResult == TransactionResult.TERMINATED) {
				clearStatus();
				statusView.setText("终止");
			} else if (transactionResult == TransactionResult.DECLINED) {
				statusView.setText("不成功");
			} else if (transactionResult == TransactionResult.CANCEL) {
				clearStatus();
				statusView.setText("取消");
			} else if (transactionResult == TransactionResult.CAPK_FAIL) {
				statusView.setText("不成功﹝CAPK失败﹞");
			} else if (transactionResult == TransactionResult.NOT_ICC) {
				statusView.setText("不是正确的芯片卡");
			} else if (transactionResult == TransactionResult.SELECT_APP_FAIL) {
				statusView.setText("不成功（app失败）");
			} else if (transactionResult == TransactionResult.DEVICE_ERROR) {
				statusView.setText("装置错误");
			} else if (transactionResult == TransactionResult.CARD_NOT_SUPPORTED) {
				statusView.setText("不支持的卡片");
			} else if (transactionResult == TransactionResult.MISSING_MANDATORY_DATA) {
				statusView.setText("缺少必要数据");
			} else if (transactionResult == TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
				statusView.setText("卡已被锁或无EMV应用程序");
			} else if (transactionResult == TransactionResult.INVALID_ICC_DATA) {
				statusView.setText("无效的ICC数据");
			}
			// Runs for every result, including ones not listed above, so the next trade starts
			// with no amount.
			amount = "";
			cashbackAmount = "";
			System.out
					.println("-----------------onRequestTransactionResult");

		}

		@Override
		public void onRequestBatchData(String tlv) {

			statusView.setText("交易成功，请稍后...");
			System.out.println("-----------------onRequestBatchData");
		}

		@Override
		public void onRequestTransactionLog(String tlv) {
			dismissConfirmDialog();
			String transactionLog = "交易日志" + tlv;
			statusView.setText(transactionLog);
		}

		/**
		 * 得到设备的序列号,校验后按订单类型继续流程
		 */
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			// Unless the order is a reader binding, the id must pass KsnUtils.matches against the
			// value from AppContext. A failure shows showConnectError, which clears the saved
			// connection and closes the screen.
			String qposId = posIdTable.get("posId");
			String password = AppContext.instance.getCallbackUrl();
			System.out.println("QPOS 中" + qposId + " / " + password);
			if (!"绑定刷卡器".equals(orderInfo.getOrderType())
					&& !KsnUtils.matches(qposId, password)) {
				showConnectError();
				return;
			}

			// The first id result after connecting, for non-binding orders, starts the trade for
			// the order type. Later results, reached after a swipe or an approved chip trade, take
			// the else branch.
			if (qposIdPending.get()) {
				qposIdPending.set(false);
				if ("账户充值".equals(orderInfo.getOrderType())) {
					if (connectionMode == ConnectionMode.BLUETOOTH
							&& (bluetoothAddress == null || "".equals(bluetoothAddress))) {
						statusView.setText("没有选择设备\n请先选择");
					} else {
						cancelled = false;
						statusView.setText("开始中");
						tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
								.format(Calendar.getInstance().getTime());
						qposService.doTrade(30);
					}
				} else if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					qposService.getQposId();
				} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
					qposService.doTrade(30);
				} else if ("转账汇款".equals(orderInfo.getOrderType())) {
					qposService.doTrade(30);
				} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
					qposService.doTrade(30);
				}
			} else {
				// Stored here so the key fetch and the bound-device screen can both read the
				// reader id.
				payInfo.setTrmmodno(posIdTable.get("posId"));

				if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					SharedPreferences sp = getSharedPreferences("config",
							Context.MODE_PRIVATE);
					String TERMID = sp.getString("username", "");
					// The parameter order matters: FetchKeysTask sends the reader id as TERMID,
					// the trade type as TRATYP and the saved "username" as USRMP.
					new FetchKeysTask().execute(payInfo.getTrmmodno(),
							payInfo.getTratyp(), TERMID);
				} else if ("账户充值".equals(orderInfo.getOrderType())) {
					// A recharge with no track data returns without a message. The other order
					// types show a toast asking for a new swipe.
					if (payInfo.getTrack() == null
							|| ("").equals(payInfo.getTrack())) {
						return;
					}
					Intent intent = new Intent(
							QPOSBluetoothActivity.this,
							UploadSignActivity.class);
					Bundle bundle = new Bundle();
					Log.i("QPOSBlueActivity", orderInfo.getOrderType());
					bundle.putString("tratyp", payInfo.getTratyp());// 交易标志
					bundle.putString("TXAMT", orderInfo.getAmountSum());// 金额
					bundle.putString("trmmodno", payInfo.getTrmmodno());// 设备序列号
					bundle.putString("PERIOD", "");// 有效期
					bundle.putString("PAY_TYPE", payInfo.getMediaType());// 01银行卡
																			// 02
																			// 芯片卡
					bundle.putString("ENCBATCH", payInfo.getEncBatch());
					// With a PIN block, PAYPWD is "pinBlock,pinRandom", for example "X1,R9".
					// Otherwise the raw value, null or "", is passed.
					if (payInfo.getPayPwd() != null
							&& !"".equals(payInfo.getPayPwd())) {
						bundle.putString("PAYPWD", payInfo.getPayPwd()
								+ "," + payInfo.getPinRandom());
					} else {
						bundle.putString("PAYPWD", payInfo.getPayPwd());
					}
					bundle.putString("cardNo", "");
					bundle.putString("randomNum",
							payInfo.getEncTrackRandom());// 随机数
					bundle.putString("encTrackData", payInfo.getTrack());// 磁道数据
					// RATE_TYPE and value are passed through from this screen's own intent.
					bundle.putString("RATE_TYPE",
							getIntent().getStringExtra("RATE_TYPE"));
					bundle.putString("DCdata", "");
					bundle.putString("ICnumber", payInfo.getIcNumber());
					intent.putExtra("CardPayData", bundle);
					intent.putExtra("value",
							getIntent().getStringExtra("value"));
					startActivity(intent);
				} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
					if (payInfo.getTrack() == null
							|| "".equals(payInfo.getTrack())) {
						Toast.makeText(QPOSBluetoothActivity.this, "请重新点击开始刷卡",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent balanceQueryIntent = new Intent(
							QPOSBluetoothActivity.this, BalanceQueryActivity.class);
					// tratyp from this screen's intent overwrites payInfo before the order is
					// passed on. Since payInfo lives inside orderInfo, the next screen sees all
					// card fields.
					payInfo.setTratyp(getIntent().getStringExtra("tratyp"));
					balanceQueryIntent.putExtra("orderInfo", orderInfo);
					startActivity(balanceQueryIntent);
				} else if ("转账汇款".equals(orderInfo.getOrderType())) {
					if (payInfo.getTrack() == null
							|| "".equals(payInfo.getTrack())) {
						Toast.makeText(QPOSBluetoothActivity.this, "请重新点击开始刷卡",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent balanceQueryIntent = new Intent(
							QPOSBluetoothActivity.this, SignUploadActivity.class);
					payInfo.setTratyp(getIntent().getStringExtra("tratyp"));
					balanceQueryIntent.putExtra("orderInfo", orderInfo);
					startActivity(balanceQueryIntent);
				} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
					if (payInfo.getTrack() == null
							|| "".equals(payInfo.getTrack())) {
						Toast.makeText(QPOSBluetoothActivity.this, "请重新点击开始刷卡",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent balanceQueryIntent = new Intent(
							QPOSBluetoothActivity.this, SignUploadActivity.class);
					payInfo.setTratyp(getIntent().getStringExtra("tratyp"));
					balanceQueryIntent.putExtra("orderInfo", orderInfo);
					startActivity(balanceQueryIntent);
				}
				System.out.println("-----------------onQposIdResult");
			}
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {

			// The first application in the list is chosen without asking the user.
			qposService.selectEmvApp(0);
		}

		@Override
		public void onRequestSetAmount() {
			// The amount must parse as a decimal in yuan. It is converted to cents by rounding,
			// for example "12.34" times 100 gives 1233.9999999999998, which rounds to 1234.
			// Math.round gives a long that is narrowed to int, so amounts must stay within
			// 2147483647 cents.
			String minius = orderInfo.getAmountSum(); // 以元为单位
			int cents = (int) Math.round(new Double(minius) * 100); // 以分为单位
			String ss = String.valueOf(cents);

			transactionType = TransactionType.GOODS;
			// After onGetPosComm with mode 1, the amount is passed in cents without updating the
			// amount fields. The flag is then cleared, so the next request takes the usual path.
			if (amountPending) { // set amount from posComm
				qposService.setAmount(ss, "", currencyCode, transactionType);
				amountPending = false;
			} else {
				dismissConfirmDialog();
				amount = ss;
				cashbackAmount = "";

				qposService.setAmount(ss, "", currencyCode, transactionType);
				dismissConfirmDialog();
			}

		}

		@Override
		public void onRequestIsServerConnected() {
			dismissConfirmDialog();

			// Always answers that the server is connected.
			qposService.isServerConnected(true);
			statusView.setText("回复已连线");
		}

		/*
		 * POS request cardholder finally comfirm the amount.
		 */
		@Override
		public void onRequestFinalConfirm() {
			dismissConfirmDialog();

			// After a PIN cancel, the reader gets a refusal without a dialog. Otherwise the dialog
			// shows the cents string, for example "$1234" for 12.34, and each button answers the
			// reader and closes the dialog.
			if (!cancelled) {
				confirmDialog = new Dialog(QPOSBluetoothActivity.this);
				confirmDialog.setContentView(R.layout.confirm_dialog);
				confirmDialog.setTitle("确认金额");
				String content = "交易金额: $" + amount;
				if (!cashbackAmount.equals("")) {
					content += "\n提款: $" + cashbackAmount;
				}
				TextView contextTextView = (TextView) confirmDialog
						.findViewById(R.id.messageTextView);
				contextTextView.setText(content);

				confirmDialog.findViewById(R.id.confirmButton)
						.setOnClickListener(new View.OnClickListener() {// 确认
									@Override
									public void onClick(View v) {
										qposService.finalConfirm(true);
										confirmDialog.dismiss();
									}
								});

				confirmDialog.findViewById(R.id.cancelButton)// 取消
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								qposService.finalConfirm(false);
								confirmDialog.dismiss();
							}
						});
				confirmDialog.show();
			} else {
				qposService.finalConfirm(false);
			}

		}

		@Override
		public void onRequestNoQposDetected() {// 没有连接中情况
			dismissConfirmDialog();

			statusView.setText("装置未连接");
		}

		@Override
		public void onRequestQposConnected() {// 连接中情况
			dismissConfirmDialog();
			// Elapsed time is measured from connectStartTime, which connectDevice set.
			long usedTime = new Date().getTime() - connectStartTime;
			statusView.setText("连接用时："
					+ FormatUtil.formatDuration(usedTime,
							QPOSBluetoothActivity.this));
			tradeButton.setEnabled(true);
			disconnectButton.setEnabled(true);
			if (qposService == null) {
				statusView.setText("没有选择设备\n请先选择");
				return;
			} else if (qposIdPending.get()) {
				statusView.setText("正在检测设备信息,请稍候");
				return;
			}
			// Binding skips the check-then-trade branch, so its id result goes straight to the key
			// fetch.
			if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
				qposIdPending.set(false);
			} else {
				qposIdPending.set(true);
			}

			qposService.getQposId();

		}

		@Override
		public void onRequestQposDisconnected() {
			dismissConfirmDialog();

			statusView.setText("请插入装置");
			// Both action buttons stay disabled until the next connected event.
			disconnectButton.setEnabled(false);
			tradeButton.setEnabled(false);
		}

		@Override
		public void onRequestTime() {
			dismissConfirmDialog();
			// Sends tradeTime as it was last set, at field initialization or at the most recent
			// trade start, not the current time.
			qposService.sendTime(tradeTime);
			statusView.setText("要求终端时间。已回复");
		}

		@Override
		public void onRequestDisplay(Display displayMsg) {
			dismissConfirmDialog();

			String msg = "";
			// Display values not listed here leave msg as "", which clears the status.
			if (displayMsg == Display.CLEAR_DISPLAY_MSG) {
				msg = "";
			} else if (displayMsg == Display.PLEASE_WAIT) {
				msg = "请等待";
			} else if (displayMsg == Display.REMOVE_CARD) {
				msg = "交易结束，请取回卡";
			} else if (displayMsg == Display.TRY_ANOTHER_INTERFACE) {
				msg = "请尝试另一个接口";
			} else if (displayMsg == Display.PROCESSING) {
				msg = "处理中";
			} else if (displayMsg == Display.INPUT_PIN_ING) {
				msg = "请输入密码";
			} else if (displayMsg == Display.MAG_TO_ICC_TRADE) {
				msg = "please insert chip card on pos";
			}
			statusView.setText(msg);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

			dismissConfirmDialog();

			// Decodes the chip TLV and stores the chip-card payment fields in payInfo, marking the
			// media type "02". The card sequence number gets a leading "0", so "01" becomes "001".
			Hashtable<String, String> decodeData = qposService
					.anlysEmvIccData(tlv);
			// 为转账汇款支付准备信息
			payInfo.setDcData(decodeData.get("iccdata"));// IC卡数据
			payInfo.setPinRandom(decodeData.get("pinRandomNumber"));
			payInfo.setEncTrackRandom(decodeData.get("trackRandomNumber"));// 随机数
			payInfo.setTrack("0|24|0|" + decodeData.get("encTracks"));// 加密磁道数据
			payInfo.setPayPwd(decodeData.get("pinBlock"));// 银行卡密码
			payInfo.setPinRandom(decodeData.get("pinRandomNumber"));// 密码随机数
			payInfo.setIcNumber("0" + decodeData.get("cardSquNo"));// 卡序列号
			payInfo.setMediaType("02");// 芯片卡刷卡

			// The reply string is fixed. The approved or declined outcome then comes through
			// onRequestTransactionResult.
			qposService.sendOnlineProcessResult("8A023030");
		}

	}

	/**
	 * Queues the message, so the handler runs it after the current work on its thread finishes.
	 */
	private void sendWhat(int what) {
		Message msg = new Message();
		msg.what = what;
		messageHandler.sendMessage(msg);
	}

	/**
	 * The dialog can only be closed with its button. That button clears the saved connection, so
	 * the next onResume will not reconnect to the rejected reader, then destroys the service and
	 * closes the screen.
	 */
	private void showConnectError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("蓝牙设备");
		builder.setMessage("蓝牙连接错误,返回重试");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Context context = QPOSBluetoothActivity.this;
				PreferenceCache.clearConnectInfo(context);
				if (qposService != null) {
					qposService.onDestroy();
				}
				QPOSBluetoothActivity.this.finish();
			}
		});
		builder.show();
	}

	class ActionClickListener implements View.OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			statusView.setText("");
			// 是否是连接状态中
			if (connecting) {
				return;
			}
			if (v == tradeButton) {

				// A trade needs a service and, in Bluetooth mode, a chosen address.
				if (qposService == null) {
					statusView.setText("未选择设备，请先选择设备");
					return;
				}
				if ((connectionMode == ConnectionMode.BLUETOOTH)
						&& (bluetoothAddress == null || "".equals(bluetoothAddress))) {
					statusView.setText("未选择设备，请先选择设备");
					return;
				}

				// Recharge and balance query call doTrade(30), while transfer and credit-card
				// repayment call doTrade() with no argument. Binding only requests the reader id,
				// which with qposIdPending false starts the key fetch.
				if ("账户充值".equals(orderInfo.getOrderType())) {
					cancelled = false;
					statusView.setText("开始中");

					tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(Calendar.getInstance().getTime());
					qposService.doTrade(30);
				} else if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					qposService.getQposId();
				} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
					cancelled = false;
					statusView.setText("开始中");
					tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(Calendar.getInstance().getTime());
					qposService.doTrade(30);

				} else if ("转账汇款".equals(orderInfo.getOrderType())) {
					cancelled = false;
					statusView.setText("开始中");
					tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(Calendar.getInstance().getTime());
					qposService.doTrade();
				} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
					cancelled = false;
					statusView.setText("开始中");
					tradeTime = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(Calendar.getInstance().getTime());
					qposService.doTrade();
				}
			} else if (v == bluetoothButton) {
				Intent serverIntent = new Intent(QPOSBluetoothActivity.this,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else if (v == disconnectButton) {// 点击disconnect
				// With no socket list, the current transport is closed. Otherwise each socket is
				// listed as "name\naddress" for ConnectedDeviceListActivity, and the chosen
				// address comes back in onActivityResult.
				Set<BluetoothSocket> set = qposService.getConnectedSocketList();
				if (set == null) {
					closeDevice();
				} else {
					ArrayList<CharSequence> list = new ArrayList<CharSequence>();
					for (BluetoothSocket blsocket : set) {
						list.add(blsocket.getRemoteDevice().getName() + "\n"
								+ blsocket.getRemoteDevice().getAddress());
					}
					Intent serverIntent = new Intent(
							QPOSBluetoothActivity.this,
							ConnectedDeviceListActivity.class);
					Bundle bl = new Bundle();
					bl.putCharSequenceArrayList("list", list);
					serverIntent.putExtra("bundle", bl);
					startActivityForResult(serverIntent,
							REQUSET_CONNECT_DISCONNECT_DEVICE);
				}
			}
		}
	}

	/**
	 * 获取QPOS密钥的异步任务
	 */
	class FetchKeysTask extends
			AsyncTask<String, Void, Map<String, Object>> {

		/**
		 * The network request runs in doInBackground, off the UI thread. onPostExecute then
		 * handles the reply on the UI thread, where the reader calls are made.
		 */
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchKeys(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleKeyResponse(result);
		}

		/**
		 * params must be the reader id, trade type and user name, in that order, matching the
		 * execute call in onQposIdResult.
		 */
		protected Map<String, Object> fetchKeys(String... params) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("TERMID",params[0]);
			data.put("TRATYP", params[1]);
			data.put("USRMP", params[2]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(
					QPOSBluetoothActivity.this, "822226"), data);

		}

		protected void handleKeyResponse(Map<String, Object> responseMap) {
			super.onPostExecute(responseMap);
			if (responseMap != null) {
				// Only RSPCOD "000000" counts as success. It stores all eight key values and
				// starts loading with setMasterKey, which leads to onReturnSetMasterKeyResult.
				if ("000000".equals(responseMap.get("RSPCOD"))) {
					transKey = StringUtil.stringOf(responseMap
							.get("TRANSKEYNEWCT"));
					transKeyCheckValue = StringUtil.stringOf(responseMap
							.get("TRANSKEYCKVALUE"));
					zmkKey = StringUtil.stringOf(responseMap.get("ZMKDEKEYECT"));
					zmkKeyCheckValue = StringUtil.stringOf(responseMap
							.get("ZMKDEKEYCKVALUE"));
					pinKey = StringUtil.stringOf(responseMap.get("PINKEYCT"));
					pinKeyCheckValue = StringUtil.stringOf(responseMap
							.get("PINKEYCKVALUE"));
					macKey = StringUtil.stringOf(responseMap.get("MACKEYCT"));
					macKeyCheckValue = StringUtil.stringOf(responseMap
							.get("MACKEYCKVALUE"));
					Log.i("QPOSActivity", "transKey received");
					Log.i("QPOSActivity", "transKeyCheckValue received");
					qposService.setMasterKey(transKey, transKeyCheckValue);
				} else {// 密钥获取不成功
					Toast.makeText(QPOSBluetoothActivity.this,
							responseMap.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {// 网络连接不成功
				Toast.makeText(QPOSBluetoothActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
