/*
 * Lists the user's transaction records page by page, loading the next page when the list is
 * scrolled to its footer. loadNextPage starts a plain thread running fetchOrders, which calls the
 * server with request code "900017", reads the reply, advances pageNum and totalPages, and posts a
 * Message to the main-thread handler. Only the handler appends rows to orders and refreshes the
 * adapter, and it also shows toasts for empty, failed or session-expired replies. The loading
 * flag, set before the thread starts and cleared after the fetch, keeps one request in flight at a
 * time.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.DealRecordAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChongQianList extends BaseActivity implements OnScrollListener {
    private ListView listView;

    /**用户的订单信息*/
    private ArrayList<Map<String, Object>> orders;

    /**the property of set listView item*/
    private DealRecordAdapter orderAdapter;
    
    private String userId;
    private View loadingFooter; // 底部显示加载状态
    private int lastVisibleItem;
    private int pageNum = 1; // 默认第一页
    private int totalPages = 0;
    private int pageSize = 10; // 默认一页显示10条
    private boolean loading = false;
    private View emptyView;
    private String startDate = "";
    private String endDate = ""; 
    
    /**
     * Reads the startDate and endDate fields when it runs on the thread started by loadNextPage.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            fetchOrders(startDate, endDate);
        }
    };
    
    /**
     * Built while the activity is constructed on the main thread, so worker messages are handled
     * there; what 1 appends a page, 2 is any other reply code, 3 a null reply, 4 the
     * session-expired code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the list built in fetchOrders; appending here keeps orders
                    // changed only on the main thread, where the adapter reads it.
                    orders.addAll((List<HashMap<String, Object>>) msg.obj);
                    loadingFooter.setVisibility(View.GONE);
                    orderAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if (loadingFooter != null) {
                        if (orders.isEmpty()) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                        loadingFooter.setVisibility(View.GONE);
                    }
                    Toast.makeText(ChongQianList.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT).show(); 
                    break;
                case 3:
                    emptyView.setVisibility(View.GONE);
                    Toast.makeText(ChongQianList.this, "交易记录获取失败", Toast.LENGTH_SHORT).show(); 
                    break;
                case 4:
                    showSessionExpiredDialog();
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chong_qian_list);
        
        userId = ((AppContext) getApplicationContext()).getUserMp();
        
        initViews();
        
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChongQianList.this.finish();
            }
        });
    }
    
    private void initViews(){
        orders = new ArrayList<Map<String, Object>>();
        
        // The adapter wraps this same orders list, so appending to it and calling
        // notifyDataSetChanged is enough to show new rows.
        orderAdapter = new DealRecordAdapter(this, orders);
        userId = ((AppContext) getApplicationContext()).getUserMp();
        // 初始化底部加载显示
        LayoutInflater mInflater = LayoutInflater.from(this);
        loadingFooter = mInflater.inflate(R.layout.load, null);
        
        listView = (ListView) findViewById(R.id.content);
        // The footer is added before setAdapter and sits at index orders.size(), which the scroll
        // and click checks rely on.
        listView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.GONE);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond orders.size() are the footer row and are ignored.
                if (position < orders.size()) {
                    openOrderDetail(position);
                }
            }
        });
        
        listView.setAdapter(orderAdapter);
        
        if (orders.size() == 0) {
            // A progress layout serves as the list's empty view, visible while no records are
            // loaded, and the first page is requested right away.
            emptyView = mInflater.inflate(R.layout.progress_dialog, null);
            emptyView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            ((ViewGroup) listView.getParent()).addView(emptyView);
            listView.setEmptyView(emptyView);
            
            loadNextPage();
        }
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // pageNum == 1 lets the first request through while totalPages is still 0; with ALLPAGENUM
        // 3, pages 1 to 3 load and pageNum reaches 4, so the next attempt shows the
        // no-more-records toast.
        if ((pageNum == 1 || pageNum <= totalPages)) {
            if (!loading) { // 防止一拉到底时重复加载
                loading = true;
                new Thread(loadRunnable).start();
            }
        } else {
            Toast.makeText(this, "没有更多记录了", 0).show();
            loadingFooter.setVisibility(View.GONE);
        }
    }
    
    /**
     * 提交获取交易记录的请求
     */
    private void fetchOrders(String startDate, String endDate) {
        List<HashMap<String, Object>> newOrders = new ArrayList<HashMap<String, Object>>();
        // Null dates are reset to empty strings; the query itself sends empty STARTDATE and
        // ENDDATE from buildQueryParams.
        if (this.startDate == null || this.endDate == null) {
            this.startDate = "";
            this.endDate = "";
        }
        Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(this, "900017"),
                buildQueryParams());
        Message msg = new Message();
        if (result != null) {
            // RSPCOD must be present in any non-null reply, since equals is called on it directly.
            if (result.get("RSPCOD").equals("000000")) {
                Object object = result.get("GRP");
                // GRP arrives either as a list of records or as a single record map; the single
                // case is wrapped so the handler always receives a list.
                if (object instanceof List) {
                    newOrders = (ArrayList<HashMap<String, Object>>) object;
                } else if (object instanceof Map) {
                    newOrders.add((HashMap<String, Object>) object);
                }
                msg.obj = newOrders;
                // totalPages is refreshed from ALLPAGENUM on each page with RSPCOD "000000", and
                // pageNum only advances then, so any other outcome retries the same page on the
                // next scroll.
                totalPages = Integer.parseInt(result.get("ALLPAGENUM").toString());
                msg.what = 1;
                pageNum++;
            } else {
                if ("099990".equals(result.get("RSPCOD"))) {
                    msg.what = 4;
                    msg.obj = result.get("RSPMSG");
                } else {
                    msg.what = 2;
                    msg.obj = result.get("RSPMSG");
                }
            }
        } else {
            msg.what = 3;
        }
        // Cleared before posting so a later scroll can start the next request whatever this one
        // returned.
        loading = false;
        handler.sendMessage(msg);
    }

    /**
     * 查看指定订单的详情
     * 
     * @param position 点击的订单项
     */
    private void openOrderDetail(int position) {
        // Each record must carry PRDORDNO, which OrderDetail receives as its only extra.
        String orderid = orders.get(position).get("PRDORDNO").toString();
        Intent itent = new Intent(this, OrderDetail.class);
        itent.putExtra("PRDORDNO", orderid);
        startActivity(itent);
    }
    
    /**
     * 获取查询参数
     */
    private HashMap<String, Object> buildQueryParams() {
        HashMap<String, Object> queryParam = new HashMap<String, Object>();
        queryParam.put("USRMP", userId);
        queryParam.put("prdOrdNo", "");
        queryParam.put("STARTDATE", "");
        queryParam.put("ENDDATE", "");
        // PAGENUM is the page about to be fetched, starting at 1.
        queryParam.put("PAGENUM", pageNum + "");
        return queryParam;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling stops with the footer row as the last visible item, and shows
        // the footer spinner before calling loadNextPage.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleItem == orders.size()) {
            loadingFooter.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Index of the last visible row, e.g. first 4 with 7 visible gives 10, which equals
        // orders.size() for 10 loaded records and so means the footer is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }
    
}
