/*
 * Collects a new merchant's real name, ID card number, phone and login password, checks them in
 * sequence and posts a registration request. The check chain in submitRegistration stops at the
 * first problem with a toast. Once every check passes, it takes the user name from the intent, the
 * app version and the location fields from AppContext, and passes fifteen positional strings to
 * RegisterTask. RegisterTask maps those positions to request keys and posts to transaction code
 * 800002. On success it shows a dialog that cannot be cancelled, whose button closes every
 * activity.
 */
package com.galriren.ry.pay.activitys.vendor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.IdCardValidator;
import com.galriren.ry.pay.util.RequestBuilder;

import java.text.ParseException;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 商户注册填写资料
 */
public class VendorRegisterActivity extends BaseActivity {

	/**
	 * 真实姓名
	 */
	private EditText realNameEdit;
	/**
	 * 身份证号
	 */
	private EditText idCardEdit;
	/**
	 * 登陆密码
	 */
	private EditText passwordEdit;
	/**
	 * 确认登陆密码
	 */
	private EditText confirmPasswordEdit;
	/**
	 * 手机号
	 */
	private EditText phoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendor_register);
		bindViews();
	}

	private void bindViews() {
		realNameEdit = (EditText) findViewById(R.id.et_register_real_name);
		idCardEdit = (EditText) findViewById(R.id.et_register_identity_card_no);
		phoneEdit = (EditText) findViewById(R.id.phone);
		passwordEdit = (EditText) findViewById(R.id.et_register_user_pwd);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_register_user_pwd_again);

		findViewById(R.id.btn_register_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 完善信息
						submitRegistration();

					}
				});
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						finish();
					}
				});
	}

	/**
	 * 提交注册信息
	 */
	private void submitRegistration() {
		String realName = realNameEdit.getText().toString().trim();
		if (realName.equals("")) {
			Toast.makeText(this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches("[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+",
				realName)) {
			Toast.makeText(this, "用户姓名必须全为中文", Toast.LENGTH_SHORT).show();
		} else if (realName.length() > 10) {
			Toast.makeText(this, "用户名最多10位", Toast.LENGTH_SHORT).show();
		} else {
			String idCard = idCardEdit.getText().toString().trim();
			if (idCard.equals("")) {
				Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			} else {
				String idcardErrorMessage = null;
				try {
					idcardErrorMessage = IdCardValidator.instance.validate(idCard);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Only an empty string from the validator lets the flow continue; if a
				// ParseException is thrown, the message stays null, which also takes this failure
				// branch.
				if (!"".equals(idcardErrorMessage)) {
					Toast.makeText(this, idcardErrorMessage, Toast.LENGTH_SHORT)
							.show();
				} else {

					String phone = phoneEdit.getText().toString().trim();
					String vendorPassword = passwordEdit.getText().toString()
							.trim();

					if (vendorPassword.equals("")) {
						Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT)
								.show();
					} else if (!vendorPassword.matches("^[0-9A-Za-z]{6,}$")) {
						Toast.makeText(this, "登陆密码必须只能是字母、数字或其组合，至少6位。",
								Toast.LENGTH_SHORT).show();
					} else if (!vendorPassword.equals(confirmPasswordEdit
							.getText().toString().trim())) {
						Toast.makeText(this, "登录密码二次输入不一致",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = getIntent();
						// The account key sent as USRMP comes from the "userName" extra, not from
						// a field on this screen.
						String userName = intent.getStringExtra("userName");
						String version = "" + getVersionCode();
						AppContext appContex = (AppContext) getApplication();

						String latitude = appContex.getLatitude();
						String longitude = appContex.getLongitude();
						String province = appContex.getProvince();
						String city = appContex.getCity();
						String district = appContex.getDistrict();
						String fullAddress = appContex.getFullAddress();

						// This order must match the indexes in requestRegister: password goes to
						// USRPWD, realName to USERNAME, the fixed "0" to IDTYPECOD, idCard to
						// USERNO, the two empty strings to PAYPWD and EMAIL, and phone to
						// RECOMMENDUSRMP.
						new RegisterTask().execute(userName, vendorPassword, "",
								realName, "0", idCard, "", version, latitude,
								longitude, province, city, district, phone,
								fullAddress);
					}
				}
			}
		}
	}

	private void showSuccessDialog(String message) {
		AlertDialog.Builder builderA = new AlertDialog.Builder(
				VendorRegisterActivity.this);
		builderA.setTitle(message);
		builderA.setIcon(R.drawable.msp_success);
		// Because the dialog cannot be cancelled, the button is the only way out; it closes every
		// activity through finishAllActivities and then this one.
		builderA.setCancelable(false);
		builderA.setPositiveButton(
				"\u786E\u5B9A",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishAllActivities();
						finish();
					}
				});
		builderA.create().show();
	}

	/**
	 * 商户注册请求
	 */
	class RegisterTask extends
			AsyncTask<String, Void, HashMap<String, Object>> {

		private LoadingDialog loadingDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return requestRegister(params);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request runs and not cancellable, so the user
			// waits until showResult closes it.
			loadingDialog = new LoadingDialog(VendorRegisterActivity.this);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * Indexes 0 to 14 are read directly, so execute must pass at least fifteen strings or an
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		protected HashMap<String, Object> requestRegister(String... params) {
			HashMap<String, Object> flatResult = new HashMap<String, Object>();
			flatResult.put("USRMP", params[0]);
			flatResult.put("USRPWD", params[1]);
			flatResult.put("PAYPWD", params[2]);
			flatResult.put("USERNAME", params[3]);
			flatResult.put("IDTYPECOD", params[4]);
			flatResult.put("USERNO", params[5]);
			flatResult.put("EMAIL", params[6]);
			flatResult.put("VERSION", params[7]);
			flatResult.put("LATITUDE", params[8]);
			flatResult.put("LONGITUDE", params[9]);
			flatResult.put("PROVINCE", params[10]);
			flatResult.put("CITY", params[11]);
			flatResult.put("DISTRICT", params[12]);
			flatResult.put("RECOMMENDUSRMP", params[13]);
			flatResult.put("FULLADDRESS", params[14]);
			String url = RequestBuilder.buildUrl(VendorRegisterActivity.this, "800002");
			HashMap<String, Object> result = NetCommunicate.fetchMap(url,
					flatResult, null);
			return result;
		}

		protected void showResult(HashMap<String, Object> result) {
			loadingDialog.cancel();
			// A success code opens the success dialog with RSPMSG. Any other code toasts its
			// RSPMSG, and a null result from fetchMap shows a network error text instead.
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					String message = result.get("RSPMSG").toString();
					showSuccessDialog(message);

				} else {
					Toast.makeText(VendorRegisterActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(VendorRegisterActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

}
