/*
 * Moves an amount from the available account to the clearing account. onCreate reads the phone
 * value and the balance passed in the "useable" extra, and initViews shows them and checks the
 * input when confirm is clicked. Valid input goes to ClearTask, which posts phone, pay password
 * and amount off the UI thread, then opens the result screen on success or shows the error.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;

/**
 * 可用账户转清算账户
 */
public class AvailTransClearActivity extends BaseActivity {


    private EditText passwordEdit;
    private EditText amountEdit;
    TextView availableLabel;
    TextView balanceView ;
    TextView titleView;
    private Button confirmButton;

    String userId;
    String payPassword;
    String availableBalance;
    String transferAmount;
    ProgressDialog progressDialog ;//进度框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.trans_confirm);
        super.onCreate(savedInstanceState);
        userId = ((AppContext)getApplicationContext()).getUP();
        // Kept as text for display and parsed as a double at confirm time, so it must hold a
        // number.
        availableBalance = getIntent().getStringExtra("useable");
        initViews();
    }
    public void initViews() {

        availableLabel =  (TextView)findViewById(R.id.tv_money);
        balanceView    =  (TextView)findViewById(R.id.tv_money_account_trans);
        titleView      =  (TextView)findViewById(R.id.trans_title);


        availableLabel.setText("可用账户");
        balanceView.setText(availableBalance+"元");
        titleView.setText("清算账户充值");

        passwordEdit =  (EditText)findViewById(R.id.pwdass);
        amountEdit =  (EditText)findViewById(R.id.trans_money_to_use_clear);
        confirmButton =  (Button)findViewById(R.id.btn_trans_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: empty amount, amount format through AmountValidator, empty
                // password, then balance. E.g. balance "50.00" with amount "80" gives 50.0 < 80.0
                // and the insufficient balance toast; an amount equal to the balance passes.
                transferAmount = amountEdit.getText().toString();
                payPassword = passwordEdit.getText().toString();
                if(transferAmount.trim().equals("") || transferAmount == null ) {
                    Toast.makeText(AvailTransClearActivity.this, "转换金额不能为空", Toast.LENGTH_SHORT).show();
                } else if(!AmountValidator.isValid(transferAmount)) {
                    Toast.makeText(AvailTransClearActivity.this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
                } else if(payPassword.trim().equals("") || payPassword == null) {
                    Toast.makeText(AvailTransClearActivity.this, "支付密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Double availble= Double.parseDouble(availableBalance);
                    Double tranAmount= Double.parseDouble(transferAmount);
                    if(availble < tranAmount) {
                        Toast.makeText(getApplicationContext(), "对不起，你的余额不足",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        submitClear();
                    }
                }
            }
        });
    }
    private void submitClear(){
        // The argument order must match the indices requestClear reads: phone, password, amount.
        new ClearTask().execute(userId, payPassword, transferAmount);
    }
    /**
     *@param code 返回结果码
     *@param msg  返回结果说明
     */
    private void showResultPage(String code, String msg) {
        // Finishes after starting the result screen, so back does not return to the filled-in
        // form.
        Intent intent =  new Intent(AvailTransClearActivity.this,ShowMsg2Activity.class);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        startActivity(intent);
        finish();
    }

    class ClearTask extends AsyncTask<String,Void,HashMap<String, Object>> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AvailTransClearActivity.this);
            progressDialog.setMessage("正在执行，请稍后...");
            // Not cancelable, so the user cannot dismiss it while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            return requestClear(params);
        }
        @Override
        protected void onPostExecute(HashMap<String, Object> map) {
            handleClearResult(map);
        }
        protected HashMap<String, Object> requestClear(String... params) {
            // Builds the request from the three task arguments; fetchMap is given null as its
            // third argument here.
            HashMap<String,Object> requestData = new HashMap<String, Object>();
            requestData.put("USRMP", params[0]);
            requestData.put("PAYPWD", params[1]);
            requestData.put("AVAILABAL", params[2]);
            String url = RequestBuilder.buildUrl(AvailTransClearActivity.this, "800999");
            HashMap<String, Object> map = NetCommunicate.fetchMap(url, requestData, null);
            return map;
        }

        protected void handleClearResult(HashMap<String, Object> map) {
            // The dialog is cancelled first on every path. The success code sends code and message
            // to the result page, "099990" shows the session expired dialog, other codes show
            // RSPMSG, and a null reply shows a network toast while the form stays open.
            progressDialog.cancel();
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    showResultPage(map.get("RSPCOD").toString(), map.get("RSPMSG").toString());
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                }else {
                    Toast.makeText(AvailTransClearActivity.this,
                            map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "网络异常",
                        Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(map);
        }
    }
}
