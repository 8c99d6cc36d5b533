/*
 * Shows one product taken from a RecordBean passed in the intent, lets the user pick a quantity
 * from 1 to 9, and on confirm checks the user's account before sending the total on to the
 * recharge screen. onCreate fills the views from the bean, and the plus and minus handlers keep
 * amt equal to unit price times quantity. next() starts UserInfoTask, which queries the server off
 * the main thread with the user's phone from AppContext. Based on the reply, the task then routes
 * to authentication, bank card editing, or AccountRechargeActivity with amt as txamt.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.beans.RecordBean;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

public class BuyActivity extends BaseActivity implements OnClickListener {
    private TextView minuteButton;
    private TextView addButton;
    private TextView number;
    private TextView txamt;
    private RecordBean info;
    /**
     * Total price sent on confirm; it starts as the raw unit price, so confirming at quantity 1
     * without touching the buttons sends the bean's status string unchanged.
     */
    private String amt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        // The intent must carry a RecordBean under "info"; its status string is read at once and
        // used as the unit price, so it has to parse as a number once the quantity buttons are
        // used.
        info = (RecordBean) getIntent().getSerializableExtra("info");
        amt = info.getStatus();
        init();
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void init() {
        ImageView iv = (ImageView) findViewById(R.id.iv);
        TextView good_name = (TextView) findViewById(R.id.good_name);
        good_name.setText(info.getOrderTime());
        TextView brand = (TextView) findViewById(R.id.brand);
        brand.setText(info.getPayer());
        TextView good_size = (TextView) findViewById(R.id.good_size);
        good_size.setText(info.getPayee());
        TextView other = (TextView) findViewById(R.id.other);
        other.setText(info.getReason());
        TextView os = (TextView) findViewById(R.id.os);
        os.setText(info.getChannel());
        TextView time = (TextView) findViewById(R.id.time);
        time.setText(info.getRemark());
        TextView price = (TextView) findViewById(R.id.price);
        price.setText("￥" + info.getStatus());

        View confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        txamt = (TextView) findViewById(R.id.txamt);
        txamt.setText(info.getStatus());

        minuteButton = (TextView) findViewById(R.id.minute);
        addButton = (TextView) findViewById(R.id.add);
        number = (TextView) findViewById(R.id.num);

        minuteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // The count view shares this listener but has no case in onClick, so tapping it falls
        // through to default and does nothing.
        number.setOnClickListener(this);

        // Picks the large picture by order id "1" to "4"; any other id leaves the image the layout
        // defines.
        if ("1".equals(info.getOrderId())) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.mac_big));
        } else if ("2".equals(info.getOrderId())) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.macbook_big));
        } else if ("3".equals(info.getOrderId())) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ipad_big));
        } else if ("4".equals(info.getOrderId())) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.iphone_big));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minute:
                decreaseNum();
                break;
            case R.id.add:
                increaseNum();
                break;
            case R.id.confirm:
                next();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the quantity at least 1: at 1 it only disables minus, otherwise it decrements and
     * re-enables plus, then recomputes the total either way.
     */
    private void decreaseNum() {
        int num = Integer.parseInt(number.getText().toString());
        if (num == 1) {
            minuteButton.setEnabled(false);
        } else {
            num--;
            addButton.setEnabled(true);
        }
        number.setText(String.valueOf(num));
        number.setText(String.valueOf(num));
        // Total is unit price times quantity as a double string, e.g. status "99.5" with quantity
        // 3 gives "298.5", while "100" with quantity 2 gives "200.0".
        amt = Double.parseDouble(info.getStatus()) * num + "";
        txamt.setText(amt);
    }

    private void increaseNum() {
        int num = Integer.parseInt(number.getText().toString());
        // Caps the quantity at 9 by disabling plus instead of incrementing; below 9 it increments
        // and re-enables minus.
        if (num == 9) {
            addButton.setEnabled(false);
        } else {
            num++;
            minuteButton.setEnabled(true);
        }
        number.setText(String.valueOf(num));
        amt = Double.parseDouble(info.getStatus()) * num + "";
        txamt.setText(amt);
    }

    /**
     * 提交购买
     */
    private void next() {
        // The user's phone from the application context is the only parameter the query takes.
        String USRMP = ((AppContext) getApplication()).getUserMp();
        new UserInfoTask().execute(USRMP);
    }

    /**
     * 请求用户信息
     */
    class UserInfoTask extends AsyncTask<String, Object, Map<String, Object>> {
        /**
         * Created when next() constructs the task on the main thread, shown in onPreExecute and
         * cancelled at the start of handleUserInfo.
         */
        ProgressDialog pd = new ProgressDialog(BuyActivity.this);

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestUserInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleUserInfo(map);
        }

        @Override
        protected void onPreExecute() {
            pd.setMessage("请稍后...");
            pd.show();

            super.onPreExecute();
        }

        /**
         * Runs on the worker thread; sends USRMP under request code "800003" and returns the reply
         * map, which handleUserInfo treats as a network failure when null.
         */
        protected Map<String, Object> requestUserInfo(String... params) {
            Map<String, Object> pojo = new HashMap<String, Object>();
            pojo.put("USRMP", params[0]);
            Map<String, Object> result = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(BuyActivity.this, "800003"), pojo);

            return result;
        }

        /**
         * 查询用户信息返回的结果处理
         */
        protected void handleUserInfo(Map<String, Object> map) {
            // Dismisses the dialog before any branch, so every outcome, including the early
            // returns, clears it.
            pd.cancel();
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    // A missing USR_STATUS or an absent or empty TERMTYPE sends the user to
                    // AuthenticationActivity before the status value is looked at.
                    if (map.get("USR_STATUS") == null || map.get("TERMTYPE") == null || "".equals(map.get("TERMTYPE"))) {
                        Intent im = new Intent(BuyActivity.this, AuthenticationActivity.class);
                        BuyActivity.this.startActivity(im);
                        Toast.makeText(BuyActivity.this, "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        String usrStatus = map.get("USR_STATUS").toString();
                        String bankFlag = StringUtil.toText(map.get("BANK_FLAG"));
                        // Only status "2" can go on; within it a BANK_FLAG of "0" opens bank card
                        // editing with change=true instead of the recharge screen.
                        if ("2".equals(usrStatus)) {
                            if ("0".equals(bankFlag)) {
                                Intent im = new Intent(BuyActivity.this, BankInfoSearchActivity.class);
                                im.putExtra("change", true);
                                BuyActivity.this.startActivity(im);
                                Toast.makeText(BuyActivity.this, "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
                            } else {
                                ((AppContext) getApplicationContext()).setMerchantId(StringUtil.toText(map
                                        .get("USERNAME")));
                                ((AppContext) getApplicationContext()).setChannelCode(StringUtil.toText(map
                                        .get("USERNO")));
                                // USERNAME and USERNO are stored in AppContext first, then the
                                // recharge screen gets the terminal type, terminal name and the
                                // current total amt.
                                Intent itent = new Intent(BuyActivity.this, AccountRechargeActivity.class);
                                itent.putExtra("POSTYPE", StringUtil.toText(map.get("TERMTYPE")));
                                itent.putExtra("txamt", amt);
                                itent.putExtra("POSNAME", StringUtil.toText(map.get("TERMNAME")));
                                BuyActivity.this.startActivity(itent);
                            }
                        } else {
                            // Every other status only shows a toast and stays on this screen.
                            if ("0".equals(usrStatus)) {
                                Toast.makeText(BuyActivity.this, "用户未认证", Toast.LENGTH_SHORT).show();
                                return;
                            } else if ("1".equals(usrStatus)) {
                                Toast.makeText(BuyActivity.this, "用户认证审核中", Toast.LENGTH_SHORT).show();
                            } else if ("3".equals(usrStatus)) {
                                Toast.makeText(BuyActivity.this, "用户认证未通过", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BuyActivity.this, "用户认证状态异常", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    // Reply code "099990" opens the inherited session-expired dialog.
                    showSessionExpiredDialog();
                } else {
                    // Any other code shows the server's RSPMSG, which must then be present in the
                    // reply.
                    Toast.makeText(BuyActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(BuyActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }
    }
}
