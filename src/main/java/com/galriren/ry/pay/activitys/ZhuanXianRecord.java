/*
 * Paged list of records of one type, switched between "1" and "2" by radio buttons. loadNextPage
 * starts a worker thread that runs fetchRecords. It sends the current type and page number to
 * service "800269" and posts a Message whose what is the outcome, arg1 the total pages and arg2
 * the query generation. The handler runs on the UI thread: it clears the loading flag, drops a
 * result from an older generation by requesting again, and otherwise appends rows and advances the
 * page. A scroll that stops with the footer visible asks for the next page.
 */
package com.galriren.ry.pay.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.ComRecordAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZhuanXianRecord extends BaseActivity implements AbsListView.OnScrollListener {
	private ArrayList<Map<String, Object>> records;
	private ComRecordAdapter adapter;
	/**
	 * Adapter position of the last visible row. The footer sits at position records.size(), so
	 * equality means the footer is on screen.
	 */
	private int lastVisibleItem;
	/**
	 * The next page to request; it advances only after a successful response.
	 */
	private int pageNum = 1; // 查询页码
	/**
	 * Taken from ALLPAGENUM. It is 0 until the first successful response of the current type.
	 */
	private int totalPages = 0;// 总页数
	private int pageSize = 10;
	private boolean loading = false;
	private String beginDate = "";
	private String endDate = "";
	private String userMp;
	private View loadingFooter, emptyView;
	private ListView listView;
	private String txType = "2"; // 交易类型
	/**
	 * Bumped on each type switch and read on the worker thread. A response tagged with an older
	 * value is discarded.
	 */
	private volatile int queryGen = 0;
	private static final int NO_DATA_SIGN = 2;
	private static final int NET_ERROR_SIGN = 3;
	private static final int LOAD_COM_RECORD_SIGN = 1;
	private static final int SESSION_TIMEOUT = 4;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.deal_record_condition);
		this.initViews();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
	}

	private void initViews() {
		RadioGroup rggd = (RadioGroup) findViewById(R.id.main_condition);
		rggd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				if (arg1 == R.id.radio1) {
					txType = "1";
					// The generation is bumped before the reset, so a response still in flight for
					// the old type is treated as stale.
					queryGen++;
					records.clear();
					pageNum = 1;
					totalPages = 0;
					loadNextPage();
				} else if (arg1 == R.id.radio2) {
					txType = "2";
					queryGen++;
					records.clear();
					pageNum = 1;
					totalPages = 0;
					loadNextPage();
				}
			}
		});
		this.records = new ArrayList<Map<String, Object>>();
		this.adapter = new ComRecordAdapter(this, records);
		AppContext ac = (AppContext) getApplicationContext();
		userMp = ac.getUserMp();
		LayoutInflater inflater = LayoutInflater.from(this);

		loadingFooter = inflater.inflate(R.layout.load, null);
		listView = (ListView) findViewById(R.id.lv_deal_record);
		listView.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

		});
		listView.setAdapter(adapter);
		if (records.size() == 0) {
			// A progress layout is added beside the list as its empty view, so it shows while the
			// list has no rows, and the first page is requested.
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			loadNextPage();
		}
	}

	private void loadNextPage() {
		// Page 1 is always allowed. With totalPages 3, after three successful loads pageNum is 4,
		// so this branch reports that there are no more records.
		if (pageNum != 1 && pageNum > totalPages) {
			Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
			loadingFooter.setVisibility(View.GONE);
		} else {
			// While a fetch is running, further calls start nothing; after a type switch the new
			// type is requested once that fetch returns.
			if (!loading) {
				loading = true;
				new Thread(loadRunnable).start();
			}
		}
	}

	Runnable loadRunnable = new Runnable() {
		public void run() {
			fetchRecords(beginDate, endDate);
		}
	};

	private HashMap<String, Object> buildQueryParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", userMp);
		params.put("CASTYPE", txType);
		params.put("PAGENUM", "" + pageNum);
		return params;
	}

	// 获取当前页记录
	private void fetchRecords(String beginDate, String endDate) {
		List<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		if (this.beginDate == null || this.endDate == null) {
			this.beginDate = "";
			this.endDate = "";
		}
		// Captured before the request, so the handler can tell whether the type changed while the
		// request was running.
		int gen = queryGen;
		Map<String, Object> results = NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(this, "800269"),
				buildQueryParams());
		Message msg = new Message();
		msg.arg2 = gen;

		if (results != null) {

			if (results.get("RSPCOD").equals("000000")) {
				Object record = results.get("GRP");
				// GRP may be a list or a single map; a single record is wrapped so the handler
				// always gets a list. Any other value leaves the list empty.
				if (record instanceof List) {
					resultList = (ArrayList<HashMap<String, Object>>) record;
				} else if (record instanceof Map) {
					HashMap<String, Object> data = (HashMap<String, Object>) record;
					resultList.add(data);
				}
				msg.obj = resultList;
				msg.arg1 = Integer.parseInt(results.get("ALLPAGENUM").toString());
				msg.what = LOAD_COM_RECORD_SIGN;
			}

			else if ("099990".equals(results.get("RSPCOD"))) {
				msg.what = SESSION_TIMEOUT;
				msg.obj = results.get("RSPMSG");
			} else {
				msg.what = NO_DATA_SIGN;
				msg.obj = results.get("RSPMSG");
			}
		} else {
			msg.what = NET_ERROR_SIGN;

		}
		// The flag is cleared when the message is handled, so a scroll that reacts to the result
		// can start the next page.
		handler.sendMessage(msg);

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the stale check, so the loadNextPage call below can start a fetch for
			// the new type.
			loading = false;
			// Example: the type switches while page 2 of type "2" loads. queryGen goes from 0 to 1
			// and this response carries 0, so it is dropped and page 1 of type "1" is requested.
			if (msg.arg2 != queryGen) {
				loadNextPage();
				return;
			}
			switch (msg.what) {
			case LOAD_COM_RECORD_SIGN:
				records.addAll((List<HashMap<String, Object>>) msg.obj);
				totalPages = msg.arg1;
				pageNum++;
				loadingFooter.setVisibility(View.GONE);
				// Shown again after an error of the other type hid the empty list.
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				break;
			case NO_DATA_SIGN:
				if (loadingFooter != null) {
					if (records.isEmpty()) {
						// The list is hidden only when it has no rows, so pages already loaded
						// stay visible.
						listView.setVisibility(View.GONE);
					}
					emptyView.setVisibility(View.GONE);
					loadingFooter.setVisibility(View.GONE);
				}
				Toast.makeText(ZhuanXianRecord.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT).show();

				break;
			case NET_ERROR_SIGN:
				emptyView.setVisibility(View.GONE);
				Toast.makeText(ZhuanXianRecord.this, "交易记录获取失败", Toast.LENGTH_SHORT).show();
				break;
			case SESSION_TIMEOUT:
				showSessionExpiredDialog();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 5 with 6 visible rows gives 10, which is the footer's position
		// when 10 records are loaded.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only once scrolling stops, so a fling past the footer requests at most one page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem == records.size()) {
			loadingFooter.setVisibility(View.VISIBLE);
			loadNextPage();
		}

	}

}
