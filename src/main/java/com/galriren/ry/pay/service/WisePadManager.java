/*
 * Holds the app's single card reader controller, together with the listener set and connected flag
 * it reports through. The controller is created once, on the first getInstance call, with a
 * WisePadListenerDispatcher over this manager's own listener set. addListener and removeListener
 * therefore decide which listeners receive the reader's callbacks. The dispatcher keeps the
 * connected flag current, and isConnected combines that flag with the saved reader address.
 */
package com.galriren.ry.pay.service;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.pay.net.AppContext;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WisePadManager {
	private static final String[] devicePrefixes = new String[] { "M188", "M368", "M380", "M361", "M198" };
	private Set<WisePadControllerListener> listeners = new HashSet<WisePadControllerListener>();
	private AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Field initializers run in declaration order, so listeners already exists when the dispatcher
	 * is built here. Moving this line above it would pass the dispatcher null. AppContext.instance
	 * is read at this moment, so it must be set before the first getInstance call.
	 */
	private WisePadController controller = WisePadController.getInstance(
					AppContext.instance, new WisePadListenerDispatcher(listeners));

	private WisePadManager() {
	}

	public static WisePadManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The holder class is loaded, and the manager built, only on the first getInstance call. Class
	 * initialization makes that creation happen once, even when several threads call getInstance.
	 */
	private static class InstanceHolder {
		public static final WisePadManager INSTANCE = new WisePadManager();
	}
	
	public WisePadController getController() {
		return controller;
	}

	/**
	 * 判断设备是否已连接.
	 * 
	 * @return 已连接,返回true;否则返回false
	 */
	public boolean isConnected() {
		String address = PreferenceCache.getBbposMac(AppContext.instance);
		// Both conditions must hold. A true flag with a missing or empty saved address still
		// returns false.
		return this.connected.get() && address != null && address.length() > 0;
	}

	public WisePadManager setConnected(boolean connected) {
		this.connected.set(connected);
		return this;
	}

	public synchronized void addListener(WisePadControllerListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public synchronized void removeListener(WisePadControllerListener listener) {	
		listeners.remove(listener);
	}

	/**
	 * 释放资源.
	 */
	public synchronized void release() {
		// release clears the listeners, disconnects and resets the flag, but keeps the same
		// controller and set. The manager can be used again afterwards by adding listeners back.
		if (listeners != null)
			listeners.clear();
		if (controller != null)
			controller.disconnect();
		
		if (this.connected != null)
			this.connected.set(false);
	}

	/**
	 * Determines whether supported device.
	 * 
	 * @param device
	 *            设备对象
	 * @return if supported device return true; otherwise return false.
	 */
	public boolean isSupportedDevice(BluetoothDevice device) {
		boolean isSupported = false;
		// The device must be non-null, and a null name returns false. For example, a device named
		// M368-0001 matches the second prefix, so the method returns true.
		String deviceName = device.getName();
		if (deviceName != null) {
			for (String padName : WisePadManager.devicePrefixes) {
				if (deviceName.startsWith(padName)) {
					isSupported = true;
					break;
				}
			}
		}

		return isSupported;
	}
 
}
