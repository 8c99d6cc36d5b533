/*
 * Lists the user's transfer orders page by page from service 511007 and opens
 * TransChargeRecordActivity for a tapped order. initViews sets up the list, the footer spinner and
 * the empty-view spinner, then requests the first page. getMoreData starts a worker thread running
 * fetchData, which only turns the reply into a Message. messageHandler, on the main thread, clears
 * keepLoading, appends rows, stores totalPage from msg.arg1 and advances pageNum, so all paging
 * state changes on the main thread. Scrolling to the footer while the list is idle requests the
 * next page.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.adapter.TransRecordAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransOrderRecordActivity extends BaseActivity implements
		OnScrollListener {
	private ListView listView;
	// 数据集合，用于存放交易记录数据
	private ArrayList<Map<String, Object>> orderRecords;
	private TransRecordAdapter orderAdapter;
	// 当前所在页码
	private int pageNum = 1;
	// 总页数
	private int totalPage = 0;
	// 每页记录数
	private int pageSize = 10;
	private View load;
	/**
	 * Prevents overlapping fetch threads; it is set in getMoreData and cleared in messageHandler
	 * for every kind of message.
	 */
	private boolean keepLoading = false;
	private View emptyView;
	private String userid;
	private String start_date = "";
	private String end_date = "";
	/**
	 * Last visible adapter position from onScroll, compared with orderRecords.size() to tell when
	 * the footer is on screen.
	 */
	private int last;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_record);
		initViews();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		orderRecords = new ArrayList<Map<String, Object>>();
		orderAdapter = new TransRecordAdapter(this, orderRecords);
		userid = ((AppContext) getApplicationContext()).getUserMp();
		LayoutInflater inflater = LayoutInflater.from(this);
		// 底部加载条
		load = inflater.inflate(R.layout.load, null);

		listView = (ListView) findViewById(R.id.lv_trans_record);
		// Added in the default selectable form, so a tap on the footer reaches openDetails with
		// position equal to orderRecords.size(), and openDetails returns early for it.
		listView.addFooterView(load);
		load.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openDetails(position);
			}
		});
		listView.setAdapter(orderAdapter);
		if (orderRecords.size() == 0) {
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			getMoreData();
		}
	}

	/**
	 * TRSORDNO, ORDTIME and ORDSTATUSNAME must be present or toString throws. ORDBALANCE and
	 * FAILSMR go through StringUtil.asString.
	 */
	private void openDetails(int position) {
		if (position >= orderRecords.size()) {
			return;
		}
		// Passes the order's number, time, balance, status name and failure text under the
		// lowercase keys that TransChargeRecordActivity.initViews reads.
		Intent intent = new Intent(this, TransChargeRecordActivity.class);
		intent.putExtra("trsordno",
				orderRecords.get(position).get("TRSORDNO").toString());
		intent.putExtra("ordtime", orderRecords.get(position).get("ORDTIME")
				.toString());
		intent.putExtra("ordbalance",
				StringUtil.asString(orderRecords.get(position).get("ORDBALANCE")));
		intent.putExtra("ordstatusname",
				orderRecords.get(position).get("ORDSTATUSNAME").toString());
		intent.putExtra("failsmr", StringUtil.asString(orderRecords.get(position).get("FAILSMR")));

		startActivity(intent);
	}

	private void getMoreData() {
		// Page 1 always goes out, and later pages stop once pageNum passes totalPage: with
		// ALLPAGENUM 3, pageNum is 4 after three successes, so the next call shows the no-more
		// toast.
		if (pageNum != 1 && pageNum > totalPage) {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			load.setVisibility(View.GONE);
			return;
		} else {
			// 如果当前未获取数据，则创建获取数据线程
			if (!keepLoading) {
				keepLoading = true;
				new Thread(add).start();
			}
		}
	}

	private HashMap<String, Object> buildPostData() {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("USRMP", userid);
		// Both dates are sent as empty strings, so the request is narrowed only by USRMP and
		// PAGENUM.
		paramMap.put("STARTDATE", "");
		paramMap.put("ENDDATE", "");
		paramMap.put("PAGENUM", "" + pageNum);
		return paramMap;
	}

	Runnable add = new Runnable() {
		public void run() {
			fetchData(start_date, end_date);
		}
	};

	private void fetchData(String start_date, String end_date) {
		List<Map<String, Object>> chargeList = new ArrayList<Map<String, Object>>();
		if (this.start_date == null || this.end_date == null) {
			this.start_date = "";
			this.end_date = "";
		}

		Map<String, Object> resultMap = NetCommunicate
				.fetchDocumentMap(RequestBuilder
						.buildUrl(TransOrderRecordActivity.this, "511007"),
						buildPostData());
		Message msg = new Message();
		if (resultMap != null) {
			if (resultMap.get("RSPCOD").equals("000000")) {
				Object object = resultMap.get("GRP");
				// A single record map is wrapped in a one-element list; a GRP of any other type
				// gives an empty page.
				if (object instanceof List<?>) {
					chargeList = (ArrayList<Map<String, Object>>) resultMap
							.get("GRP");
				} else if (object instanceof HashMap<?, ?>) {
					chargeList.add((HashMap<String, Object>) resultMap
							.get("GRP"));
				}

				msg.obj = chargeList;
				// ALLPAGENUM travels in arg1 so that totalPage is written on the main thread
				// together with pageNum; a value that is not an integer throws
				// NumberFormatException on the worker thread.
				msg.arg1 = Integer
						.parseInt(resultMap.get("ALLPAGENUM").toString());
				msg.what = 1;
			} else if ("099990".equals(resultMap
					.get("RSPCOD"))) {
				msg.what = 4;
				msg.obj = resultMap.get("RSPMSG");
			} else {
				msg.what = 2;
				msg.obj = resultMap.get("RSPMSG");
			}
		} else {
			msg.what = 3;
		}
		// 处理完成数据后向界面发送消息
		messageHandler.sendMessage(msg);
	}

	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Reset before the switch, so any reply, an error included, lets the next scroll start
			// another fetch.
			keepLoading = false;
			switch (msg.what) {
			case 1:
				// 处理数据完成后的操作
				orderRecords.addAll((List<Map<String, Object>>) msg.obj);
				// pageNum advances only on success, so after an error the same page is requested
				// again.
				totalPage = msg.arg1;
				pageNum++;
				load.setVisibility(View.GONE);
				orderAdapter.notifyDataSetChanged();
				break;
			case 2:
				// Code 2 hides the spinner and footer, and the list too when no rows were loaded,
				// so the screen is left with only the toast.
				if (load != null) {
					if (orderRecords.isEmpty()) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					load.setVisibility(View.GONE);
				}
				Toast.makeText(TransOrderRecordActivity.this, "没有获取到您的转额订单记录",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// With no reply map, the spinner is hidden but the list stays visible and empty.
				emptyView.setVisibility(View.GONE);
				Toast.makeText(TransOrderRecordActivity.this, "转额订单记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				showSessionExpiredDialog();
				break;
			}
		}
	};

	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		// With 10 rows and the footer visible, last is 10, which equals orderRecords.size() and
		// triggers the next load once scrolling stops.
		last = firstVisiableItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当前停滞不动且最后一个item可见时，加载更多数据
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& last == orderRecords.size()) {
			load.setVisibility(View.VISIBLE);
			getMoreData();
		}
	}
}
