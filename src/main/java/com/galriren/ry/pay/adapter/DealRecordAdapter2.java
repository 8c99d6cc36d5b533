/*
 * Binds each map in a caller-supplied list to one deal_record_item row of a list view, reusing
 * recycled rows through a ViewHolder kept in the row's tag. getView looks up the five views only
 * when it inflates a new row. On every call it rewrites all their texts from the map at that
 * position, so nothing from an earlier position stays on a reused row.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;

import java.util.List;
import java.util.Map;

public class DealRecordAdapter2 extends BaseAdapter {	
	private Context context;
	/**
	 * Stored as passed, not copied; getCount, getItem and getView all read this same list, and
	 * positions are its indexes.
	 */
	private List<Map<String, Object>> items;

	public DealRecordAdapter2(Context context, List<Map<String, Object>> items) {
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

	/**
	 * The id is just the position, so a row's id changes if the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}
	static class ViewHolder{
		TextView amount;
		TextView name;
		TextView date;
		TextView status;
		TextView product;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView != null){
			// 直接用tag获取ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		}else{
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.deal_record_item, null);
			// 获取控件
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_deal_record_name);
			viewHolder.amount = (TextView) convertView
					.findViewById(R.id.tv_deal_record_amount);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.tv_deal_record_date);
			viewHolder.status = (TextView) convertView.
					findViewById(R.id.tv_deal_record_status);
			viewHolder.product = (TextView) convertView.findViewById(R.id.tv_deal_record_pro);
			
			// The tag is what lets the convertView branch above get these references back without
			// calling findViewById again.
			convertView.setTag(viewHolder);
		}
		// 设置显示内容--日期
		viewHolder.name.setText(StringUtil.getString(items.get(position).get("ADATE")));
		// The ADATE value goes into the name view; its grey color and 13sp size are set on every
		// call, so a reused row always gets the same style.
		viewHolder.name.setTextColor(Color.GRAY);
		viewHolder.name.setTextSize(13);
		
		// 金额
		viewHolder.amount.setText("￥"
				+ StringUtil.getString(items.get(position)
						.get("TXAMT")));
		viewHolder.amount.setTextColor(Color.RED);
		// 业务单号
		String majorNo = StringUtil.getString(items.get(position).get("MAJORNO"));
		// Numbers longer than 17 characters are cut to their first 17 plus "...": a 20-character
		// number shows 17 characters then the ellipsis, while one of exactly 17 stays whole.
		if(majorNo.length() > 17){
			majorNo = majorNo.substring(0, 17) + "...";
		}
		viewHolder.date.setText(majorNo);
		// 产品名称
		viewHolder.product.setText(StringUtil.getString(items.get(position).get("PRDNAME")));
		viewHolder.product.setVisibility(View.VISIBLE);
		viewHolder.date.setTextColor(Color.BLACK);
		viewHolder.date.setTextSize(16);
		// 状态
		viewHolder.status.setText(StringUtil.getString(items
				.get(position).get("ORDSTATUSNAME")));
		// 设置最小高度
		convertView.setMinimumHeight(70);
		return convertView;
	}
}
