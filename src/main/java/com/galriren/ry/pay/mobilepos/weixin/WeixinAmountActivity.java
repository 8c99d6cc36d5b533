/*
 * Lets the user enter an amount and pick a pay type, then hands both to WeixinPayActivity. On
 * creation it wires the views and starts PayTypeLoader, which fetches the pay types for the user
 * key from AppContext. When that succeeds, bindPayTypes labels the radio buttons from the list.
 * Checking a button fills selectedPayType. The confirm button is enabled whenever the amount field
 * is non-empty. confirmAmount then checks the amount and the selection before starting the next
 * screen, so nothing can be confirmed until the list has loaded and a button has been checked.
 */
package com.galriren.ry.pay.mobilepos.weixin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.ExplainActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeixinAmountActivity extends BaseActivity implements View.OnClickListener {

    private EditText amountInput;
    private Button confirmButton;

    private String amountText;
    private String userKey;
    /**
     * Filled only by handlePayTypes. Each entry's TNAME becomes a button label and its TTYPE
     * becomes the value sent on.
     */
    private List<Map<String, Object>> payTypeList;
    /**
     * TTYPE of the checked radio button. It stays null until the user checks one, and
     * confirmAmount refuses to continue while it is null or empty.
     */
    private String selectedPayType;

    /**
     * The three layout buttons rb1, rb2 and rb3 in that order. Button i shows payTypeList entry i.
     */
    ArrayList<RadioButton> radioButtons;

    /**
     * Only checks emptiness, so any non-empty text such as "abc" enables the button. The format is
     * checked later by AmountValidator in confirmAmount.
     */
    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int length = s.length();
            if (length > 0) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_amount);
        initViews();
    }

    private void initViews() {
        // Sent as USRMP in the pay-type request.
        userKey = ((AppContext)getApplication()).getUserMp();

        amountInput = (EditText) findViewById(R.id.et_account_recharge_money);
        amountInput.addTextChangedListener(amountWatcher);

        confirmButton = (Button) findViewById(R.id.vconfirmnext);
        confirmButton.setOnClickListener(this);

        View back = findViewById(R.id.ar_tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Started after setContentView and the view lookups, because bindPayTypes later calls
        // findViewById on this layout.
        new PayTypeLoader().execute(new String[]{userKey});
    }

    private void bindPayTypes() {
        View textView = findViewById(R.id.explain);
        textView.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(view.getContext(), ExplainActivity.class);
                startActivity(intent);
            }
        });
        RadioButton rb = (RadioButton)findViewById(R.id.rb1);
        RadioButton rb2 = (RadioButton)findViewById(R.id.rb2);
        RadioButton rb3 = (RadioButton)findViewById(R.id.rb3);

        radioButtons = new ArrayList<>();
        radioButtons.add(rb);
        radioButtons.add(rb2);
        radioButtons.add(rb3);
        // Only the first payTypeList.size() buttons are made visible and labelled. The rest keep
        // their layout visibility. The + "" turns the TNAME object into its string form.
        for (int i=0; i<payTypeList.size(); i++) {
            RadioButton button = radioButtons.get(i);
            button.setVisibility(View.VISIBLE);
            button.setText(payTypeList.get(i).get("TNAME") + "");
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.clear_method);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener receives only the checked id, so the label text is matched back to
                // a list entry. The loop does not break, so if two entries share a TNAME the last
                // one's TTYPE wins.
                RadioButton radioButton = (RadioButton) findViewById(i);
                String text = radioButton.getText().toString();
                for (int j=0; j<payTypeList.size(); j++) {
                    Map<String, Object> item = payTypeList.get(j);
                    if (text.equals(item.get("TNAME"))) {
                        selectedPayType = item.get("TTYPE").toString();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            confirmAmount();
        }
    }

    /**
     * 点击下一步并绑定支付通道
     */
    private void confirmAmount() {
        // Trimmed so surrounding spaces do not reach the validator or the TXAMT extra.
        amountText = amountInput.getText().toString().trim();
        if (!AmountValidator.isValid(amountText)) {
            Toast.makeText(this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedPayType == null || selectedPayType.length()==0) {
            Toast.makeText(this, "请选择到账类型", Toast.LENGTH_SHORT).show();
            return;
        }

        // WeixinPayActivity.requestPayment places no order unless both TXNTYPE and TXAMT are
        // present.
        Intent intent = new Intent(getBaseContext(), WeixinPayActivity.class);
        intent.putExtra("TXNTYPE", selectedPayType);
        intent.putExtra("TXAMT", amountText);
        startActivity(intent);
    }

    /**
     * Raw AsyncTask: the first element of the argument array is the user key, and the result is
     * the response map, or whatever fetchDocumentMap returns.
     */
    class PayTypeLoader extends AsyncTask {
        LoadingDialog progressDialog = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestPayTypes((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread. The cast assumes doInBackground returned requestPayTypes'
            // map.
            handlePayTypes((Map<String, Object>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingDialog(WeixinAmountActivity.this);
            progressDialog.show();
        }

        /**
         * keys[0] is sent as USRMP to the URL that RequestBuilder builds for request code
         * "800250".
         */
        protected Map<String, Object> requestPayTypes(String... keys) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("USRMP", keys[0]);
            String baseUrl = RequestBuilder.getRequestUrl(WeixinAmountActivity.this, "800250");
            Map<String, Object> result = NetCommunicate.fetchDocumentMap(baseUrl, params);
            return result;
        }

        /**
         * Returns without touching the UI if the activity is already finishing.
         */
        protected void handlePayTypes(Map<String, Object> map) {
            super.onPostExecute(map);
            if (isFinishing()) {
                return;
            }

            progressDialog.cancel();
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    Object value = map.get("TTYPES");
                    // A single type arrives as a bare map rather than a list, so it is wrapped in
                    // a one-element list and bindPayTypes can loop over it the same way.
                    if (value instanceof List) {
                        payTypeList = (List) value;
                    } else if (value instanceof Map) {    // 只有一个通知类型时，只返回一个元素，不返回数组
                        Map<String, Object> item = (Map<String, Object>) value;
                        payTypeList = new ArrayList<>();
                        payTypeList.add(item);
                    }
                    bindPayTypes();
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    // Any other code shows the server's RSPMSG text. A null response shows a fixed
                    // network message instead.
                    Toast.makeText(WeixinAmountActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(WeixinAmountActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
