/*
 * Lists a user's records page by page in a ListView. The record type comes from the intent and
 * also selects the title. Each page is fetched on a plain Thread by fetchRecords, which hands a
 * Message to messageHandler so that list and view changes happen on the UI thread. pageNum,
 * totalPages and loading are shared between the scroll callbacks and that worker: stopping at the
 * footer calls loadNextPage, which refuses once pageNum passes totalPages and starts no new fetch
 * while loading is set. Tapping a row copies its fields into a RefundRecordBean and opens
 * RefundRecordDetail.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BankRecordAdapter;
import com.galriren.ry.pay.beans.RefundRecordBean;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankTransferRecordfActivity extends BaseActivity implements
		AbsListView.OnScrollListener {
	private String recordType;
	private BankRecordAdapter recordAdapter;
	private String userToken;
	/**
	 * Next page to request. It starts at 1 and advances only after a successful response.
	 */
	private int pageNum = 1;
	/**
	 * Page count taken from ALLPAGENUM in the last successful response; it stays 0 until the first
	 * page returns.
	 */
	private int totalPages = 0;
	private int pageSize = 10;
	/**
	 * Set on the UI thread before a fetch thread starts, and cleared by that thread before it
	 * posts its message.
	 */
	private boolean loading = false;
	private String startDate = "";
	private String endDate = "";
	private View loadingFooter, emptyView;
	private ArrayList<Map<String, Object>> records;
	private ListView recordListView;
	/**
	 * Adapter index of the last visible row, footer included, refreshed on every scroll.
	 */
	private int lastVisibleIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_record);
		recordType = getIntent().getStringExtra("recordType");
		initList();
		// init event
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		if ("1".equals(recordType)) {
			title.setText("信用卡还款记录");
		} else {
			title.setText("转账汇款交易记录");
		}
	}

	private void initList() {
		records = new ArrayList<Map<String, Object>>();
		recordAdapter = new BankRecordAdapter(this, records);
		userToken = ((AppContext) getApplicationContext())
				.getUserMp();
		LayoutInflater inflater = LayoutInflater.from(this);
		loadingFooter = inflater.inflate(R.layout.load, null);
		recordListView = (ListView) findViewById(R.id.lv_deal_record);
		// The footer is added before setAdapter, as older Android releases require, and stays
		// hidden until a scroll reaches the end.
		recordListView.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);
		recordListView.setOnScrollListener(this);
		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openRecordDetail(position);
			}

		});
		recordListView.setAdapter(recordAdapter);
		// records was created empty just above, so this branch always runs: a loading layout is
		// added to the ListView's parent as its empty view, and the first page is requested.
		if (records.size() == 0) {
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) recordListView.getParent()).addView(emptyView);
			recordListView.setEmptyView(emptyView);
			loadNextPage();
		}
	}

	/**
	 * Positions at or past records.size() belong to the footer row and are ignored. BANKPAYACNO
	 * passes through StringUtil.maskMiddle with 4 and 4 before it is stored.
	 */
	private void openRecordDetail(int position) {
		if (position >= records.size()) {
			return;
		}
		Intent intent = new Intent(this, RefundRecordDetail.class);
		Map<String, Object> recordMap = records.get(position);
		RefundRecordBean rr = new RefundRecordBean();
		rr.setAddress(StringUtil.toText(recordMap.get("SMSCONTENT")));
		rr.setFromBank(StringUtil.maskMiddle(
				StringUtil.toText(recordMap.get("BANKPAYACNO")), 4, 4));
		rr.setOrderNo(StringUtil.toText(recordMap.get("ORDNO")));
		rr.setOrderStatus(StringUtil.toText(recordMap.get("ORDSTATUS")));
		rr.setOrderTxamt(StringUtil.toText(recordMap.get("TXAMT")));
		rr.setTime(StringUtil.toText(recordMap.get("ACTDAT")));
		rr.setToBank(StringUtil.toText(recordMap.get("TGETACCNO")));
		intent.putExtra("info", rr);
		startActivity(intent);
	}

	/**
	 * Page 1 always goes through. After that, a pageNum above totalPages means every page is
	 * loaded; for example, totalPages 3 with pageNum 4 shows the no-more toast and hides the
	 * footer.
	 */
	private void loadNextPage() {
		if (1 != pageNum && pageNum > totalPages) {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			loadingFooter.setVisibility(View.GONE);
			return;
		}

		// 当前没有进行加载操作
		if (!loading) {
			// 修改加载状态
			loading = true;
			new Thread(this.loadNextPageTask).start();
		}
	}

	/**
	 * Sends the current pageNum, so it is read before fetchRecords increments it. Order number,
	 * dates and business type are sent empty.
	 */
	private HashMap<String, Object> buildQueryParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", userToken);
		params.put("prdOrdNo", "");
		params.put("STARTDATE", "");
		params.put("ENDDATE", "");
		params.put("BUSITYPE", "");
		params.put("PAGENUM", "" + pageNum);
		params.put("QUERYTYPE", recordType);
		return params;
	}

	Runnable loadNextPageTask = new Runnable() {
		@Override
		public void run() {
			fetchRecords(startDate, endDate);
		}
	};

	/**
	 * Runs on the worker thread. A success normalises GRP (a list or a single map) into a list and
	 * posts what 1. Code "099990" posts what 4, other codes post what 2 with RSPMSG, and a null
	 * response posts what 3.
	 */
	@SuppressWarnings("unchecked")
	private void fetchRecords(String startDate, String endDate) {
		Object obj = null;
		List<Map<String, Object>> moreRecords = new ArrayList<Map<String, Object>>();
		if (this.startDate == null || this.endDate == null) {
			this.startDate = "";
			this.endDate = "";
		}
		Map<String, Object> serverResponse = NetCommunicate.fetchDocumentMap(
				RequestBuilder.buildUrl(this, "511015"),
				buildQueryParams());
		Message message = new Message();
		if (serverResponse != null) {
			if (serverResponse.get("RSPCOD").equals("000000")) {
				obj = serverResponse.get("GRP");
				if (obj instanceof List) {
					moreRecords = (ArrayList<Map<String, Object>>) obj;
				} else if (obj instanceof Map) {
					moreRecords.add((HashMap<String, Object>) obj);
				}
				message.obj = moreRecords;
				// totalPages is refreshed on each successful page. pageNum advances only here, so
				// a failed page is retried with the same number.
				totalPages = Integer.parseInt(serverResponse.get("ALLPAGENUM")
						.toString());
				// update list view
				message.what = 1;
				pageNum = pageNum + 1;
			} else if ("099990".equals(serverResponse.get("RSPCOD"))) {
				// session expired
				message.what = 4;
				message.obj = serverResponse.get("RSPMSG");
			} else {
				// service response error
				message.what = 2;
				message.obj = serverResponse.get("RSPMSG");
			}
		} else {
			// network error
			message.what = 3;
		}
		// Cleared before the message is sent, so the next stop at the footer can start another
		// page.
		loading = false;
		messageHandler.sendMessage(message);
	}

	/**
	 * The no-argument Handler binds to the creating thread's Looper, which is the UI thread here,
	 * so records and the adapter change only on that thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // update list view
				loadingFooter.setVisibility(View.GONE);
				records.addAll((List<Map<String, Object>>) msg.obj);
				recordAdapter.notifyDataSetChanged();
				break;

			// Hides the list, the empty view and the footer, leaving only the toast.
			case 2: { // service response error
				if (loadingFooter != null) {
					recordListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					loadingFooter.setVisibility(View.GONE);
				}
				Toast.makeText(BankTransferRecordfActivity.this,
						"没有获取到您的交易记录", Toast.LENGTH_SHORT).show();
			}
				break;

			// Hides only the empty view, so rows that are already loaded stay visible.
			case 3: { // network error
				emptyView.setVisibility(View.GONE);
				Toast.makeText(BankTransferRecordfActivity.this, "交易记录获取失败",
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 4: { // session expired
				showSessionExpiredDialog();
			}
			}
		};
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, a first visible item of 5 with 6 items visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer is the last adapter item, so its index equals records.size(). With 10 records
		// the footer sits at index 10, and stopping with it in view shows the footer and requests
		// the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == records.size()) {
			loadingFooter.setVisibility(View.VISIBLE);
			loadNextPage();
		}
	}
}
