/*
 * Shows and edits the signed-in user's name, ID number and email. On creation, LoadUserInfoTask
 * fetches the stored values for the mobile number taken from the application context and fills the
 * fields. The commit button runs validateInput, and if that passes, SubmitInfoTask sends the four
 * values. Both tasks share one progress dialog created in initViews, showing it in onPreExecute
 * and cancelling it in handleResult. Both also route RSPCOD "099990" to the session-expired
 * dialog.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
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
import com.galriren.ry.pay.util.IdCardValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ChangeUserInfoActivity extends BaseActivity {

	private TextView mobileView;
	private EditText userNameEdit,emailEdit,idNoEdit;
	private Button commitButton,backButton;

	private String userMobile;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_user_info);

		userMobile = ((AppContext) getApplicationContext()).getUserMp();

		initViews();
		loadUserInfo();
	}

	private void initViews() {
		// Must exist before any task starts, since LoadUserInfoTask shows it from onCreate. It is
		// not made non-cancelable, so back can dismiss it while a request runs.
		progressDialog = new ProgressDialog(this);
		commitButton = (Button) findViewById(R.id.cui_btn_commit);
		backButton = (Button)findViewById(R.id.cui_btn_back);

		mobileView = (TextView) findViewById(R.id.cui_tv_user_mp);
		userNameEdit = (EditText)findViewById(R.id.cui_et_user_name);
		emailEdit = (EditText)findViewById(R.id.cui_et_user_email);
		idNoEdit = (EditText)findViewById(R.id.cui_et_id_no);

		mobileView.setText(userMobile);

		commitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitInfo();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Called from onCreate after initViews, which creates the progress dialog this task shows.
	 */
	private void loadUserInfo() {
		new LoadUserInfoTask().execute(userMobile);
	}

	/**
	 * Reads the raw text without trimming, so spaces around the name fail the pattern, and the ID
	 * and email reach their checks as typed.
	 */
	private void submitInfo() {
		String userName = userNameEdit.getText().toString();
		String idNo = idNoEdit.getText().toString();
		String email = emailEdit.getText().toString();
        if (validateInput(userName, idNo, email)) {
        	SubmitInfoTask submitInfoTask = new SubmitInfoTask();
        	submitInfoTask.execute(userMobile, userName, idNo, email);
        }
	}
	
	/**
	 * Checks in a fixed order and stops at the first failure with a toast: name present, name only
	 * CJK characters, at most 10 characters, ID present, ID accepted by IdCardValidator, email
	 * present, email pattern.
	 */
	private boolean validateInput(String userName, String idNo, String email) {
		if(userName.equals("")){
			Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Pattern.matches("[\\u4e00-\\u9FA5\\uf900-\\ufa2d]+", userName)) {
			Toast.makeText(this, "用户姓名必须全为中文", Toast.LENGTH_SHORT).show();
			return false;
		} else if(userName.length()>10){
			Toast.makeText(this, "用户名最多10位", Toast.LENGTH_SHORT).show();
			return false;
		} else if (idNo.equals("")) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String errorMsg = null;
			try {
				// A valid number yields an empty string. If ParseException is thrown, errorMsg
				// stays null, which is not equal to "" and so counts as a failure.
				errorMsg = IdCardValidator.validator.validate(idNo);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (!"".equals(errorMsg)) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				return false;
			} else if(email.equals("")){
				Toast.makeText(this, "请输入电子邮箱", Toast.LENGTH_SHORT).show();
				return false;
			} else if(!email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")){
				Toast.makeText(this, "电子邮箱格式不正确", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	private void showMessage(String code, String msg) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	/**
	 * Sends the edited details; requestSubmit reads the four params by index.
	 */
	class SubmitInfoTask extends
			AsyncTask<String, Object, Map<String, Object>> {

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(String... params) {

			return requestSubmit(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("请稍后");
			progressDialog.show();

			super.onPreExecute();
		}

		/**
		 * Builds the request for transaction 800225B from the mobile number, name, ID number and
		 * email at params 0 to 3.
		 */
		@SuppressWarnings("unchecked")
		protected Map<String, Object> requestSubmit(String... params) {

			Map<String, Object> result = null;

			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("USRMP", params[0]);
			requestMap.put("USERNAME", params[1]);
			requestMap.put("USERNO", params[2]);
			requestMap.put("EMAIL", params[3]);
			
			String requestXml = RequestBuilder.buildRequest(
					ChangeUserInfoActivity.this, "800225B");
			result = NetCommunicate.fetchDocumentMap(requestXml, requestMap);

			return result;
		}

		/**
		 * A code other than "000000" or "099990" opens the message screen here rather than a
		 * toast, and success leaves this screen open.
		 */
		protected void handleResult(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {

					showMessage(result.get("RSPCOD").toString(), result.get(
							"RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {

					showSessionExpiredDialog();

				} else {
					
					showMessage(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());

				}
			} else {
				Toast.makeText(ChangeUserInfoActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the current name, email and ID number for the mobile number passed to execute.
	 */
	class LoadUserInfoTask extends
			AsyncTask<String, Object, Map<String, Object>> {

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(String... params) {

			return requestUserInfo(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		protected Map<String, Object> requestUserInfo(String... params) {
			Map<String, Object> result = null;
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("USRMP", params[0]);
			String requestXml = RequestBuilder.buildRequest(
					ChangeUserInfoActivity.this, "800003");
			result = NetCommunicate.fetchDocumentMap(requestXml, requestMap);
			return result;
		}

		/**
		 * On "000000", fills the three edit fields, passing each raw map value through
		 * StringUtil.asString first; other codes leave the fields untouched.
		 */
		protected void handleResult(Map<String, Object> result) {

			progressDialog.cancel();
			
			if (result != null) {

				if ("000000".equals(result.get("RSPCOD"))) {

					emailEdit.setText(StringUtil.asString(result.get("EMAIL")));
					userNameEdit.setText(StringUtil.asString(result
							.get("USERNAME")));
					idNoEdit.setText(StringUtil.asString(result.get("USERNO")));

				} else if ("099990".equals(result.get("RSPCOD"))) {

					showSessionExpiredDialog();

				} else {
					Toast.makeText(ChangeUserInfoActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ChangeUserInfoActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
