/*
 * Changes the login password of the user named in the launching intent. submit checks the three
 * fields on the main thread and passes the user name, current password and new password to
 * ReviseLoginPwdTask. That task sends them off the main thread and then reports the outcome as a
 * success dialog, an expired-session dialog or a toast.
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

public class ReviseLoginPwdActivity extends BaseActivity {

	private EditText currentPwdField;
	private EditText newPwdField;
	private EditText newPwdAgainField;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_login_pwd);
		// getExtras() is used without a null check, so this screen must be started with a
		// "userName" extra.
		userName = getIntent().getExtras().getString("userName");
		initViews();
	}

	private void initViews() {
		currentPwdField = (EditText) findViewById(R.id.et_revise_pwd_current_pwd);
		newPwdField = (EditText) findViewById(R.id.et_revise_pwd_new_pwd);
		newPwdAgainField = (EditText) findViewById(R.id.et_revise_pwd_new_pwd_again);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_revise_login_pwd_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submit();
					}
				});

	}

	/**
	 * The fields are read as typed and not trimmed, so a space anywhere in the new password makes
	 * it fail the pattern below.
	 */
	private void submit() {
		String currentPwd = currentPwdField.getText().toString();
		// The current password is only checked for being non-empty here; it is sent as USRPWD.
		if (currentPwd.equals("")) {
			Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show();
			return;
		}

		String newPwd = newPwdField.getText().toString();
		if (newPwd.equals("")) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// The new password must be at least six ASCII letters or digits, so "pass1" fails and
		// "pass12" passes.
		if (!newPwd.matches("^[0-9A-Za-z]{6,}$")) {
			Toast.makeText(this, "登陆密码由数字、字母或其组合而成，至少6位。",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String newPwdAgain = newPwdAgainField.getText().toString();
		if (!newPwd.equals(newPwdAgain)) {
			Toast.makeText(this, "新登录密码二次输入不一致", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		(new ReviseLoginPwdTask()).execute(userName, currentPwd, newPwd);
	}

	/**
	 * The dialog cannot be cancelled; its button dismisses it and calls finishAllActivities.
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

	class ReviseLoginPwdTask extends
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
			progressDialog = new LoadingDialog(ReviseLoginPwdActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * The params are positional, matching the execute call in submit: 0 is the user name, 1
		 * the current password and 2 the new password. The request is built for code 800005.
		 */
		protected HashMap<String, Object> requestRevise(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("USRPWD", params[1]);
			map.put("NUSRPWD", params[2]);

			String request = RequestBuilder.buildRequest(
					ReviseLoginPwdActivity.this, "800005");
			HashMap<String, Object> result = NetCommunicate.fetchMap(request, map,
					null);
			return result;
		}

		protected void showResult(HashMap<String, Object> result) {
			// The dialog is closed before any branch, so the loading dialog goes away on every
			// outcome.
			progressDialog.cancel();
			// A null result passes through with only the loading dialog closed. "000000" means
			// success, "099990" opens the session-expired dialog, and other codes toast RSPMSG.
			if (result != null) {
				if ("000000".equals(result
						.get("RSPCOD"))) {
					showSuccessDialog(result.get("RSPMSG").toString());
				} else if ("099990"
						.equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ReviseLoginPwdActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(result);
		}

	}

}
