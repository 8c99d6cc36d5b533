/*
 * First step of credit card repayment: collects a card number, typed twice, and the holder's name,
 * checks them, and passes a BankInfoBean to CreditAccountRechargeActivityTwoStep. The explain link
 * opens AppExplain with a title and the argument "FC00006".
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.AppExplain;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;

/**
 * 信用卡还款-录入信息（第一步）
 */
public class CreditAccountRechargeActivity extends BaseActivity implements View.OnClickListener {
	private EditText cardNoView;
	private EditText cardNoConfirmView;
	private EditText holderNameView;
	/**
	 * Created once in onCreate and filled again on each valid submit before it is put into the
	 * intent.
	 */
	private BankInfoBean bankCardInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_account_recharge);
		bankCardInfo = new BankInfoBean();
		initViews();
	}

	/**
	 * 初始化各控件
	 */
	private void initViews() {
		findViewById(R.id.car_btn_next_step).setOnClickListener(this);
		findViewById(R.id.car_tv_back).setOnClickListener(this);
		cardNoView = (EditText) findViewById(R.id.car_et_cardno);
		holderNameView = (EditText) findViewById(R.id.car_et_holder_name);
		cardNoConfirmView = (EditText) findViewById(R.id.car_et_cardno2);
		findViewById(R.id.explain).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The ids differ, so at most one of these separate checks matches a given view.
		if (id == R.id.car_btn_next_step) {
			submitCardInfo();
		}
		if (id == R.id.car_tv_back) {
			finish();
		}
		if (id == R.id.explain) {
			Intent intent = new Intent(this, AppExplain.class);
			intent.putExtra("title", "信用卡还款说明");
			intent.putExtra("arg", "FC00006");
			startActivity(intent);
		}
	}

	/**
	 * 提交持卡人与卡号信息
	 */
	private void submitCardInfo() {
		String cardNo = cardNoView.getText().toString();
		String holderName = holderNameView.getText().toString();
		// Checks run in order (empty number, mismatched confirmation, empty name), and only the
		// first failure is shown. The text is compared exactly as typed, without trimming.
		if ("".equals(cardNo)) {
			Toast.makeText(CreditAccountRechargeActivity.this, "请输入信用卡卡号", Toast.LENGTH_SHORT).show();
		} else if (!cardNo.equals(cardNoConfirmView.getText().toString())) {
			Toast.makeText(CreditAccountRechargeActivity.this, "两次输入的卡号不一致", Toast.LENGTH_SHORT).show();
		} else if ("".equals(holderName)) {
			Toast.makeText(CreditAccountRechargeActivity.this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
		} else {
			bankCardInfo.setBankNum(cardNo);
			bankCardInfo.setHolderName(holderName);
			Intent intent = new Intent(this, CreditAccountRechargeActivityTwoStep.class);
			// The next step reads the card under the key "BANKINFO".
			intent.putExtra("BANKINFO", bankCardInfo);
			startActivity(intent);
		}
	}
}
