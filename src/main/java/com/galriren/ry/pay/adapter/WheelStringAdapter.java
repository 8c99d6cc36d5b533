/*
 * Feeds a fixed string array to a kankan wheel widget, rendering each entry in the wvtext_name
 * view of wvtext_item_layout. The base text adapter builds or reuses the item view, and getItem
 * then recolors its text.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelStringAdapter extends AbstractWheelTextAdapter {
	private String items[] = null;

	public WheelStringAdapter(Context context, String[] items) {//context--上下文;items--Adapter包含的所有条目
		// The 0 passed as the item text resource is replaced right after by setItemTextResource,
		// which names the TextView inside the layout that receives the string.
		super(context, R.layout.wvtext_item_layout, 0);//R.layout.wvtext_item_layout--Layout来用于Adapter--真正在内存中生成的Adapter View
		this.items = items;
		setItemTextResource(R.id.wvtext_name);//ID of a TextView来用于Adapter
	}
	
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) //返回给定条目的View
	{
		View view = super.getItem(index, cachedView, parent);
		
		// A bare TextView is colored directly; otherwise its wvtext_name child is looked up, and
		// if the layout has no such id, findViewById returns null and the next line throws.
		if(view instanceof TextView)//如果view是TextView的实例--实际在内存中生成Adapter View
		{
			((TextView) view).setTextColor(getTextColor());//设置View的文本颜色
		}
		else
		{				
			final TextView title = (TextView)view.findViewById(R.id.wvtext_name);//寻找具有该ID的可继承View--Layout来用于Adapter
			title.setTextColor(getTextColor());//设置View的文本颜色
		}
		return view;
	}

	@Override
	protected void configureTextView(TextView view) {
		super.configureTextView(view);
	}

	@Override
	public int getItemsCount() // 设置适配器中条目数
	{
		return this.items.length;
	}

	@Override
	public CharSequence getItemText(int index)//给定索引值，返回具体条目
	{
		return items[index];
	}
	
	/**
	 * Returns the held array itself, not a copy, so changing its entries changes the text
	 * getItemText returns.
	 */
	public String[] getItems()
	{
		return items;
	}
}
