/*
 * Shows the loans the user has applied for and opens the picture detail of a tapped loan. onCreate
 * starts LoadMyLoansTask with the user token from AppContext. On a "000000" response handleMyLoans
 * stores GRP in loans and calls showLoans, which binds LoanItemAdapter and wires the back button
 * and row clicks. The click handler reads CREDCHK_ID from the row at the tapped position and
 * passes it to MyLoanPicDetail.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.LoanItemAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *     我的借款界面
 */
public class MyLoanActivity extends BaseActivity {

    /**用户发布的借款*/
    private List<Map<String, Object>> loans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_loan_activity);
        loadMyLoans();
    }

    private void loadMyLoans(){
        String userMp = ((AppContext)getApplicationContext()).getUserMp();
        new LoadMyLoansTask().execute(userMp);
    }

    /**
     * Called only after a successful response whose GRP is a list or a map; for any other GRP no
     * list is bound and the back button gets no listener.
     */
    private void showLoans(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new LoanItemAdapter(this, loans));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyLoanActivity.this, MyLoanPicDetail.class);
                // Positions match loans indexes because the same list backs the adapter.
                intent.putExtra("CREDCHK_ID", loans.get(position).get("CREDCHK_ID").toString());
                startActivity(intent);
            }
        });
    }

    class LoadMyLoansTask extends AsyncTask<String, Void, Map<String, Object>>{

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestMyLoans(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleMyLoans(result);
        }

        protected Map<String, Object> requestMyLoans(String... params) {

            Map<String, Object> map = new HashMap<String, Object>();
            // Only the user token is sent, and "800263" is the code handed to RequestBuilder for
            // this request.
            map.put("USRMP", params[0]);
            //查询我申请的借款
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(MyLoanActivity.this, "800263"), map);
            return responseMap;
        }

        protected void handleMyLoans(Map<String, Object> result){
            if(result != null){
                if("000000".equals(result.get("RSPCOD"))){
                    // The fresh list is kept when GRP is a single map, which is added as its only
                    // element; a list from the response replaces it outright.
                    loans = new ArrayList<Map<String, Object>>();
                    Object obj = result.get("GRP");
                    if(obj instanceof List){
                        List<Map<String, Object>> loanList = (List<Map<String, Object>>) obj;
                        loans = loanList;
                        showLoans();
                    }else if( obj instanceof Map){
                        Map<String, Object> loan = (Map<String, Object>) obj;
                        loans.add(loan);
                        showLoans();
                    }
                }else if("099990".equals(result.get("RSPCOD"))){

                    // "099990" shows the session-expired dialog from BaseActivity.
                    showSessionExpiredDialog();
                }else{

                    Toast.makeText(MyLoanActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }else{

                // A null result is reported to the user as a poor network toast.
                Toast.makeText(MyLoanActivity.this, "网络信号差，请稍后再试.", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }
}
