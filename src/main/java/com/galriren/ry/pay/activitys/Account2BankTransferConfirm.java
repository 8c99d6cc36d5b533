/*
 * The screen withdraws account balance to a bank card. It reads a serialized `RefundResultBean`
 * named "order" from the launching intent, and that order's bank info fills the holder name and
 * the masked card number. Pressing next checks the password and amount, then hands eleven
 * positional strings to `TransferTask`, which maps them to named fields for service "800015".
 * Success opens `ShowMsgActivity` with the code and message and closes this screen. "099990" opens
 * the session-expired dialog, and other codes show the server message.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AppExplain;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.RefundResultBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Account2BankTransferConfirm extends BaseActivity implements
		View.OnClickListener {
	private EditText passwordInput;
	private EditText amountInput;
	private BankInfoBean account;
	private String userToken;
	private RefundResultBean order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_bank_transfer);
		// The same value is sent later as `USRMP` in the transfer request.
		userToken = ((AppContext) getApplication()).getUserMp();
		// `loadOrder` must run before `initViews`, because `initViews` reads `account` to fill in
		// the labels.
		loadOrder();
		initViews();
		findViewById(R.id.explain).setOnClickListener(this);
	}

	private void loadOrder() {
		Intent intent = getIntent();
		order = (RefundResultBean) intent.getSerializableExtra("order");
		// The "order" extra must be present; all bank fields sent in the request come from this
		// object.
		account = order.getInfo();
	}

	private void initViews() {
		findViewById(R.id.abt_tv_back).setOnClickListener(this);
		passwordInput = (EditText) findViewById(R.id.abt_et_pwd);
		((TextView) findViewById(R.id.abt_tv_holder_name)).setText(account
				.getHolderName());
		((TextView) findViewById(R.id.abt_tv_bank_num)).setText(StringUtil
				.maskMiddle(account.getBankNum(), 4, 4));
		findViewById(R.id.abt_btn_next).setOnClickListener(this);
		amountInput = (EditText) findViewById(R.id.abt_et_txamt);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.abt_tv_back) {
			finish();
		} else if (id == R.id.abt_btn_next) {
			submitTransfer();
		} else if (id == R.id.explain) {
			Intent intent = new Intent(this, AppExplain.class);
			intent.putExtra("title", "提现说明");
			intent.putExtra("arg", "FC00001");
			startActivity(intent);
		}
	}

	private void submitTransfer() {
		String paypwd = passwordInput.getText().toString();
		String txamt = amountInput.getText().toString();
		// The checks run in order: empty password, empty amount, then `AmountValidator`. The first
		// failure shows its toast and no request is sent.
		if ("".equals(paypwd)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if ("".equals(txamt)) {
			Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
		} else if (!AmountValidator.isValidAmount(txamt)) {
			Toast.makeText(this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
		} else {
			// The argument order must match the indices read in `requestTransfer`. They are: 0
			// `PRDORDTYPE` "3", 1 `ACCTYPE`, 2 `VERIFYNUM`, 3 `USRMP`, 4 `PAYPWD`, 5
			// `BANKPAYUSERNM`, 6 `GETBANKCODE`, 7 `BANKPAYACNO`, 8 `TXAMT`, 9 `SMR` and 10
			// `IDPIC`, where 2, 9 and 10 are sent empty.
			new TransferTask().execute("3",// 交易类型
					order.getMessage(),// 账户类型
					"",// 验证码number
					userToken,// 手机号
					paypwd,// 密码
					account.getHolderName(), account.getBankCode(),// 银行代码
					account.getBankNum(),// 账户
					txamt,// 交易金额
					"", "");
		}
	}

	class TransferTask extends
			AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Account2BankTransferConfirm.this);
			// The dialog is not cancellable, so the user cannot dismiss it while the request runs.
			// Only `handleTransferResult` closes it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestTransfer(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleTransferResult(result);
		}

		/**
		 * Each key is filled from a fixed index, so the caller must always pass at least eleven
		 * strings.
		 */
		protected Map<String, Object> requestTransfer(String... params) {
			Map<String, Object> mapValues = new HashMap<String, Object>();
			mapValues.put("PRDORDTYPE", params[0]);
			mapValues.put("ACCTYPE", params[1]);
			mapValues.put("VERIFYNUM", params[2]);
			mapValues.put("USRMP", params[3]);
			mapValues.put("PAYPWD", params[4]);
			mapValues.put("BANKPAYUSERNM", params[5]);
			mapValues.put("GETBANKCODE", params[6]);
			mapValues.put("BANKPAYACNO", params[7]);
			mapValues.put("TXAMT", params[8]);
			mapValues.put("SMR", params[9]);
			mapValues.put("IDPIC", params[10]);
			Map<String, Object> resultMap = NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(Account2BankTransferConfirm.this, "800015"),
					mapValues);
			return resultMap;
		}

		protected void handleTransferResult(Map<String, Object> result) {
			// Cancelling first means the dialog closes on every branch, including a null result.
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On success the code passed on is always "000000". Finishing afterwards
					// removes this confirm screen, so going back from the result page does not
					// return to it.
					openResultPage(result.get("RSPCOD").toString(), result.get(
							"RSPMSG").toString());
					finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(Account2BankTransferConfirm.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(Account2BankTransferConfirm.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	private void openResultPage(String code, String msg) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}
}
