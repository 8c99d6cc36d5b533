/*
 * Fills rows of the deal_record_item layout from a list of result maps, caching the view lookups
 * in a ViewHolder stored as the row's tag. The views are used by id: tv_deal_record_name shows the
 * amount, tv_deal_record_amount the date, tv_deal_record_date the order number and text1 the
 * channel type. Each call rewrites every field, so reused rows carry nothing over.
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

public class DealResultAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;

	public DealResultAdapter(Context context, List<Map<String, Object>> items) {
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
	 * Being a non-static inner class, each holder also keeps a reference to its adapter.
	 */
	class ViewHolder{
		TextView amount;
		TextView date;
		TextView orderNo;
		TextView status;
		TextView channelType;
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
			viewHolder.amount = (TextView) convertView.findViewById(R.id.tv_deal_record_name);//金额
			viewHolder.date = (TextView) convertView.findViewById(R.id.tv_deal_record_amount);//日期
			viewHolder.orderNo = (TextView) convertView.findViewById(R.id.tv_deal_record_date);//订单号
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv_deal_record_status);//状态
			viewHolder.channelType = (TextView) convertView.findViewById(R.id.text1);//渠道
			
			// Storing the holder in the tag lets later calls that get this row as convertView skip
			// the lookups.
			convertView.setTag(viewHolder);
		}
		// 金额
		viewHolder.amount.setText(StringUtil.getString(items.get(position)
				.get("TXAMT")));
		// 日期
		String history = StringUtil.getString(items.get(position).get("ACTDAT"));
		viewHolder.date.setText(history);
		// 订单号
		viewHolder.orderNo.setText(StringUtil.getString(items.get(position).get("CASORDNO")));
		// 渠道
		viewHolder.channelType.setText(StringUtil.getString(items.get(position).get("CHTYPE")));
		// 状态
		String sts = StringUtil.getString(items.get(position).get("ORDSTATUS"));
		// Only the exact string "00" shows success; any other status string shows failure.
		if("00".equals(sts) ){
			viewHolder.status.setText("交易成功");
		}else{
			viewHolder.status.setText("交易失败");
		}
		// 设置最小高度
		convertView.setMinimumHeight(70);
		return convertView;
	}
}
