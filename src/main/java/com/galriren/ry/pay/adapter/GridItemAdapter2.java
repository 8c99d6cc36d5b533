/*
 * Supplies grid cells built from the grid_view_item layout, each showing an HTML-rendered title
 * and a drawable background taken from a list of maps. Every new cell gets a fixed height from the
 * constructor, and its two views are cached in a ViewHolder in the cell's tag for reuse.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import java.util.List;
import java.util.Map;

public class GridItemAdapter2 extends BaseAdapter {

	/** 显示条目 */
	private List<Map<String, Object>> items;
	/** 上下文 */
	private Context context;
	/** 条目高度 */
	private int itemHeight;
	public GridItemAdapter2(Context context, List<Map<String, Object>> items,
			int itemHeight) {
		super();
		this.context = context;
		this.items = items;
		this.itemHeight = itemHeight;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView != null){
			// 直接从tag中取出ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		}else{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_view_item, null);
			// Width fills the column and height is itemHeight in pixels; this runs only when a
			// cell is inflated, so recycled cells keep the height they were given then.
			android.widget.AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			convertView.setLayoutParams(param);
			viewHolder.pic = (TextView) convertView.findViewById(R.id.gvi_tv_item_pic);
			viewHolder.title = (TextView) convertView.findViewById(R.id.gvi_tv_item_title);
			// 将viewHolder设定到tag中
			convertView.setTag(viewHolder);
		}
		Map<String, Object> currItem = items.get(position);
		// 设置文字标题
		viewHolder.title.setText(Html.fromHtml(currItem.get("title").toString()));
		// 设置图像
        int drawableID = Integer.parseInt(currItem.get("drawableid").toString());
        viewHolder.pic.setBackgroundResource(drawableID);	
		return convertView;
	}

	/**
	 * 
	 * @ClassName: <ViewHolder>
	 * @Description: <减少findViewById的次数>
	 */
	class ViewHolder {
		TextView title;
		TextView pic;
	}
}
