/*
 * Shows an order's amount and the user's account balance, then pays the order from that balance
 * once a payment password is entered. On create it reads the user phone from the application
 * context and the order id, trade type and amount from the intent, then starts a balance query.
 * The confirm button starts a payment. Both tasks show a loading dialog, post a parameter map to a
 * URL built from a service code, and branch on the returned RSPCOD. The screenDestroyed flag, set
 * in onDestroy, lets both tasks skip dialog work once the screen is gone.
 */
package com.galriren.ry.pay.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.widget.MessageDialog2;

import java.util.HashMap;
import java.util.Map;

public class PayByAccountActivity extends BaseActivity {

    private TextView payMoneyView;
    private TextView balanceView;
    private EditText pwdInput;

    private String orderAmount;
    private String orderId;
    private String tradeType;
    private String usrMp;
    /**
     * Written only in onDestroy and read by both tasks' result handlers on the UI thread.
     */
    private boolean screenDestroyed;

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any task finishing afterwards sees it.
        screenDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_by_account);

        usrMp = ((AppContext) getApplicationContext()).getUserMp();
        tradeType = getIntent().getStringExtra("tratyp");
        orderId = getIntent().getStringExtra("ORD_ID");
        orderAmount = getIntent().getStringExtra("ORD_AMT");
        initViews();

        // Started after initViews because its result writes into balanceView.
        new BalanceQueryTask().execute(usrMp);
    }

    private void initViews() {
        payMoneyView = (TextView) findViewById(R.id.tv_pay_by_account_pay_money);
        balanceView = (TextView) findViewById(R.id.tv_pay_by_account_account_balance);
        pwdInput = (EditText) findViewById(R.id.et_pay_by_account_pay_pwd);
        // The amount is shown as passed, so an ORD_AMT of "12.50" displays as "¥12.50".
        payMoneyView.setText("¥" + orderAmount);

        View confirmPayButton = findViewById(R.id.btn_pay_by_account_confirm_pay);
        confirmPayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmPay();
            }
        });
    }

    private void confirmPay() {
        String payPassword = pwdInput.getText().toString().trim();
        // Trimming means whitespace-only input counts as empty, which only shows a toast and sends
        // nothing.
        if ("".equals(payPassword)) {
            Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
        } else {
            // The eight values are positional and must match the indexes in requestPayment: phone,
            // order id, trade type, empty bank number, amount, password, empty card password and
            // pay type "00".
            new PaymentTask().execute(usrMp, orderId, tradeType, "", orderAmount, payPassword, "", "00");
        }
    }

    /**
     * Opens ShowMsgActivity with the response code and message as extras; this screen is not
     * finished.
     */
    private void showResult(String resCode, String resMsg) {
        Intent result = new Intent(this, ShowMsgActivity.class);
        result.putExtra("code", resCode);
        result.putExtra("msg", resMsg);
        startActivity(result);
    }

    class BalanceQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private LoadingDialog loadingDialog;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestBalance(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleBalanceResult(result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(PayByAccountActivity.this);
            loadingDialog.show();
            super.onPreExecute();
        }

        /**
         * Sends only USRMP to service "800013"; whatever fetchDocumentMap returns, including null,
         * reaches onPostExecute.
         */
        protected Map<String, Object> requestBalance(String... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);

            String url = RequestBuilder.buildUrl(PayByAccountActivity.this, "800013");
            return NetCommunicate.fetchDocumentMap(url, map);
        }

        /**
         * With a null map only the dialog is closed. "000000" shows CASH prefixed with "¥",
         * "099990" opens the session-expired dialog, and any other code clears the balance and
         * toasts RSPMSG.
         */
        protected void handleBalanceResult(Map<String, Object> map) {
            if (!screenDestroyed) {
                loadingDialog.cancel();
            }
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    balanceView.setText("¥" + map.get("CASH").toString());
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    balanceView.setText("");
                    Toast.makeText(PayByAccountActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(map);
        }

    }

    class PaymentTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private LoadingDialog loadingDialog;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestPayment(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handlePaymentResult(result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(PayByAccountActivity.this);
            loadingDialog.show();
            super.onPreExecute();
        }

        /**
         * Index i of params fills the i-th key below, so reordering the values in confirmPay sends
         * them under the wrong keys to service "800221".
         */
        protected Map<String, Object> requestPayment(String... params) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("USRMP", params[0]);
            param.put("ORD_ID", params[1]);
            param.put("TRATYP", params[2]);
            param.put("BANKNO", params[3]);
            param.put("AMOUNT", params[4]);
            param.put("PAYPWD", params[5]);
            param.put("CARD_PWD", params[6]);
            param.put("PAYTYPE", params[7]);

            String url = RequestBuilder.buildUrl(PayByAccountActivity.this, "800221");
            return NetCommunicate.fetchDocumentMap(url, param);
        }

        /**
         * On "000000", MessageDialog2 is shown only while the screen is alive, but the result
         * screen is started in either case. "099990" opens the session-expired dialog, and other
         * codes only toast RSPMSG.
         */
        protected void handlePaymentResult(Map<String, Object> map) {
            if (!screenDestroyed) {
                loadingDialog.cancel();
            }
            if (null != map) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    if (!screenDestroyed) {
                        MessageDialog2.showMessage(map.get("RSPMSG").toString(), PayByAccountActivity.this);
                    }
                    showResult(map.get("RSPCOD").toString(), map.get("RSPMSG").toString());
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(PayByAccountActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(map);
        }
    }
}
