/*
 * Shows loan terms, the number of days and the fee rate, in payment_on_account_item rows, one per
 * map in the list it is given.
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

public class PaymentOnAccountAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;

	/**
	 * A raw List is assigned to the typed field, so nothing checks element types here; each
	 * element must be a Map, or the assignment in getView throws ClassCastException.
	 */
	public PaymentOnAccountAdapter(Context context, List items) {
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
		// Inflates a new row and looks up both views on every call without using convertView, so
		// no ViewHolder or tag is involved.
		LayoutInflater inflater = LayoutInflater.from(context);
		convertView = inflater.inflate( R.layout.payment_on_account_item, null );
		
		Map<String, Object> item = items.get(position);
		// 贷款天数
		TextView poai_days = (TextView) convertView.findViewById(R.id.poai_days);
		poai_days.setText(StringUtil.getString(item.get("LOANDAT")));
		
		// 贷款利率
		TextView poai_rate = (TextView) convertView.findViewById(R.id.poai_rate);
		poai_rate.setText(StringUtil.getString(item.get("LOANFEERAT")));
		return convertView;
	}
}
