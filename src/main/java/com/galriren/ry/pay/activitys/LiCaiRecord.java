/*
 * Lists transaction records page by page for one of two record types chosen with a radio group,
 * and loads more when the list is scrolled to its footer. loadNextPage starts a worker thread that
 * posts request "800268" and sends the outcome to handler as a Message. what is 1 for records, 2
 * for another server code, 3 for no reply and 4 for "099990"; arg1 carries the page count and arg2
 * the generation. The loading flag allows one request at a time. generation is bumped on each type
 * change, so the handler can drop replies that belong to the previous type.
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
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiCaiRecord extends BaseActivity implements AbsListView.OnScrollListener{

    private ArrayList<Map<String,Object>> records;
    private ListView listView;
    private String userId;
    private ComRecordAdapter adapter;
    private View loadingFooter,emptyView;
    /**
     * pageNum is the next page to request, starting at 1; totalPages stays 0 until a successful
     * reply sets it.
     */
    private int lastVisibleIndex,pageNum=1,totalPages=0,pageSize=10;
    private boolean loading = false;
    /**
     * It is volatile because requestRecords reads it on the worker thread while the radio listener
     * and handler use it on the main thread.
     */
    private volatile int generation = 0;
    /**
     * castType is sent as CASTYPE: radio1 sets "1" and radio2 sets "2".
     */
    private String startTime = "", endTime = "",castType = "2"; //交易类型
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_record_condition);
        initViews();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initViews(){
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.main_condition);
        // Each type switch resets paging and bumps generation before loading. If a page for the
        // old type is still in flight, loadNextPage does nothing because loading is set, and the
        // handler later sees the generation mismatch and requests page 1 of the new type.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.radio1){
                    castType = "1";
                    generation++;
                    records.clear();
                    pageNum=1;
                    totalPages=0;
                    loadNextPage();
                }else if(i == R.id.radio2){
                    castType = "2";
                    generation++;
                    records.clear();
                    pageNum=1;
                    totalPages=0;
                    loadNextPage();
                }
            }
        });

        //初始化ListView
        records = new ArrayList<Map<String, Object>>();
        adapter = new ComRecordAdapter(LiCaiRecord.this, records);
        //获取用户ID
        AppContext appContext = (AppContext) getApplicationContext();
        userId = appContext.getUserMp();
        LayoutInflater inflater = LayoutInflater.from(this);
        //创建加载更多
        loadingFooter = inflater.inflate(R.layout.load, null);
        listView = (ListView) findViewById(R.id.lv_deal_record);
        // The footer comes after the last record, at position records.size(), which
        // onScrollStateChanged compares against.
        listView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.GONE);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        listView.setAdapter(adapter);

        // 创建空白
        if (records.size() == 0) {
            emptyView = inflater.inflate(R.layout.progress_dialog, null);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            ((ViewGroup) listView.getParent()).addView(emptyView);
            listView.setEmptyView(emptyView);
            loadNextPage();
        }
    }
    private void loadNextPage(){
        // Example: with ALLPAGENUM 3, after pages 1 to 3 succeed pageNum is 4, and 4 > 3 shows the
        // toast. pageNum 1 always passes, so the first page loads even though totalPages is still
        // 0.
        if (pageNum != 1 && pageNum > totalPages) {
            Toast.makeText(LiCaiRecord.this, "没有更多记录了", Toast.LENGTH_SHORT).show();
            loadingFooter.setVisibility(View.GONE);
            return;
        }
        // While a load is running, a further call is dropped rather than queued.
        if (!loading) {
            loading = true;
            new Thread(loadTask).start();
        }
    }
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            requestRecords(startTime,endTime);
        }
    };
    private HashMap<String,Object> buildRequestParams(){
        HashMap<String, Object> keyValuePair =new HashMap<String,Object>();
        keyValuePair.put("USRMP",userId);
        keyValuePair.put("CASTYPE",castType);
        keyValuePair.put("PAGENUM",""+pageNum);
        return  keyValuePair;
    }

    /**
     * Runs on the worker thread. generation is captured first so the reply carries the type state
     * it was started under.
     */
    private void requestRecords(String fromYear,String toYear){
        int gen = generation;
        ArrayList List = new ArrayList();
        if(startTime == null || endTime == null){
            startTime = "";
            endTime = "";
        }
        String document= RequestBuilder.build(this,"800268");
        Map<String,Object> data = NetCommunicate.fetchDocumentMap(document, buildRequestParams());
        Message msg = new Message();
        if(data!=null){
            if(data.get("RSPCOD").equals("000000")){
               Object grpOjb = data.get("GRP");
               // GRP arrives either as a list of rows or as a single map; the single map is
               // wrapped so the handler always receives a list.
               if(grpOjb instanceof List){
                   List = (ArrayList)data.get("GRP");
               }else if(grpOjb instanceof Map){
                   List.add((HashMap)grpOjb);
               }
               msg.obj = List;
               // ALLPAGENUM becomes totalPages in the handler and limits further loads in
               // loadNextPage.
               msg.arg1 = Integer.parseInt(data.get("ALLPAGENUM").toString());
               msg.what = 1;
            }else if ("099990".equals(data.get("RSPCOD"))) {
                msg.what = 4;
                msg.obj = data.get("RSPMSG");
            }else {
                msg.what = 2;
                msg.obj = data.get("RSPMSG");
            }
        }else {
            msg.what = 3;
        }
        // arg2 is set for every outcome, so the handler checks the generation before any branch.
        msg.arg2 = gen;
        handler.sendMessage(msg);
    }
    /**
     * The Handler is created during construction on the main thread, so handleMessage runs there,
     * where the adapter and views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // loading is cleared as the reply is handled, so a scroll arriving after the UI
            // update can start the next page.
            loading = false;
            if (msg.arg2 != generation) {
                // The type changed while this page was loading; request page 1 of the new type.
                loadNextPage();
                return;
            }

            switch (msg.what) {
                case 1:
                    records.addAll((ArrayList) msg.obj);
                    totalPages = msg.arg1;
                    // pageNum advances only on success, so a failed page is requested again on the
                    // next scroll to the footer.
                    pageNum++;
                    loadingFooter.setVisibility(View.GONE);
                    // Shown again after an error of the other type hid the empty list.
                    listView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // 隐藏空白视图
                    if (loadingFooter != null) {
                        // With no records the list is hidden, and the progress empty view is
                        // hidden too so it stops spinning.
                        if (records.isEmpty()) {
                            listView.setVisibility(View.GONE);
                        }
                        emptyView.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.GONE);
                    }
                    Toast.makeText(LiCaiRecord.this, "没有获取到您的交易记录", Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    emptyView.setVisibility(View.GONE);
                    Toast.makeText(LiCaiRecord.this, "交易记录获取失败", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    showSessionExpiredDialog();//失效
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        //计算最后可见条目的索引
        lastVisibleIndex = i + i1 - 1;
    }
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                // This equality holds only when the footer is the last visible row, because its
                // position equals records.size().
                if (lastVisibleIndex == records.size()) {
                    loadingFooter.setVisibility(View.VISIBLE);
                    loadNextPage();
                }
                break;
            }
        }
    }
}
