/*
 * Shows a paged list of the user's transaction records and lets the user narrow it with three
 * independent filters: audit status, recharge result and settlement type. Each page is fetched on
 * a worker thread by queryRecords, which posts its outcome as a Message to messageHandler on the
 * main thread. That handler appends the rows, advances pageNum and clears the loading flag.
 * loadNextPage is the only place that starts loadTask; it runs at startup, on an idle scroll that
 * reveals the footer, and after each filter choice. A filter choice bumps requestGen, so any reply
 * from before the change is dropped and the first page of the new filter is requested instead.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.ConsumptionDetailActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.RechargeDetailActivity;
import com.galriren.ry.pay.WithdrawDetailsActivity;
import com.galriren.ry.pay.adapter.PosTypeAdapter;
import com.galriren.ry.pay.adapter.DealRecordAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipCardRecord extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Starts empty, so the first request sends no value for this filter or for txnType and
     * orderStatus. Each of the three is set only by its own option list, so choosing one filter
     * keeps the values of the other two.
     */
    private String auditStatusCode = "";
    /**
     * Parallel to auditStatusNames: the option at position i shows auditStatusNames[i] and sends
     * auditStatusCodes[i], so both arrays must keep the same order and length.
     */
    private String[] auditStatusCodes = {"00", "01", "02", "03", "04", "12"};
    private ListView auditStatusList;
    private RadioButton auditStatusRadio;
    private String[] auditStatusNames = {"未审核", "审核通过", "审核拒绝", "审核中", "重新审核", "转至待付款"};
    /**
     * Parallel to settleTypeCodes by position, in the same way as the audit status arrays.
     */
    private String[] settleTypeNames = {"T+1", "T+0", "D+1", "账户充值", "活动充值"};
    private String[] settleTypeCodes = {"01", "02", "03", "04", "06"};
    /**
     * Parallel to rechargeResultCodes by position; a position chosen in the list indexes both
     * arrays.
     */
    private String[] rechargeResultNames = {"充值成功", "充值失败", "超时"};
    private String[] rechargeResultCodes = {"01", "02", "99"};
    /**
     * Settlement type code sent as TXNTYPE; set only by the settlement type option list.
     */
    private String txnType = "";
    private String orderStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swip_card_record);
        initList();
        initConditionViews();
    }

    private void initList() {
        this.recordList = (ListView) findViewById(R.id.content);
        this.records = new ArrayList<>();
        this.recordAdapter = new DealRecordAdapter(this, this.records);
        this.userCode = ((AppContext) getApplicationContext()).getUserMp();
        LayoutInflater factory = LayoutInflater.from(this);
        this.footerView = factory.inflate(R.layout.load, null);
        // The footer comes after the last record, at index records.size(). onScrollStateChanged
        // relies on that index to detect that the user has reached the bottom.
        this.recordList.addFooterView(this.footerView);
        this.footerView.setVisibility(View.GONE);
        this.recordList.setOnScrollListener(this);
        this.recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SwipCardRecord.this.openRecordDetail(position);
            }
        });
        this.recordList.setAdapter(this.recordAdapter);
        // records was created just above, so this branch runs on every start. A full-size progress
        // layout is placed in the list's parent as the empty view, visible until rows arrive, and
        // the first page is requested.
        if (this.records.size() == 0) {
            this.emptyView = factory.inflate(R.layout.progress_dialog, null);
            this.emptyView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            ((ViewGroup) this.recordList.getParent()).addView(this.emptyView);
            this.recordList.setEmptyView(this.emptyView);
            loadNextPage();
        }
    }

    private void openRecordDetail(int position) {
        // Positions at or past records.size() belong to the footer, so taps on it open nothing.
        if (position < this.records.size()) {
            String pageFlag = this.records.get(position).get("PAGEFLAGS").toString();
            Log.i("SwipCardRecord......", pageFlag);
            String prdOrdNo = this.records.get(position).get("PRDORDNO").toString();
            Intent intent = new Intent();
            intent.putExtra("prdOrdNo", prdOrdNo);
            // PAGEFLAGS picks the detail screen. "2" and any unmatched flag open
            // ConsumptionDetailActivity, "3" or "7" open WithdrawDetailsActivity, and "4" opens
            // RechargeDetailActivity. Each screen receives the row's PRDORDNO as "prdOrdNo".
            if ("2".equals(pageFlag)) {
                intent.setClass(this, ConsumptionDetailActivity.class);
            } else if ("3".equals(pageFlag) || "7".equals(pageFlag)) {
                intent.setClass(this, WithdrawDetailsActivity.class);
            } else if ("4".equals(pageFlag)) {
                intent.setClass(this, RechargeDetailActivity.class);
            } else {
                intent.setClass(this, ConsumptionDetailActivity.class);
            }
            startActivity(intent);
        }
    }

    private void initConditionViews() {
        findViewById(R.id.back).setOnClickListener(this);
        this.conditionContent = findViewById(R.id.condition_content);
        this.conditionContent.setOnClickListener(this);
        this.optionItems = new ArrayList<>();
        // One adapter and one optionItems list back all three option ListViews. Each radio button
        // refills optionItems with its own names and shows only its own list, so a position in the
        // visible list matches that filter's code array.
        this.optionAdapter = new PosTypeAdapter(this, this.optionItems);
        this.auditStatusList = (ListView) findViewById(R.id.condition_content_lv);
        this.auditStatusList.setAdapter(this.optionAdapter);
        this.auditStatusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.GONE);
                // Choosing an option resets paging. requestGen is bumped so replies for the old
                // filter are dropped, records is cleared, and pageNum goes back to 1 with
                // totalPages 0 so loadNextPage passes its page check. If a load is still running,
                // loadNextPage does nothing here and the stale reply triggers the reload instead.
                SwipCardRecord.this.auditStatusCode = SwipCardRecord.this.auditStatusCodes[position];
                SwipCardRecord.this.requestGen++;
                SwipCardRecord.this.records.clear();
                SwipCardRecord.this.pageNum = 1;
                SwipCardRecord.this.totalPages = 0;
                SwipCardRecord.this.loadNextPage();
                SwipCardRecord.this.auditStatusRadio.setText(SwipCardRecord.this.auditStatusNames[position]);
            }
        });
        this.rechargeResultList = (ListView) findViewById(R.id.condition_content_lv2);
        this.rechargeResultList.setAdapter(this.optionAdapter);
        this.rechargeResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.GONE);
                // Same reset as the audit status list, but it sets orderStatus from the recharge
                // result list.
                SwipCardRecord.this.orderStatus = SwipCardRecord.this.rechargeResultCodes[position];
                SwipCardRecord.this.requestGen++;
                SwipCardRecord.this.records.clear();
                SwipCardRecord.this.pageNum = 1;
                SwipCardRecord.this.totalPages = 0;
                SwipCardRecord.this.loadNextPage();
                SwipCardRecord.this.rechargeResultRadio.setText(SwipCardRecord.this.rechargeResultNames[position]);
            }
        });
        this.settleTypeList = (ListView) findViewById(R.id.condition_content_lv3);
        this.settleTypeList.setAdapter(this.optionAdapter);
        this.settleTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.GONE);
                // Same reset again, setting txnType from the settlement type list.
                SwipCardRecord.this.txnType = SwipCardRecord.this.settleTypeCodes[position];
                SwipCardRecord.this.requestGen++;
                SwipCardRecord.this.records.clear();
                SwipCardRecord.this.pageNum = 1;
                SwipCardRecord.this.totalPages = 0;
                SwipCardRecord.this.loadNextPage();
                SwipCardRecord.this.settleTypeRadio.setText(SwipCardRecord.this.settleTypeNames[position]);
            }
        });
        this.auditStatusRadio = (RadioButton) findViewById(R.id.radio1);
        this.auditStatusRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
                // Rebuilt on every tap because the shared optionItems may hold another filter's
                // names; each entry is a map with its label under "ARG0".
                SwipCardRecord.this.optionItems.clear();
                for (int i = 0; i < SwipCardRecord.this.auditStatusNames.length; i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ARG0", SwipCardRecord.this.auditStatusNames[i]);
                    SwipCardRecord.this.optionItems.add(map);
                }
                SwipCardRecord.this.optionAdapter.notifyDataSetChanged();
                SwipCardRecord.this.auditStatusList.setVisibility(View.VISIBLE);
                SwipCardRecord.this.rechargeResultList.setVisibility(View.GONE);
                SwipCardRecord.this.settleTypeList.setVisibility(View.GONE);
            }
        });
        this.rechargeResultRadio = (RadioButton) findViewById(R.id.radio2);
        this.rechargeResultRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
                SwipCardRecord.this.optionItems.clear();
                for (int i = 0; i < SwipCardRecord.this.rechargeResultNames.length; i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ARG0", SwipCardRecord.this.rechargeResultNames[i]);
                    SwipCardRecord.this.optionItems.add(map);
                }
                SwipCardRecord.this.optionAdapter.notifyDataSetChanged();
                SwipCardRecord.this.auditStatusList.setVisibility(View.GONE);
                SwipCardRecord.this.rechargeResultList.setVisibility(View.VISIBLE);
                SwipCardRecord.this.settleTypeList.setVisibility(View.GONE);
            }
        });
        this.settleTypeRadio = (RadioButton) findViewById(R.id.radio3);
        this.settleTypeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipCardRecord.this.findViewById(R.id.condition_content).setVisibility(View.VISIBLE);
                SwipCardRecord.this.optionItems.clear();
                for (int i = 0; i < SwipCardRecord.this.settleTypeNames.length; i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("ARG0", SwipCardRecord.this.settleTypeNames[i]);
                    SwipCardRecord.this.optionItems.add(map);
                }
                SwipCardRecord.this.optionAdapter.notifyDataSetChanged();
                SwipCardRecord.this.auditStatusList.setVisibility(View.GONE);
                SwipCardRecord.this.rechargeResultList.setVisibility(View.GONE);
                SwipCardRecord.this.settleTypeList.setVisibility(View.VISIBLE);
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
        // Scroll state 0 is the idle state. A lastVisiblePosition equal to records.size() means
        // the footer row is on screen. For example, with 10 rows the footer sits at index 10, and
        // firstVisibleItem 5 with 6 visible items gives 5 + 6 - 1 = 10, so the footer is shown and
        // the next page is requested.
        if (scrollState == 0 && this.lastVisiblePosition == this.records.size()) {
            this.footerView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the last row on screen, kept for onScrollStateChanged, which receives no
        // position of its own.
        this.lastVisiblePosition = (firstVisibleItem + visibleItemCount) - 1;
    }

    private void loadNextPage() {
        // pageNum 1 always passes this check, since totalPages is 0 before the first reply; after
        // that the server's page count limits it. With totalPages 3, a successful third page sets
        // pageNum to 4, so the next call shows the no-more-records toast and hides the footer.
        if (this.pageNum == 1 || this.pageNum <= this.totalPages) {
            // While a request is in flight further calls do nothing, so at most one page is being
            // fetched at a time.
            if (!this.loading) {
                this.loading = true;
                new Thread(this.loadTask).start();
            }
        } else {
            Toast.makeText(this, "没有更多记录了", 0).show();
            this.footerView.setVisibility(View.GONE);
        }
    }

    private void queryRecords(String beginDate, String endDate) {
        List<Map<String, Object>> begindate;
        List<Map<String, Object>> begindate2 = new ArrayList<>();
        // Snapshot of requestGen taken before the network call. It travels back in msg.arg2 so the
        // handler can tell whether a filter changed in the meantime.
        int gen = this.requestGen;
        if (this.startDate == null || this.endDate == null) {
            this.startDate = "";
            this.endDate = "";
        }
        Map<String, Object> params = buildRequestParams();
        // Runs on the worker thread. The response becomes a Message whose what tells the handler
        // the case: 1 for rows, 2 for a server error carrying RSPMSG, 3 for no response, and 4 for
        // the "099990" code.
        Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.build(this, "800017"), params);
        Message msg = new Message();
        if (result != null) {
            if (result.get("RSPCOD").equals("000000")) {
                // GRP may arrive as a list of rows, a single row map, or neither. All three become
                // a list, empty in the last case, so the handler can always call addAll.
                Object obj = result.get("GRP");
                if (obj instanceof List) {
                    begindate = (ArrayList) obj;
                } else if (obj instanceof Map) {
                    begindate2.add((HashMap) obj);
                    begindate = begindate2;
                } else {
                    begindate = begindate2;
                }
                msg.obj = begindate;
                // ALLPAGENUM becomes totalPages in the handler and bounds loadNextPage.
                msg.arg1 = Integer.parseInt(result.get("ALLPAGENUM").toString());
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
        // loading is cleared on the main thread when the result is handled. This lets the next idle
        // scroll start a new request.
        msg.arg2 = gen;
        this.messageHandler.sendMessage(msg);
    }

    private HashMap<String, Object> buildRequestParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("USRMP", this.userCode);
        params.put("prdOrdNo", "");
        params.put("STARTDATE", "");
        params.put("ENDDATE", "");
        params.put("BUSITYPE", "1");
        // The number sent is the next page to fetch, as a decimal string; pageNum advances only
        // after a successful reply.
        params.put("PAGENUM", new StringBuilder().append(this.pageNum).toString());
        params.put("TAUDITSTATUSCODE", this.auditStatusCode);
        params.put("TXNTYPE", this.txnType);
        params.put("ORDSTATUS", this.orderStatus);
        return params;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Back key; repeated presses and other keys go to the default handling.
        if (keyCode != 4 || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        // Visibility 0 is VISIBLE. While the filter panel is open, Back closes it and is consumed
        // instead of leaving the screen.
        if (findViewById(R.id.condition_content).getVisibility() == 0) {
            findViewById(R.id.condition_content).setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Started on a new Thread for each page by loadNextPage.
     */
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            SwipCardRecord.this.queryRecords(SwipCardRecord.this.startDate, SwipCardRecord.this.endDate);
        }
    };
    /**
     * Created on the main thread along with the activity, so handleMessage runs there and may
     * touch views and records.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SwipCardRecord.this.loading = false;
            // A reply tagged with an older requestGen belongs to a filter the user has replaced.
            // Its rows are dropped, and because loading is now false, the fetch for the current
            // filter starts here.
            if (msg.arg2 != SwipCardRecord.this.requestGen) {
                SwipCardRecord.this.loadNextPage();
                return;
            }
            switch (msg.what) {
                case 1:
                    // pageNum moves to the next page only on success, so a failed page is
                    // requested again on the next idle scroll that reaches the footer.
                    SwipCardRecord.this.records.addAll((List<Map<String, Object>>) msg.obj);
                    SwipCardRecord.this.totalPages = msg.arg1;
                    SwipCardRecord.this.pageNum++;
                    SwipCardRecord.this.footerView.setVisibility(View.GONE);
                    // Shown again after an error of an earlier filter hid the empty list.
                    SwipCardRecord.this.recordList.setVisibility(View.VISIBLE);
                    SwipCardRecord.this.recordAdapter.notifyDataSetChanged();
                    return;
                case 2:
                    if (SwipCardRecord.this.footerView != null) {
                        // On a server error the footer is hidden, and the list and the empty view
                        // too when no rows were loaded, so only the toast is left.
                        if (records.isEmpty()) {
                            SwipCardRecord.this.recordList.setVisibility(View.GONE);
                            SwipCardRecord.this.emptyView.setVisibility(View.GONE);
                        }
                        SwipCardRecord.this.footerView.setVisibility(View.GONE);
                    }
                    Toast.makeText(SwipCardRecord.this, "没有获取到您的交易记录", 0).show();
                    return;
                case 3:
                    // With no response the progress empty view is hidden so it does not spin
                    // indefinitely; rows already loaded stay in the list.
                    SwipCardRecord.this.emptyView.setVisibility(View.GONE);
                    Toast.makeText(SwipCardRecord.this, "交易记录获取失败", 0).show();
                    return;
                case 4:
                    SwipCardRecord.this.showSessionExpiredDialog();
                    return;
                default:
                    return;
            }
        }
    };
    private ListView recordList;
    private View emptyView;
    private View footerView;
    private DealRecordAdapter recordAdapter;
    /**
     * Rows shown by recordAdapter; messageHandler appends to it and the filter handlers clear it,
     * both on the main thread.
     */
    private ArrayList<Map<String, Object>> records;
    private View conditionContent;
    private ListView settleTypeList;
    private ListView rechargeResultList;
    private RadioButton settleTypeRadio;
    private RadioButton rechargeResultRadio;
    private int lastVisiblePosition;
    private String userCode;
    private PosTypeAdapter optionAdapter;
    private List<Map<String, Object>> optionItems;
    /**
     * Next page to request, starting at 1.
     */
    private int pageNum = 1;
    private int totalPages = 0;
    private int pageSize = 10;
    private boolean loading = false;
    /**
     * Incremented on each filter choice and compared with the generation each reply was started
     * under.
     */
    private int requestGen = 0;
    private String startDate = "";
    private String endDate = "";
}
