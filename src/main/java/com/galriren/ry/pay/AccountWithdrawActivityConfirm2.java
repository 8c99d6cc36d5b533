/*
 * Confirms a withdrawal shown from Intent extras, with no photo step. Confirm checks that the pay
 * password is not empty, then shows a MessageDialog warning about the fee. Only that dialog's
 * positive button starts WithdrawTask. The task shows a non-cancelable LoadingDialog, then sends
 * request 800015 built from eight positional strings. handleResponse closes the dialog and routes:
 * a null result gives a network toast, 000000 goes to showResult, 099990 to the session dialog,
 * and other codes to an RSPMSG toast.
 */
package com.galriren.ry.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.widget.MessageDialog;

import java.util.HashMap;

public class AccountWithdrawActivityConfirm2 extends BaseActivity implements View.OnClickListener {

	/**
	 * @Fields errorMessage : 错误信息
	 */
	private String errorMessage = "";
	private String poundage;
	private String userToken;
	private String userName;
	private String accountNo;
	private String amount;
	private String serviceFee;
	private TextView bankNoView;
	private TextView amountView;
	private TextView poundageView;
	private EditText passwordInput;
	private Button confirmButton;
	private final int photoRequestCode = 103; // 调用照相后的请求码
	private final int albumRequestCode = 104; // 调用相册后的请求码
	private String photoFileName = "pic.jpg"; // 照相保存的文件名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_withdraw_confirm2);
		// Extras must be loaded first because initViews formats them into the TextViews.
		loadIntentExtras();
		initViews();
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		userName = intent.getStringExtra("BANKPAYUSERNM");
		accountNo = intent.getStringExtra("BANKPAYACNO");
		amount = intent.getStringExtra("TXAMT");
		serviceFee = intent.getStringExtra("SMR");
		poundage = intent.getStringExtra("POUNDAGE");
		// Assumes the application object is an AppContext.
		userToken = ((AppContext) getApplicationContext()).getUserMp();

	}

	private void initViews() {
		bankNoView = (TextView) findViewById(R.id.awc_tv_bank_no2);
		bankNoView.setText(StringUtil.maskMiddle(accountNo, 4, 4));
		amountView = (TextView) findViewById(R.id.awc_tv_txamt2);
		amountView.setText(amount + "元");
		poundageView = (TextView) findViewById(R.id.awc_tv_poundage2);
		poundageView.setText(poundage + "元");
		passwordInput = (EditText) findViewById(R.id.awc_et_pwd2);
		confirmButton = (Button) findViewById(R.id.awc_btn_confirm2);
		// Only confirm is routed through onClick; back has its own listener that just finishes.
		confirmButton.setOnClickListener(this);
		findViewById(R.id.awc_btn_back2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Only the confirm id is handled; other views that reach here are ignored.
		switch (view.getId()) {
		case R.id.awc_btn_confirm2:// 确定将收取手续费
			boolean isValid = validatePassword(passwordInput.getText().toString());
			if (isValid == false) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			} else {
				showConfirmDialog();
			}
			break;
		}

	}

	/**
	 * Returns false and sets errorMessage for a null or empty password; whitespace-only input
	 * passes. errorMessage keeps its last value until the next failure.
	 */
	private boolean validatePassword(String password) {
		boolean isValid = true;
		if (password == null || "".equals(password)) {
			isValid = false;
			errorMessage = "请输入支付密码";
		}
		return isValid;
	}

	/**
	 * A second step between a valid password and the request; cancelling only dismisses the dialog
	 * and leaves the typed password in place.
	 */
	private void showConfirmDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setTitle("提示一下").setMessage("提现将收取手续费，确定提现吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WithdrawTask task = new WithdrawTask();
				// Read when the positive button is pressed, so it reflects whatever is in the
				// field at that moment.
				String password = passwordInput.getText().toString();
				// The order must match the indexes in requestWithdraw: 0 "3" → PRDORDTYPE, 4 "" →
				// GETBANKCODE, 7 serviceFee → SMR.
				task.execute("3", userToken, password, userName, "", accountNo,
						amount, serviceFee);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Finishes this screen after opening ShowMsg2Activity, so going back does not return to the
	 * confirmation form.
	 */
	private void showResult(String code, String msg) {
		Intent intent = new Intent(AccountWithdrawActivityConfirm2.this,
				ShowMsg2Activity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
		finish();
	}

	/**
	 * @Description: 提现业务请求
	 */
	class WithdrawTask extends AsyncTask<String, Object, HashMap<String, Object>> {
		/**
		 * Created in onPreExecute and cancelled in handleResponse; both run on the UI thread.
		 */
		private LoadingDialog loadingDialog;
		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return requestWithdraw(params);
		}
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			handleResponse(result);
		}
		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(AccountWithdrawActivityConfirm2.this);
			// The back key cannot dismiss the loading dialog while the request is running.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}
		/**
		 * Runs on the background thread via doInBackground; params must hold at least eight
		 * entries.
		 */
		protected HashMap<String, Object> requestWithdraw(String... params) {
			HashMap<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("PRDORDTYPE", params[0]);
			requestMap.put("USRMP", params[1]);
			requestMap.put("PAYPWD", params[2]);
			requestMap.put("BANKPAYUSERNM", params[3]);
			requestMap.put("GETBANKCODE", params[4]);
			requestMap.put("BANKPAYACNO", params[5]);
			requestMap.put("TXAMT", params[6]);
			requestMap.put("SMR", params[7]);
			String[] keys = { "PAYORDNO", "FLOR_TIME", "txAmt", "OF_TITL",	"OF_CONT", "SMR" };
			String url = RequestBuilder.build(AccountWithdrawActivityConfirm2.this, "800015");
			HashMap<String, Object> result = NetCommunicate.fetchMap(url, requestMap, keys);
			return result;
		}
		protected void handleResponse(HashMap<String, Object> result) {
			// Cancelled before any branching, so the dialog closes on success, on error and on a
			// null result.
			loadingDialog.cancel();
			// A null result is treated as a network failure.
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					showResult(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {// 会话超时
					AccountWithdrawActivityConfirm2.this.showSessionExpiredDialog();
				} else {
					// Any code other than 000000 or 099990 shows the server's RSPMSG.
					Toast.makeText(AccountWithdrawActivityConfirm2.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AccountWithdrawActivityConfirm2.this, "网络异常，请再试一次", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
