/*
 * Builds the form for adding a repayment bank account. The form holds a holder name, a card number
 * with a confirmation field, and buttons for bank, province, city, branch and save. initViews
 * binds every view after the layout is set and registers the activity as the single click listener
 * for all five buttons.
 */
package com.galriren.ry.pay.bank;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

/**
 * 添加还款银行账号
 */
public class RepaymentAccountAddActivity extends BaseActivity implements OnClickListener {

	private EditText nameEdit;
	private EditText cardNoEdit;
	private EditText cardNoConfirmEdit;

	private Button bankNameButton;
	private Button bankProvinceButton;
	private Button bankCityButton;
	private Button bankSubbranchButton;

	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repayment_account_add);
		initViews();
	}

	/**
	 * The lookups must follow setContentView, because findViewById searches only the current
	 * layout.
	 */
	private void initViews() {
		nameEdit = (EditText) findViewById(R.id.et_repayment_account_add_name);
		cardNoEdit = (EditText) findViewById(R.id.et_repayment_account_add_card_no);
		cardNoConfirmEdit = (EditText) findViewById(R.id.et_repayment_account_add_card_no_confirm);

		bankNameButton = (Button) findViewById(R.id.btn_repayment_account_add_bank_name);
		bankProvinceButton = (Button) findViewById(R.id.btn_repayment_account_add_bank_province);
		bankCityButton = (Button) findViewById(R.id.btn_repayment_account_add_bank_city);
		bankSubbranchButton = (Button) findViewById(R.id.btn_repayment_account_add_bank_subbranch);

		saveButton = (Button) findViewById(R.id.btn_repayment_account_add_save);

		// All five buttons share this listener, so onClick can tell them apart only through
		// v.getId().
		bankNameButton.setOnClickListener(this);
		bankProvinceButton.setOnClickListener(this);
		bankCityButton.setOnClickListener(this);
		bankSubbranchButton.setOnClickListener(this);

		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}
}
