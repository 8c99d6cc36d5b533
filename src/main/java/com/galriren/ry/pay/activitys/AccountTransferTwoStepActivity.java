/*
 * Second step of an account transfer. It reads a BankInfoBean under BANKINFO and a transfer amount
 * string under ACCOUNT, and shows the amount. Next step wraps both in a new OrderBean and starts
 * CreditAccountRechargeActivityThreeStep with it as the orderInfo extra.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.OrderBean;

/*
* 账户转账二级界面
* */
public class AccountTransferTwoStepActivity extends BaseActivity implements View.OnClickListener {

	private BankInfoBean bankInfo;
	private String account;
	private TextView accountText,poundageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer_two_step);
		initViews();
		setupListeners();
	}

	private void setupListeners() {
	}

	private void initViews() {
		Intent intent=getIntent();
		bankInfo= (BankInfoBean) intent.getSerializableExtra("BANKINFO");
		account=intent.getStringExtra("ACCOUNT");
		//转账金额
		accountText= (TextView) findViewById(R.id.atts_tv_account);
		//手续费
		poundageText= (TextView) findViewById(R.id.atts_tv_poundage);

		accountText.setText(account);

		findViewById(R.id.atts_tv_back).setOnClickListener(this);
		findViewById(R.id.atts_btn_next_step).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.atts_tv_back) {
			finish();
		}
		// The new order carries only the bank info and the amount from setAmount, so screens
		// further on must not expect card info in it.
		if (id == R.id.atts_btn_next_step) {
			Intent intent=new Intent(AccountTransferTwoStepActivity.this,CreditAccountRechargeActivityThreeStep.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setBankInfo(bankInfo);
			orderInfo.setAmount(account);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
	}


}
