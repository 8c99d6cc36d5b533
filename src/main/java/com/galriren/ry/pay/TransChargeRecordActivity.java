/*
 * Shows one transfer order's header details, taken from the intent extras sent by
 * TransOrderRecordActivity, above a paged list of that order's charge records. initViews fills the
 * header; init then wires the list, the footer spinner and the empty-view spinner, and calls
 * getMoreData. getMoreData starts a worker thread running fetchData against service 511008 with
 * the order number. fetchData advances pageNum, records totalPage and clears keepLoading on that
 * worker thread, then sends a Message to messageHandler, which appends rows or reports the failure
 * on the main thread. Scrolling to the footer while the list is idle asks for the next page, and
 * tapping a row opens TransChargeDetailActivity.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.adapter.TransChargeAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransChargeRecordActivity extends BaseActivity implements
		OnScrollListener {
	private ListView listView;
	// 数据集合，用于存放交易记录数据
	private ArrayList<Map<String, Object>> chargeRecords;
	/**
	 * Wraps chargeRecords itself, so rows added to that list show up after notifyDataSetChanged.
	 */
	private TransChargeAdapter comAdapter;
	// 当前所在页码
	private int pageNum = 1;
	// 总页数
	private int totalPage = 0;
	// 每页记录数
	private int pageSize = 10;
	private View load;
	/**
	 * True while a fetch thread runs; getMoreData starts no second thread until fetchData sets it
	 * back to false.
	 */
	private boolean keepLoading = false;
	private View emptyView;
	private LinearLayout details;
	private TextView tv_orderStatus;
	private String userid;
	private String start_date = "";
	private String end_date = "";
	/**
	 * Order number from the trsordno extra, sent as TRSORDNO so the reply holds only the charges
	 * for that order.
	 */
	private String ordNo;
	private String ordBalance;
	private String ordTime;
	/**
	 * Its text decides both the failure-reason row in fillDetails and whether the no-records toast
	 * appears; it is read with contains, so the extra must be present.
	 */
	private String ordStatusName;
	private String failsmr;
	private TextView withdraw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_charge);
		init();
	}

	private void init() {
		// initViews runs first so that ordNo is set before getMoreData builds the first request.
		initViews();
		chargeRecords = new ArrayList<Map<String, Object>>();
		comAdapter = new TransChargeAdapter(this, chargeRecords);
		userid = ((AppContext) getApplicationContext()).getUserMp();
		LayoutInflater inflater = LayoutInflater.from(this);

		// 底部加载条
		load = inflater.inflate(R.layout.load, null);

		listView = (ListView) findViewById(R.id.lv_trans_charge);
		load.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openDetails(position);
			}
		});
		// Added as not selectable, so a tap on the footer never reaches openDetails. The footer
		// sits at position chargeRecords.size(), which onScrollStateChanged uses to detect the end
		// of the list.
		listView.addFooterView(load, null, false);
		listView.setAdapter(comAdapter);

		// 等待动画
		if (chargeRecords.size() == 0) {
			// progress_dialog is added to the list's parent and set as the empty view, so the
			// spinner shows while there are no rows and the ListView hides it once rows arrive.
			emptyView = inflater.inflate(R.layout.progress_dialog, null);
			emptyView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
			getMoreData();
		}
	}

	/**
	 * Every key read here must be present in the record, or toString throws; ORDSTATUSNAME and
	 * TAUDITSTATUSNAME are sent under ORDSTATUS and TAUDITSTATUS.
	 */
	private void openDetails(int position) {
		String userName = chargeRecords.get(position).get("PRDORDNO")
				.toString();
		Intent intent = new Intent(this, TransChargeDetailActivity.class);
		intent.putExtra("PRDORDNO", userName);
		intent.putExtra("ACTDAT", chargeRecords.get(position).get("ACTDAT")
				.toString());
		intent.putExtra("TXAMT", chargeRecords.get(position).get("TXAMT")
				.toString());
		intent.putExtra("NETRECAMT", chargeRecords.get(position)
				.get("NETRECAMT").toString());
		intent.putExtra("ORDSTATUS", chargeRecords.get(position)
				.get("ORDSTATUSNAME").toString());
		intent.putExtra("TAUDITSTATUS", chargeRecords.get(position)
				.get("TAUDITSTATUSNAME").toString());

		startActivity(intent);
	}

	private void getMoreData() {
		// pageNum 1 always passes, so the first request, or a retry after a failed first request,
		// goes out even while totalPage is still 0. With ALLPAGENUM 2: page 1 loads and pageNum
		// becomes 2, page 2 loads and pageNum becomes 3, and the next call hits 3 > 2 and shows
		// the no-more toast.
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

	/**
	 * PAGENUM is sent as a decimal string, BUSITYPE is fixed at "1", and no date keys are part of
	 * the request.
	 */
	private HashMap<String, Object> buildPostData() {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("USRMP", userid);
		paramMap.put("TRSORDNO", ordNo);
		paramMap.put("BUSITYPE", "1");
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

		Map<String, Object> resultMap = NetCommunicate.fetchDocumentMap(
				RequestBuilder.buildUrl(this, "511008"),
				buildPostData());

		Message msg = new Message();
		if (resultMap != null) {
			// A non-null reply needs an RSPCOD value because equals is called on it. "000000"
			// means success, "099990" becomes message 4 and any other code becomes message 2.
			if (resultMap.get("RSPCOD").equals("000000")) {
				Object object = resultMap.get("GRP");
				// GRP may hold a list of records or a single record map. A single map is wrapped
				// in a one-element list and anything else leaves the list empty, so message 1
				// always carries a list.
				if (object instanceof List<?>) {
					chargeList = (ArrayList<Map<String, Object>>) resultMap
							.get("GRP");
				} else if (object instanceof HashMap<?, ?>) {
					chargeList.add((HashMap<String, Object>) resultMap
							.get("GRP"));
				}

				// Records travel with message 1 and are appended on the UI thread just before
				// notifyDataSetChanged.
				msg.obj = chargeList;
				// totalPage and pageNum change here on the worker thread and only on success, so a
				// page that failed is requested again on the next scroll.
				totalPage = Integer
						.parseInt(resultMap.get("ALLPAGENUM").toString());
				msg.what = 1;
				pageNum++;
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
		// Cleared for every outcome before the message is sent, so a later scroll can start
		// another fetch even after an error.
		keepLoading = false;

		// 处理完成数据后向界面发送消息
		messageHandler.sendMessage(msg);
	}

	private int last;

	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible adapter position, footer included: with 10 records and the
		// footer on screen, last is 10.
		last = firstVisiableItem + visibleItemCount - 1;
	}

	/**
	 * Fires only when scrolling stops with the footer as the last visible item, meaning last
	 * equals chargeRecords.size(). The footer is shown before getMoreData decides whether another
	 * page exists.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当前停滞不动且最后一个item可见时，加载更多数据
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& last == chargeRecords.size()) {
			load.setVisibility(View.VISIBLE);
			getMoreData();
		}
	}

	/**
	 * Created on the main thread along with the activity, so all view changes driven by messages
	 * from fetchData happen there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 成功处理
				load.setVisibility(View.GONE);
				// msg.obj is the list built in fetchData; appending it and then notifying makes
				// the new rows appear and the empty-view spinner go away.
				chargeRecords.addAll((List<Map<String, Object>>) msg.obj);
				comAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (load != null) {
					// With no rows at all, both the list and the spinner are hidden, leaving only
					// the header.
					if (chargeRecords.isEmpty()) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					load.setVisibility(View.GONE);
				}
				// For failed or rejected orders (status containing 失败 or 拒绝) the toast is skipped;
				// those orders show a failure-reason row in the header instead.
				if (!ordStatusName.contains("失败")
						&& !ordStatusName.contains("拒绝")) {
					Toast.makeText(TransChargeRecordActivity.this,
							"没有获取到您的充值订单记录", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// Message 3 means no reply map came back; only the spinner is hidden and the
				// footer is left as it was.
				emptyView.setVisibility(View.GONE);
				Toast.makeText(TransChargeRecordActivity.this, "充值订单记录获取失败",
						Toast.LENGTH_SHORT).show();
				break;
			// Message 4 comes from RSPCOD 099990 and hands over to showSessionExpiredDialog.
			case 4:
				showSessionExpiredDialog();
				break;
			}
		}
	};

	/**
	 * Reads the five header values from the extras sent by TransOrderRecordActivity.openDetails
	 * and fills the header before the list loads.
	 */
	public void initViews() {
		details = (LinearLayout) findViewById(R.id.ll_order_detail);
		tv_orderStatus = (TextView) findViewById(R.id.tv_order_detail_orderStatus);
		ordNo = getIntent().getStringExtra("trsordno");
		ordBalance = getIntent().getStringExtra("ordbalance");
		ordTime = getIntent().getStringExtra("ordtime");
		ordStatusName = getIntent().getStringExtra("ordstatusname");
		failsmr = getIntent().getStringExtra("failsmr");
		withdraw = (TextView) findViewById(R.id.btn_trans_charge);
		fillDetails(ordStatusName, ordNo, ordBalance, ordTime, failsmr);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
	}

	private void fillDetails(String status, String ordNo, String ordBalance,
			String orderTime, String failsmr) {
		tv_orderStatus.setText(status);
		// add 交易号
		LayoutInflater flater = LayoutInflater.from(this);
		LinearLayout dealTitle = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_explain, null);
		TextView tvKey = (TextView) dealTitle
				.findViewById(R.id.deal_detail_explain_key);
		tvKey.setText("交易号");
		TextView tvValue = (TextView) dealTitle
				.findViewById(R.id.deal_detail_explain_value);
		tvValue.setText(ordNo);
		details.addView(dealTitle);

		// Only the received amount is shown in the header, taken from the ordbalance extra.
		LinearLayout ordMaction = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_amt, null);
		TextView tv1Key2 = (TextView) ordMaction
				.findViewById(R.id.deal_detail_amt_key);
		tv1Key2.setText("到账金额");
		TextView tv1Value2 = (TextView) ordMaction
				.findViewById(R.id.deal_detail_amt_value);
		tv1Value2.setText(ordBalance);
		details.addView(ordMaction);

		// add 交易时间
		LinearLayout dealTime = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_explain, null);
		TextView tvKey3 = (TextView) dealTime
				.findViewById(R.id.deal_detail_explain_key);
		tvKey3.setText("交易时间");
		TextView tvValue3 = (TextView) dealTime
				.findViewById(R.id.deal_detail_explain_value);
		tvValue3.setText(orderTime);
		details.addView(dealTime);

		// add 失败原因
		if (status.contains("失败") || status.contains("拒绝")) {
			LinearLayout ll_TransFailed = (LinearLayout) flater.inflate(
					R.layout.deal_detail_item_comment, null);
			TextView tvKey4 = (TextView) ll_TransFailed
					.findViewById(R.id.deal_detail_comment_key);
			tvKey4.setText("失败原因");
			TextView tvValue4 = (TextView) ll_TransFailed
					.findViewById(R.id.deal_detail_comment_value);
			tvValue4.setText(failsmr);
			tvValue4.setTextColor(Color.RED);
			details.addView(ll_TransFailed);
			withdraw.setVisibility(View.GONE);
			findViewById(R.id.trans_view).setVisibility(View.GONE);
		}

	}
}
