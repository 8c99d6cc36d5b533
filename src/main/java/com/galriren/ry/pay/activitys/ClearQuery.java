/*
 * Shows a paged list of clearing records that can be filtered by settlement cycle and order
 * status. loadNextPage starts a background thread that runs queryRecords, and queryRecords posts
 * the reply to handler, which appends the rows on the UI thread. The records list, pageNum,
 * totalPages and loading are shared by the scroll listener, the filter lists and the handler. A
 * filter pick increments queryGeneration, clears the list, resets paging and loads again, and the
 * handler discards any reply stamped with an older generation.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.ConsumptionDetailActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.RechargeDetailActivity;
import com.galriren.ry.pay.WithdrawDetailsActivity;
import com.galriren.ry.pay.adapter.DealRecordAdapter;
import com.galriren.ry.pay.adapter.PosTypeAdapter;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 清算查询
 */
public class ClearQuery extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private ListView recordList;
	/**
	 * This list backs recordAdapter and is changed only on the UI thread; the local list in
	 * queryRecords shadows it.
	 */
	private ArrayList<Map<String, Object>> records;
	private DealRecordAdapter recordAdapter;
	/**
	 * Shown while the next page loads and hidden when a page or an error arrives.
	 */
	private View loadingFooter;
	private String userId;
	/**
	 * Set by onScroll and compared with records.size(), which is the footer's position. With 10
	 * records, a first visible item of 3 and 8 visible items give 3+8-1=10, so the footer is in
	 * view.
	 */
	private int lastVisibleIndex;

	/**
	 * Number of the next page to request; it is incremented after each successful page.
	 */
	private int pageNum = 1;// 页码
	/**
	 * Filled from ALLPAGENUM. A value of 0 together with pageNum 1 lets the first request through.
	 */
	private int totalPages = 0;// 总页数
	private int pageSize = 10;
	/**
	 * Set when a request thread starts and cleared at the top of handleMessage, so only one
	 * request runs at a time.
	 */
	private boolean loading = false;
	/**
	 * Changes whenever a filter is picked, so replies for an older filter can be told apart.
	 */
	private volatile int queryGeneration = 0;
	private String startDate = "";// 查询开始日期
	private String endDate = "";// 查询结束日期

	private View conditionView;
	private ListView conditionList;
	private ListView conditionList2;

	private List<Map<String, Object>> conditionItems;
	private PosTypeAdapter conditionAdapter;
	private RadioButton radioSettle;
	private RadioButton radioStatus;
	/**
	 * The two arrays are paired by index, and the tapped row position selects both; the same holds
	 * for statusNames and statusCodes.
	 */
	private String[] settleCycles = { "T+1", "T+0", "D+1" };// 结算周期
	private String[] settleCycleCodes = { "01", "02", "03" };// 结算周期code

	private String[] statusNames = { "未处理", "付款中", "付款成功", "重新付款", "转至T+1清算",
			"超时" };// 订单状态
	private String[] statusCodes = { "00", "01", "02", "03", "12",
			"99" };// 订单状态code

	/**
	 * Both filters start empty and are sent as TXNTYPE and ORDSTATUS. The settlement cycle code
	 * goes into TXNTYPE.
	 */
	private String txnTypeFilter = "";// 交易类型
	private String statusFilter = "";// 订单状态


	private View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_query);
		initViews();
		initConditionViews();
	}

	private void initViews() {
		records = new ArrayList<Map<String, Object>>();
		recordAdapter = new DealRecordAdapter(this, records);
		userId = ((AppContext) getApplicationContext()).getUserMp();

		LayoutInflater inflater = LayoutInflater.from(this);
		loadingFooter = inflater.inflate(R.layout.load, null);
		recordList = (ListView) findViewById(R.id.content);
		recordList.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);

		recordList.setOnScrollListener(this);
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row has position records.size(), so this check keeps it from opening
				// a detail screen.
				if (position < records.size()) {
					openRecordDetail(position);
				}
			}
		});
		recordList.setAdapter(recordAdapter);
		// records was created empty just above, so the placeholder is added and the first page is
		// requested on every onCreate.
		if (records.size() == 0) {
			// The progress layout becomes the list's empty view, so it shows until rows arrive;
			// the error branches of the handler hide it.
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) recordList.getParent()).addView(emptyView);
			recordList.setEmptyView(emptyView);
			loadNextPage();
		}
	}

	private void openRecordDetail(int position) {
		// PAGEFLAGS chooses the detail screen: "3" or "7" opens withdrawal details, "4" opens
		// recharge details, and "2" or any other value opens consumption details.
		String txnTp = records.get(position).get("PAGEFLAGS").toString();
		String ORDERNUM = records.get(position).get("PRDORDNO").toString();
		Intent intent = new Intent();
		intent.putExtra("prdOrdNo", ORDERNUM);
		if ("2".equals(txnTp)) {
			// 消费交易
			intent.setClass(ClearQuery.this, ConsumptionDetailActivity.class);
		} else if ("3".equals(txnTp) || "7".equals(txnTp)) {
			intent.setClass(ClearQuery.this, WithdrawDetailsActivity.class);
		} else if ("4".equals(txnTp)) {
			intent.setClass(ClearQuery.this, RechargeDetailActivity.class);
		} else {
			intent.setClass(ClearQuery.this, ConsumptionDetailActivity.class);
		}
		startActivity(intent);
	}

	// 初始化查询条件
	private void initConditionViews() {
		findViewById(R.id.back).setOnClickListener(this);

		conditionView = findViewById(R.id.condition_content);
		conditionView.setOnClickListener(this);

		// Both filter lists share this one item list and adapter. A radio tap refills the list, so
		// the visible list's rows line up with the array its click handler indexes.
		conditionItems = new ArrayList<Map<String, Object>>();
		conditionAdapter = new PosTypeAdapter(ClearQuery.this, conditionItems);

		conditionList = (ListView) findViewById(R.id.condition_content_lv);// 结算周期
		conditionList.setAdapter(conditionAdapter);
		conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				txnTypeFilter = settleCycleCodes[position];
				// The generation is bumped before anything else, so a reply already in flight is
				// dropped. If a request is still running, loadNextPage does nothing, and the
				// handler's stale-generation branch issues the new request instead.
				queryGeneration++;
				// The old rows are cleared before the reload so that new pages are not appended to
				// results from the previous filter.
				records.clear();
				pageNum = 1;
				totalPages = 0;
				loadNextPage();
				radioSettle.setText(settleCycles[position]);

			}
		});

		conditionList2 = (ListView) findViewById(R.id.condition_content_lv2);// 订单状态
		conditionList2.setAdapter(conditionAdapter);
		conditionList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
				statusFilter = statusCodes[position];
				queryGeneration++;
				records.clear();
				pageNum = 1;
				totalPages = 0;
				loadNextPage();
				radioStatus.setText(statusNames[position]);
			}
		});

		radioSettle = (RadioButton) findViewById(R.id.radio1);
		radioSettle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				// The rows are rebuilt on each tap, and each row map holds its label under ARG0.
				conditionItems.clear();
				for (int i = 0; i < settleCycles.length; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ARG0", settleCycles[i]);
					conditionItems.add(map);
				}
				conditionAdapter.notifyDataSetChanged();
				conditionList.setVisibility(View.VISIBLE);
				conditionList2.setVisibility(View.GONE);
			}
		});
		radioStatus = (RadioButton) findViewById(R.id.radio2);
		radioStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
				conditionItems.clear();
				for (int i = 0; i < statusNames.length; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ARG0", statusNames[i]);
					conditionItems.add(map);
				}
				conditionAdapter.notifyDataSetChanged();
				conditionList.setVisibility(View.GONE);
				conditionList2.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.back) {
			finish();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A new page is requested only when scrolling stops with the footer row visible.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == records.size()) {
			loadingFooter.setVisibility(View.VISIBLE);
			loadNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	private void loadNextPage() {
		// Page 1 is always requested. After page 3 of 3, pageNum is 4 and totalPages is 3, so a
		// toast appears instead of a request.
		if (pageNum != 1 && pageNum > totalPages) {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			loadingFooter.setVisibility(View.GONE);
		} else {
			if (!loading) {
				loading = true;
				new Thread(loadRunnable).start();
			}
		}
	}

	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// This runs on the thread started in loadNextPage and passes the current date fields.
			queryRecords(startDate, endDate);
		}
	};

	@SuppressWarnings("unchecked")
	private void queryRecords(String startDate, String endDate) {
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		// The generation is captured before the network call, so a filter picked during the call
		// makes msg.arg1 stale.
		int generation = queryGeneration;
		if (this.startDate == null || this.endDate == null) {
			this.startDate = "";
			this.endDate = "";
		}
		String url = RequestBuilder.buildRequest(ClearQuery.this, "800017");
		Map<String, Object> result = NetCommunicate.fetchDocumentMap(url,
				buildQueryParams());
		Message msg = new Message();
		msg.arg1 = generation;
		if (result != null) {
			// what is 1 for a page of rows with the page count in arg2, 4 for an expired session,
			// 2 for another server code with RSPMSG, and 3 for no reply.
			if (result.get("RSPCOD").equals("000000")) {
				Object grp = result.get("GRP");
				// GRP may be a list, or a single map, which is wrapped into a one-element list.
				if (grp instanceof List) {
					records = (ArrayList<Map<String, Object>>) grp;
				} else if (grp instanceof Map) {
					records.add((HashMap<String, Object>) grp);
				}
				msg.obj = records;
				msg.arg2 = Integer.parseInt(result.get("ALLPAGENUM")
						.toString());
				msg.what = 1;
			} else if ("099990".equals(result.get("RSPCOD"))) {

				msg.what = 4;
				msg.obj = result.get("RSPMSG");
			} else {
				msg.what = 2;
				msg.obj = result.get("RSPMSG");
			}
		} else {
			msg.what = 3;
		}
		// The handler was created with the activity on the main thread, so handleMessage runs on
		// the UI thread, where touching the views and records is allowed.
		handler.sendMessage(msg);
	}

	/**
	 * 构建查询参数
	 */
	private HashMap<String, Object> buildQueryParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Order number, dates and audit status are sent empty, and the page number is sent as a
		// string.
		params.put("USRMP", userId);
		params.put("prdOrdNo", "");
		params.put("STARTDATE", "");
		params.put("ENDDATE", "");
		params.put("BUSITYPE", "2");// 清算查询
		params.put("PAGENUM", pageNum + "");
		params.put("TAUDITSTATUSCODE", "");
		params.put("TXNTYPE", txnTypeFilter);
		params.put("ORDSTATUS", statusFilter);
		return params;
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// loading is cleared before the generation check so that the re-request for a newer
			// filter is not blocked.
			loading = false;
			// A reply for an older filter is dropped and the current filter is requested.
			if (msg.arg1 != queryGeneration) {
				loadNextPage();
				return;
			}
			switch (msg.what) {
			case 1:
				records.addAll((List<Map<String, Object>>) msg.obj);
				totalPages = msg.arg2;
				// On the first reply, for example, pageNum goes from 1 to 2 and totalPages becomes
				// ALLPAGENUM.
				pageNum++;
				loadingFooter.setVisibility(View.GONE);
				// Shown again after an error of an earlier filter hid the empty list.
				ClearQuery.this.recordList.setVisibility(View.VISIBLE);
				recordAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (loadingFooter != null) {
					// When a server error arrives with no rows, both the list and its placeholder
					// are hidden so the spinner disappears.
					if (records.isEmpty()) {
						ClearQuery.this.recordList.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					loadingFooter.setVisibility(View.GONE);
				}
				Toast.makeText(ClearQuery.this, "没有获取到您的交易记录",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// With no reply, only the placeholder is hidden, and rows already loaded stay
				// visible.
				emptyView.setVisibility(View.GONE);
				Toast.makeText(ClearQuery.this, "交易记录获取失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				showSessionExpiredDialog();
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// A back press first closes an open filter panel. Repeats from a held key and all other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean conditionVisible = findViewById(R.id.condition_content)
					.getVisibility() == View.VISIBLE;
			if (conditionVisible) {
				findViewById(R.id.condition_content).setVisibility(View.GONE);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
