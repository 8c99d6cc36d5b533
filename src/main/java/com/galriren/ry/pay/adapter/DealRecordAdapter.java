/*
 * Fills deal_record_item rows from order maps with the product name, the amount prefixed with a
 * yuan sign, the order date, the order status name and the liquidation status name. getView
 * inflates a row only when none is recycled and keeps the five TextViews in a holder set as the
 * view tag. Every field is rewritten on each bind, and a minimum row height is set each time a row
 * is bound.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;

import java.util.List;
import java.util.Map;

public class DealRecordAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;

	public DealRecordAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		DealRecordViewHolder viewHolder;
		// A recycled row already carries its holder in the tag, so the five lookups run only for
		// new rows.
		if (convertView != null) {
			viewHolder = (DealRecordViewHolder) convertView.getTag();
		} else {
			viewHolder = new DealRecordViewHolder();
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.deal_record_item,
					null);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_deal_record_name);
			viewHolder.amount = (TextView) convertView
					.findViewById(R.id.tv_deal_record_amount);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.tv_deal_record_date);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.tv_deal_record_status);
			// In this layout, the liquidation status TextView has the generic id text1.
			viewHolder.liquidationStatus = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(viewHolder);
		}
		viewHolder.name.setText(StringUtil.toText(items.get(position).get(
				"PRDNAME")));
		String status = StringUtil.toText(items.get(position).get("ORDSTATUS"));
        // The fixed prefix is the fullwidth yuan sign, so an ORDAMT text of 12.50 shows as ￥12.50.
        // No number formatting is applied.
        viewHolder.amount.setText("￥" + StringUtil.toText(items.get(position).get("ORDAMT")));
		viewHolder.date.setText(StringUtil.toText(items.get(position).get("ORDERDATE")));

		// The displayed status is ORDSTATUSNAME, the readable name, not the ORDSTATUS code.
		viewHolder.status.setText(StringUtil.toText(items.get(position).get("ORDSTATUSNAME")));
		viewHolder.liquidationStatus.setText(StringUtil.toText(items.get(position).get("LIQSTATUENAME")));
		// setMinimumHeight takes pixels, so 50 is a raw pixel count and its physical size varies
		// with screen density.
		convertView.setMinimumHeight(50);
		return convertView;
	}

	class DealRecordViewHolder {
		TextView name;
		TextView amount;
		TextView date;
		TextView status;
		TextView liquidationStatus;
	}
}
