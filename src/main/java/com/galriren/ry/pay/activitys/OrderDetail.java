/*
 * Shows the details of one order. It reads the order number from the launching intent and queries
 * the server on a background task, sending the value from AppContext's getUserMp. On success it
 * fills eight text views from the returned map. That map stays in orderData, so the next button's
 * handler can later pick an upload screen from its QMSTATUS and FKSTATUS values. Views are looked
 * up and the next button is wired only after a successful response, so this class gives that
 * button no listener before then.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.SignUploadTwoActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class OrderDetail extends BaseActivity {

    /**
     * Taken from the "PRDORDNO" extra in loadOrder, sent as prdOrdNo in the query, and forwarded
     * unchanged to whichever upload screen the next button opens.
     */
    private String orderNo;

    /**
     * Response map of the last successful query. It stays null until handleOrderResult stores it,
     * and both bindDetails and the next-button handler read it, so neither may run before that.
     */
    private Map<String, Object> orderData;

    private TextView statusView;
    private TextView orderNoView;
    private TextView dateView;
    private TextView transportView;
    private TextView accountView;
    private TextView amountView;
    private TextView auditStatusView;
    private TextView refuseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_detail);
        // The query result comes back later through onPostExecute on the UI thread, after
        // setContentView has run, so the views bindDetails looks up already exist.
        loadOrder();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadOrder() {
        this.orderNo = getIntent().getStringExtra("PRDORDNO");
        // The cast needs the application object to be an AppContext; any other application class
        // makes it throw ClassCastException.
        String userMp = ((AppContext) getApplicationContext()).getUserMp();

        // The array order matters: requestOrder reads index 0 as USRMP and index 1 as prdOrdNo.
        new QueryOrderTask().execute(new String[]{userMp, orderNo});
    }

    /**
     * Called only from handleOrderResult after a "000000" response, so orderData is non-null here.
     * It looks up the views, copies eight map entries into them, then wires the next button.
     */
    private void bindDetails() {
        statusView = (TextView) findViewById(R.id.tv1);
        orderNoView = (TextView) findViewById(R.id.tv2);
        dateView = (TextView) findViewById(R.id.tv3);
        transportView = (TextView) findViewById(R.id.tv4);
        accountView = (TextView) findViewById(R.id.tv5);
        amountView = (TextView) findViewById(R.id.tv6);
        auditStatusView = (TextView) findViewById(R.id.tv7);
        refuseView = (TextView) findViewById(R.id.tv8);

        statusView.setText(StringUtil.asString(orderData.get("ORDSTATUSNAME")));
        orderNoView.setText(StringUtil.asString(orderData.get("PRDORDNO")));
        dateView.setText(StringUtil.asString(orderData.get("ORDERDATE")));
        transportView.setText(StringUtil.asString(orderData.get("TRANSORTNAME")));
        accountView.setText(StringUtil.mask(StringUtil.asString(orderData.get("BANKPAYACNO")), 4, 4));
        amountView.setText(StringUtil.asString(orderData.get("ORDAMT")));
        auditStatusView.setText(StringUtil.asString(orderData.get("TAUDITSTATUS")));
        refuseView.setText(StringUtil.asString(orderData.get("REFUSESMR")));

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String qmStatus = StringUtil.asString(orderData.get("QMSTATUS"));
                String fkStatus = StringUtil.asString(orderData.get("FKSTATUS"));
                // Both flags are tested first, so the order of branches decides the extras. For
                // example, QMSTATUS "2" with FKSTATUS "2" sends NUMBER "2" to
                // SignUploadTwoActivity. QMSTATUS "2" with FKSTATUS "1" reaches the next branch
                // and sends NUMBER "1". Only FKSTATUS "2" opens UploadRiskPhoto, and any other
                // pair does nothing.
                if ("2".equals(qmStatus) && "2".equals(fkStatus)) {
                    Intent i = new Intent(OrderDetail.this, SignUploadTwoActivity.class);
                    i.putExtra("PRDORDNO", orderNo);
                    i.putExtra("NUMBER", "2");
                    i.putExtra("MESSAGE", StringUtil.asString(orderData.get("MESSAGE")));
                    startActivity(i);
                } else if ("2".equals(qmStatus)) {
                    Intent i = new Intent(OrderDetail.this, SignUploadTwoActivity.class);
                    i.putExtra("PRDORDNO", orderNo);
                    i.putExtra("NUMBER", "1");
                    i.putExtra("MESSAGE", StringUtil.asString(orderData.get("MESSAGE")));
                    startActivity(i);
                } else if ("2".equals(fkStatus)) {
                    Intent i = new Intent(OrderDetail.this, UploadRiskPhoto.class);
                    i.putExtra("PRDORDNO", orderNo);
                    i.putExtra("NUMBER", "1");
                    i.putExtra("MESSAGE", StringUtil.asString(orderData.get("MESSAGE")));
                    startActivity(i);
                }
            }
        });
    }


    /**
     * Raw AsyncTask: doInBackground runs the network call on a worker thread and onPostExecute
     * hands the map back on the UI thread.
     */
    class QueryOrderTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because loadOrder passes a String[] directly, and Java uses that
            // array itself as the varargs Object[].
            return requestOrder((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleOrderResult((Map) o);
        }

        protected Map<String, Object> requestOrder(String... param) {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", param[0]);
            request.put("prdOrdNo", param[1]);
            // The request code "800029" goes through RequestBuilder to form the first argument;
            // the request map carries the body fields.
            String builtInParams = RequestBuilder.build(OrderDetail.this, "800029");
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(builtInParams, request);
            return responseMap;
        }

        @SuppressWarnings("unchecked")
        protected void handleOrderResult(Map<String, Object> data) {
            if (data != null) {
                if ("000000".equals(data.get("RSPCOD"))) {
                    OrderDetail.this.orderData = data;
                    bindDetails();
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(OrderDetail.this, data.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(OrderDetail.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(data);
        }
    }

}
