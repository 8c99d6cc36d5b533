/*
 * Takes a recharge amount, shows the user's rate, and opens the card-reader screen for the bound
 * device type. onCreate reads the device type, name and transaction type from the Intent.
 * initViews then wires the views and starts RateQueryTask (request 900157), whose result fills the
 * rate text. Confirm validates the amount in submitAmount, and startPosFlow maps posType to a
 * reader activity. For most types it attaches an OrderBean labelled 账户充值 with the amount and rate
 * type, plus common extras. A txamt extra fixes the amount and hides the rate row.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AppExplain;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BluetoothActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.I21BluetoothActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.ry.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.ry.pay.mobilepos.Pos06Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosL09Activity;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class CashRechargeActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Static, so one dialog slot is shared by every instance of this activity; it is set in
     * RateQueryTask.onPreExecute and cleared in onDestroy.
     */
    private static LoadingDialog loadingDialog;

    private EditText amountInput;
    private TextView rechargeTypeView;
    // 充值费率
    private String rateType = "CHNEL05";
    private Button confirmButton;
    private String userMp;
    private String posType;
    private String txnType;
    private String posName;
    private String amount;
    private TextView rateView;

    /**
     * Only enables confirm while the field is non-empty; the real amount check waits for
     * submitAmount.
     */
    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                confirmButton.setEnabled(true);
                confirmButton.setBackgroundResource(R.drawable.new_btn_next_bg);
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_recharge);

        userMp = ((AppContext) getApplication()).getUserMp();
        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        posType = getIntent().getStringExtra("POSTYPE");
        posName = getIntent().getStringExtra("POSNAME");
        txnType = getIntent().getStringExtra("txntype");
        // With no device type, the recharge-type text shows a not-bound notice, and startPosFlow's
        // final else also refuses a null type.
        if (posType == null || "".equals(posType)) {
            posName = "用户暂未绑定刷卡器";
        }
    }

    private void initViews() {
        findViewById(R.id.ar_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CashRechargeActivity.this.finish();
            }
        });
        amountInput = (EditText) findViewById(R.id.et_account_recharge_money);
        amountInput.addTextChangedListener(amountWatcher);
        rechargeTypeView = (TextView) findViewById(R.id.tv_account_recharge_type);
        rechargeTypeView.setText(posName);
        rateView = (TextView) findViewById(R.id.rate_type);
        confirmButton = (Button) findViewById(R.id.btn_account_recharge_confirm);
        confirmButton.setOnClickListener(this);
        // An amount supplied by the caller is locked: the field is disabled, confirm is enabled at
        // once, and the rate row is hidden.
        String txamt = getIntent().getStringExtra("txamt");
        if (txamt != null) {
            amountInput.setText(txamt);
            amountInput.setEnabled(false);
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.new_btn_next_bg);
            findViewById(R.id.ll_rate).setVisibility(View.GONE);
        }
        // The rate query runs each time the views are built; its non-cancelable dialog covers the
        // screen until the response.
        new RateQueryTask().execute(new String[]{userMp});
        findViewById(R.id.explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CashRechargeActivity.this,ExplainActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.explain).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_account_recharge_confirm) {
            submitAmount();
        }
        if (id == R.id.explain) {
            Intent intent = new Intent(CashRechargeActivity.this, AppExplain.class);
            intent.putExtra("title", "充值说明");
            intent.putExtra("arg", "FC00002");
            startActivity(intent);
        }

    }

    /**
     * 校验金额信息
     */
    private void submitAmount() {
        // AmountValidator decides the format; the toast says the amount must be at least 1 yuan.
        amount = amountInput.getText().toString().trim();
        if (!AmountValidator.isValidAmount(amount)) {
            Toast.makeText(this, "金额格式不正确且至少1元", 0).show();
        } else if ("-1".equals(rateType)) {
            Toast.makeText(this, "请先选择费率类型", 0).show();
        } else {
            startPosFlow(amount);
        }
    }

    /**
     * 启动刷卡流程
     *
     * @param txAmount 交易金额
     */
    private void startPosFlow(String txAmount) {
        Intent intent;
        // Types 04 to 08, L01, L04, X04 and X05 overwrite this default, and 03 becomes "04"; L08,
        // X08 and L09 leave tratyp as "00".
        String tratyp = "00";// 默认00探测
        intent = new Intent();
        if ("03".equals(posType)) {
            intent.setClass(this, PayByEmvCardActivity.class);
            tratyp = "04";
        } else if ("05".equals(posType)) {
            intent.setClass(this, PayByAiShuaRadioActivtiy.class);
            tratyp = "05";
        } else if ("06".equals(posType)) {
            // Type 06 alone also stores txnType in the order's date field.
            OrderBean order_06 = new OrderBean();
            order_06.setOrderType("账户充值");
            order_06.setAmountSum(txAmount);
            order_06.setRemark(rateType);
            order_06.setOrderDate(txnType);
            intent.putExtra("orderInfo", order_06);
            intent.setClass(this, Pos06Activity.class);
            tratyp = "06";
        } else if ("07".equals(posType)) {
            intent.setClass(this, Pos07Activity.class);
            OrderBean order_07 = new OrderBean();
            order_07.setOrderType("账户充值");
            order_07.setAmountSum(txAmount);
            order_07.setRemark(rateType);
            intent.putExtra("orderInfo", order_07);
            tratyp = "07";
        } else if ("08".equals(posType)) {
            intent.setClass(this, POS08Activity.class);
            OrderBean order_08 = new OrderBean();
            order_08.setOrderType("账户充值");
            order_08.setAmountSum(txAmount);
            order_08.setRemark(rateType);
            intent.putExtra("orderInfo", order_08);
            tratyp = "08";
        } else if ("L01".equals(posType)) {
            intent.setClass(this, BluetoothActivity.class);
            tratyp = "L01";
        } else if ("L02".equals(posType)) {
            // L02 and L03 are treated the same as having no reader bound.
            Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
            return;
        } else if ("L03".equals(posType)) {
            Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
            return;
        } else if ("L04".equals(posType)) {
            intent.setClass(this, BBPOSBlueToothActivity.class);
            OrderBean order_L04 = new OrderBean();
            order_L04.setOrderType("账户充值");
            order_L04.setAmountSum(txAmount);
            order_L04.setRemark(rateType);
            intent.putExtra("orderInfo", order_L04);
            tratyp = "L04";
        } else if ("X04".equals(posType)) {
            intent.setClass(this, BBPOSBlueActivity.class);
            OrderBean order_X04 = new OrderBean();
            order_X04.setOrderType("账户充值");
            order_X04.setAmountSum(txAmount);
            order_X04.setRemark(rateType);
            intent.putExtra("orderInfo", order_X04);
            tratyp = "X04";
        } else if ("L08".equals(posType)) {
            intent.setClass(this, QPOSBluetoothActivity.class);
            OrderBean order_L08 = new OrderBean();
            order_L08.setOrderType("账户充值");
            order_L08.setAmountSum(txAmount);
            order_L08.setRemark(rateType);
            // L08, X08 and L09 attach an EmvCardInfo whose trade type is preset on the order, even
            // though the tratyp extra stays "00".
            EmvCardInfo cardInfo_08 = new EmvCardInfo();
            cardInfo_08.setTratyp("L08");
            order_L08.setEmvCardInfo(cardInfo_08);
            intent.putExtra("orderInfo", order_L08);
        }
        //I21
        else if ("X05".equals(posType)) {
            intent.setClass(this, I21BluetoothActivity.class);
            // The X05 order carries only its type label; the amount still reaches the reader
            // through the TXAMT extra.
            OrderBean order_X05 = new OrderBean();
            order_X05.setOrderType("账户充值");
            intent.putExtra("orderInfo", order_X05);
            tratyp = "X05";
        } //I21
        else if ("X08".equals(posType)) {
            intent.setClass(this, QPOSBluetoothActivity.class);
            OrderBean order_X08 = new OrderBean();
            order_X08.setOrderType("账户充值");
            order_X08.setAmountSum(txAmount);
            order_X08.setRemark(rateType);
            EmvCardInfo cardInfo_X08 = new EmvCardInfo();
            cardInfo_X08.setTratyp("X08");
            order_X08.setEmvCardInfo(cardInfo_X08);
            intent.putExtra("orderInfo", order_X08);
        } else if ("L09".equals(posType)) {
            intent.setClass(this, PosL09Activity.class);
            OrderBean order_L09 = new OrderBean();
            order_L09.setOrderType("账户充值");
            order_L09.setAmountSum(txAmount);
            order_L09.setRemark(rateType);
            EmvCardInfo cardInfo_X08 = new EmvCardInfo();
            cardInfo_X08.setTratyp("L09");
            order_L09.setEmvCardInfo(cardInfo_X08);
            intent.putExtra("orderInfo", order_L09);
        } else {
            Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
            return;
        }

        // Every launched reader gets txnType as "value", along with tratyp, the rate type and the
        // amount.
        intent.putExtra("value", txnType);
        intent.putExtra("tratyp", tratyp);
        intent.putExtra("BRUSH_INTENT", "刷卡支付");
        intent.putExtra("RATE_TYPE", rateType);// 充值费率
        intent.putExtra("TXAMT", txAmount);// 交易金额
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static dialog so a later instance does not inherit this one.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    class RateQueryTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return requestRate((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleRateResponse((Map) obj);
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the Back key cannot dismiss it before the rate response arrives.
            loadingDialog = new LoadingDialog(CashRechargeActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> requestRate(String... args) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("USRMP", args[0]);
            // Request 900157 carries only the user ID.
            String url = RequestBuilder.buildUrl(CashRechargeActivity.this, "900157");
            Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
                    params);
            return map;
        }

        protected void handleRateResponse(Map<String, Object> map) {
            // The dialog is cancelled here only while the activity is alive; otherwise onDestroy
            // cancels it.
            if (!isFinishing() && loadingDialog != null) {
                loadingDialog.cancel();
            }
            if (map == null) {
                Toast.makeText(CashRechargeActivity.this, "网络异常，请稍后重试", 0).show();
            } else if ("000000".equals(map
                    .get("RSPCOD"))) {
                // Only the displayed rate text changes; rateType keeps its initial value.
                rateView.setText(StringUtil.toText(map.get("TDS_RATE_VALUE")));
            } else if ("099990".equals(map.get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                // Any other code shows the server's RSPMSG text.
                Toast.makeText(CashRechargeActivity.this, map.get("RSPMSG").toString(), 0).show();
            }
            super.onPostExecute(map);
        }
    }

}
