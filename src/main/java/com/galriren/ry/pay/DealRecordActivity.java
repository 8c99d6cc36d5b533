/*
 * Shows a paged list of transaction records for the logged-in user, filtered by the BUSITYPE
 * extra, and opens a detail screen for a tapped row. Each page loads on a plain background thread.
 * That thread sends the current pageNum, stores the total page count, advances pageNum on success,
 * and passes the outcome to uiHandler as a Message. The message's what is 1 for rows, 2 for a
 * server message, 3 for no response or 4 for an expired session. uiHandler runs on the main
 * thread, appends rows to the shared records list the adapter shows, and switches the footer and
 * empty views. When scrolling stops with the footer in view, the next page is requested, gated by
 * the loading flag and totalPages.
 */
package com.galriren.ry.pay;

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
import android.widget.Toast;

import com.galriren.ry.pay.adapter.DealRecordAdapter;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 交易记录列表
 */
public class DealRecordActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private ListView recordList;
	private View loadingFooter;// 进度条
	private View emptyView;
	/**
	 * Set in onScroll. When it equals records.size(), the footer is the last visible item.
	 */
	private int lastVisibleIndex;// 当前List最后一条记录的索引
	private DealRecordAdapter recordAdapter;
	private ArrayList<Map<String, Object>> records;// 记录内容集合
	/**
	 * Starts at 1 and is sent as PAGENUM. It only goes up after a successful page, so a failed
	 * page is asked for again with the same number.
	 */
	private int pageNum = 1;// 当前页码
	/**
	 * Stays 0 until the first reply; loadNextPage lets page 1 through regardless of this value.
	 */
	private int totalPages = 0;// 总页数
	private int pageSize = 10;// 每页数目
	/**
	 * Set true before the thread starts and cleared at the end of loadRecords, so overlapping
	 * scroll events cannot start a second request.
	 */
	private boolean loading = false;// 是否正在加载
	private String userId;
	private String startDate = "";// 开始时间
	private String endDate = "";// 结束时间
	private String busiType;// 业务类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_record);
		busiType = getIntent().getStringExtra("BUSITYPE");
		initViews();
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initViews() {
		records = new ArrayList<Map<String, Object>>();
		recordAdapter = new DealRecordAdapter(this, records);

		userId = ((AppContext) getApplicationContext()).getUserMp();

		LayoutInflater inflater = LayoutInflater.from(this);
		loadingFooter = inflater.inflate(R.layout.load, null);
		recordList = (ListView) this.findViewById(R.id.lv_deal_record);
		recordList.addFooterView(loadingFooter);// 放在setAdapter前
		loadingFooter.setVisibility(View.GONE);

		recordList.setOnScrollListener(this);
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or beyond records.size() belong to the footer, so tapping the
				// footer opens nothing.
				if (position < records.size()) {
					openDetail(position);
				}
			}
		});
		recordList.setAdapter(recordAdapter);
		// records was just created, so this branch always runs. It adds a progress layout to the
		// list's parent as the empty view, which shows until rows arrive, and then requests page
		// 1.
		if (records.size() == 0) {
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			((ViewGroup) recordList.getParent()).addView(emptyView);
			recordList.setEmptyView(emptyView);
			loadNextPage();
		}
	}

	/**
	 * 打开详情页
	 */
	private void openDetail(int index) {
		// PAGEFLAGS: 2 消费详情, 3/7 提现详情, 4 充值详情, 其它 消费详情
		String PAGEFLAGS = records.get(index).get("PAGEFLAGS").toString();
		// Each row must hold both PAGEFLAGS and PRDORDNO, since toString is called on them
		// directly.
		String prdOrdNo = records.get(index).get("PRDORDNO").toString();
		Intent intent = new Intent();
		intent.putExtra("prdOrdNo", prdOrdNo);
		if("2".equals(PAGEFLAGS))
			intent.setClass(DealRecordActivity.this, ConsumptionDetailActivity.class);
		else if("3".equals(PAGEFLAGS)||"7".equals(PAGEFLAGS))
			intent.setClass(DealRecordActivity.this, WithdrawDetailsActivity.class);
		else if("4".equals(PAGEFLAGS))
			intent.setClass(DealRecordActivity.this, RechargeDetailActivity.class);
		else
			intent.setClass(DealRecordActivity.this, ConsumptionDetailActivity.class);
		startActivity(intent);
	}
	/**
	 * 加载下一页
	 */
	private void loadNextPage() {
		// With pageNum 1 and totalPages 0 the first request always passes. With totalPages 3,
		// pages load until pageNum reaches 4, and then only the "no more records" toast shows.
		if (pageNum == 1 || pageNum <= totalPages) {
			if (!loading) {
				loading = true;
				// The request runs off the main thread; its result returns only through uiHandler.
				new Thread(loadRunnable).start();
			}
		} else {
			Toast.makeText(DealRecordActivity.this, "没有更多记录了",
					Toast.LENGTH_SHORT).show();
			loadingFooter.setVisibility(View.GONE);
		}
	}

	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			loadRecords(startDate, endDate);
		}
	};

	/**
	 * 创建请求参数
	 */
	private HashMap<String, Object> buildParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", userId);// 用户名
		params.put("prdOrdNo", "");// 服务订单号
		params.put("STARTDATE", "");
		params.put("ENDDATE", "");
		params.put("BUSITYPE", busiType);
		params.put("PAGENUM", pageNum + "");// 当前页
		return params;
	}

	/**
	 * 加载交易记录信息
	 * 
	 * @param start
	 *            开始日期
	 * @param end
	 *            结束日期
	 */
	private void loadRecords(String start, String end) {
		List<HashMap<String, Object>> newRecords = new ArrayList<HashMap<String, Object>>();
		if (startDate == null || endDate == null) {
			startDate = "";
			endDate = "";
		}
		String url = RequestBuilder.buildUrl(this, "800017");
		// A null map counts as no server reply and is reported as message 3.
		Map<String, Object> data = NetCommunicate.fetchDocumentMap(url, buildParams());
		Message message = new Message();
		if (data != null) {// 服务器有返回
			// A non-null reply must carry RSPCOD, because equals is called on it directly.
			if (data.get("RSPCOD").equals("000000")) {
				// GRP may hold a list of rows or a single row as a map. A single map is wrapped
				// into a one-element list so the handler always gets a List, and any other type
				// yields an empty list.
				Object object = data.get("GRP");
				if (object instanceof List<?>) {
					newRecords = (ArrayList<HashMap<String, Object>>) object;
				} else if (object instanceof Map<?, ?>) {
					newRecords.add((HashMap<String, Object>) object);
				}
				message.obj = newRecords;
				// ALLPAGENUM must be integer text for parseInt.
				totalPages = Integer.parseInt(data.get("ALLPAGENUM")
						.toString());// 总页数
				message.what = 1;
				pageNum++;
			} else if ("099990".equals(data.get("RSPCOD"))) {// session已过期，需要重新登陆
				message.what = 4;
				message.obj = data.get("RSPMSG");
			} else { // 返回其它结果
				message.what = 2;
				message.obj = data.get("RSPMSG");
			}

		} else {
			message.what = 3;
		}
		// Cleared before the message is sent, so a new load can start even before the handler has
		// appended this page.
		loading = false;
		uiHandler.sendMessage(message);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible 5 with 6 items visible gives index 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Rows take indices 0 to size-1, so index size is the footer: with 10 rows, stopping
			// with index 10 visible loads the next page.
			if (lastVisibleIndex == records.size()) {
				loadingFooter.setVisibility(View.VISIBLE);
				loadNextPage();
			}
		}
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 加载下一页记录[第一页、第二页，第N+1页]
				loadingFooter.setVisibility(View.GONE);// 取消加载视图
				// records is the list the adapter was built with, so addAll followed by
				// notifyDataSetChanged refreshes the rows shown.
				records.addAll((List<HashMap<String, Object>>) msg.obj);
				recordAdapter.notifyDataSetChanged();

				break;
			case 2:// 服务器返回非正常信息
				
				// On a server error both loading views are hidden, and the list too when no rows
				// were loaded, leaving only the toast.
				if (loadingFooter != null) {
					if (records.isEmpty()) {
						recordList.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					loadingFooter.setVisibility(View.GONE);
				}
				Toast.makeText(DealRecordActivity.this, "没有获取到您的交易记录",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// With no reply, the progress empty view is hidden so the spinner stops and only
				// the failure toast remains.
				emptyView.setVisibility(View.GONE);
				Toast.makeText(DealRecordActivity.this, "交易记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:// session已过期，需要重新登陆
				showSessionExpiredDialog();
				break;
			default:
				break;
			}
		}
	};
}
