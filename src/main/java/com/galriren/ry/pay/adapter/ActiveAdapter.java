/*
 * Binds a list of maps to rows that each show one image, loaded from the address string stored
 * under ACTACCPHOTO. The constructor builds one BitmapUtils per adapter and sets its placeholder
 * images and pixel format. getView reuses recycled rows through a holder kept in the view tag,
 * then asks BitmapUtils to load the picture into that row's ImageView.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galriren.ry.pay.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

public class ActiveAdapter extends BaseAdapter{

	private List<Map<String, Object>> items;
	
	private Context context;
	
	private LayoutInflater inflater;

	private BitmapUtils bitmapUtils;

	
	public ActiveAdapter(List<Map<String, Object>> items, Context context) {
		super();
		this.items = items;
		this.context = context;
		inflater=LayoutInflater.from(this.context);

		bitmapUtils = new BitmapUtils(this.context);

		// ic_launcher shows while a load is running, and pic03 replaces the image when a load
		// fails.
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_launcher);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.pic03);

		// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888 and has no alpha
		// channel, which halves bitmap memory for these images.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ActiveViewHolder viewHolder = null;
		
		// A recycled row already carries its holder in the tag, so findViewById runs only once per
		// inflated row.
		if(convertView != null){
			
			viewHolder = (ActiveViewHolder) convertView.getTag();
			
		}else{
			viewHolder = new ActiveViewHolder();
			convertView = inflater.inflate(R.layout.active_item, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(viewHolder);
		}
		
		Map<String, Object> map = this.items.get(position);

		// Every item must hold a non-null ACTACCPHOTO value, because toString on a missing key
		// throws NullPointerException.
		bitmapUtils.display(viewHolder.icon,map.get("ACTACCPHOTO").toString());
		
		return convertView;
	}

	 class ActiveViewHolder{
		ImageView icon;
	}
}
