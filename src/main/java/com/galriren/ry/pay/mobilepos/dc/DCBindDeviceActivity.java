/*
 * Lets the user scan for Bluetooth card-reader devices through the shared DCSwiper instance, pick
 * one from a list, connect to it, and return its address to the caller as the "devmac" result.
 * onCreate wires the views, and onResume fetches the swiper, registers swiperListener and starts a
 * scan when Bluetooth is enabled. The listener fills the shared devices list on refresh and
 * forwards connection outcomes to handler, which updates the UI. The isScanning flag is shared by
 * onResume, onStop, the scan button and the scan-stopped callback. While the connecting overlay
 * mainProLinear is visible, clicks, list taps and the back key are ignored.
 */
package com.galriren.ry.pay.mobilepos.dc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BleDeviceAdapter;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.DCSwiper;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.zaldalia.p27.lib.inter.IDCSwiper;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DcConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DCBindDeviceActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "DeviceManagerActivity";
	/* 返回上一画面按钮 */
	private Button lastBtn;
	/* 启动设备扫描按钮 */
	private Button nextBtn;
	/* Activity的标题 */
	private TextView title;
	/* 设备搜索进度条 */
	private ProgressBar nextPro;
	/* 连接进度提示 */
	private RelativeLayout mainProLinear;
	/* 进程提示 */
	private TextView proMess;
	/* 已连接设备名称 */
	private TextView deviceNameText;
	/* 设备列表 */
	private ListView supermarketDeviceSet;
	/* 显示已找到的设备 */
	private List<DcBleDevice> devices = new ArrayList<DcBleDevice>();
	
	/* 设备列表适配 */
	private BleDeviceAdapter deviceAdapter;
	/* 设备是否正在搜索 */
	private boolean isScanning = false;
	/* 蓝牙开关控制 */
	private boolean isOPenBlue = false;
	/* 输入服务器IP */
	private EditText deviceManager_server;
	private Button deviceManager_server_btn;
	/**
	 * Set when a list row is tapped, before the connection result arrives; it is not cleared on
	 * failure or disconnect, so the returned address is always that of the last tapped device.
	 */
	private DcBleDevice mBleDeviceToConnected;
	/* 蓝牙适配器 */
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Null until onResume assigns it; onClick, onItemClick and onStop dereference it and rely on
	 * Android running onResume before them.
	 */
	private IDCSwiper mBluetoothSwiper = null;

	/**
	 * Most callbacks only log; the scan callbacks change views directly, while connect, fail and
	 * disconnect post message codes to handler.
	 */
	private DCSwiperControllerListener swiperListener = new DCSwiperControllerListener() {

		@Override
		public void onWaitingForDevice() {
			Log.d(TAG, "onWaitingForDevice....");
		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "onTimeout....");
		}

		@Override
		public void onReturnPinBlock(String pinBlock) {
		}

		@Override
		public void onReturnDeviceInfo(Map<String, String> info) {
			Log.d(TAG, "onReturnDeviceInfo....");
		}

		@Override
		public void onReturnCardInfo(Map<String, String> info) {
			Log.d(TAG, "onReturnCardInfo....");
		}

		@Override
		public void onPressCancleKey() {
		}

		@Override
		public void onNeedInsertICCard() {
			Log.d(TAG, "onNeedInsertICCard....");
		}

		@Override
		public void onError(int error) {
			Log.d(TAG, "onError....");
		}

		@Override
		public void onDeviceScanning() {
			Log.d(TAG, "onDeviceScanning....");
		}

		@Override
		public void onDeviceScanStopped() {
			Log.d(TAG, "onDeviceScanStopped....");
			// Resets the same state as the stop button, so the button reads "scan" again when the
			// library ends a scan by itself.
			isScanning = false;
			nextBtn.setText(R.string.blue_scan);
			if (nextPro.isShown()) {
				nextPro.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> btDevList) {
			Log.d(TAG, "onDeviceListRefresh....");
			// Replaces the whole list with the library's current list instead of appending;
			// deviceAdapter wraps this same list object, so notifying it is enough to redraw.
			devices.clear();
			for (DcBleDevice b : btDevList) {
				DCCharUtils.showLogE(TAG, "address::" + b.getAddress());
				devices.add(b);
			}
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDeviceDisconnected() {
			Log.d(TAG, "onDeviceDisconnected....");
			if (handler != null) {
				handler.sendEmptyMessage(1004);
			}
		}

		@Override
		public void onDeviceConnectedFailed() {
			Log.d(TAG, "onDeviceConnectedFailed....");
			if (handler != null) {
				handler.sendEmptyMessage(1002);
			}
		}

		@Override
		public void onDeviceConnected() {
			Log.d(TAG, "onDeviceConnected....");
			if (handler != null) {
				handler.sendEmptyMessage(1001);
			}
		}

		@Override
		public void onDetectedCard() {
			Log.d(TAG, "onDetectedCard....");
		}

		@Override
		public void onWaitingForCardSwipe() {
			Log.d(TAG, "onWaitingForCardSwipe....");
		}
	};

	/**
	 * A Handler built with the no-argument constructor uses the Looper of the creating thread, the
	 * main thread for an activity, so handleMessage runs on the UI thread.
	 */
	@SuppressLint({ "HandlerLeak" })
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				// 连接成功
				setProgressVisible(false);
				// mBleDeviceToConnected is non-null here because onItemClick sets it before
				// calling connectDevice.
				deviceNameText.setText(mBleDeviceToConnected
						.getDeviceName());
				Toast.makeText(getBaseContext(), R.string.toast_connect_success,
						Toast.LENGTH_LONG).show();
				break;
			case 1002:
				// 连接失败
				setProgressVisible(false);
				Toast toast2 = Toast.makeText(getBaseContext(),
						R.string.toast_connect_fail, Toast.LENGTH_LONG);
				toast2.show();
				break;
			case 1003:
				Toast toast3 = Toast.makeText(getBaseContext(),
						R.string.toast_no_connected, Toast.LENGTH_LONG);
				toast3.show();

				break;
			case 1004:
				// 设备断开
				isOPenBlue = false;
				deviceNameText.setText("  ");
				Toast toast4 = Toast.makeText(getBaseContext(),
						R.string.toast_device_disconnect, Toast.LENGTH_LONG);
				toast4.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dc_bind_device_activity);
		// 获取蓝牙Adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bindViews();
		setupViews();

	}

	private void bindViews() {
		lastBtn = (Button) findViewById(R.id.last);
		nextBtn = (Button) findViewById(R.id.next);
		title = (TextView) findViewById(R.id.title);
		nextPro = (ProgressBar) findViewById(R.id.scan_progress);
		mainProLinear = (RelativeLayout) findViewById(R.id.main_pro_linear);
		proMess = (TextView) findViewById(R.id.pro_mess);

		supermarketDeviceSet = (ListView) findViewById(R.id.devicemanager_listv);

		deviceManager_server = (EditText) findViewById(R.id.devicemanager_IP);
		deviceManager_server_btn = (Button) findViewById(R.id.devicemanager_IP_sure_btn);
	}

	private void setupViews() {
		lastBtn.setVisibility(View.VISIBLE);
		nextBtn.setVisibility(View.VISIBLE);
		title.setText(R.string.app_name);
		nextPro.setVisibility(View.GONE);

		lastBtn.setText(R.string.app_back);
		nextBtn.setText(R.string.blue_scan);

		mainProLinear.setVisibility(View.GONE);
		lastBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

		proMess.setText(R.string.toast_pro_connecting);

		// Bound here rather than in bindViews; it still precedes every use because onCreate runs
		// before onResume.
		deviceNameText = (TextView) findViewById(R.id.devicemanager_name);

		deviceNameText.setOnClickListener(this);
		// The adapter holds the same devices list that the listener and the scan button clear and
		// refill.
		deviceAdapter = new BleDeviceAdapter(devices, this);

		supermarketDeviceSet.setAdapter(deviceAdapter);
		supermarketDeviceSet.setOnItemClickListener(this);

		deviceManager_server.setText(DcConstant.SERVER_IP);
		deviceManager_server_btn.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		DCCharUtils.showLog(TAG, "onResume...");
		// 获取刷卡器实例
		mBluetoothSwiper = DCSwiper
				.getInstance(DCBindDeviceActivity.this.getApplication());
		mBluetoothSwiper.setM_swiperControllerListener(swiperListener);

		if (mBluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), "没有找到蓝牙设备",
					Toast.LENGTH_LONG).show();
			deviceNameText.setText("没有找到蓝牙设备");
		} else if (mBluetoothAdapter.isEnabled()) {// 如果找到设备，并且这部设备的蓝牙是支持并开机
			setProgressVisible(false);
			deviceNameText.setText("  ");
			// The guard prevents a second startScan while a scan is flagged as running; onStop
			// clears the flag, so coming back after a stop starts a fresh scan.
			if (!isScanning) {
				isScanning = true;
				nextBtn.setText(R.string.blue_stop_scan);
				if (!nextPro.isShown()) {
					nextPro.setVisibility(View.VISIBLE);
				}

				mBluetoothSwiper.startScan(null, 12);

			}
		} else if (!isOPenBlue) {
			isOPenBlue = true;
			DCCharUtils.showLogD(TAG, "请先打开蓝牙...");
			Toast.makeText(getApplicationContext(), "请先打开蓝牙",
					Toast.LENGTH_SHORT).show();
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		DCCharUtils.showLog(TAG, "onPause...");

	}

	@Override
	protected void onStop() {
		super.onStop();
		DCCharUtils.showLog(TAG, "onStop...");
		// Stops any running scan when the screen is hidden, keeping isScanning, the button text
		// and the spinner in step.
		isOPenBlue = false;
		if (isScanning) {
			isScanning = false;
			nextBtn.setText(R.string.blue_scan);
			if (nextPro.isShown()) {
				nextPro.setVisibility(View.GONE);
			}

			mBluetoothSwiper.stopScan();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DCCharUtils.showLog(TAG, "onDestroy...");
	}

	/**
	 * 显示隐藏进度条
	 */
	private void setProgressVisible(boolean b) {
		// Visibility changes only when the current state differs; isShown is false if the view or
		// any parent is hidden.
		if (b == true) {
			if (!mainProLinear.isShown()) {
				mainProLinear.setVisibility(View.VISIBLE);
			}
		} else {
			if (mainProLinear.isShown()) {
				mainProLinear.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The overlay doubles as a busy lock, so buttons do nothing while a connection attempt is
		// pending.
		if (!mainProLinear.isShown()) {
			switch (v.getId()) {

			case R.id.next:
				if (!isScanning) {
					// Old results are cleared before a new scan so the list shows only devices
					// found this time.
					devices.clear();
					deviceAdapter.notifyDataSetChanged();
					isScanning = true;
					nextBtn.setText(R.string.blue_stop_scan);
					if (!nextPro.isShown()) {
						nextPro.setVisibility(View.VISIBLE);
					}

					mBluetoothSwiper.startScan(null, 12);

				} else {
					isScanning = false;
					nextBtn.setText(R.string.blue_scan);
					if (nextPro.isShown()) {
						nextPro.setVisibility(View.GONE);
					}

					mBluetoothSwiper.stopScan();
				}
				break;

			case R.id.last:

				// With no row ever tapped, "devmac" is an empty string; the result code is
				// RESULT_OK either way.
				Intent resultIntent = new Intent();
				if (mBleDeviceToConnected != null) {
					resultIntent.putExtra("devmac",
							mBleDeviceToConnected.getAddress());
				} else {
					resultIntent.putExtra("devmac", new String(""));
				}
				DCBindDeviceActivity.this.setResult(RESULT_OK, resultIntent);
				DCBindDeviceActivity.this.finish();
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rejects a second tap while a connection is pending, because the overlay is shown before
		// connectDevice is called.
		if (!mainProLinear.isShown()) {
			setProgressVisible(true);
			// The position indexes devices directly, since the adapter was built on this list.
			mBleDeviceToConnected = devices.get(position);
			mBluetoothSwiper.connectDevice(
					mBleDeviceToConnected.getAddress(), 20);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press event is handled; key repeats from holding the button go straight
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (mainProLinear.isShown()) {
				// Consuming the key keeps the user on this screen while a connection is in
				// progress.
				return true;
			} else {
				Intent resultIntent = new Intent();
				if (mBleDeviceToConnected != null) {
					resultIntent.putExtra("devmac",
							mBleDeviceToConnected.getAddress());
				} else {
					resultIntent.putExtra("devmac", "");
				}
				DCBindDeviceActivity.this.setResult(RESULT_OK, resultIntent);
			}
		}
		// After the result is set, the default back handling finishes the activity, which delivers
		// that result to the caller.
		return super.onKeyDown(keyCode, event);
	}

}
