/*
 * Shows one profit record per shou_yi_item row from a list of maps, reusing rows through a
 * ViewHolder in the view tag. getView reformats PROFITDATE from compact year-month-day digits to a
 * hyphenated form. It then copies the balance, fee rate and profit amount across as text.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IncomeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stored as passed, not copied; every method indexes into this list, so rows show the caller's
	 * later changes the next time they are bound.
	 */
	private List<Map<String, Object>> items;

	public IncomeAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shou_yi_item, null);
			viewHolder.date = (TextView) convertView.findViewById(R.id.tv1);
			viewHolder.balance = (TextView) convertView.findViewById(R.id.tv2);
			viewHolder.feeRate = (TextView) convertView.findViewById(R.id.tv3);
			viewHolder.profit = (TextView) convertView.findViewById(R.id.tv4);
			// 将viewHolder设定到tag中
			convertView.setTag(viewHolder);
		}
		Map<String, Object> currItem = items.get(position);
		String strDate = StringUtil.getString(currItem.get("PROFITDATE"));
		Date date;
		// The date is formatted inside the try. If it does not parse, the raw value is shown
		// instead; the other three fields are set either way.
		try {
			// yyyyMMdd reads the eight digits into a Date, and yyyy-MM-dd prints the same day with
			// hyphens between year, month and day.
			date = new SimpleDateFormat("yyyyMMdd").parse(strDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			viewHolder.date.setText(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		} catch (ParseException e) {
			viewHolder.date.setText(strDate);
		}
		// These are set after the try, so a failed date parse never leaves them showing a recycled
		// row's old values.
		viewHolder.balance.setText(StringUtil.getString(currItem.get("WHENDAYPRI")));
		viewHolder.feeRate.setText(StringUtil.getString(currItem.get("DFEERAT")));
		viewHolder.profit.setText(StringUtil.getString(currItem.get("PROFITMONEY")));
		return convertView;
	}

	/**
	 * 
	 * @ClassName: <ViewHolder>
	 * @Description: <减少findViewById的次数>
	 */
	class ViewHolder {
		TextView date;
		TextView balance;
		TextView feeRate;
		TextView profit;
	}
}
