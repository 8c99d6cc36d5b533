/*
 * Shows transaction records as a list that loads one page at a time. Each page request runs on a
 * new plain thread through loadRunnable, and fetchRecords posts a Message to the Handler built in
 * onCreate. Its what code tells the UI thread what to do: 1 appends the page, 2 marks any other
 * response code, 3 means no response, and 4 opens the session dialog. The first page loads from
 * initViews; later pages load when scrolling stops on the footer row. pageNum, totalPages and
 * isLoading decide whether a request starts.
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
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.DealResultAdapter;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordActivity extends BaseActivity implements AbsListView.OnScrollListener {

    private View loadingFooter;
    private View emptyView;
    private ListView listView;

    /**
     * Created in onCreate, so handleMessage runs on the UI thread while fetchRecords posts to it
     * from the worker thread.
     */
    private Handler messageHandler;
    private DealResultAdapter adapter;
    /**
     * The same list object is handed to the adapter. It is changed only in handleMessage case 1,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Map<String, Object>> records;

    private String sessionId;
    private int lastVisibleItem;

    /**
     * The next page to request: it starts at 1 and fetchRecords increments it after each
     * successful page. totalPages is replaced by ALLPAGENUM on every success.
     */
    private int pageNum = 1;
    private int totalPages = 0;
    private int pageSize = 10;
    /**
     * Set before a thread starts and cleared in fetchRecords before its message is posted, so
     * scroll events cannot start overlapping requests.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_record);

        messageHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case 1:
                    // msg.obj is the List built in fetchRecords, holding one map per record.
                    records.addAll((List) msg.obj);
                    loadingFooter.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    if (loadingFooter != null) {
                        if (records.isEmpty()) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                        loadingFooter.setVisibility(View.GONE);
                    }
                    Toast.makeText(RecordActivity.this, "没有获取到您的交易记录",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    emptyView.setVisibility(View.GONE);
                    Toast.makeText(RecordActivity.this, "交易记录获取失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    showSessionExpiredDialog();
                    break;
                }
            }

        };
        initViews();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        records = new ArrayList<Map<String, Object>>();

        adapter = new DealResultAdapter(this, records);
        sessionId = ((AppContext) getApplicationContext()).getUserMp();
        LayoutInflater inflater = LayoutInflater.from(this);
        loadingFooter = inflater.inflate(R.layout.load, null);

        listView = (ListView) findViewById(R.id.lv_deal_record);
        // The footer is added before setAdapter, which older ListView versions require for
        // footers. It stays hidden until a scroll requests more.
        listView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.GONE);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });

        listView.setAdapter(adapter);
        // records was just created empty, so this branch always runs: it installs the empty view
        // and loads page 1.
        if (records.size() == 0) {
            // The progress_dialog layout is added to the list's parent as its empty view, so it
            // shows while the adapter has no rows.
            emptyView = inflater.inflate(R.layout.progress_dialog, null);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) listView.getParent()).addView(emptyView);
            listView.setEmptyView(emptyView);
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // Page 1 is always allowed. After that, requests stop once pageNum passes totalPages: with
        // totalPages 3, three successful loads leave pageNum at 4, and 4 > 3 gives the "no more"
        // toast.
        if (pageNum != 1 && pageNum > totalPages) {
            Toast.makeText(this, "没有更多记录了", Toast.LENGTH_SHORT).show();
            loadingFooter.setVisibility(View.GONE);
            return;
        } else {
            if (!isLoading) {
                isLoading = true;
                new Thread(loadRunnable).start();
            }
        }
    }

    private HashMap<String, Object> buildParams() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("USRMP", sessionId);
        hashMap.put("prdOrdNo", "");
        hashMap.put("STARTDATE", "");
        hashMap.put("ENDDATE", "");
        hashMap.put("BUSITYPE", "");
        // The current page number is sent as a string; date, order and business-type filters go
        // out empty.
        hashMap.put("PAGENUM", pageNum + "");
        return hashMap;
    }

    private String startDate = "";
    private String endDate = "";

    /**
     * Runs on the worker thread started by loadNextPage; it touches views only by posting to
     * messageHandler.
     */
    private void fetchRecords(String startDate, String endDate) {
        Map<String, Object> map = null;
        List<Object> list = new ArrayList<Object>();

        if (null == this.startDate || null == this.endDate) {
            this.startDate = "";
            this.endDate = "";
        }

        map = (Map<String, Object>) NetCommunicate.fetchDocumentMap(
                RequestBuilder.build(RecordActivity.this, "9100009"),
                buildParams());
        Message message = new Message();
        if (map != null) {
            if (map.get("RSPCOD").equals("000000")) {
                Object obj = map.get("GRP");
                // GRP can arrive as a List or as a single Map, and a single map is wrapped so the
                // handler always gets a List. Any other type leaves the list empty.
                if (obj instanceof List<?>) {
                    list = (ArrayList<Object>) obj;
                } else if (obj instanceof Map<?, ?>) {
                    list.add((HashMap<String, Object>) obj);
                }
                message.obj = list;
                totalPages = Integer.parseInt(map.get("ALLPAGENUM").toString());
                message.what = 1;
                // Incremented only on success, so a failed or empty response repeats the same page
                // on the next scroll.
                pageNum++;
            } else if ("099990".equals(map.get("RSPCOD"))) {
                message.what = 4;
                message.obj = map.get("RSPMSG");
            } else { // 没有获取到用户的交易记录
                message.what = 2;
                message.obj = map.get("RSPMSG");
            }
        } else {// 交易记录获取失败
            message.what = 3;
        }
        isLoading = false;
        messageHandler.sendMessage(message);
    }

    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            fetchRecords(startDate, endDate);
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Index of the last visible row, footer included: first 0 and 11 visible rows give 10.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits at index records.size(), so equality means the footer is on screen when
        // scrolling stops. With 10 records, the footer is index 10.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleItem == records.size()) {
            loadingFooter.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }
}
