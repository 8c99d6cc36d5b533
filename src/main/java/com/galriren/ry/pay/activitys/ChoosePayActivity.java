/*
 * Account picker that returns the chosen payment source to its caller as a TripleInfoBean under
 * "Account". onCreate reads the two balance beans and an option count from the incoming intent,
 * shows the balances, and hides the bank card row unless the count is 3. Each row's click puts its
 * bean into that same intent, sets RESULT_OK and finishes.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.TripleInfoBean;

public class ChoosePayActivity extends BaseActivity implements OnClickListener {

    private TripleInfoBean clearCash;
    private TripleInfoBean availaCash;

    private Intent intent;
    private int optionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pay_activity);

        intent = getIntent();
        clearCash = (TripleInfoBean) intent.getSerializableExtra("clearCash");
        availaCash = (TripleInfoBean) intent.getSerializableExtra("availaCash");
        // Defaults to 3 when the caller passes no "num", so the bank card row shows unless a
        // caller asks otherwise.
        optionCount=intent.getIntExtra("num", 3);

        showBalances();

        findViewById(R.id.cpa_view1).setOnClickListener(this);
        findViewById(R.id.cpa_view2).setOnClickListener(this);
        findViewById(R.id.cpa_view3).setOnClickListener(this);
    }

    /**
     * 显示两个账户
     */
    private void showBalances() {
        // A missing bean leaves that balance label as the layout defines it.
        if (clearCash != null) {
            ((TextView) findViewById(R.id.cpa_clear_cash)).setText("可用余额" + clearCash.getContent() + "元");
        }
        if (availaCash != null) {
            ((TextView) findViewById(R.id.cpa_tv_availa)).setText("可用余额" + availaCash.getContent() + "元");
        }
        if(optionCount!=3){
            findViewById(R.id.cpa_view3).setVisibility(View.GONE);
        }else{
            findViewById(R.id.cpa_view3).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cpa_view1:
            // The first row returns availaCash and the second clearCash; reusing the incoming
            // intent means the result also carries the caller's original extras.
            intent.putExtra("Account", availaCash);
            setResult(RESULT_OK, intent);
            break;

        case R.id.cpa_view2:
            intent.putExtra("Account", clearCash);
            setResult(RESULT_OK, intent);
            break;

        case R.id.cpa_view3:
            // The bank card choice is a fresh bean with empty content and a fixed title rather
            // than a balance.
            TripleInfoBean bcard = new TripleInfoBean();
            bcard.setContent("");
            bcard.setTitle("银行卡");
            intent.putExtra("Account", bcard);
            setResult(RESULT_OK, intent);
            break;
        }
        // Runs after any click, so a choice always closes the picker; only the three rows are
        // registered with this listener.
        finish();
    }
}
