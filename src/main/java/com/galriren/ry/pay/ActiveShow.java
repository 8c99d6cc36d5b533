/*
 * Shows a list of placeholder activity entries through ActiveAdapter, with two tabs that change
 * how many entries appear. The items list is created once, and the adapter is built on it. Both
 * tabs clear and refill that same list in place, then notify the adapter. The list starts with 10
 * entries; the all tab gives 15 and the my tab gives 5. Every entry has an empty ACTACCPHOTO, and
 * tapping an item does nothing.
 */
package com.galriren.ry.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.adapter.ActiveAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActiveShow extends BaseActivity implements View.OnClickListener{
	private ListView listView;
	private TextView allTab, myTab;
	private ArrayList<Map<String, Object>> items;
	private ActiveAdapter itemAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_show);
		// Created before initViews, which fills it and passes it to the adapter.
		items = new ArrayList<Map<String, Object>>();
		initViews();
	}
	/**初始化view*/
	private void initViews() {
		allTab = (TextView) findViewById(R.id.tvall);//全部活动
		myTab  = (TextView) findViewById(R.id.tvmy);//辖内活动
		listView = (ListView) findViewById(R.id.lv);
		allTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		// The initial view shows 10 entries before any tab is tapped.
		for(int i = 0 ; i < 10 ; i++){
			Map<String , Object> item = new HashMap<String, Object>();
			item.put("ACTACCPHOTO", "");
			items.add(item);
		}
		itemAdapter = new ActiveAdapter(this.items, this);
		listView.setAdapter(itemAdapter);
		// Item taps are registered but do nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {	
			}
		});
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.tvall){
			// The all tab fills 15 placeholder items with no photo.
			items.clear();
			for (int i = 0; i < 15; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("ACTACCPHOTO", "");
				items.add(item);
			}
			// The list is changed in place, so notifying is needed for the ListView to redraw with
			// the new count.
			itemAdapter.notifyDataSetChanged();
		}else if(id == R.id.tvmy){
			// The my tab fills 5 placeholder items with no photo.
			items.clear();
			for (int i = 0; i < 5; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("ACTACCPHOTO", "");
				items.add(item);
			}
			itemAdapter.notifyDataSetChanged();
		}
	}
}
