/*
 * Drives a Bluetooth card reader from a payment screen: the scan button first initializes the
 * device API, then starts Bluetooth discovery, and a chosen device is connected on a background
 * thread. Discovery and disconnect broadcasts reach DeviceEventHandler, which shows the device
 * list, records the selection and keeps the connected flag that the button logic reads. The trade
 * button either opens the binding page with the reader's serial number or asks the reader to read
 * a card for the order amount. Card results come back as status text to ResultHandler, which
 * parses them into the order's card info and passes the order to the next screen chosen by its
 * order type.
 */
package com.galriren.ry.pay.mobilepos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.galriren.ry.pay.util.StringUtil;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.mpos.api.DeviceApi;
import com.cylalix.mpos.api.IDeviceApi;
import com.cylalix.mpos.api.IDeviceDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PosL09Activity extends BaseActivity {

	/**
	 * Null exactly when no receiver is registered; onPause and onResume test this so each
	 * registration is matched by one unregistration.
	 */
	private BroadcastReceiver mReceiver = null;
	private IntentFilter filter;

	private BluetoothScanner bluetoothScanner = null;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	/**
	 * Set once initDevice succeeds; until then the scan button only retries initialization.
	 */
	private boolean isInitDevice = false;
	/**
	 * Read by the scan button to refuse new scans and by onDestroy to decide whether to
	 * disconnect; written by both handlers.
	 */
	private boolean isConnectedDevice = false;

	private String deviceAddress;
	private String deviceName;

	private Button scanBtn;
	private Button doTradeButton;
	private TextView statusEditText;
	private TextView titleEditText;

	private com.galriren.ry.pay.beans.OrderBean orderInfo;
	private com.galriren.ry.pay.beans.EmvCardInfo cardInfo;

	private IDeviceApi api;

	private IDeviceDelegate deviceDelegate;
	private Handler resultHandler;

	private DeviceEventHandler deviceHandler;

	private BluetoothDevice selectedDevice;

	private String logTag = PosL09Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qpos_blue_tooth);

		loadOrderInfo();

		scanBtn = (Button) findViewById(R.id.btnBT);
		doTradeButton = (Button) findViewById(R.id.doTradeButton);
		titleEditText = (TextView) findViewById(R.id.statusEditText);
		statusEditText = (TextView) findViewById(R.id.statusEditText);
		statusEditText.setText("结果显示区域");
		setClickListeners();

		// The handler must exist before the delegate that is built around it, and the delegate is
		// set before any device call.
		resultHandler = new ResultHandler();
		deviceDelegate = new DeviceDelegateImpl(resultHandler);
		api = new DeviceApi(this.getApplicationContext());
		api.setDelegate(deviceDelegate);
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		deviceHandler = new DeviceEventHandler();
		bluetoothScanner = new BluetoothScanner(deviceHandler);
		BlueToothConfig.setToastVisibleConfig(0);

		mReceiver = new BluetoothReceiver();
		filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 蓝牙断开的广播
	
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);// 蓝牙连接成功的广播
		
		filter.setPriority(-1000);
		// Registered on the application context, and onPause unregisters from that same context;
		// Android throws if a receiver is unregistered when it was never registered there.
		this.getApplicationContext().registerReceiver(mReceiver, filter);

	}

	/**
	 * 加载订单信息
	 */
	private void loadOrderInfo() {
		// The launching intent must carry an "orderInfo" extra. cardInfo is either taken from the
		// order or created and attached to it, so the order passed on later carries the card
		// fields filled in by ResultHandler.
		orderInfo = (com.galriren.ry.pay.beans.OrderBean) getIntent()
				.getSerializableExtra("orderInfo");

		if (orderInfo.getCardInfo() != null) {
			cardInfo = orderInfo.getCardInfo();
		} else {
			cardInfo = new com.galriren.ry.pay.beans.EmvCardInfo();
			orderInfo.setCardInfo(cardInfo);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register broadcast listeners again after onPause released them
		if (mReceiver == null) {
			mReceiver = new BluetoothReceiver();
			this.getApplicationContext().registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister broadcast listeners
		if (mReceiver != null) {
			this.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isConnectedDevice) {

			// Cancel runs before disconnect, on a background thread so the device calls do not
			// block the closing activity.
			new Thread() {
				@Override
				public void run() {
					api.cancel();
					api.disconnectDevice();

				}
			}.start();

		}
	}

	/**
	 * on click
	 */
	public void setClickListeners() {
		scanBtn.setOnClickListener(new ButtonClickListener());
		doTradeButton.setOnClickListener(new ButtonClickListener());
	}

	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			titleEditText.setText(((Button) v).getText() + "按钮被点击");
			statusEditText.setText("");

			switch (v.getId()) {

			case R.id.btnBT:
				// One button steps through three states: not initialized → initialize; initialized
				// but not connected → scan; connected → refuse with a toast.
				if (!isInitDevice) {
					if (api.initDevice("BlueToothDevice")) {
						statusEditText.setText("初始化成功");
						isInitDevice = true;

					} else {
						statusEditText.setText("初始化失败");

					}
				} else if (!isConnectedDevice) {
					// Clearing the address lets message 97 show the device list again for this
					// scan; the discovery in progress is cancelled first so it can be restarted.
					deviceAddress = null;
					bluetoothAdapter.cancelDiscovery();
					bluetoothAdapter.startDiscovery();
					if (BlueToothUtil.mDialog != null) {
						BlueToothUtil.mDialog = null;
					}
					BlueToothUtil.items.clear();

				} else {
					Toast.makeText(PosL09Activity.this,
							"当前有设备连接，请先断开连接再扫描", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.doTradeButton:
				// The serial number is read on every trade click, so both the bind page and the
				// later payment data use the currently connected reader.
				cardInfo.setTrmmodno(api.getDeviceSN());
				if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
					openBindPosPage();
				} else {

					new Thread() {
						@SuppressLint("SimpleDateFormat")
						@Override
						public void run() {
							// Terminal time is twelve digits, e.g. a read at 14:05:09 on 2 March
							// of year 24 gives "240302140509".
							SimpleDateFormat s = new SimpleDateFormat(
									"yyMMddHHmmss");
							String terminalTime = s.format(new Date());

							Log.e(logTag, "terminalTime:" + terminalTime);
							Double d = new Double(orderInfo.getAmountSum());
							// The amount string is converted to whole cents and rounded, e.g.
							// "12.34" → 1234.0 → "1234"; rounding keeps "0.29" from becoming 28
							// cents.
							int amount = (int) Math.round(d * 100);

							api.readCard(String.valueOf(amount), terminalTime,
									(byte) 0);

						}
					}.start();

				}
				break;
			default:
				break;
			}
		}

	}

	@SuppressLint("HandlerLeak")
	class ResultHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 31:
				String statusInfo = (String) msg.obj;
				statusEditText.setText(statusInfo);
				String cardPayData = statusInfo;

				// Only status text with a brace and a comma is treated as card data. For
				// "{cardNumber=6222, pin=AB}" the outer characters are dropped, the rest is split
				// on commas and each piece on "=", with spaces removed, giving cardNumber→6222 and
				// pin→AB.
				if (cardPayData.contains("{") && cardPayData.contains(",")) {
					cardPayData = cardPayData.subSequence(1,
							cardPayData.length() - 1).toString();
					Map<String, String> responseMap = new HashMap<String, String>();
					String[] mapArray = cardPayData.split(",");
					for (int j = 0; j < mapArray.length; j++) {
						String[] mapItem = mapArray[j].split("=");
						// A piece that does not split into exactly two parts, such as a key with
						// no value or a value containing "=", is stored with an empty value.
						if (mapItem.length == 2) {
							responseMap.put(mapItem[0].replace(" ", ""),
									mapItem[1].replace(" ", ""));
						} else {
							responseMap.put(mapItem[0].replace(" ", ""), "");
						}
					}
					cardInfo.setCardNo(StringUtil.valueOf(responseMap
							.get("cardNumber")));
					cardInfo.setPayPwd(StringUtil.valueOf(responseMap.get("pin")));
					cardInfo.setIcNumber("0" + responseMap.get("cardSeqNum"));
					// The track string is the encrypted track 2 data behind a fixed "0|24|0|"
					// prefix.
					cardInfo.setTrack("0|24|0|" + responseMap.get("encTrack2Ex"));
					cardInfo.setEncTrackRandom("" + responseMap.get("randomNum"));
					cardInfo.setEncBatch(StringUtil.valueOf(responseMap.get("icData")));
					// 判断是否IC卡
					if (responseMap.get("icData") != null) {
						cardInfo.setMediaType("02");
					} else {
						cardInfo.setMediaType("01");
					}
					// Dispatch runs only after every card field is set, since the next screens
					// read them from cardInfo.
					dispatchByOrderType();

				}

				// The connected flag is set only when the status text matches this message
				// exactly, and cleared when the connection attempt fails.
				if (cardPayData.equals("连接设备成功！")) {
					isConnectedDevice = true;
				} else if (cardPayData.equals("连接设备失败！")) {
					isConnectedDevice = false;
				}

				break;
			case 32:
				String titleInfo = (String) msg.obj;
				titleEditText.setText(titleInfo);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 根据订单类型分发
	 */
	private void dispatchByOrderType() {
		// 充值
		if ("账户充值".equals(orderInfo.getOrderType())) {
			// Every order type requires non-empty track data; without it the user gets a retry
			// toast and stays on this screen.
			if (cardInfo.getTrack() != null
					&& !"".equals(cardInfo.getTrack())) {

				// The recharge path copies the card fields into a "CardPayData" bundle instead of
				// sending the order, and closes this screen; the other paths send the whole order
				// and leave this screen open.
				Intent intent = new Intent(PosL09Activity.this,
						UploadSignActivity.class);
				Bundle cardPayData = new Bundle();
				cardPayData.putString("tratyp", "L09");
				cardPayData.putString("TXAMT", orderInfo.getAmountSum());
				cardPayData.putString("trmmodno", cardInfo.getTrmmodno());
				cardPayData.putString("PERIOD", "");
				cardPayData.putString("PAY_TYPE", cardInfo.getMediaType());
				cardPayData.putString("ENCBATCH", cardInfo.getEncBatch());
				// PAYPWD joins the PIN and the track random number with a comma.
				cardPayData.putString("PAYPWD", cardInfo.getPayPwd() + ","
						+ cardInfo.getEncTrackRandom());
				cardPayData.putString("cardNo", cardInfo.getCardNo());
				cardPayData.putString("randomNum",
						cardInfo.getEncTrackRandom());
				cardPayData.putString("encTrackData", cardInfo.getTrack());
				cardPayData.putString("RATE_TYPE",
						getIntent().getStringExtra("RATE_TYPE"));
				cardPayData.putString("DCdata", "");
				cardPayData.putString("ICnumber", cardInfo.getIcNumber());

				intent.putExtra("CardPayData", cardPayData);
				intent.putExtra("value", getIntent().getStringExtra("value"));
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(PosL09Activity.this, "获取磁道信息失败,请重试", 0).show();
			}
		}
		// 查询
		else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			if (cardInfo.getTrack() != null
					&& !"".equals(cardInfo.getTrack())) {
				Intent intent = new Intent(PosL09Activity.this,
						BalanceQueryActivity.class);
				// The transaction type is set on cardInfo before the order is serialized into the
				// intent, so the next screen sees "L09".
				cardInfo.setTratyp("L09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			} else {
				Toast.makeText(PosL09Activity.this, "获取磁道信息失败,请重试", 0).show();
			}
		}
		// 转账汇款
		else if ("转账汇款".equals(orderInfo.getOrderType())) {
			if (cardInfo.getTrack() != null
					&& !"".equals(cardInfo.getTrack())) {
				Intent intent = new Intent(PosL09Activity.this,
						SignUploadActivity.class);
				cardInfo.setTratyp("L09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			} else {
				Toast.makeText(PosL09Activity.this, "获取磁道信息失败,请重试", 0).show();
			}
		}
		// 信用卡还款
		else if ("信用卡还款".equals(orderInfo.getOrderType())) {
			if (cardInfo.getTrack() != null
					&& !"".equals(cardInfo.getTrack())) {
				Intent intent = new Intent(PosL09Activity.this,
						SignUploadActivity.class);
				cardInfo.setTratyp("L09");
				intent.putExtra("orderInfo", orderInfo);
				startActivity(intent);
			} else {
				Toast.makeText(PosL09Activity.this, "获取磁道信息失败,请重试", 0).show();
			}
		}

	}

	/**
	 * 打开绑定刷卡器页面
	 */
	private void openBindPosPage() {
		Intent intent = new Intent(PosL09Activity.this,
				BoundMobilePos.class);
		// The serial number comes from the trade click, so this page opens only after a reader has
		// answered getDeviceSN.
		intent.putExtra("TRMMODNO", cardInfo.getTrmmodno());
		intent.putExtra("POSTYPE", "L09");
		startActivity(intent);
		finish();
	}

	@SuppressLint("HandlerLeak")
	class DeviceEventHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {

			case 97:
				// ACTION_FOUND may fire many times, even for one device; the list is shown only
				// while no device address has been chosen.
				if (deviceAddress == null || deviceAddress.length() <= 0) {
					bluetoothScanner.showDeviceList(PosL09Activity.this);
				}
				break;

			case 98:// 当前无设备连接，请重新扫描设备连接
				Toast.makeText(PosL09Activity.this,
						"当前无设备连接，请重新扫描设备连接", Toast.LENGTH_SHORT).show();
				break;

			case 99:// 选中设备
				// msg.obj must be a BluetoothDevice for this case.
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				selectedDevice = device;
				// Marked connected as soon as a device is picked, before connectDevice finishes,
				// so the scan button refuses further scans until the connection fails or a disconnect
				// broadcast arrives as message 100.
				isConnectedDevice = true;
				deviceName = selectedDevice.getName();
				deviceAddress = selectedDevice.getAddress();
				statusEditText.setText("已选择设备" + deviceName);

				// A device with no address is recorded as selected but no connection is attempted.
				if (deviceAddress != null && deviceAddress.length() > 0) {
					new Thread() {
						@Override
						public void run() {

							// connectDevice runs off the UI thread; its outcome comes back through
							// the delegate as status text, which sets or clears the connected
							// flag.
							api.connectDevice(deviceAddress);

						}
					}.start();

				}
				break;

			case 100:// 设备断开
				// Clearing the flag lets the scan button start a new scan.
				isConnectedDevice = false;
				statusEditText.setText("设备断开连接");
				break;

			case 95:// 未选择设备
				Toast.makeText(PosL09Activity.this, "未选择设备",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle b = intent.getExtras();
			// getExtras is used for logging every extra of each received broadcast before the
			// action is examined.
			Object[] lstName = b.keySet().toArray();

			// 显示所有收到的消息及其细节
			for (int i = 0; i < lstName.length; i++) {
				String keyName = lstName[i].toString();
				Log.d(keyName, String.valueOf(b.get(keyName)));
			}

			BluetoothDevice device;
			// 搜索发现设备时，取得设备的信息；注意，这里有可能重复搜索到同一设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The found device travels as message 97; DeviceEventHandler decides whether to
				// show the list.
				deviceHandler.obtainMessage(97, device).sendToTarget();
			}
			
			 //蓝牙连接成功的广播
			else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
				
			  	Log.e(logTag,"收到连接蓝牙的广播");	
			}
			
			// 蓝牙连接断开的广播
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				
				Log.e(logTag,"收到蓝牙连接断开的广播");	
				// Only the disconnect broadcast changes state; the connect broadcast is only
				// logged, since the connected flag is set from the selection and the device's
				// status text.
				deviceHandler.obtainMessage(100).sendToTarget();
			}

		
		}
	}

}
