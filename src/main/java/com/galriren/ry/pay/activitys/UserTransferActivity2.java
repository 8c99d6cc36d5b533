/*
 * Phone-number transfer screen: it reads a recipient bean from the intent, shows the recipient,
 * loads the caller's balance in the background and submits a transfer. Each of the two AsyncTasks
 * shows a progress dialog, sends a parameter map through NetCommunicate.fetchDocumentMap, and on
 * the UI thread branches on RSPCOD. "000000" shows the balance or opens the result page, "099990"
 * opens the session-expired dialog, other codes toast RSPMSG, and a null map toasts a network
 * message. Only a successful transfer leaves this screen.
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
import com.galriren.ry.pay.beans.ThreeFieldBean;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机号转账
 */
public class UserTransferActivity2 extends BaseActivity implements View.OnClickListener {

	private ThreeFieldBean userBean;

	private EditText amountEdit, pwdEdit;
	private TextView toUserNameView, toUserMpView, balanceView;
	/**
	 * Third value of the recipient bean; when it is non-empty the amount is prefilled and cannot
	 * be edited.
	 */
	private String fixedAmount;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.user_transfer_activity2);
		// Must run before initViews, which reads userBean and fixedAmount.
		loadUserData();
		initViews();
	}

	private void initViews() {
		toUserNameView = (TextView) findViewById(R.id.uta2_to_user_name);
		toUserMpView = (TextView) findViewById(R.id.uta2_to_user_mp);
		toUserNameView.setText(StringUtil.maskString(userBean.getFirstValue(), 1, 0));
		toUserMpView.setText(userBean.getSecondValue());
		balanceView = (TextView) findViewById(R.id.uta_tv_money);
		findViewById(R.id.uta_btn_next).setOnClickListener(this);
		amountEdit = (EditText) findViewById(R.id.ut2_et_txamt);
		pwdEdit = (EditText) findViewById(R.id.uta2_et_pwd);
		findViewById(R.id.uta2_tv_back).setOnClickListener(this);
		// A null or empty value leaves the amount field free for the user.
		if (fixedAmount != null && !"".equals(fixedAmount)) {
			amountEdit.setText(fixedAmount);
			amountEdit.setEnabled(false);
		}
		findViewById(R.id.explain).setOnClickListener(this);
	}

	private void loadUserData() {
		userBean = (ThreeFieldBean) getIntent().getSerializableExtra("userBean");
		fixedAmount = userBean.getThirdValue();
		// 查询用户余额数据
		String userMp = ((AppContext) getApplication()).getUserMp();
		// The balance task starts before the views exist. Its onPostExecute is posted to the main
		// thread, so it cannot run until onCreate has returned and balanceView is assigned.
		BalanceTask task = new BalanceTask();
		task.execute(new String[] { userMp });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uta_btn_next:
			submitTransfer();
			break;
		case R.id.uta2_tv_back:
			finish();
			break;
		case R.id.explain:
			Intent explain = new Intent(this, AppExplain.class);
			explain.putExtra("title", "手机号转账说明");
			explain.putExtra("arg", "FC00003");
			startActivity(explain);
			break;
		}

	}

	private void submitTransfer() {
		String amount, payPwd, usrMp;
		amount = amountEdit.getText().toString();
		payPwd = pwdEdit.getText().toString();
		usrMp = ((AppContext) getApplication()).getUserMp();
		// Checks run in order and only the first failure is reported, so the amount format is
		// checked only once a password is present.
		if ("".equals(amount))
			Toast.makeText(this, "请输入转账金额", Toast.LENGTH_SHORT).show();
		else if ("".equals(payPwd))
			Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
		else if (!AmountValidator.isValidAmount(amount))
			Toast.makeText(this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
		else {
			TransferTask task = new TransferTask();
			// The order of these values must match the indexes read in requestTransfer: payer
			// phone, recipient's second value, password, amount.
			task.execute(new String[] { usrMp, userBean.getSecondValue(), payPwd, amount });
		}
	}

	private void showResultPage(String rspcod, String rspmsg) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", rspcod);
		intent.putExtra("msg", rspmsg);
		startActivity(intent);
		// Finishing here means going back from the result page does not return to this form.
		finish();
	}

	/**
	 * Raw AsyncTask, so doInBackground receives Object[]. The cast to String[] works because
	 * execute is passed an actual String[].
	 */
	class BalanceTask extends AsyncTask {
		ProgressDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(Object... arg0) {
			return this.requestBalance((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleBalanceResult((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UserTransferActivity2.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestBalance(String... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", arg0[0]);
			String url = RequestBuilder.buildUrl(UserTransferActivity2.this, "800013");
			return NetCommunicate.fetchDocumentMap(url, params);
		}

		protected void handleBalanceResult(Map<String, Object> result) {
			// The dialog is closed before branching, so it goes away on every outcome, including a
			// null result.
			progressDialog.cancel();
			if (result != null) {

				if ("000000".equals(result.get("RSPCOD")))
					balanceView.setText(StringUtil.formatAmount(result.get("AVAILACASH")));

				else if ("099990".equals(result.get("RSPCOD")))
					showSessionExpiredDialog();
				else
					Toast.makeText(UserTransferActivity2.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(UserTransferActivity2.this, "网络信号差", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}

	}

	class TransferTask extends AsyncTask {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UserTransferActivity2.this);
			progressDialog.setMessage("请稍候...");
			// Unlike the balance dialog, this one cannot be dismissed while the transfer is in
			// progress.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			return requestTransfer((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleTransferResult((Map<String, Object>) result);
		}

		protected Map<String, Object> requestTransfer(String... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", arg0[0]);
			params.put("USRMPT", arg0[1]);
			params.put("PAYPWD", arg0[2]);
			params.put("TXAMT", arg0[3]);
			String url = RequestBuilder.buildUrl(UserTransferActivity2.this, "9100008");
			return NetCommunicate.fetchDocumentMap(url, params);
		}

		protected void handleTransferResult(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				// Only this branch leaves the screen; on any failure the form stays, so the user
				// can retry.
				if ("000000".equals(result.get("RSPCOD")))
					showResultPage(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());

				else if ("099990".equals(result.get("RSPCOD")))
					showSessionExpiredDialog();
				else
					Toast.makeText(UserTransferActivity2.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(UserTransferActivity2.this, "网络信号差", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}

	}

}
