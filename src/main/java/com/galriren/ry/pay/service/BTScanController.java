/*
 * Process-wide singleton that runs Bluetooth discovery and passes its results to registered
 * listeners. register installs one receiver for device-found and discovery-finished broadcasts.
 * startScan switches the adapter on when needed and starts discovery, and the receiver forwards
 * each event to every listener in the set. register must come before startScan for events to
 * arrive, and unregister needs the context the receiver was registered with. Bond removal is
 * separate and calls a removeBond method on each device through reflection.
 */
package com.galriren.ry.pay.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BTScanController {
	
	public interface BTScanListener {
		void onDeviceFound(BluetoothDevice bt);
		void onDiscoveryFinished();
	}

	private static BTScanController INSTANCE = new BTScanController();
	
	/**
	 * Makes register and unregister idempotent; a second register does nothing, so a different
	 * context passed later is ignored.
	 */
	private boolean registered = false;
	
	private ScanReceiver receiver = new ScanReceiver();
		
	/**
	 * A HashSet, so adding the same listener twice keeps one entry, which is notified once per
	 * event.
	 */
	Set<BTScanListener> listeners = new HashSet<BTScanListener>();
	
	
	private BTScanController(){
		
	}
	
	public static BTScanController getInstance(){
		return INSTANCE;
	}
	
	public void startScan(){
		// With no Bluetooth adapter, both scan methods do nothing.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		//判断蓝牙设备是否可用
		if(adapter != null){
			//如果蓝牙设备不可用则打开
			if(!adapter.isEnabled()){
				adapter.enable();
			}
			adapter.startDiscovery();		
		}		
	}
	
	public void stopScan(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		//判断蓝牙设备是否正进行搜索
		if(adapter != null && adapter.isDiscovering()){
			adapter.cancelDiscovery();
		}		
	}
	
	public synchronized BTScanController addListener(BTScanListener listener){
		if(listener != null){
			listeners.add(listener);
		}
		return this;
	}
	
	public synchronized BTScanController removeListener(BTScanListener listener){
		if(listener != null){
			listeners.remove(listener);
		}
		return this;
	}
	
	/**
	 * Each bonded device goes through removeBond; a failure on one is printed and the loop moves
	 * on.
	 */
	public void removeAllBonds(){
		BluetoothAdapter adapter = BluetoothAdapter
				.getDefaultAdapter();
		if (adapter != null) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				removeBond(device);
			}
		}		
	}
	
	public void removeBond(BluetoothDevice device){
		try {
			// removeBond is looked up at run time as a public no-argument method; if lookup or
			// invocation throws, the exception is printed and swallowed, so callers get no sign of
			// failure.
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public BTScanController register(Context context){
		if(!registered){
			registered = true;
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);  
	        // The same receiver is registered under two filters; the single unregisterReceiver
	        // call in unregister removes both.
	        context.registerReceiver(receiver, filter);  
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        context.registerReceiver(receiver,filter);
		}
		
		return this;
	}
	
	public BTScanController unregister(Context context){
		if(registered){
			context.unregisterReceiver(receiver);
			registered = false;
		}
		return this;
	}

	
	
	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only these two actions are matched, so other broadcasts reaching this receiver are
			// ignored.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("蓝牙设备发现："+device.getName()+" / "+device.getAddress()+" /"+device.getBondState()+"/"+(device.getBondState()== BluetoothDevice.BOND_BONDED));
				//蓝牙分发
				if (listeners != null) {
					for (BTScanListener listener : listeners) {
						if (listener != null) {
							listener.onDeviceFound(device);
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				System.out.println("蓝牙搜索完成---");
				if (listeners != null) {
					for (BTScanListener listener : listeners) {
						if (listener != null) {
							listener.onDiscoveryFinished();
						}
					}
				}
			}
		}

	}

}
