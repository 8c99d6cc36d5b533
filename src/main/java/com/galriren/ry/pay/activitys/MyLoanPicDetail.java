/*
 * Shows the pictures of one loan application in a grid. loadPics takes CREDCHK_ID from the
 * launching intent, which MyLoanActivity sets, and starts LoadLoanPicsTask with the user token and
 * that id. On a "000000" response the GRP rows are stored in pics, and showPics binds them to
 * GridItemAdapter and wires the back button.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.GridItemAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *     我的借款详情界面
 */
public class MyLoanPicDetail extends BaseActivity {

    /**
     * Picture rows from GRP, set only by handleLoanPics.
     */
    private List<Map<String, Object>> pics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_loan_pic_detail);
        loadPics();
    }

    private void loadPics(){
        Intent intent = getIntent();
        String checkId = intent.getStringExtra("CREDCHK_ID");
        String userMp = ((AppContext)getApplicationContext()).getUserMp();
        new LoadLoanPicsTask().execute(userMp, checkId);
    }

    /**
     * The back button has no listener until a successful response arrives and this method runs.
     */
    private void showPics(){
        GridView gv = (GridView) findViewById(R.id.gv);
        gv.setAdapter(new GridItemAdapter(this, pics));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    class LoadLoanPicsTask extends AsyncTask<String, Void, Map<String, Object>>{

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestLoanPics(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleLoanPics(result);
        }

        protected Map<String, Object> requestLoanPics(String... params) {

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            // Token and check id are read in the order loadPics passed them to execute.
            map.put("CREDCHK_ID", params[1]);
            Map<String, Object> responseMap =NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(MyLoanPicDetail.this, "800264"), map);
            return responseMap;
        }

        protected void handleLoanPics(Map<String, Object> result){
            if(result != null){
                if("000000".equals(result.get("RSPCOD"))){

                    // Starting from an empty list means a GRP that is neither a list nor a map
                    // still shows an empty grid with a working back button.
                    pics = new ArrayList<Map<String, Object>>();
                    Object obj = result.get("GRP");
                    if(obj instanceof List){
                        List<Map<String, Object>> loanList = (List<Map<String, Object>>) obj;
                        pics = loanList;
                    }
                    else if( obj instanceof Map){
                        // A single map becomes the only element of the list.
                        Map<String, Object> map = (Map<String, Object>) obj;
                        pics.add(map);
                    }
                    showPics();
                }else if("099990".equals(result.get("RSPCOD"))){

                    // "099990" leaves the screen empty and shows BaseActivity's session-expired
                    // dialog.
                    showSessionExpiredDialog();
                }else{

                    Toast.makeText(MyLoanPicDetail.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(MyLoanPicDetail.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }
}
