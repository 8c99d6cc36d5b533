/*
 * Loads one order from the server and lays it out as rows. onCreate starts DetailTask with the
 * user's mobile number from AppContext and the order number from the intent. The task posts 800029
 * off the UI thread, and onPostExecute routes the reply by RSPCOD. Only a 000000 reply reaches
 * showDetails, which fills the two header views and adds rows to the title and detail layouts
 * through addRow.
 */
package com.galriren.ry.pay;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.BankCardFormatter;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费详情: the detail of a consumption record (PAGEFLAGS 2, and any flag without a screen of its
 * own), opened from the record lists with the order number in "prdOrdNo". Like the recharge detail
 * beside it, it asks 800029 for the order and shows its rows.
 */
public class ConsumptionDetailActivity extends BaseActivity {

    private LinearLayout titleLayout;
    private LinearLayout detailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_details);
        titleLayout = (LinearLayout) findViewById(R.id.show_title);
        detailLayout = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String userMp = ((AppContext) getApplicationContext()).getUserMp();
        // The two values go to the task in this order, and doInBackground reads them back as
        // params[0] and params[1].
        new DetailTask().execute(userMp, getIntent().getStringExtra("prdOrdNo"));
    }

    class DetailTask extends AsyncTask<String, Void, Map<String, Object>> {
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(ConsumptionDetailActivity.this);
            // Not cancelable, so the dialog stays up until onPostExecute closes it, whatever the
            // reply.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", params[0]);
            request.put("prdOrdNo", params[1]);
            // onPostExecute treats a null map as no reply and shows the network toast.
            return NetCommunicate.fetchDocumentMap(
                    RequestBuilder.build(ConsumptionDetailActivity.this, "800029"), request);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // Cancelled first, so each of the four outcomes below leaves no dialog behind.
            loadingDialog.cancel();
            if (result == null) {
                Toast.makeText(ConsumptionDetailActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
            } else if ("000000".equals(result.get("RSPCOD"))) {
                showDetails(result);
            } else if ("099990".equals(result.get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                Toast.makeText(ConsumptionDetailActivity.this, StringUtil.asString(result.get("RSPMSG")),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called only from onPostExecute after a 000000 reply, so each row is added once per task. The
     * status and business type fill both the header views and the first rows.
     */
    private void showDetails(Map<String, Object> data) {
        ((TextView) findViewById(R.id.tv_withdraw_detail_orderStatus))
                .setText(StringUtil.asString(data.get("ORDSTATUSNAME")));
        ((TextView) findViewById(R.id.tv_withdraw_detail_transportName))
                .setText(StringUtil.asString(data.get("TRANSORTNAME")));

        addRow(titleLayout, R.layout.deal_detail_item_amt, "业务类型", StringUtil.asString(data.get("TRANSORTNAME")));
        addRow(titleLayout, R.layout.deal_detail_item_amt, "交易状态", StringUtil.asString(data.get("ORDSTATUSNAME")));
        // The amount is shown as the server sent it, with 元 appended: ORDAMT "100.00" reads
        // "100.00元".
        addRow(titleLayout, R.layout.deal_detail_item_amt, "交易金额", StringUtil.asString(data.get("ORDAMT")) + "元");

        addRow(detailLayout, R.layout.deal_detail_item_explain, "交易号", StringUtil.asString(data.get("PRDORDNO")));
        // BankCardFormatter shapes the raw BANKPAYACNO before it is displayed.
        addRow(detailLayout, R.layout.deal_detail_item_explain, "银行卡号",
                BankCardFormatter.format(StringUtil.asString(data.get("BANKPAYACNO"))));
        addRow(detailLayout, R.layout.deal_detail_item_explain, "交易时间", StringUtil.asString(data.get("ORDERDATE")));
        addRow(detailLayout, R.layout.deal_detail_item_explain, "清算状态", StringUtil.asString(data.get("LIQSTATUENAME")));

        String status = StringUtil.asString(data.get("ORDSTATUSNAME"));
        // Any status name without 成功 adds a red 备注 row holding FAILSMR; a name that contains it
        // adds none.
        if (!status.contains("成功")) {
            TextView remark = addRow(detailLayout, R.layout.deal_detail_item_comment, "备注",
                    StringUtil.asString(data.get("FAILSMR")));
            remark.setTextColor(Color.RED);
        }
    }

    /** Adds one "key: value" row of the given item layout and returns its value view. */
    private TextView addRow(LinearLayout parent, int layout, String key, String value) {
        // Inflated against the parent but not attached (false), so the row gets the parent's
        // layout params and is added only once, by addView below.
        View row = LayoutInflater.from(this).inflate(layout, parent, false);
        TextView keyView;
        TextView valueView;
        if (layout == R.layout.deal_detail_item_amt) {
            keyView = (TextView) row.findViewById(R.id.deal_detail_amt_key);
            valueView = (TextView) row.findViewById(R.id.deal_detail_amt_value);
        } else if (layout == R.layout.deal_detail_item_explain) {
            keyView = (TextView) row.findViewById(R.id.deal_detail_explain_key);
            valueView = (TextView) row.findViewById(R.id.deal_detail_explain_value);
        } else {
            keyView = (TextView) row.findViewById(R.id.deal_detail_comment_key);
            valueView = (TextView) row.findViewById(R.id.deal_detail_comment_value);
        }
        keyView.setText(key);
        valueView.setText(value);
        parent.addView(row);
        // The value view is returned so callers can style it, as the 备注 row does with red text.
        return valueView;
    }
}
