/*
 * Shows the details of one recharge order fetched by its order number. onCreate reads prdOrdNo
 * from the intent and the user identifier from AppContext, then starts DetailTask. DetailTask
 * shows a LoadingDialog, sends both values, and on response code "000000" calls showDetails.
 * showDetails sets the two header texts and inflates labelled rows into two containers: type,
 * status and amount go into titleLayout, and order number, card, time, audit, clearing and frozen
 * status go into detailLayout. Receipt, refusal-reason and remark rows are added only when their
 * data is present. The back view finishes the activity.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.BankCardFormatter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值详情
 */
public class RechargeDetailActivity extends BaseActivity {

    private TextView         statusText;    // 订单状态名称
    private TextView         transportText; // 交易标识名称
    /**
     * Both containers only receive rows appended by showDetails.
     */
    private LinearLayout     detailLayout;
    private LinearLayout     titleLayout;
    private String           userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_details);
        Intent intent = getIntent();
        String prdOrdNo = intent.getStringExtra("prdOrdNo");
        userId = ((AppContext) getApplicationContext()).getUserMp();
        detailLayout = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
        titleLayout = (LinearLayout) findViewById(R.id.show_title);
        statusText = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
        transportText = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
        View back = findViewById(R.id.back);
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RechargeDetailActivity.this.finish();
                }
            });
        // The array order must match fetchDetail: index 0 is the user identifier and index 1 is
        // the order number.
        new DetailTask().execute(new String[]{userId, prdOrdNo});
    }
    
    class DetailTask extends AsyncTask {
        /**
         * Each task instance owns its dialog; it is shown in onPreExecute and cancelled first in
         * handleDetailResult.
         */
        private LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params) {
            return fetchDetail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            handleDetailResult((Map<String, Object>) data);

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(RechargeDetailActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread; it maps params[0] to USRMP and params[1] to prdOrdNo before
         * fetching through NetCommunicate.
         */
        protected Map<String, Object> fetchDetail(String... params) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("USRMP", params[0]);
            parameters.put("prdOrdNo", params[1]);
            String request = RequestBuilder.build(RechargeDetailActivity.this, "800029");
            Map<String, Object> response = NetCommunicate.fetchDocumentMap(request, parameters);
            return response;
        }

        protected void handleDetailResult(Map<String, Object> data) {
            // The dialog closes whatever the outcome; a null response or any code other than
            // "000000" and "099990" leaves the screen without detail rows.
            progressDialog.cancel();
            if (data != null) {
                if ("000000".equals(data.get("RSPCOD"))) {
                    showDetails(data);
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                }
            }
            super.onPostExecute(data);
        }
    }

    /**
     * Rows are appended, not replaced, so each call adds a full new set; DetailTask calls it once
     * per successful fetch.
     */
    private void showDetails(Map<String, Object> params) {
        statusText.setText(StringUtil.asString(params.get("ORDSTATUSNAME")));
        transportText.setText(StringUtil.asString(params.get("TRANSORTNAME")));
        
        // Every row is inflated with a null parent and attached by addView, so it takes the
        // container's default layout parameters; the amount-style layout serves the title rows and
        // the explain-style layout the detail rows.
        LayoutInflater inflater = LayoutInflater.from(this);
        
      //业务类型，TRANSORTNAME
        LinearLayout deal_type = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        TextView deal_type_k = (TextView) deal_type.findViewById(R.id.deal_detail_amt_key);
        deal_type_k.setText("业务类型");
        TextView deal_type_v = (TextView) deal_type.findViewById(R.id.deal_detail_amt_value);
        deal_type_v.setText(StringUtil.asString(params.get("TRANSORTNAME")));
        titleLayout.addView(deal_type);

        // 交易状态，ORDSTATUSNAME
        LinearLayout statusll = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        TextView stat_k = (TextView) statusll.findViewById(R.id.deal_detail_amt_key);
        stat_k.setText("交易状态");
        TextView stat_v = (TextView) statusll.findViewById(R.id.deal_detail_amt_value);
        stat_v.setText(StringUtil.asString(params.get("ORDSTATUSNAME")));
        titleLayout.addView(statusll);
        
        //交易金额  ，  ORDAMT
        LinearLayout amt = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        TextView amt_k = (TextView) amt.findViewById(R.id.deal_detail_amt_key);
        amt_k.setText("交易金额");
        TextView amt_v = (TextView) amt.findViewById(R.id.deal_detail_amt_value);
        // The amount is shown with a unit suffix, so an ORDAMT of "100.00" displays as "100.00元".
        amt_v.setText(StringUtil.asString(params.get("ORDAMT")) + "元");
        titleLayout.addView(amt);
        
        //交易号 ，     PRDORDNO
        LinearLayout order = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView order_v = (TextView) order.findViewById(R.id.deal_detail_explain_value);
        TextView order_k = (TextView) order
                .findViewById(R.id.deal_detail_explain_key);
        order_k.setText("交易号");
        order_v.setText(StringUtil.asString(params.get("PRDORDNO")));
        detailLayout.addView(order);
        
        //银行卡号 ，  BANKPAYACNO
        LinearLayout card = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView card_v = (TextView) card.findViewById(R.id.deal_detail_explain_value);
        TextView card_k = (TextView) card
                .findViewById(R.id.deal_detail_explain_key);
        card_k.setText("银行卡号");
        // The raw BANKPAYACNO text goes through BankCardFormatter before display.
        card_v.setText(BankCardFormatter.format(StringUtil.asString(params.get("BANKPAYACNO"))));
        detailLayout.addView(card);
        
        //交易时间 ，   ORDERDATE
        LinearLayout order_t = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView order_tv = (TextView) order_t.findViewById(R.id.deal_detail_explain_value);
        TextView order_tk = (TextView) order_t
                .findViewById(R.id.deal_detail_explain_key);
        order_tk.setText("交易时间");
        order_tv.setText(StringUtil.asString(params.get("ORDERDATE")));
        detailLayout.addView(order_t);
        
        // 审核状态
        LinearLayout check_status_l = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView check_status_v = (TextView) check_status_l.findViewById(R.id.deal_detail_explain_value);
        TextView check_status_k = (TextView) check_status_l.findViewById(R.id.deal_detail_explain_key);
        check_status_k.setText("审核状态");
        check_status_v.setText(StringUtil.asString(params.get("TAUDITSTATUS")));
        detailLayout.addView(check_status_l);

        //清算状态
        LinearLayout clear_status = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView clear_k = (TextView) clear_status.findViewById(R.id.deal_detail_explain_key);
        clear_k.setText("清算状态");
        TextView clear_v = (TextView) clear_status.findViewById(R.id.deal_detail_explain_value);
        clear_v.setText(StringUtil.asString(params.get("LIQSTATUENAME")));
        detailLayout.addView(clear_status);
        
        //冻结状态
        LinearLayout frostStatus = 
            (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView frozStatusKey = (TextView)frostStatus.findViewById(R.id.deal_detail_explain_key);
        frozStatusKey.setText("冻结状态");
        TextView frozStatusValue = (TextView)frostStatus.findViewById(R.id.deal_detail_explain_value);
        frozStatusValue.setText(StringUtil.asString(params.get("FORZSTATUENAME")));
        detailLayout.addView(frostStatus);

        //电子小票
        LinearLayout note =
            (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        TextView noteKey = (TextView)note.findViewById(R.id.deal_detail_amt_key);
        noteKey.setText("电子小票");
        TextView noteValue = (TextView)note.findViewById(R.id.deal_detail_amt_value);
        noteValue.setText("查看小票");
        // Declared final so the click listener below can capture it.
        final String smsContent = StringUtil.asString(params.get("SMSCONTENT"));
        noteValue.setTextColor(getResources().getColor(R.color.red));
        noteValue.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // Whatever SMSCONTENT holds is parsed as a Uri and sent in an ACTION_VIEW intent,
                // so the system picks the app that handles that URI.
                intent.setData(Uri.parse(smsContent));
                startActivity(intent);
            }
        });
        // The receipt row and its listener are always built, but the row is added only when
        // SMSCONTENT is not empty.
        if (!"".equals(smsContent)){
          detailLayout.addView(note);
        }
        
        //拒绝原因
        LinearLayout obj = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        TextView obj_k = (TextView) obj.findViewById(R.id.deal_detail_amt_key);
        obj_k.setText("拒绝原因");
        String obj_v = StringUtil.asString(params.get("REFUSESMR"));
        TextView obj_values = (TextView) obj.findViewById(R.id.deal_detail_amt_value);
        obj_values.setText(obj_v);
        // The refusal row is added only when REFUSESMR has text, so a response without a reason
        // shows no empty row.
        if (obj_v!=null&&!"".equals(obj_v)){
          detailLayout.addView(obj);
        }
        
        // 备注   
        String order_status = StringUtil.asString(params.get("ORDSTATUSNAME"));
        // Any status name that does not contain 成功 gets a remark row showing FAILSMR in red; for
        // example, a status name containing 成功 hides the row.
        if (!order_status.contains("成功")) {
            LinearLayout faile_l = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_comment, null);
            TextView faile_k = (TextView) faile_l.findViewById(R.id.deal_detail_comment_key);
            faile_k.setText("备注");
            TextView faile_v = (TextView) faile_l.findViewById(R.id.deal_detail_comment_value);
            faile_v.setText(StringUtil.asString(params.get("FAILSMR")));
            faile_v.setTextColor(Color.RED);
            detailLayout.addView(faile_l);
        }
        
    }
}
