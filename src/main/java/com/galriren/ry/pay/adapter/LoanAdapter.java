/*
 * Lists loan_adapter rows from maps, each with a title from CRED_NAME, a description from
 * CRED_DESC and an icon loaded from FJPATH. The constructor prepares one BitmapUtils that shows
 * white_bg while loading and on failure, and decodes bitmaps in RGB_565. getView takes a recycled
 * row's holder from its tag, or inflates a new row and caches its three views. It then rebinds all
 * three views on every call.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

public class LoanAdapter extends BaseAdapter {

	private Context context;
	
	private List<Map<String, Object>> items;
	
	/**
	 * The loader is package-private, so classes in this package can reach it. It is created once
	 * per adapter in the constructor.
	 */
	BitmapUtils bitmapUtils;

	public LoanAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;

		bitmapUtils = new BitmapUtils(this.context);

		// Using the same white drawable for loading and for failure means a broken image leaves a
		// blank icon rather than an error picture.
		bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);

		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		LoanViewHolder viewHolder = null;

		if (convertView != null) {

			// A recycled row already carries its holder in the tag, so the three lookups run only
			// for new rows.
			viewHolder = (LoanViewHolder) convertView.getTag();

		} else {

			viewHolder = new LoanViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.loan_adapter, null);

			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.icon);

			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.title);

			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.content);

			convertView.setTag(viewHolder);

		}

		Map<String, Object> map = this.items.get(position);

		// All three keys must be present and non-null. Each value is read with toString, which
		// throws NullPointerException for a missing entry, unlike the StringUtil.toText reads in
		// the other adapters.
		viewHolder.titleView.setText(map.get("CRED_NAME").toString());
		viewHolder.contentView.setText(map.get("CRED_DESC").toString());
		
		bitmapUtils.display(viewHolder.iconView,map.get("FJPATH").toString());

		return convertView;
	}

	class LoanViewHolder {

		TextView titleView;
		
		ImageView iconView;
		
		TextView contentView;
	}

}
