/*
 * A password-management screen that routes the three password buttons to PwdVerifyActivity, each
 * with its own verifyType code (2, 4 or 3). The two gesture-lock rows instead ask for the login
 * password in a dialog. The dialog's confirm button stores that password and runs VerifyPwdTask,
 * which posts phone, password and app version as request "800011" off the UI thread. On a "000000"
 * reply the shared AppContext is updated. The `operation` field, set in onClick before the dialog
 * opens, then decides whether the lock is cleared or SetLockActivity is started. onResume re-reads
 * the phone number and refreshes the status label and reset-row visibility from checkLockPassword.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.lock.SetLockActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PwdManageActivity extends BaseActivity implements View.OnClickListener {
	private TextView status;
	/**
	 * Phone number taken from AppContext; it is re-read on each resume and sent as USRMP when
	 * verifying the password.
	 */
	private String usermp;
	/**
	 * The reset-gesture row; it is shown only while checkLockPassword reports a lock for usermp.
	 */
	private View view;
	/**
	 * Pending gesture action, stored as a literal label; doPost compares it with the same literal,
	 * so both strings must stay identical.
	 */
	private String operation;
	/** The login password checked last; SetLockActivity keeps it with the gesture. */
	private String loginPwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_manage);
		usermp =((AppContext) this.getApplication()).getUserMp();
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_revise_login_pwd).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_revise_pay_pwd).setOnClickListener(this);
		findViewById(R.id.btn_pwd_manage_find_pay_pwd).setOnClickListener(this);
		findViewById(R.id.hand_lock).setOnClickListener(this);
		findViewById(R.id.reset_hand_lock).setOnClickListener(this);
		status=(TextView)findViewById(R.id.status);
		view=findViewById(R.id.reset_hand_lock);
		
	}
	@Override
	protected void onResume() {
		usermp =((AppContext) this.getApplication()).getUserMp();
        // Runs on every resume, so coming back from SetLockActivity shows the current lock state
        // without further calls.
        if(checkLockPassword(usermp)){
        	status.setText("开启");
        	view.setVisibility(View.VISIBLE);
        }else{
        	status.setText("关闭");
        	view.setVisibility(View.GONE);
        }
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs rather than else-ifs, but each view id matches at most one
		// branch.
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		}
		if (id == R.id.btn_pwd_manage_revise_login_pwd) {
			startPwdVerify(2);
		}
		if (id == R.id.btn_pwd_manage_revise_pay_pwd) {
			startPwdVerify(4);
		}
		if (id == R.id.btn_pwd_manage_find_pay_pwd) {
			startPwdVerify(3);
		}
		// Both lock rows share one dialog; only operation records which row was tapped, and doPost
		// reads it after the server answers.
		if (id == R.id.hand_lock) {
			operation = "关闭手势锁";
			showVerifyDialog();
		}
		if (id == R.id.reset_hand_lock) {
			operation = "重置手势";
			showVerifyDialog();
		}
		
	}

	private void showVerifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PwdManageActivity.this);
		LayoutInflater inflater = LayoutInflater.from(PwdManageActivity.this);
		View v = inflater.inflate(R.layout.simple_login, null);
		((TextView) v.findViewById(R.id.usermp)).setText(usermp);
		builder.setView(v);
		final Dialog d = builder.create();
		final EditText editText = (EditText) v.findViewById(R.id.pwd);
		TextView left = (TextView) v.findViewById(R.id.cancle);
		TextView right = (TextView) v.findViewById(R.id.confirm);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = editText.getText().toString();
				// Only an empty field is rejected here; any other input, including spaces, is sent
				// to the server as typed.
				if ("".equals(pwd)) {
					Toast.makeText(PwdManageActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog is closed right after the task starts; the task's own progress
					// dialog takes its place.
					submitNewPassword(pwd);
					d.cancel();
				}
			}
		});
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	private void submitNewPassword(String pwd) {
		// The version code is turned into a String because the task accepts only String
		// parameters.
		String version=getVersionCode()+"";
		// The password is kept before the request so doPost can pass it to SetLockActivity after a
		// successful check.
		loginPwd = pwd;
		new VerifyPwdTask().execute(usermp, pwd,version);
	}

	class VerifyPwdTask extends AsyncTask<String, Void, Map<String, Object>> {

		ProgressDialog mDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchData(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			doPost(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(PwdManageActivity.this);
			mDialog.setMessage("请稍后...");
			mDialog.show();
		}

		/**
		 * Parameter order is fixed by submitNewPassword: phone, password, version.
		 */
		protected Map<String, Object> fetchData(String... params) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("USRMP", params[0]);
			parameters.put("USRPWD", params[1]);
			parameters.put("VERSION", params[2]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(PwdManageActivity.this, "800011"),
					parameters);
		}

		protected void doPost(Map<String, Object> map) {
			// The progress dialog is closed first so it goes away on success, error and null
			// results alike.
			mDialog.cancel();
			if (map != null) {
				// "000000" means the password was accepted; other codes show the server's RSPMSG,
				// and a null map is reported as a poor network signal.
				if ("000000".equals(map.get("RSPCOD"))) {
					((AppContext)PwdManageActivity.this.getApplicationContext()).setUserMp(usermp);
					String custname=StringUtil.toText(map.get("CUST_NAME"));
					((AppContext)PwdManageActivity.this.getApplicationContext()).setMerchantId(custname);
					((AppContext)PwdManageActivity.this.getApplicationContext()).setTerminalId(StringUtil.toText(map.get("PINKEY")));
					if("关闭手势锁".equals(operation)){
						// Closing the lock when one exists clears it and updates the UI in place;
						// when none exists, SetLockActivity opens instead, as for a reset.
						if(checkLockPassword(usermp)){
							clearLockPassword();
							status.setText("关闭");
							view.setVisibility(View.GONE);
						}else{
						PwdManageActivity.this.startActivity(new Intent(PwdManageActivity.this,SetLockActivity.class).putExtra("USRPWD", loginPwd));
						}
					}else{
						PwdManageActivity.this.startActivity(new Intent(PwdManageActivity.this,SetLockActivity.class).putExtra("USRPWD", loginPwd));
					}
				} else {
					Toast.makeText(PwdManageActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PwdManageActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(map);
		}

	}

	private void startPwdVerify(int type) {
		Intent i = new Intent(this, PwdVerifyActivity.class);
		i.putExtra("verifyType", type);
		startActivity(i);
	}
}
