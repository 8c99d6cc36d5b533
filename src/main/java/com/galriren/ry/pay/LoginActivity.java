/*
 * Logs in with a phone number and password, then fetches the user's profile before closing. login
 * validates the fields and gathers the app version and location values from AppContext.
 * requestLogin then queues a RequestTask while a progress dialog shows. On success the remembered
 * password is saved or cleared, and the phone number, CUST_NAME and PINKEY are stored in
 * AppContext and in the "config" preferences. FetchUserInfoTask then runs, and its reply closes
 * the dialog and finishes the activity. The password lives in the activity's own preferences from
 * getPreferences; the last phone number lives in "config".
 */
package com.galriren.ry.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText userNameInput;
	private EditText userPwdInput;
	private Button loginButton;
	private TextView registerLink;
	private TextView findPwdLink;
	private RequestHandler requestManager;
	private ProgressDialog progressDialog;
	private ToggleButton rememberToggle;
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		requestManager = new RequestHandler(3);
		// One dialog serves both requests. It stays open from requestLogin until login fails or
		// FetchUserInfoTask finishes.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		initViews();
	}

	private void initViews() {

		// A stored phone number is blanked when the login screen opens, so other screens reading
		// getUserMp see "" until a login succeeds.
		if (((AppContext) getApplication()).getUserMp() != null) {
			((AppContext) getApplication()).setUserMp("");
		}
		userNameInput = (EditText) findViewById(R.id.et_login_user_name);
		userPwdInput = (EditText) findViewById(R.id.et_login_user_pwd);
		findViewById(R.id.iv_logo).setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.btn_login_login);
		registerLink = (TextView) findViewById(R.id.btn_login_register);
		findPwdLink = (TextView) findViewById(R.id.tv_login_to_find_pwd);
		rememberToggle = (ToggleButton) findViewById(R.id.tb_login_remember_user_name);
		// restoreRememberedPwd also fills the password field, so it must run after userPwdInput is
		// assigned above. The toggle is checked only when the flag is set and the saved password
		// is non-empty.
		rememberToggle.setChecked(restoreRememberedPwd());
		rememberToggle.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerLink.setOnClickListener(this);
		findPwdLink.setOnClickListener(this);

		// 恢复已登录过用户最新的手机号
		SharedPreferences sharedPref = LoginActivity.this.getSharedPreferences("config", MODE_PRIVATE);
		String userName = sharedPref.getString("username", "");
		// Defaults to "", so the field starts empty if nobody has logged in before.
		userNameInput.setText(userName);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_login_login) {
			login();
		}
		if (vId == R.id.btn_login_register) {
			openRegister();
		}
		if (vId == R.id.tv_login_to_find_pwd) {
			openFindPwd();
		}
		// Tapping the toggle only plays an animation; its checked state is read later in
		// savePassword and after a successful login.
		if (vId == R.id.tb_login_remember_user_name) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.login_anim);
			findViewById(R.id.l_tv_remember_user).startAnimation(animation);
		}
	}

	// 恢复记住密码
	private boolean restoreRememberedPwd() {
		boolean result = false;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ishas = preferences.getBoolean("isRememberPassword", false);
		if (ishas) {
			String password = preferences.getString("password", "");
			if (!"".equals(password)) {
				userPwdInput.setText(password);
				result = true;
			}
		}
		return result;
	}

	// 保存密码
	private void savePassword() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// 用putString的方法保存数据
		if (rememberToggle.isChecked()) {
			// When the toggle is off, the empty string written below makes a later
			// restoreRememberedPwd find nothing and leave the toggle unchecked.
			editor.putString("password", userPwdInput.getText().toString());
		} else {
			editor.putString("password", "");
		}
		editor.putBoolean("isRememberPassword", rememberToggle.isChecked());
		// 提交当前数据
		editor.commit();
	}

	private void login() {
		String userName = userNameInput.getText().toString();

		if (userName.equals("")) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}

		String password = userPwdInput.getText().toString();
		if (password.equals("")) {
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// Only a lower bound is checked here: "abcd" is rejected, while "abcde" passes.
		if (password.length() < 5) {
			Toast.makeText(this, "密码长度应为5-15位", Toast.LENGTH_SHORT).show();
			return;
		}

		// The version code is appended to "" to turn it into the string value the request map
		// holds.
		String version = getVersionCode() + "";
		AppContext application = (AppContext) getApplication();
		String longitude = application.getLongitude();
		String latitude = application.getLatitude();
		String province = application.getProvince();
		String city = application.getCity();
		String district = application.getDistrict();
		requestLogin(userName, password, version, longitude, latitude, province, city, district);
	}

	private void openRegister() {
		userNameInput.getText().toString();
		userPwdInput.getText().toString();
		Intent intent = new Intent(LoginActivity.this, MobileVerifyActivity.class);
		startActivity(intent);
	}

	private void openFindPwd() {
		Intent intent = new Intent(LoginActivity.this, PwdVerifyActivity.class);
		intent.putExtra("verifyType", 1);
		startActivity(intent);
	}

	/**
	 * 请求登录：800011
	 */
	private void requestLogin(String username, String password, String version, String lng, String lat,
			String province, String city, String district) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", username);
		params.put("USRPWD", password);
		params.put("VERSION", version);
		params.put("LATITUDE", lat);
		params.put("LONGITUDE", lng);
		params.put("PROVINCE", province);
		params.put("CITY", city);
		params.put("DISTRICT", district);

		RequestTask loginTask = new RequestTask(RequestBuilder.buildUrl(this, "800011"), params,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> result, int statusCode) {
						// onSuccess means a reply arrived; whether the login worked is decided by
						// RSPCOD alone.
						if ("000000".equals(result.get("RSPCOD"))) {
							// Must run before the password field is cleared below, because
							// savePassword reads the field. Clearing first would store an empty
							// password even with the toggle on.
							savePassword();
							String username = LoginActivity.this.userNameInput.getText().toString();
							((AppContext) getApplicationContext()).setUserMp(username + "");
							String custName = StringUtil.toText(result.get("CUST_NAME"));
							((AppContext) getApplicationContext()).setMerchantId(custName);
							((AppContext) getApplicationContext()).setTerminalId(StringUtil.toText(result.get("PINKEY")));
							// 保存已登录用户的手机号
							SharedPreferences sharedPref = getSharedPreferences("config", MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("username", username + "");
							editor.putString("custName", custName);
							editor.putString("pinkey", StringUtil.toText(result.get("PINKEY")));
							editor.commit();

							if (!rememberToggle.isChecked()) {
								userPwdInput.setText("");
							}
							// The progress dialog is left open here;
							// FetchUserInfoTask.handleUserInfo closes it.
							new FetchUserInfoTask().execute(userNameInput.getText().toString());
						} else {
							Toast.makeText(LoginActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
									.show();

							// The dialog is closed here because, on this branch, no second request
							// follows.
							progressDialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode) {
						Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});

		progressDialog.setMessage("正在登录...");
		progressDialog.show();
		// The dialog is shown before the task is queued, so it is already up when either callback
		// closes it.
		requestManager.enqueue(loginTask);
	}

	/**
	 * 登录后访问用户信息：800003
	 */
	class FetchUserInfoTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return requestUserInfo(params);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			handleUserInfo(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected HashMap<String, Object> requestUserInfo(String... params) {
			HashMap<String, Object> json = new HashMap<String, Object>();
			json.put("USRMP", params[0]);
			String[] fields = new String[] { "USRID", "USERNAME", "IDTYPECOD", "USERNO", "EMAIL", "USR_STATUS",
					"EMAIL_STATUS", "TER_ACTION" };
			String urlString = RequestBuilder.buildUrl(LoginActivity.this, "800003");
			HashMap<String, Object> result = NetCommunicate.fetchMap(urlString, json, fields);
			return result;
		}

		protected void handleUserInfo(HashMap<String, Object> result) {
			progressDialog.cancel();

			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// TER_ACTION is optional in the reply and is stored as the callback URL only
					// when present.
					if (result.containsKey("TER_ACTION")) {
						AppContext.instance.setCallbackUrl(result.get("TER_ACTION").toString());
					}
					// Only this branch finishes the activity. Errors and a null result leave the
					// login screen open so the user can try again.
					finish();
				} else {
					Toast.makeText(LoginActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, "网络异常,请重新再试一次。", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}
}
