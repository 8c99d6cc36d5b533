/*
 * Shows transaction records in trans_record_item rows: transaction number, order time, amount and
 * status name, with rows reused through a ViewHolder in the tag. The amount is written first and
 * then blanked unless the order status code is exactly "02". Only rows in that status show an
 * amount.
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

public class TransRecordAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept as passed; getView calls get(position) again for each field it reads.
	 */
	private List<Map<String, Object>> items;

	/**
	 * 
	 * @Description: <构造方法>
	 */
	public TransRecordAdapter(Context context, List<Map<String, Object>> items) {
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
		return position;
	}

	/**
	 * 
	 * @ClassName: <ViewHolder>
	 * @Description: 定义类，以减少findViewById的次数
	 */
	class ViewHolder {
		TextView date;
		TextView status;
		TextView recordNo;
		TextView balance;
	}

	/**
	 * ORDBALANCE may be absent from an item; it is passed to StringUtil.getString like the
	 * other fields.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			// 直接用tag获取ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.trans_record_item, null);
			// 获取控件
			viewHolder.recordNo = (TextView) convertView.findViewById(R.id.tv_trans_record_no);
			viewHolder.date = (TextView) convertView.findViewById(R.id.tv_trans_record_date);
			viewHolder.balance = (TextView) convertView.findViewById(R.id.tv_trans_record_balance);
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv_trans_record_status);
			convertView.setTag(viewHolder);
		}
		// 设置显示流水详细内容--业务流水号
		viewHolder.recordNo.setText(StringUtil.getString(items.get(position).get("TRSORDNO")));
		// 设置显示流水详细内容--日期
		viewHolder.date.setText(StringUtil.getString(items.get(position).get("ORDTIME")));
		// 金额
		viewHolder.balance.setText("¥"+StringUtil.getString(items.get(position).get("ORDBALANCE")));
		// 状态
		viewHolder.status.setText(StringUtil.getString(items.get(position).get("ORDSTATUSNAME")));
		// 状态不是"02"时不显示金额
		if (!"02".equals(StringUtil.getString(items.get(position).get("ORDSTATUS")))) {
			viewHolder.balance.setText("");
		}
		// 设置最小高度
		convertView.setMinimumHeight(70);
		return convertView;
	}
}
