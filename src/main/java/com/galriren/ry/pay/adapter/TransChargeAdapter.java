/*
 * Binds order maps to trans_charge_item rows showing order number, an amount prefixed with ¥,
 * action date, order status name and audit status name. View lookups happen once per inflated row
 * and are kept in a ViewHolder set as the row's tag. Each later call only rewrites the five texts
 * and the minimum height.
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

public class TransChargeAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;

	public TransChargeAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they do not identify an order across list changes.
		return position;
	}

	class ViewHolder {
		TextView name;
		TextView balance;
		TextView date;
		TextView status;
		TextView auditStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			// 直接用tag获取ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.trans_charge_item, null);
			// 获取控件
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_trans_charge_name);
			viewHolder.balance = (TextView) convertView.findViewById(R.id.tv_trans_charge_balance);
			viewHolder.date = (TextView) convertView.findViewById(R.id.tv_trans_charge_date);
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv_trans_charge_status);
			viewHolder.auditStatus = (TextView) convertView.findViewById(R.id.tv_trans_charge_audit);
			
			convertView.setTag(viewHolder);
		}
		viewHolder.name.setText(StringUtil.getString(items.get(position).get("PRDORDNO")));
		// The ¥ sign is put in front of whatever text comes back, so an amount of 12.50 shows as
		// ¥12.50.
		viewHolder.balance.setText("¥"+StringUtil.getString(items.get(position).get("NETRECAMT")));// 金额
		viewHolder.date.setText(StringUtil.getString(items.get(position).get("ACTDAT")));// 时间
		
		viewHolder.status.setText(StringUtil.getString(items.get(position).get("ORDSTATUSNAME")));// 单据状态
		
		viewHolder.auditStatus.setText(StringUtil.getString(items.get(position).get("TAUDITSTATUSNAME")));// 审核状态
		// 设置最小高度
		convertView.setMinimumHeight(70);
		return convertView;
	}
}
