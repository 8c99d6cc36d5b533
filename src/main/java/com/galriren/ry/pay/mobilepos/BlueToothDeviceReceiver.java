/*
 * Receives Bluetooth broadcasts, writes every extra to the log, and forwards device-found and
 * disconnect events to a Handler as messages 97 and 100. Connect events are only logged.
 */
package com.galriren.ry.pay.mobilepos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * 蓝牙广播接收器
 */
public class BlueToothDeviceReceiver extends BroadcastReceiver {
	/**
	 * Messages go out only while this is non-null.
	 */
	private Handler handler;
	private String logTag;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Bundle b = intent.getExtras();
		// Each extra goes to the debug log, with its key as the tag and its value as the text.
		Object[] lstName = b.keySet().toArray();
		for (int i = 0; i < lstName.length; i++) {
			String keyName = lstName[i].toString();
			Log.d(keyName, String.valueOf(b.get(keyName)));
		}
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (handler != null) {
				// Code 97 carries the found BluetoothDevice as the message object.
				handler.obtainMessage(97, device).sendToTarget();
			}
		}
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			Log.e(logTag, "收到连接蓝牙的广播");

		}
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			Log.e(logTag, "收到蓝牙连接断开的广播");
			if (handler != null) {
				// Code 100 carries no payload.
				handler.obtainMessage(100).sendToTarget();
			}

		}
	}

}
