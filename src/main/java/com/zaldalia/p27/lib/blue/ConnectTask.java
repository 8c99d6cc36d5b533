/*
 * Runnable that connects the manager's connector to one address unless the manager has been
 * stopped. It records the outcome on the shared BlueManager: the connected flag, connectedDevice
 * on success, and a listener callback with state 1 on success or 0 on failure.
 */
package com.zaldalia.p27.lib.blue;

import com.zaldalia.p27.lib.util.DCCharUtils;

class ConnectTask implements Runnable {
	final BlueManager manager;
	final String address;
	final long timeout;

	ConnectTask(BlueManager manager, String address,  long timeout) {
		this.manager = manager;
		this.address = address;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try {
			if(manager.stopped==false){

				DCCharUtils.showLogD("BlueManager", "20160201-1838");

				manager.connector.connect(address, BlueManager.CONNECT_UUID, timeout);
				if (manager.connector.isConnected()) {
					DCCharUtils.showLogD("BlueManager", "连接" + address + "成功2");
					manager.connected = true;
					manager.connectedDevice = manager.connector.getDevice();
					manager.listener.onConnectStateChanged(1, manager.connectedDevice);
				} else {
					manager.connected = false;
					DCCharUtils.showLogD("BlueManager", "连接" + address + "失败");
					// On failure connectedDevice is left untouched, so the callback carries
					// whatever device was stored before, possibly null.
					manager.listener.onConnectStateChanged(0, manager.connectedDevice);
				}

			}

		} catch (Exception e) {
			// Exceptions are printed and swallowed, so the listener gets no callback for them.
			e.printStackTrace();
		}

	}
}
