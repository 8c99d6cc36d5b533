/*
 * Changes the pay password of the user named in the launching intent. submit checks the current
 * password, the new one and its repeat on the main thread, then starts RevisePayPwdTask with the
 * user name and both passwords. The task sends the request off the main thread and afterwards
 * shows a success dialog, the expired-session dialog or the server's message.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;

public class RevisePayPwdActivity extends BaseActivity {
	private EditText currentPwdField;
	private EditText newPwdField;
	private EditText newPwdAgainField;
	private String userName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_pay_pwd);
		// There is no null check on getExtras(), so the launching intent must carry a "userName"
		// extra.
		userName = getIntent().getExtras().getString("userName");
		initViews();
	}

	private void initViews() {
		currentPwdField = (EditText) findViewById(R.id.et_revise_pay_pwd_current_pwd);
		newPwdField = (EditText) findViewById(R.id.et_revise_pay_pwd_new_pwd);
		newPwdAgainField = (EditText) findViewById(R.id.et_revise_pay_pwd_new_pwd_again);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_revise_pay_pwd_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submit();
					}
				});

	}

	/**
	 * Input is not trimmed, so leading or trailing spaces reach both the pattern check and the
	 * request unchanged.
	 */
	private void submit() {
		String currentPwd = currentPwdField.getText().toString();
		// The current pay password is only required to be non-empty before it is sent as USRPWD.
		if (currentPwd.equals("")) {
			Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show();
			return;
		}

		String newPwd = newPwdField.getText().toString();
		if (newPwd.equals("")) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// The new password must be six or more ASCII letters or digits: "12345" is too short, and
		// "12345a" passes.
		if (!newPwd.matches("^[0-9A-Za-z]{6,}$")) {
			Toast.makeText(this, "密码由数字、字母或其组合而成，至少6位。",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String newPwdAgain = newPwdAgainField.getText().toString();
		if (!newPwd.equals(newPwdAgain)) {
			Toast.makeText(this, "新支付密码二次输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		new RevisePayPwdTask().execute(userName, currentPwd, newPwd);
	}

	/**
	 * The dialog is modal and not cancelable; confirming dismisses it and calls
	 * finishAllActivities.
	 */
	private void showSuccessDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setIcon(R.drawable.msp_success);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishAllActivities();
			}
		});
		builder.create().show();
	}

	class RevisePayPwdTask extends
			AsyncTask<String, Void, HashMap<String, Object>> {

		private LoadingDialog progressDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = requestRevise(params);
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(RevisePayPwdActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * The params follow the execute call in submit: the user name, then the current and new
		 * pay passwords, sent as USRMP, USRPWD and NUSRPWD under request code 800007.
		 */
		protected HashMap<String, Object> requestRevise(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("USRPWD", params[1]);
			map.put("NUSRPWD", params[2]);

			String request = RequestBuilder.buildRequest(
					RevisePayPwdActivity.this, "800007");
			HashMap<String, Object> result = NetCommunicate.fetchMap(request, map,
					null);
			return result;
		}

		protected void showResult(HashMap<String, Object> result) {
			// The loading dialog is cancelled first, so it closes whatever the response is.
			progressDialog.cancel();
			// When the result is null, nothing more is shown. "000000" means success, "099990"
			// leads to the session-expired dialog, and any other code is shown as the RSPMSG
			// toast.
			if (result != null) {
				if ("000000".equals(result
						.get("RSPCOD"))) {
					showSuccessDialog(result.get("RSPMSG").toString());
				} else if ("099990"
						.equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(RevisePayPwdActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(result);
		}

	}

}
