/*
 * Asks for a payment amount and returns it, with RESULT_OK and under the "txamt" extra, to the
 * activity that started this one for a result. The back button finishes without setting a result,
 * so the caller sees a cancel.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.AmountValidator;

public class SetFuKuanTxamtActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_fu_kuan_txamt);
		bindClickListeners();
	}

	private void bindClickListeners() {
		findViewById(R.id.sfkt_btn_next).setOnClickListener(this);
			findViewById(R.id.sfkt_tv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sfkt_btn_next:
			submitTxamt();
			break;
		case R.id.sfkt_tv_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void submitTxamt() {
		
		EditText txamtEditText = (EditText) findViewById(R.id.sfkt_et_txamt);
		String txamt = txamtEditText.getText().toString();
		
		// Invalid input keeps the screen open and shows a toast. Nothing is returned until a valid
		// amount is entered.
		if (!AmountValidator.isValid(txamt)) {
			Toast.makeText(this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The launching intent is reused as the result, so the caller gets back its own extras
		// along with txamt.
		Intent intent = getIntent();
		intent.putExtra("txamt",txamt);
		setResult(RESULT_OK,intent);
		finish();
		
	}

}
