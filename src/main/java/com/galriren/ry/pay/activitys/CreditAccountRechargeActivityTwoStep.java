/*
 * Shows the card taken from the "BANKINFO" extra, reads and validates an amount, and opens the
 * third step with a new OrderBean holding the card, the amount and the transaction type. The page
 * also links back, to an agreement screen and to a record list.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.AmountValidator;

/**
 * 信用卡还款/转账第二步，输入转账金额，进入第三步
 */
public class CreditAccountRechargeActivityTwoStep extends BaseActivity
		implements OnClickListener {

	private TextView cardNoView;
	private TextView holderNameView;
	private EditText amountEdit;

	private BankInfoBean bankInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.credit_account_recharge_two_step);

		initViews();
	}

	private void initViews() {
		// The "BANKINFO" extra must be present; the same object is later placed into the order.
		bankInfo = (BankInfoBean) getIntent().getSerializableExtra("BANKINFO");
		cardNoView = (TextView) findViewById(R.id.carts_tv_card_no);
		holderNameView = (TextView) findViewById(R.id.carts_tv_holder_name);
		amountEdit = (EditText) findViewById(R.id.carts_et_account);

		cardNoView.setText(bankInfo.getCardNo());
		holderNameView.setText(bankInfo.getHolderName());

		findViewById(R.id.carts_btn_next_step).setOnClickListener(this);
		findViewById(R.id.carts_tv_back).setOnClickListener(this);
		findViewById(R.id.carts_tv_about).setOnClickListener(this);
		findViewById(R.id.carts_tv_record).setOnClickListener(this);

		
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.carts_btn_next_step) {// 下一步

			String amount = amountEdit.getText().toString();
			// Empty input is checked before the validator so that it gets its own message;
			// AmountValidator decides every other rejection.
			if ("".equals(amount)) {
				Toast.makeText(CreditAccountRechargeActivityTwoStep.this, "\u8bf7\u8f93\u5165\u91d1\u989d",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!AmountValidator.isValid(amount)) {
				Toast.makeText(CreditAccountRechargeActivityTwoStep.this, "\u91d1\u989d\u683c\u5f0f\u4e0d\u6b63\u786e\u4e14\u81f3\u5c111\u5143",
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(
					CreditAccountRechargeActivityTwoStep.this,
					CreditAccountRechargeActivityThreeStep.class);

			// A fresh order is built on every click. The type literal set here is the one the
			// third step compares against to choose the transfer request and its title.
			OrderBean orderInfo = new OrderBean();
			orderInfo.setBankInfo(bankInfo);
			orderInfo.setAmount(amount);
			orderInfo.setTransType("\u4fe1\u7528\u5361\u8fd8\u6b3e");

			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		if (id == R.id.carts_tv_back) {
			this.finish();
		}
		if (id == R.id.carts_tv_about) {
			startActivity(new Intent(this, AgreementActivity.class));
		}
		if (id == R.id.carts_tv_record) {
			Intent intent = new Intent(this,
					BankTransferRecordfActivity.class);
			// Passes "1" as recordType to the record screen.
			intent.putExtra("recordType", "1");
			startActivity(intent);
		}

	}

}
