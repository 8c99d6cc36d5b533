/*
 * Fetches the loan products available to the logged-in user and shows them in a list, from which
 * the user can open a product's conditions or their own loans. onCreate reads the user token from
 * AppContext and starts LoadLoanListTask, which sends the request in the background. Back on the
 * UI thread the task fills loanList and only then calls setupViews to bind the list and its
 * listeners. loanList is shared between the task result and the item click handler, which indexes
 * it by row position.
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
import com.galriren.ry.pay.adapter.LoanAdapter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *    借款信息（列表）
 */
public class LoanActivity extends BaseActivity {

    /**
     * User identifier from AppContext, sent as USRMP with the list request.
     */
    private String token;
    /**借款产品列表*/
    private List<Map<String, Object>> loanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_activity);
        token = ((AppContext)getApplicationContext()).getUserMp();
        loadLoans();
    }

    /**
     * Called only after a response with RSPCOD "000000", so until then the back button, list and
     * my-loan button have no listeners.
     */
    private void setupViews(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new LoanAdapter(this, loanList));
        findViewById(R.id.my_loan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoanActivity.this, MyLoanActivity.class);
                startActivity(intent);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match loanList indexes because the same list backs the
                // LoanAdapter.
                Map<String, Object> item = loanList.get(position);
                Intent intent = new Intent(LoanActivity.this, LoanDetailActivity.class);//跳转
                // TITLE and CRED_ID are the extras LoanDetailActivity reads to title its screen
                // and to request the product's conditions.
                intent.putExtra("TITLE", item.get("CRED_NAME").toString());
                intent.putExtra("CRED_ID", item.get("CRED_ID").toString());
                startActivity(intent);
            }
        });
    }

    private void loadLoans(){
        new LoadLoanListTask().execute(token);
    }

    class LoadLoanListTask extends AsyncTask<String, Void, Map<String, Object>>{

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestLoans(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleLoans(result);
        }

        protected Map<String, Object> requestLoans(String... params) {

            Map<String, Object> map = new HashMap<String, Object>();
            // The request body holds only the user token under USRMP, and "800261" is the code
            // handed to RequestBuilder for this request.
            map.put("USRMP", params[0]);//token
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(LoanActivity.this, "800261"), map);
            return responseMap;
        }

        protected void handleLoans(Map<String, Object> result){

            // A null result is reported to the user as a poor network toast.
            if(result != null){
                if("000000".equals(result.get("RSPCOD"))){
                    Object obj = result.get("GRP");
                    // GRP may arrive as a list of rows or as a single map; a single map is wrapped
                    // in a one-element list, so the adapter and click handler always work with a
                    // list.
                    if(obj instanceof List){
                        loanList = (List<Map<String, Object>>) obj;
                    }else if( obj instanceof Map){
                        Map<String, Object> map = (Map<String, Object>) obj;
                        loanList = new ArrayList<Map<String, Object>>();
                        loanList.add(map);
                    }
                    setupViews();
                } else if("099990".equals(result.get("RSPCOD"))){

                    // "099990" shows the session-expired dialog from BaseActivity instead of a
                    // list.
                    showSessionExpiredDialog();
                } else {

                    Toast.makeText(LoanActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {

                Toast.makeText(LoanActivity.this, "网络信号差，请稍后再试。", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }
}
