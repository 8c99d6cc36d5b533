/*
 * Lists loan application records in my_loan_item rows, each with four text fields and a picture
 * loaded by an xUtils BitmapUtils instance. The constructor builds one loader per adapter and sets
 * its placeholder, failure image and bitmap format. getView reuses rows through a ViewHolder in
 * the tag and hands each bound row's FJPATH value to that loader.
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
import com.galriren.ry.pay.util.StringUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

public class LoanItemAdapter extends BaseAdapter {
	private List<Map<String, Object>> items;
	private Context context;
	/**
	 * One loader serves all rows, so the configuration made in the constructor applies to every
	 * image it displays.
	 */
	private BitmapUtils imageLoader;

	public LoanItemAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
		imageLoader = new BitmapUtils(context);
		imageLoader.configDefaultLoadingImage(R.drawable.ic_launcher);// 图片加载时显示的图片
		imageLoader.configDefaultLoadFailedImage(R.drawable.pic03);// 图片加载失败时显示的图片
		// RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888 and has no
		// alpha, halving bitmap memory.
		imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);// 设置默认的图片格式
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
					R.layout.my_loan_item, null);
			viewHolder.id = (TextView) convertView.findViewById(R.id.tv1);
			viewHolder.createDate = (TextView) convertView
					.findViewById(R.id.tv2);
			viewHolder.checkDate = (TextView) convertView.findViewById(R.id.tv3);
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv4);
			viewHolder.picture = (ImageView) convertView
					.findViewById(R.id.icon_pic);
			// 将viewHolder设定到tag中
			convertView.setTag(viewHolder);
		}
		Map<String, Object> currItem = items.get(position);
		viewHolder.id.setText(StringUtil.getString(currItem.get("CREDCHK_ID")));
		viewHolder.createDate.setText(StringUtil.getString(currItem.get("CREA_DATE")));
		viewHolder.checkDate.setText(StringUtil.getString(currItem.get("CHK_DATE")));
		viewHolder.status.setText(StringUtil.getString(currItem.get("STATUS")));
		// 设置图片
		imageLoader.display(viewHolder.picture, currItem.get("FJPATH").toString());
		return convertView;
	}

	/**
	 * 
	 * @ClassName: <ViewHolder>
	 * @Description: <减少findViewById的次数>
	 */
	class ViewHolder {
		TextView id;
		TextView createDate;
		TextView checkDate;
		TextView status;
		ImageView picture;
	}
}
