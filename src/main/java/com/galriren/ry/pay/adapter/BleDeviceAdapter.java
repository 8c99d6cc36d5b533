/*
 * Lists DcBleDevice objects by name and address in dc_devicemanager_list_adapter rows. getView
 * inflates a row and fills a holder when the offered view is null or carries no tag; otherwise it
 * takes the holder from the tag. In both cases it then writes the name and address of the device
 * at that position.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;

public class BleDeviceAdapter extends BaseAdapter {

	private BleDeviceViewHolder viewHolder;
	private List<DcBleDevice> devices;
	private Context context;

	public BleDeviceAdapter(List<DcBleDevice> devices, Context context) {
		this.devices = devices;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null device list counts as empty, so the list view asks for no rows before a list is
		// supplied.
		return devices == null ? 0 : devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null || convertView.getTag() == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.dc_devicemanager_list_adapter, null);
			viewHolder = new BleDeviceViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.devicemanager_list_adapter_name);
			viewHolder.addressView = (TextView) convertView.findViewById(R.id.devicemanager_list_adapter_address);
		} else {

			viewHolder = (BleDeviceViewHolder) convertView.getTag();
		}

		// Both values come straight from the device object with no conversion.
		viewHolder.nameView.setText(devices.get(position).getDeviceName());
		viewHolder.addressView.setText(devices.get(position).getAddress());

		return convertView;

	}

	class BleDeviceViewHolder {

		private TextView nameView, addressView;
	}

}
