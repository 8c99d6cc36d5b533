/*
 * Pages through the user's payment records for the BUSITYPE given in the Intent. setupViews binds
 * an empty list and loads page 1, and later pages load when scrolling stops with the footer in
 * view. queryRecords runs on a background thread, posts request 511010 with the current pageNum,
 * and reports to uiHandler by message what: 1 for rows, 2 for an error reply, 3 for no reply and 4
 * for the session-expired dialog. uiHandler then updates the list on the main thread. pageNum,
 * totalPages and loading are shared between the two threads.
 */
package com.galriren.ry.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.adapter.DealRecordAdapter2;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicPaymentRecordActivity extends BaseActivity implements OnScrollListener {
	private ListView recordList;
	private ArrayList<Map<String, Object>> records;
	private DealRecordAdapter2 recordAdapter;

	private String userCode;
	private String busiType;

	private View loadingFooter;
	private View emptyView;

	/**
	 * Position of the last visible row, including the footer, as last set by onScroll.
	 */
	private int lastVisibleIndex;

	/**
	 * Next page to request; it starts at 1 and rises only after a reply with RSPCOD 000000.
	 */
	private int pageNum = 1;
	/**
	 * Taken from ALLPAGENUM of the last good reply; it is 0 until the first one arrives.
	 */
	private int totalPages = 0;
	private int pageSize = 10;
	/**
	 * Stops a second thread from starting while one request runs; it is set on the main thread and
	 * cleared by the worker.
	 */
	private boolean loading = false;

	private String startDate = "";
	private String endDate = "";

	Runnable loadRunnable = new Runnable() {
		public void run() {
			queryRecords(startDate, endDate);
		}
	};

	
	/**
	 * 处理UI刷新
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadingFooter.setVisibility(View.GONE);
				// msg.obj is the row list built in queryRecords.
				records.addAll((List<Map<String, Object>>) msg.obj);
				recordAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (loadingFooter != null) {
					if (records.isEmpty()) {
						recordList.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					loadingFooter.setVisibility(View.GONE);
				}
				Toast.makeText(PublicPaymentRecordActivity.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(PublicPaymentRecordActivity.this, "交易记录获取失败", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				showSessionExpiredDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_pay_record);
		busiType = getIntent().getStringExtra("BUSITYPE");
		setupViews();
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setupViews() {
		records = new ArrayList<Map<String, Object>>();
		recordAdapter = new DealRecordAdapter2(this, records);
		final AppContext app = (AppContext) getApplicationContext();
		userCode = app.getUserMp();

		LayoutInflater inflater = LayoutInflater.from(this);
		loadingFooter = inflater.inflate(R.layout.load, null);
		
		recordList = (ListView) findViewById(R.id.lv_public_pay_record);
		recordList.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);
		recordList.setOnScrollListener(this);
		recordList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
			}
		});
		recordList.setAdapter(recordAdapter);
		if (records.size() == 0) {
			emptyView = (View) inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) recordList.getParent()).addView(emptyView);
			recordList.setEmptyView(emptyView);

			loadNextPage();
		}
	}

	/**
	 * Page 1 always loads. After that, with totalPages 3 for example, pageNum 4 shows the no-more
	 * toast and hides the footer instead of sending a request.
	 */
	private void loadNextPage() {
		if (pageNum != 1) {
			if (pageNum > totalPages) {
				Toast.makeText(PublicPaymentRecordActivity.this, "没有更多记录了", Toast.LENGTH_SHORT).show();
				loadingFooter.setVisibility(View.GONE);
				return;
			}
		}

		if (!loading) {
			loading = true;
			new Thread(loadRunnable).start();
		}
	}

	private HashMap<String, Object> buildRequestParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", userCode);
		params.put("MAJORNO", "");
		params.put("STARTDATE", "");
		params.put("ENDDATE", "");
		params.put("BUSITYPE", busiType);
		// The page number is sent as text, taken from pageNum at the time the request is built.
		params.put("PAGENUM", "" + pageNum);
		return params;
	}

	private void queryRecords(String sdate, String edate) {
		List<Map<String, Object>> mylist = new ArrayList<Map<String, Object>>();

		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}

		String trxCode = "511010";
		String requestXml = RequestBuilder.buildRequest(this, trxCode);
		Map<String, Object> result = NetCommunicate.fetchDocumentMap(requestXml, buildRequestParams());

		Message message = new Message();
		if (result != null) {
			if (result.get("RSPCOD").equals("000000")) {
				// GRP may be a list of rows or a single row map; with any other value the empty
				// list is still sent as what 1.
				Object node = result.get("GRP");
				if (node instanceof List) {
					mylist = (ArrayList<Map<String, Object>>) node;
				} else if (node instanceof Map) {
					mylist.add((HashMap<String, Object>) node);
				}

				message.obj = mylist;

				totalPages = Integer.parseInt(result.get("ALLPAGENUM").toString());
				message.what = 1;
				// pageNum advances only on this branch, so a failed page is requested again on the
				// next scroll to the end.
				pageNum++;
			} else if ("099990".equals(result.get("RSPCOD"))){
				message.what = 4;
				message.obj = result.get("RSPMSG");
			} else {
				message.what = 2;
				message.obj = result.get("RSPMSG");
			}
		} else {
			message.what = 3;
		}
		// Cleared before the message is posted so that the next scroll can start a new load.
		loading = false;
		uiHandler.sendMessage(message);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With firstVisibleItem 5 and visibleItemCount 10, for example, lastVisibleIndex is 14.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// The footer sits after the rows at position records.size(), for example 10 with 10
			// records, so this runs only when the footer is the last visible item.
			if (lastVisibleIndex == records.size()) {
				loadingFooter.setVisibility(View.VISIBLE);
				loadNextPage();
			}
		}
	}
}
