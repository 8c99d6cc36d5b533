/*
 * Shows the transfer repayment layout and opens RepaymentAccountAddActivity when the add-card
 * button is tapped.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

/**
 * 转账还款页
 */
public class TransferRepaymentActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_repayment);
		findViewById(R.id.btn_trans_repayment_add_card).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAddCard();
			}
		});
	}
	
	/**
	 * 跳转添加还款账户页面
	 */
	private void openAddCard(){
		// Started without extras and without finishing, so going back returns to this page.
		Intent intent = new Intent(this, RepaymentAccountAddActivity.class);
		startActivity(intent);
	}
}
