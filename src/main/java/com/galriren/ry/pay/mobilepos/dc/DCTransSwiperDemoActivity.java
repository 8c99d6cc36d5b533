/*
 * Drives a Bluetooth card reader through the reader SDK's shared IDCSwiper controller. The screen
 * scans for readers, connects to one and then asks for its device info. That info either binds the
 * reader, when the launch intent carries the bindSwiperLabel extra, or, when the KSN matches,
 * loads a working key and starts a swipe. SwiperCallback then chains card data, a PIN-block
 * request and submitPaymentData, collecting values in transactionData. Connection events update
 * the screen through messageHandler, while test buttons call SDK operations directly and print
 * results into statusEdit.
 */
package com.galriren.ry.pay.mobilepos.dc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BleDeviceAdapter;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.util.KsnUtils;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.DCSwiper;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.zaldalia.p27.lib.inter.IDCSwiper;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DcConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity itself handles the scan and back bar through onClick and the device list through
 * onItemClick; the SDK test buttons use ButtonClickHandler instead.
 */
public class DCTransSwiperDemoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Used as an intent extra key: only its presence in the launch intent matters, switching the
	 * screen into bind mode, and its value is never read here.
	 */
	public static String bindSwiperLabel = "绑定刷卡器";

	public static final String TAG = "DCTransSwiperActivity";

	protected static final String[] supportedModels = { "V27", "P27" };

	private Button connectButton;
	private Button disconnectButton;
	private Button getDeviceInfoButton;
	private Button startSwiperButton;
	private Button clearTextButton;
	private Button encryptPinButton;
	private Button calcMacButton;
	private Button importWorkingKeyButton;
	private Button getPinBlockButton;
	private Button importMainKeyButton;
	private Button cancelTransButton;

	private EditText amountEdit;
	private EditText statusEdit;

	private SwiperCallback swiperListener;
	/**
	 * Stays null until onReturnDeviceInfo accepts the reader's KSN outside bind mode; while null,
	 * card data is not stored and a returned PIN block is not submitted. Each accepted device-info
	 * callback replaces it, so data from an earlier swipe is dropped.
	 */
	private SwiperCardDataStore transactionData;

	/**
	 * views
	 */
	private Button backButton;
	private Button scanButton;
	private TextView titleView;
	private ProgressBar scanProgress;
	private RelativeLayout progressLayout;
	private TextView progressMessage;
	private TextView deviceNameView;
	private ListView deviceListView;
	private EditText serverIpEdit;
	private Button serverIpConfirmButton;
	/**
	 * conn bluetooth device
	 */
	private List<DcBleDevice> devices = new ArrayList<DcBleDevice>();

	private BleDeviceAdapter deviceAdapter;

	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * scan bluetooth status
	 */
	private boolean scanning;
	/**
	 * Set once the Bluetooth prompt has been shown so onResume does not reopen it on every return;
	 * onStop and the disconnect message 1004 clear it.
	 */
	private boolean bluetoothPrompted;
	/**
	 * Set by a tap in the device list; it supplies the address returned as the devmac result and
	 * the name shown after connecting.
	 */
	private DcBleDevice selectedDevice;
	/**
	 * 蓝牙通讯对象。开发时，主要通过该类提供的方法来启动扫描设备，连接设备，及价目设备后读卡等.
	 */
	private IDCSwiper swiper = null;
	/**
	 * Reader address from the devmac extra, made an empty string when absent; the connect test
	 * button uses it and onCreate shows it in amountEdit.
	 */
	private String m_DevMac = "";
	/**
	 * 操作绑定设备还是刷卡
	 */
	private boolean BindOper = false;

	/**
	 * Reads the launch mode and reader address before building views, because m_DevMac is written
	 * into amountEdit further down.
	 */
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.dc_trans_swiper_demo_activity);
		Intent intent = getIntent();
		// Bind mode depends only on whether the extra is present.
		if (intent != null && intent.hasExtra(bindSwiperLabel)) {
			BindOper = true;
		}
		m_DevMac = intent.getStringExtra("devmac");
		m_DevMac = m_DevMac == null ? "" : m_DevMac;
		Log.i(TAG, "onCreate m_deviceAddress＝" + m_DevMac);
		connectButton = (Button) findViewById(R.id.connectbtn);
		disconnectButton = (Button) findViewById(R.id.disconnectbtn);
		getDeviceInfoButton = (Button) findViewById(R.id.getdevinfobtn);
		startSwiperButton = (Button) findViewById(R.id.startswiperbtn);
		clearTextButton = (Button) findViewById(R.id.cleartext);
		encryptPinButton = (Button) findViewById(R.id.encryptpinbtn);
		calcMacButton = (Button) findViewById(R.id.calcMacbtn);
		importMainKeyButton = (Button) this.findViewById(R.id.importmainKeyBTN);
		importWorkingKeyButton = (Button) findViewById(R.id.importworkingkeybtn);
		getPinBlockButton = (Button) findViewById(R.id.getPinBlock);
		cancelTransButton = (Button) findViewById(R.id.cancelTrans);

		ButtonClickHandler buttonClickHandler = new ButtonClickHandler();
		connectButton.setOnClickListener(buttonClickHandler);
		disconnectButton.setOnClickListener(buttonClickHandler);
		getDeviceInfoButton.setOnClickListener(buttonClickHandler);
		startSwiperButton.setOnClickListener(buttonClickHandler);

		clearTextButton.setOnClickListener(buttonClickHandler);
		encryptPinButton.setOnClickListener(buttonClickHandler);
		calcMacButton.setOnClickListener(buttonClickHandler);
		importMainKeyButton.setOnClickListener(buttonClickHandler);
		importWorkingKeyButton.setOnClickListener(buttonClickHandler);
		getPinBlockButton.setOnClickListener(buttonClickHandler);
		cancelTransButton.setOnClickListener(buttonClickHandler);
		amountEdit = (EditText) findViewById(R.id.amountEditText);
		statusEdit = (EditText) findViewById(R.id.statusEditText);

		swiperListener = new SwiperCallback();
		// The listener has to be set on the shared controller before any scan or connect so that
		// callbacks reach this screen; onResume repeats both steps.
		swiper = DCSwiper.getInstance(this.getApplication());
		DCCharUtils.showLogD(TAG, swiper.isConnected() + "");
		swiper.setM_swiperControllerListener(swiperListener);

		if (swiper != null)
			statusEdit.setText("SDK initialized");
		else
			statusEdit.setText("SDK initialize failed");
		if (m_DevMac.length() != 0) {
			amountEdit.setText(m_DevMac);
		}
		// Runs last: it creates the scan bar, list and adapter that SwiperCallback and onResume
		// rely on.
		this.initViews();
	}

	/**
	 * Every click first clears statusEdit, so each log shows one action. Calls that return a value
	 * (encryptPin, calcMac, key imports) print it at once; the others report back through
	 * SwiperCallback.
	 */
	class ButtonClickHandler implements View.OnClickListener {
		public void onClick(View view) {
			statusEdit.setText("");
			if (view == connectButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick connectButton============");
				// Connects to the devmac address given at launch, not to the list selection, with
				// a timeout argument of 60.
				swiper.connectDevice(m_DevMac, 60L);
			} else if (view == disconnectButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick disconnectButton============");
				swiper.disconnectDevice();
			} else if (view == getDeviceInfoButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick getDeviceInfoButton=========");
				swiper.getDeviceInfo();
			} else if (view == startSwiperButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick startSwiperButton============");
				// The swipe uses fixed parameters and a fixed amount of 10.00, whatever order was
				// passed in.
				swiper.setSwiperParameters(1, new Integer(2));

				swiper.startSwiper("10.00", 60L);
			} else if (view == clearTextButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick clearTextButton============");
				SystemClock.sleep(1000);
				statusEdit.setText("");
			} else if (view == encryptPinButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick encryptPinButton============");

				String strPin = "123456";
				statusEdit.setText(statusEdit.getText() + "\nstrPin: " + strPin);

				String pinCipher = swiper.encryptPin(strPin);
				statusEdit.setText(statusEdit.getText() + "\nPinCipher(HEX): " + pinCipher);
			} else if (view == calcMacButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick calcMacButton============");

				String macData = "1990050000000100000000010455421206313031303130303030313736";
				statusEdit.setText(statusEdit.getText() + "\nmac data: " + macData);
				String macCipher = swiper.calcMac(macData);
				statusEdit.setText(statusEdit.getText() + "\nmac(hex): " + macCipher);
			} else if (view == importWorkingKeyButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick importWorkingKeyButton======");

				String desKey = "0102030405060708090A0102030405060708090A";
				statusEdit.setText(statusEdit.getText() + "\ndesKey: " + desKey);
				String pinKey = "4E16D43797BA1C2D4E16D43797BA1C2D82E13665";
				statusEdit.setText(statusEdit.getText() + "\npinKey: " + pinKey);
				String mackey = "4E16D43797BA1C2D4E16D43797BA1C2D82E13665";
				statusEdit.setText(statusEdit.getText() + "\nmacKey: " + mackey);

				// The PIN key, MAC key and third key string are passed in that order, and the
				// boolean result picks the message.
				if (swiper.importWorkingKey(pinKey, mackey, desKey))
					statusEdit.setText(statusEdit.getText() + "\nimportWorkingKeyButton======SUCCESS!!");
				else
					statusEdit.setText(statusEdit.getText() + "\nclick importWorkingKeyButton======FAILED!!");
			} else if (view == getPinBlockButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick getPinBlock============");
				swiper.getPinBlock(60);
			} else if (view == importMainKeyButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick importMainkeybtn======");

				String strTemp = "MAIN_KEY_PLACEHOLDER";
				statusEdit.setText(statusEdit.getText() + "\nmainkey: " + strTemp);

				if (swiper.importMainKey(strTemp))
					statusEdit.setText(statusEdit.getText() + "\nimportMainkeybtn======SUCCESS!!");
				else
					statusEdit.setText(statusEdit.getText() + "\nclick importMainkeybtn======FAILED!!");
			} else if (view == cancelTransButton) {
				statusEdit.setText(statusEdit.getText() + "\nclick cancelTrans============");
				swiper.cancleTrans();
			}
		}
	}

	/**
	 * Receives every SDK event for this screen. Connection events are forwarded as message codes
	 * to messageHandler; device info, card data and PIN-block callbacks form the payment chain;
	 * the rest only log to statusEdit.
	 */
	class SwiperCallback implements DCSwiperControllerListener {
		@Override
		public void onDeviceScanStopped() {
			Log.d(TAG, "onDeviceScanStopped....");
			// Clearing the flag makes the next scan-button press start a new scan instead of
			// stopping one.
			scanning = false;
			scanButton.setText(R.string.blue_scan);
			if (scanProgress.isShown()) {
				scanProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDeviceScanning() {
			Log.d(TAG, "onDeviceScanning....");
		}

		@Override
		public void onReturnCardInfo(Map<String, String> decodeData) {
			Log.d(TAG, "onReturnCardInfo....");
			statusEdit.setText(statusEdit.getText() + "\nonReturnCardInfo....");
			// ICCARDFLAG "01" is shown as an IC card and adds ICDATA and CRDSQN; any other value,
			// null included, is shown as a magnetic-stripe read with RANDOM.
			String swipeType = decodeData.get("ICCARDFLAG");
			if (swipeType != null && swipeType.equals("01")) {
				statusEdit.setText(statusEdit.getText() + "\n当前为IC卡");
				statusEdit.setText(statusEdit.getText() + "\nCardNumber: " + decodeData.get("CARDNUMBER"));
				statusEdit.setText(statusEdit.getText() + "\ntrack2length: " + decodeData.get("TRACK2LENGTH"));
				statusEdit.setText(statusEdit.getText() + "\ntrack2: " + decodeData.get("TRACK2"));
				statusEdit.setText(statusEdit.getText() + "\ntrack3length: " + decodeData.get("TRACK3LENGTH"));
				statusEdit.setText(statusEdit.getText() + "\ntrack3: " + decodeData.get("TRACK3"));
				statusEdit.setText(statusEdit.getText() + "\nneedpin: " + decodeData.get("NEEDPIN"));
				statusEdit.setText(statusEdit.getText() + "\nicdata: " + decodeData.get("ICDATA"));
				statusEdit.setText(statusEdit.getText() + "\nCRDSQN: " + decodeData.get("CRDSQN"));
				statusEdit.setText(statusEdit.getText() + "\nexpired: " + decodeData.get("EXPIRED"));
			} else {
				statusEdit.setText(statusEdit.getText() + "\n当前为磁条卡");
				statusEdit.setText(statusEdit.getText() + "\nCardNumber: " + decodeData.get("CARDNUMBER"));
				statusEdit.setText(statusEdit.getText() + "\ntrack2length: " + decodeData.get("TRACK2LENGTH"));
				statusEdit.setText(statusEdit.getText() + "\ntrack2: " + decodeData.get("TRACK2"));
				statusEdit.setText(statusEdit.getText() + "\ntrack3length: " + decodeData.get("TRACK3LENGTH"));
				statusEdit.setText(statusEdit.getText() + "\ntrack3: " + decodeData.get("TRACK3"));
				statusEdit.setText(statusEdit.getText() + "\nneedpin: " + decodeData.get("NEEDPIN"));
				statusEdit.setText(statusEdit.getText() + "\nexpired: " + decodeData.get("EXPIRED"));
				statusEdit.setText(statusEdit.getText() + "\nrandom: " + decodeData.get("RANDOM"));
				statusEdit.setText(statusEdit.getText() + "\n当前刷卡方式为:" + decodeData.get("ICCARDFLAG"));
			}
			statusEdit.setText(statusEdit.getText() + "\nonReturnCardInfo..end.");
			// Card fields are merged only after a KSN match created the store. The PIN-block
			// request below follows every card read regardless, with a timeout argument of 60, and
			// its result arrives in onReturnPinBlock.
			if (transactionData != null)
				transactionData.putAll(decodeData);
			swiper.getPinBlock(60);

		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "onTimeout....");
			statusEdit.setText(statusEdit.getText() + "\nonTimeout....");
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> cb_bluetoothDevices) {
			Log.d(TAG, "onDeviceListRefresh....");
			// The list is cleared and refilled rather than reassigned, then notifyDataSetChanged
			// tells deviceAdapter, built over this list in initViews, to redraw.
			devices.clear();
			Iterator localIterator = cb_bluetoothDevices.iterator();
			while (localIterator.hasNext()) {
				DcBleDevice bluetoothDevice = (DcBleDevice) localIterator.next();
				DCCharUtils.showLogE(TAG, "address::" + bluetoothDevice.getAddress());
				devices.add(bluetoothDevice);
			}
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDeviceConnected() {
			Log.d(TAG, "onDeviceConnected....");
			// Code 1001 lets messageHandler hide the progress overlay and show the device name;
			// device info is then requested, which drives onReturnDeviceInfo.
			if (messageHandler != null) {
				messageHandler.sendEmptyMessage(1001);
			}
			queryDeviceInfo();
		}

		@Override
		public void onDeviceConnectedFailed() {
			Log.d(TAG, "onDeviceConnectedFailed....");
			if (messageHandler != null) {
				// Code 1002 hides the connecting overlay and shows the failure toast.
				messageHandler.sendEmptyMessage(1002);
			}
		}

		@Override
		public void onDeviceDisconnected() {
			Log.d(TAG, "onDeviceDisconnected....");
			if (messageHandler != null) {
				// Code 1004 clears the shown device name and re-arms the Bluetooth prompt.
				messageHandler.sendEmptyMessage(1004);
			}
		}

		@Override
		public void onError(int arg0) {
			Log.d(TAG, "onError...." + String.valueOf(arg0));
			statusEdit.setText(statusEdit.getText() + "\nonError...." + String.valueOf(arg0));

		}

		@Override
		public void onNeedInsertICCard() {
			Log.d(TAG, "onNeedInsertICCard....");
			statusEdit.setText(statusEdit.getText() + "\nonNeedInsertICCard.....");
		}

		@Override
		public void onPressCancleKey() {
			Log.d(TAG, "onPressCancleKey....");
			statusEdit.setText(statusEdit.getText() + "\nonPressCancleKey");
		}

		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfo) {
			Log.d(TAG, "onReturnDeviceInfo....");
			statusEdit.setText(statusEdit.getText() + "\nonReturnDeviceInfo....");
			statusEdit.setText(statusEdit.getText() + "\n\tTERMINALSN: " + deviceInfo.get("TERMINALSN"));
			statusEdit.setText(statusEdit.getText() + "\n\tKSN: " + deviceInfo.get("KSN"));

			// In bind mode the KSN goes to BoundMobilePos and this screen finishes. Otherwise the
			// KSN must pass KsnUtils.matchKsn against the stored callback URL; on a mismatch the
			// chain stops here and no swipe is started.
			if (BindOper) {
				bindPosWithKsn(BindOper, deviceInfo);
			} else {
				if (KsnUtils.matchKsn(deviceInfo.get("KSN"),
						AppContext.instance.getCallbackUrl())/* 交易 */) {

					// A fresh store per accepted reader starts with the device info, so KSN later
					// reaches submitPaymentData.
					transactionData = new SwiperCardDataStore();
					transactionData.putAll(deviceInfo);

					// The terminal ID is loaded as the working key with the other two keys empty;
					// the swipe starts only if that import succeeds.
					String workingkey = AppContext.instance.getTerminalId();
					boolean result = swiper.importWorkingKey(workingkey, "", "");
					if (result) {
						swiper.setSwiperParameters(1, 2);
						OrderBean order = (OrderBean) getIntent().getSerializableExtra("orderInfo");
						// The amount comes from the orderInfo extra and falls back to 10.00 when
						// there is no order or amount; an order whose amount sum is 25.00 starts a
						// 25.00 swipe.
						String amount = order != null ? order.getAmountSum() : null;
						swiper.startSwiper(amount != null ? amount : "10.00", 60L);
					} else {
						Toast.makeText(DCTransSwiperDemoActivity.this.getBaseContext(), "预处理失败(工作密钥灌装失败)",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}

		@Override
		public void onReturnPinBlock(String pinblock) {
			Log.d(TAG, "onReturnPinBlock....");
			statusEdit.setText(statusEdit.getText() + "\npinBlock:" + pinblock);
			// Submission needs the store from a KSN match; a PIN block requested from the test
			// button without one is only displayed.
			if (transactionData != null) {
				transactionData.put("KEY_PINBLOCK", pinblock);
				submitPaymentData();
			}
		}

		@Override
		public void onWaitingForCardSwipe() {
			Log.d(TAG, "onWaitingForCardSwipe....");
			statusEdit.setText(statusEdit.getText() + "\nonWaitingForCardSwipe....");
		}

		@Override
		public void onWaitingForDevice() {
			Log.d(TAG, "onWaitingForDevice....");
			statusEdit.setText(statusEdit.getText() + "\nonWaitingForDevice....");
		}

		@Override
		public void onDetectedCard() {
			Log.d(TAG, "onDetectedCard....");
			statusEdit.setText(statusEdit.getText() + "\nonDetectedCard.....");
		}
	}

	/**
	 * Re-attaches this listener to the shared controller each time the screen returns, then starts
	 * a scan if Bluetooth is on and none is running. With no adapter it only reports; with
	 * Bluetooth off it prompts once per visible period.
	 */
	protected void onResume() {
		super.onResume();
		DCCharUtils.showLog(TAG, "onResume...");

		swiper = DCSwiper.getInstance(this.getApplication());
		swiper.setM_swiperControllerListener(swiperListener);

		if (bluetoothAdapter == null) {
			Toast.makeText(this.getApplicationContext(), "没有找到蓝牙设备", Toast.LENGTH_LONG).show();
			deviceNameView.setText("没有找到蓝牙设备");
		} else if (bluetoothAdapter.isEnabled()) {
			this.setProgressVisible(false);
			deviceNameView.setText("  ");

			if (!scanning) {
				this.scanning = true;
				this.scanButton.setText(R.string.blue_stop_scan);
				if (!scanProgress.isShown()) {
					scanProgress.setVisibility(View.VISIBLE);
				}
				// Scans with no filter argument and a timeout argument of 12; the end is reported
				// through onDeviceScanStopped.
				swiper.startScan(null, 12L);
			}
		} else if (!this.bluetoothPrompted) {
			bluetoothPrompted = true;
			DCCharUtils.showLogD(TAG, "请先打开蓝牙...");
			Toast.makeText(this.getApplicationContext(), "请先打开蓝牙", Toast.LENGTH_SHORT).show();
			// ACTION_REQUEST_DISCOVERABLE shows a system dialog that also turns Bluetooth on, and
			// 300 is the requested discoverable duration in seconds.
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause called.");
	}

	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop called.");
		// Clearing the flag lets the next onResume prompt again if Bluetooth is still off, and a
		// running scan is stopped so it does not continue while the screen is hidden.
		this.bluetoothPrompted = false;

		if (this.scanning) {
			this.scanning = false;
			scanButton.setText(R.string.blue_scan);
			if (scanProgress.isShown()) {
				scanProgress.setVisibility(View.GONE);
			}
			swiper.stopScan();
		}
	}

	/**
	 * Disconnects, stops scanning and resets the shared controller before dropping this screen's
	 * reference to it.
	 */
	public void onDestroy() {
		super.onDestroy();
		swiper.disconnectDevice();
		swiper.stopScan();
		Log.i(TAG, "onDestroy called.");
		swiper.resetSwiperController();
		swiper = null;
	}

	/**
	 * Taps are ignored while the connecting overlay is visible. R.id.next toggles a scan, clearing
	 * old results first; R.id.last returns the selected address as the devmac result, or an empty
	 * string when nothing was picked, and closes the screen.
	 */
	public void onClick(View paramView) {
		if (progressLayout.isShown()) {

		} else {
			switch (paramView.getId()) {
			case R.id.next:
				if (!scanning) {
					this.devices.clear();
					this.deviceAdapter.notifyDataSetChanged();
					scanning = true;
					scanButton.setText(R.string.blue_stop_scan);
					if (!scanProgress.isShown()) {
						scanProgress.setVisibility(View.VISIBLE);
					}
					swiper.startScan(null, 12L);
				} else {
					scanning = false;
					scanButton.setText(R.string.blue_scan);
					if (scanProgress.isShown()) {
						scanProgress.setVisibility(View.GONE);
					}
					swiper.stopScan();
				}
				break;
			case R.id.last:
				Intent localIntent = new Intent();
				if (selectedDevice != null) {
					localIntent.putExtra("devmac", selectedDevice.getAddress());
				} else {
					localIntent.putExtra("devmac", new String(""));
				}
				setResult(RESULT_OK, localIntent);
				finish();
				break;
			}
		}
	}

	/**
	 * The position indexes devices, the list deviceAdapter shows. The overlay blocks further taps
	 * until messageHandler hides it on a 1001 or 1002 message; the connect timeout argument here
	 * is 20.
	 */
	public void onItemClick(AdapterView<?> listView, View adapterView, int itemId, long viewId) {
		if (progressLayout.isShown()) {

		} else {
			this.setProgressVisible(true);
			selectedDevice = this.devices.get(itemId);
			swiper.connectDevice(selectedDevice.getAddress(), 20L);
		}
	}

	/**
	 * Created on the main thread, so its messages run there and may touch views. Codes: 1001
	 * connected, 1002 connect failed, 1003 not connected, 1004 disconnected.
	 */
	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1001:
				setProgressVisible(false);
				// The connect button connects the "devmac" reader, picked in no list here.
				deviceNameView.setText(selectedDevice != null ? selectedDevice.getDeviceName() : m_DevMac);
				Toast.makeText(DCTransSwiperDemoActivity.this.getBaseContext(), R.string.toast_connect_success,
						Toast.LENGTH_LONG).show();
				break;
			case 1002:
				setProgressVisible(false);
				Toast.makeText(DCTransSwiperDemoActivity.this.getBaseContext(), R.string.toast_connect_fail,
						Toast.LENGTH_LONG).show();
				break;
			case 1003:
				Toast.makeText(DCTransSwiperDemoActivity.this.getBaseContext(), R.string.toast_no_connected,
						Toast.LENGTH_LONG).show();
				break;
			case 1004:
				// Resetting the prompt flag lets onResume ask for Bluetooth again.
				bluetoothPrompted = false;
				deviceNameView.setText("  ");
				Toast.makeText(DCTransSwiperDemoActivity.this.getBaseContext(), R.string.toast_device_disconnect,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private final int timeoutSeconds = 60;

	/**
	 * Checks isShown before each change, so a repeated call leaves the visibility unchanged.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			if (!progressLayout.isShown()) {
				progressLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (progressLayout.isShown()) {
				progressLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Must run after setContentView. The default Bluetooth adapter is null on hardware without
	 * Bluetooth, which onResume reports, and the list adapter is built over devices so that
	 * refreshes show up.
	 */
	private void initViews() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		backButton = (Button) findViewById(R.id.last);
		scanButton = (Button) findViewById(R.id.next);
		titleView = (TextView) this.findViewById(R.id.title);

		scanProgress = (ProgressBar) findViewById(R.id.scan_progress);
		progressLayout = (RelativeLayout) findViewById(R.id.main_pro_linear);
		progressMessage = (TextView) this.findViewById(R.id.pro_mess);
		deviceListView = (ListView) findViewById(R.id.devicemanager_listv);
		serverIpEdit = (EditText) findViewById(R.id.devicemanager_IP);
		serverIpConfirmButton = (Button) findViewById(R.id.devicemanager_IP_sure_btn);

		backButton.setVisibility(View.VISIBLE);
		scanButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.app_name);
		scanProgress.setVisibility(View.GONE);
		backButton.setText(R.string.app_back);
		scanButton.setText(R.string.blue_scan);
		progressLayout.setVisibility(View.GONE);

		backButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		progressMessage.setText(R.string.toast_pro_connecting);
		deviceNameView = (TextView) this.findViewById(R.id.devicemanager_name);
		deviceNameView.setOnClickListener(this);
		deviceAdapter = new BleDeviceAdapter(this.devices, this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(this);

		this.serverIpEdit.setText(DcConstant.SERVER_IP);
		this.serverIpConfirmButton.setOnClickListener(this);
	}

	/**
	 * Only issues the request; the info arrives later through onReturnDeviceInfo, so the true
	 * result says nothing about success.
	 */
	public boolean queryDeviceInfo() {
		swiper.getDeviceInfo();
		return true;
	}

	/**
	 * Returns true after starting BoundMobilePos with the KSN as TRMMODNO and the fixed type P84
	 * and finishing this screen; returns false and does nothing when not binding.
	 */
	public boolean bindPosWithKsn(boolean BindOper, Map<String, String> deviceInfo) {
		if (BindOper) {
			String ksn = deviceInfo.get("KSN").toString();
			Intent intent = new Intent(this, BoundMobilePos.class);
			intent.putExtra("TRMMODNO", ksn);
			intent.putExtra("POSTYPE", "P84");
			startActivity(intent);
			finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs after the PIN block is stored and needs both the orderInfo extra and transactionData.
	 * It maps the card data into an EmvCardInfo on the order and copies selected fields into a
	 * CardPayData bundle. Only for the order type 账户充值 does it start UploadSignActivity with that
	 * bundle and finish.
	 */
	private void submitPaymentData() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("orderInfo")) {
			OrderBean orderBean = (OrderBean) intent.getSerializableExtra("orderInfo");
			if (orderBean != null && transactionData != null) {
				Map<String, String> copyData = transactionData.copyAll();
				String swipeType = copyData.get("ICCARDFLAG");
				String cardType = null;
				// ICCARDFLAG maps to the media type: "02" and "01" both give "02", "00" gives
				// "01", and any other value leaves it null so nothing is submitted. An IC read
				// reported as "01" is therefore sent as media type "02".
				if ("02".equals(swipeType))
					cardType = "02";
				else if ("01".equals(swipeType))
					cardType = "02";
				else if ("00".equals(swipeType))
					cardType = "01";

				if (cardType != null) {
					EmvCardInfo emvCardInfo = new EmvCardInfo();
					
					emvCardInfo.setTratyp("P84"); // 固定值
					emvCardInfo.setCardNo(copyData.get("CARDNUMBER"));
					emvCardInfo.setDcData("");
					emvCardInfo.setFinalData("");
					emvCardInfo.setAmount("");
					emvCardInfo.setIcNumber(copyData.get("CARDNUMBER"));
					emvCardInfo.setMediaType(cardType);
					emvCardInfo.setPayPwd(copyData.get("KEY_PINBLOCK"));
					emvCardInfo.setPeriod("");
					emvCardInfo.setPinkey("");
					emvCardInfo.setPinRandom("");
					String track3 = copyData.get("TRACK3");
					if (track3 == null) {
						track3 = "";
					}
					// The track field is the fixed prefix 0|24|0| followed by TRACK2 and TRACK3
					// joined directly; a missing TRACK3 adds nothing, so TRACK2 "T2" alone gives
					// "0|24|0|T2".
					emvCardInfo.setTrack("0|24|0|" + copyData.get("TRACK2") + track3);
					emvCardInfo.setEncBatch(copyData.get("ICDATA"));
					emvCardInfo.setEncTrackRandom(copyData.get("RANDOM"));
					emvCardInfo.setTrmmodno(copyData.get("KSN"));
					orderBean.setEmvCardInfo(emvCardInfo);

					Intent signIntent = new Intent();
					Bundle newbundle = new Bundle();
					newbundle.putString("tratyp", emvCardInfo.getTratyp());
					newbundle.putString("TXAMT", orderBean.getAmountSum());
					newbundle.putString("trmmodno", emvCardInfo.getTrmmodno());
					newbundle.putString("PERIOD", "");
					newbundle.putString("PAY_TYPE", emvCardInfo.getMediaType());
					newbundle.putString("ENCBATCH", emvCardInfo.getEncBatch());
					newbundle.putString("PAYPWD", emvCardInfo.getPayPwd());
					// The card number is sent empty under cardNo and travels under ICnumber
					// instead.
					newbundle.putString("cardNo", "");
					newbundle.putString("randomNum", emvCardInfo.getEncTrackRandom());
					newbundle.putString("encTrackData", emvCardInfo.getTrack());
					newbundle.putString("RATE_TYPE", orderBean.getRemark());
					newbundle.putString("DCdata", "");
					newbundle.putString("ICnumber", emvCardInfo.getIcNumber());
					signIntent.putExtra("CardPayData", newbundle);
					if ("账户充值".equals(orderBean.getOrderType())) {
						
						signIntent.setClass(this, UploadSignActivity.class);
						// The caller's value extra is passed on unchanged.
						signIntent.putExtra("value", getIntent().getStringExtra("value"));
						startActivity(signIntent);
						finish();
					}
				}
			}
		}
	}
}
