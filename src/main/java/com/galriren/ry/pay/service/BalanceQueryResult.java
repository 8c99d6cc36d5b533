/*
 * Shows a card number, passed through StringUtil.maskCardNo with 6 and 4, and a balance text, both
 * taken from the extras of the starting intent.
 */
package com.galriren.ry.pay.service;

import android.os.Bundle;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;

public class BalanceQueryResult extends BaseActivity{
    TextView bankNoView;
    TextView balanceView;
    String cardNo;
    String balanceInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query_result);
        bankNoView = (TextView) findViewById(R.id.tv_balance_result_bank_no);
        balanceView = (TextView) findViewById(R.id.tv_balance_query_result);
        // getStringExtra gives null for a missing extra, and that null reaches maskCardNo or
        // setText unchanged.
        cardNo = getIntent().getStringExtra("cardNo");
        balanceInfo = getIntent().getStringExtra("BALINF");

        bankNoView.setText(StringUtil.maskCardNo(cardNo,6,4));
        balanceView.setText(balanceInfo);
	}
}
