/*
 * Turns Bluetooth system broadcasts into updates on a shared BlueManager. A discovered device that
 * passes the manager's UUID filter, name check and address-prefix check is appended to
 * manager.deviceList and reported to manager.listener with state 1. An ACL disconnect while the
 * manager is connected clears manager.connected and reports state 2. Bond, scan-mode,
 * adapter-state and pairing broadcasts are only logged.
 */
package com.zaldalia.p27.lib.blue;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;

import java.util.Iterator;

class BlueReceiver extends BroadcastReceiver {
	final BlueManager manager;
	/**
	 * Overwritten by each FOUND or ACL_DISCONNECTED intent; it only holds the device of the latest
	 * such broadcast.
	 */
	private BluetoothDevice foundDevice;

	BlueReceiver(BlueManager blueManager) {
		this.manager = blueManager;
	}

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		String str1 = intent.getAction();

		DCCharUtils.showLogE("wade",str1);
		if ("android.bluetooth.device.action.FOUND".equals(str1)) {

			foundDevice = (BluetoothDevice) intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			// Devices the manager already knows by address are ignored, so repeated discovery
			// broadcasts for one device add it at most once.
			if (!manager.containsDevice(foundDevice.getAddress())) {
				DCCharUtils.showLogD("BlueManager", "搜寻到>>>Name::"
						+ foundDevice.getName() + ">>>Address::getAddress::"
						+ foundDevice.getAddress());
				boolean fFilterMatch = true;
				// With no filter set, every device passes. With a filter, a device reporting no
				// service UUIDs is dropped outright. Otherwise it passes only if at least one of
				// its UUIDs equals some filter entry, ignoring case.
				if (manager.filterUuids != null) {
					ParcelUuid[] uuids = foundDevice.getUuids();
					if (uuids == null) {
						return;
					}
					for (int i = 0; i < uuids.length; i++) {
						DCCharUtils.showLogD("BlueManager", "i::" + i
								+ ">>>Uuid::" + uuids[i]);
					}
					fFilterMatch = false;
					for (int i = 0; i < uuids.length; i++) {
						String srvUuidStr = uuids[i].toString();
						Iterator<String> filterUuidIterator = manager.filterUuids.iterator();
						while (filterUuidIterator.hasNext()) {
							if (srvUuidStr.equalsIgnoreCase((String) filterUuidIterator
									.next())) {
								fFilterMatch = true;
								break;
							}
						}
						if (fFilterMatch) {
							break;
						}
					}
				}
				DCCharUtils.showLogD("BlueManager", "fFilterMatch::"
						+ fFilterMatch);
				if (fFilterMatch && !manager.containsDevice(foundDevice.getAddress())) {

					DCCharUtils
							.showLogD("BlueManager", "onDeviceDiscovered. ..");

					String deviceName = foundDevice.getName();
					if (deviceName == null) {
						DCCharUtils.showLogE("BlueManager",
								"设备名称为空...地址::"
										+ foundDevice.getAddress());
						// A nameless device is named after its address with the colons removed, so
						// the supported-name check below still has a string to test.
						deviceName = foundDevice.getAddress();
						deviceName = deviceName.replace(":", "");
						DCCharUtils.showLogD("BlueManager", "获得设备名称::"
								+ deviceName);
					}
					// The device is listed only when it passes isSupportedName and the first two
					// characters of its address are "27" or "84"; otherwise it is silently
					// skipped.
					String add2 = foundDevice.getAddress().substring(0, 2);

						DcBleDevice dcBleDevice = new DcBleDevice(
								deviceName, foundDevice.getAddress(), "");

						if (manager.isSupportedName(dcBleDevice.getDeviceName())) {

							if ("27".equals(add2) || "84".equals(add2))

							{
								manager.deviceList.add(dcBleDevice);
								manager.listener.onScanStateChanged(1, dcBleDevice);
							}

						}

				}
			}
		} else if ("android.bluetooth.device.action.ACL_DISCONNECTED"
				.equals(str1)) {

			foundDevice = (BluetoothDevice) intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			// The disconnecting device is matched by address prefix only, not against
			// manager.connectedDevice. State 2 is reported only while the manager has a connected
			// device and its connected flag is set.
			String add2 = foundDevice.getAddress().substring(0, 2);
			DCCharUtils.showLogD("BlueManager", "蓝牙连接断开:" + add2);
			if (manager.connectedDevice != null && manager.connected) {
				if ("27".equals(add2) || "84".equals(add2)) {

					manager.connected=false;
					manager.listener.onConnectStateChanged(2, manager.connectedDevice);
				}
			}

		} else {
			if ("android.bluetooth.device.action.BOND_STATE_CHANGED"
					.equals(str1)) {
				DCCharUtils.showLogD("BlueManager", "ACTION_BOND_STATE_CHANGED。。。");
			} else {
				if ("android.bluetooth.adapter.action.SCAN_MODE_CHANGED"
						.equals(str1)) {
					DCCharUtils.showLogD("BlueManager", "ACTION_SCAN_MODE_CHANGED");

				} else if ("android.bluetooth.adapter.action.STATE_CHANGED"
						.equals(str1)) {

					// A missing state extra reads as 0.
					int i = intent.getIntExtra(
							"android.bluetooth.adapter.extra.STATE", 0);
					DCCharUtils.showLogD("BlueManager", "ACTION_STATE_CHANGED>>>bleState::" + i);
				} else if ("android.bluetooth.device.action.PAIRING_REQUEST"
						.equals(str1)) {
					DCCharUtils.showLogD("BlueManager", "PAIRING_REQUEST...");
				}
			}
		}
	}
}
