/*
 * Shows the borrowing conditions of one loan product and lets the user continue to the upload
 * screen. loadDetail reads TITLE and CRED_ID from the launching intent, which LoanActivity sets,
 * and starts LoadLoanDetailTask with the user token and the product id. On a "000000" response
 * handleDetail splits the CRED_COND text into numbered parts, may disable the next button, and
 * then calls showConditions to build one row per condition. title and credId are kept in fields
 * because onClick forwards them to UploadLoanPic.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *     借款条件
 */
public class LoanDetailActivity extends BaseActivity implements View.OnClickListener{

    private String title;
    private String credId; //产品id
    /**
     * Pieces of CRED_COND after splitting on the number markers; index 0 holds the text before the
     * first marker and is never displayed.
     */
    private String[] conditions; //借款条件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_detail_activity);
        loadDetail();
    }

    private void loadDetail(){

        String userMp = ((AppContext)getApplicationContext()).getUserMp();
        Intent intent = getIntent();
        title = intent.getStringExtra("TITLE");
        credId = intent.getStringExtra("CRED_ID");
        new LoadLoanDetailTask().execute(userMp, credId);
    }

    /**
     * Listeners are attached here, after the response, so the back and next buttons do nothing
     * while the request is pending.
     */
    private void showConditions(){
        findViewById(R.id.back).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(title);
        findViewById(R.id.next).setOnClickListener(this);

        LinearLayout g = (LinearLayout) findViewById(R.id.condition);
        // Starting at 1 skips the leading piece: for "1、A2、B" the split gives ["", "A", "B"],
        // which produces the rows "1." A and "2." B.
        for(int i=1; i<conditions.length; i++){
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tvLeft = new TextView(this);
            tvLeft.setText(i+".");
            tvLeft.setTextColor(getResources().getColor(R.color.new_new));
            TextView tvRight = new TextView(this);
            tvRight.setText(conditions[i]);
            tvRight.setTextColor(getResources().getColor(R.color.new_new_text));
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.addView(tvLeft, llp);
            ll.addView(tvRight, llp);
            // Each row pairs a number label with the condition text horizontally, is padded 20
            // pixels on every side and is appended to the condition container.
            ll.setPadding(20,20,20,20);
            g.addView(ll);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The two id checks are separate ifs, and a view id matches at most one of them.
        if(id == R.id.back){
            finish();
        }
        if(id == R.id.next){
            Intent intent = new Intent(this, UploadLoanPic.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("CRED_ID", credId);
            startActivity(intent);
        }
    }

    class LoadLoanDetailTask extends AsyncTask<String, Void, Map<String, Object>>{

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestDetail(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleDetail(result);
        }

        protected Map<String, Object> requestDetail(String... params) {

            Map<String, Object> map = new HashMap<String, Object>();
            // Token and product id are read in the order loadDetail passed them to execute.
            map.put("USRMP", params[0]);//token
            map.put("CRED_ID", params[1]);
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(LoanDetailActivity.this, "800262"), map);

            return responseMap;
        }

        protected void handleDetail(Map<String, Object> result){

            if(result != null){
                if("000000".equals(result.get("RSPCOD"))){

                    String conditionStr = result.get("CRED_COND").toString();
                    // Matches one or more digits followed by the 、 mark, so the server's own
                    // numbering is stripped and replaced by the loop index.
                    String reg = "\\d+[、]";
                    conditions = conditionStr.split(reg);
                    // Any STATUS other than "0" disables and grays the next button before the rows
                    // are shown, so the user cannot go on to the upload screen.
                    if(!"0".equals(StringUtil.asString(result.get("STATUS")))){
                        findViewById(R.id.next).setEnabled(false);
                        findViewById(R.id.next).setBackgroundResource(R.drawable.bg_rect_corner_gray);
                    }
                    showConditions();
                }else if("099990".equals(result.get("RSPCOD"))){

                    showSessionExpiredDialog();
                }else{

                    Toast.makeText(LoanDetailActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }

            }else{

                Toast.makeText(LoanDetailActivity.this, "网络信号差，请稍后再试。", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

}
