/*
 * Collects registration details, checks them on the main thread, and sends them to the server in a
 * background task. submit checks the fields in a fixed order and stops at the first failure with a
 * toast. It then passes fifteen strings in a positional order that RegisterTask.postRegister maps
 * to request keys. The task shows a loading dialog and posts the map off the main thread. Back on
 * the main thread it either shows a blocking success dialog that closes every activity, or toasts
 * the server's message.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.IdCardValidator;
import com.galriren.ry.pay.util.RequestBuilder;

import java.text.ParseException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {

	private EditText realNameField;
	private EditText identityCardField;
	private EditText phoneField;
	private EditText passwordField;
	private EditText passwordAgainField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// initViews looks up views in the register layout, so it must run after setContentView or
		// every lookup returns null.
		initViews();
	}

	private void initViews() {
		realNameField = (EditText) findViewById(R.id.et_register_real_name);
		identityCardField = (EditText) findViewById(R.id.et_register_identity_card_no);
		phoneField = (EditText) findViewById(R.id.phone);
		passwordField = (EditText) findViewById(R.id.et_register_user_pwd);
		passwordAgainField = (EditText) findViewById(R.id.et_register_user_pwd_again);

		findViewById(R.id.btn_register_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Each check toasts and returns on failure, so nothing is sent until every check has passed.
	 */
	private void submit() {

		String realName = realNameField.getText().toString().trim();
		if (realName.equals("")) {
			Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only characters in U+4E00–U+9FA5 or U+F900–U+FA2D are accepted, so "张三" passes while
		// "张三A" or "张 三" fails; trim has already removed spaces only at the ends.
		if (!Pattern.matches("[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+", realName)) {
			Toast.makeText(this, "用户姓名必须全为中文", Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is checked after the pattern, so an 11-character Chinese name gets this far and
		// is then rejected.
		if (realName.length() > 10) {
			Toast.makeText(this, "用户名最多10位", Toast.LENGTH_SHORT).show();
			return;
		}
		String identityCardNumber = identityCardField.getText().toString()
				.trim();
		if (identityCardNumber.equals("")) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}

		String validatResult = null;
		try {
			// The validator returns an empty string for a valid number and a message otherwise,
			// and that message becomes the toast below.
			validatResult = IdCardValidator.validator.validate(
					identityCardNumber);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (!"".equals(validatResult)) {
			Toast.makeText(this, validatResult, Toast.LENGTH_SHORT).show();
			return;
		}

		String phoneNumber = phoneField.getText().toString().trim();

		String password = passwordField.getText().toString().trim();
		if (password.equals("")) {
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// The password was trimmed, so surrounding spaces are dropped; what remains must be at
		// least six ASCII letters or digits, so "abc12" fails and "abc123" passes.
		if (!password.matches("^[0-9A-Za-z]{6,}$")) {
			Toast.makeText(this, "登陆密码必须只能是字母、数字或其组合，至少6位。",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String passwordAgain = passwordAgainField.getText().toString().trim();
		if (!password.equals(passwordAgain)) {
			Toast.makeText(this, "登录密码二次输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		// The login user name comes from the launching intent, not from a field on this screen.
		String userName = getIntent().getStringExtra("userName");
		String version = "" + this.getVersionCode();
		AppContext appContext = (AppContext) this.getApplication();
		String latitude = appContext.getDeviceKey();
		String longitude = appContext.getRegionCode();
		String province = appContext.getAppVersion();
		String city = appContext.getTradeSeq();
		String district = appContext.getOrderNo();
		String token = appContext.getSessionToken();

		// The phone field is optional and not validated; when it is blank, "000000" is sent in its
		// place.
		phoneNumber = phoneNumber.trim();
		if (phoneNumber.length() == 0) {
			phoneNumber = "000000";
		}
		// The arguments are positional: postRegister reads them by index 0 to 14, so inserting or
		// reordering one shifts every key after it.
		new RegisterTask()
				.execute(
						userName,
						password,
						"",
						realName,
						"0",
						identityCardNumber,
						"",
						version,
						latitude,
						longitude,
						province,
						city,
						district,
						phoneNumber,
						token);
	}

	/**
	 * The dialog cannot be cancelled, so its button is the only way out; that button closes every
	 * activity through finishAllActivities and then this one.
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
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Runs one registration request: onPreExecute and onPostExecute run on the main thread, and
	 * postRegister runs on a worker thread.
	 */
	class RegisterTask extends AsyncTask<String, Void, HashMap<String, Object>> {

		private LoadingDialog progressDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = postRegister(params);
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(RegisterActivity.this);
			// The dialog is not cancelable, so it stays up until showResult cancels it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Builds the form map from the positional params, asks RequestBuilder for the request for
		 * code 800002, and sends both through NetCommunicate.fetchMap. It touches no views because
		 * it runs off the main thread.
		 */
		protected HashMap<String, Object> postRegister(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);// 登陆用户
			map.put("USRPWD", params[1]);// 登陆密码
			map.put("PAYPWD", params[2]);// 支付密码
			map.put("USERNAME", params[3]);// 用户名
			map.put("IDTYPECOD", params[4]);// 证件类型
			map.put("USERNO", params[5]);// 证件号
			map.put("EMAIL", params[6]);// 电子邮箱
			map.put("VERSION", params[7]);// 版本号
			map.put("LATITUDE", params[8]);// 纬度
			map.put("LONGITUDE", params[9]);// 经度
			map.put("PROVINCE", params[10]);// 省
			map.put("CITY", params[11]);// 市
			map.put("DISTRICT", params[12]);// 区
			map.put("RECOMMENDUSRMP", params[13]);// 推荐人手机号
			map.put("FULLADDRESS", params[14]);// 完整地址

			String request = RequestBuilder.buildRequest(RegisterActivity.this,
					"800002");
			HashMap<String, Object> result = NetCommunicate.fetchMap(request, map,
					null);
			return result;
		}

		protected void showResult(HashMap<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				// RSPCOD "000000" means success and gets the success dialog. Any other code shows
				// RSPMSG as a toast, and a null result is reported as a network error.
				if ("000000".equals(result.get("RSPCOD"))) {
					showSuccessDialog(result.get("RSPMSG").toString());
				} else {
					Toast.makeText(RegisterActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}else {
				Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
	}

}
