/*
 * Presents a choice list and returns the tapped row to the caller as an activity result. onCreate
 * fills one adapter with two fixed entries, then one "name\naddress" line per bonded Bluetooth
 * device, then one fixed last entry. The click listener relies on that order to tell which rows
 * carry an address. The result intent holds the address, which is empty for fixed rows, and the
 * tapped position under "index".
 */
package com.galriren.ry.pay.mobilepos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import java.util.Set;

public class DeviceListActivity extends Activity {
	public static String deviceAddressKey = "device_address";
	private ArrayAdapter<String> deviceListAdapter;
	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Preset to cancelled, so leaving with Back before any tap returns RESULT_CANCELED to the
		// caller.
		setResult(Activity.RESULT_CANCELED);
		deviceListAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView deviceListView = (ListView) findViewById(R.id.paired_devices);
		deviceListView.setAdapter(deviceListAdapter);
		deviceListView.setOnItemClickListener(itemClickListener);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();

		// Both branches put the fixed entries at positions 0 and 1 and as the last row, because
		// onItemClick finds the address rows by those positions.
		if (pairedDevices.size() > 0) {
			deviceListAdapter.add("R.string.audio");
			deviceListAdapter.add("R.string.serialport");
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				deviceListAdapter.add(device.getName() + "\n"
						+ device.getAddress());
			}
			deviceListAdapter.add("R.string.scan_bt_device");
		} else {
			deviceListAdapter.add("R.string.audio");
			deviceListAdapter.add("R.string.serialport");
			deviceListAdapter.add("R.string.scan_bt_device");
		}

	}
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2,
				long arg3) {
			bluetoothAdapter.cancelDiscovery();
			int deviceListCount = deviceListAdapter.getCount();
			String deviceInfo = ((TextView) v).getText().toString();
			// The first two entries and the last one carry no device address
			String address = "";
			if (arg2 < 2 || arg2 == deviceListCount - 1) {
			} else {
				// A Bluetooth address written as 00:11:22:33:44:55 is 17 characters long, so the
				// tail of "name\n00:11:22:33:44:55" is exactly the address.
				address = deviceInfo.substring(deviceInfo.length() - 17);
			}
			Intent intent = new Intent();
			intent.putExtra(deviceAddressKey, address);
			// Callers tell the fixed entries apart by this position, since their address extra is
			// empty.
			intent.putExtra("index", arg2);
			setResult(Activity.RESULT_OK, intent);
			finish();

		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
	}
}
