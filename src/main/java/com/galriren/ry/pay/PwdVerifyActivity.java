/*
 * Confirms the user with an SMS code before opening the screen for one password action. The
 * verifyType extra (1–4) picks the target screen and decides whether the phone field can be
 * edited; only type 1 lets the user type a number. requestCode starts a countdown on the button
 * and sends request "800000" through GetCodeTask. onNextStep sends the phone and entered code as
 * "800001" through VerifyCodeTask. A "000000" reply opens the target screen with the phone passed
 * as "userName".
 */
package com.galriren.ry.pay;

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
import com.galriren.ry.pay.util.ViewUtils;

import java.util.HashMap;

public class PwdVerifyActivity extends BaseActivity implements View.OnClickListener {
	private TextView backv;
	private String phone;
	private EditText phoneet;
	private int verifyType;
	private EditText codeet;
	private Button nextstep;
	private Button getCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_get_verify);	
		// Default phone for every type; for types 2–4 it is the only number ever used.
		this.phone = ((AppContext) this.getApplicationContext()).getUserMp();
		// 接收上一个activity跳转过来的intent对象携带的数据
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		// 获取标识，如果不是1，则手机号码不能被编辑
		verifyType = b.getInt("verifyType");
		if (1 != verifyType) {
			EditText phonetv = (EditText) this.findViewById(R.id.tv_to_find_pwd_phone);
			phonetv.setEnabled(false);
		} else {
			this.phone = ((AppContext) this.getApplicationContext()).getUserMp();
			EditText phonetv = (EditText) this.findViewById(R.id.tv_to_find_pwd_phone);
			phonetv.setText(phone);
		}

		initViews();
	}

	private void initViews() {
		TextView title =(TextView) this.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.get_identify_code));
		phoneet = (EditText) this.findViewById(R.id.tv_to_find_pwd_phone);
		// Runs for every type, so even the disabled field shows the stored number.
		phoneet.setText(this.phone);
		codeet = (EditText) this.findViewById(R.id.et_to_find_pwd_phoneverify);
		this.backv = (TextView) this.findViewById(R.id.back);
		this.backv.setOnClickListener(this);
		nextstep = (Button) this.findViewById(R.id.btn_to_find_pwd_next_step);
		nextstep.setOnClickListener(this);
		getCode = (Button) this.findViewById(R.id.btn_to_find_pwd_getverify);
		getCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.back) {
			finish();
		}
		if (id == R.id.btn_to_find_pwd_getverify) {
			this.requestCode();
		}
		if (id == R.id.btn_to_find_pwd_next_step) {
			this.onNextStep();
		}
	}

	private void onNextStep() {
		String code = codeet.getText().toString();
		if(code.equals("")){
			Toast.makeText(PwdVerifyActivity.this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
		}else{
			//输完验证码，进行网络验证
			VerifyCodeTask task = new VerifyCodeTask();
			// The phone is re-read from the field at verify time; for types 2–4 the field is
			// disabled, so the value stays the stored number.
			phone = phoneet.getText().toString();
			task.execute(phone, code);
		}
	}
	//验证完毕后再跳转
	private void jumpToTargetActivity() {
		Intent i = new Intent();
		switch (verifyType) {
		case 1: // 找回登录密码
			i.setClass(this, FindLoginPwdActivity.class);
			break;
		case 2: // 修改原登录密码
			i.setClass(this, ReviseLoginPwdActivity.class);
			break;
		case 3: // 找回支付密码
			i.setClass(this, FindPayPwdActivity.class);
			break;
		case 4: // 修改原支付密码
			i.setClass(this, RevisePayPwdActivity.class);
			break;
		default:
			break;
		}
		// Passes the phone as last read in onNextStep, i.e. the number the code was checked
		// against.
		i.putExtra("userName", phone);
		startActivity(i);
	}
	private void requestCode() {
		// Requests go out only while the button shows this exact label; any other button text
		// makes the click do nothing.
		if("获取验证码".equals(getCode.getText().toString())){
			
		boolean canGetCode = true;
		// Only type 1 takes the typed number and rejects an empty one; other types keep the phone
		// set in onCreate.
		if (1 == verifyType) {
			this.phone = this.phoneet.getText().toString();
			if ("".equals(phone)) {
				canGetCode = false;
				Toast.makeText(PwdVerifyActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			}
		}
		if (canGetCode) {
			// The countdown starts before the request is sent and does not depend on its result.
			ViewUtils.startCountdown(getCode);
			GetCodeTask getCodeTask = new GetCodeTask();
			// RANDOM is always sent as an empty string here.
			getCodeTask.execute(phone, "");
		}
		}
	}

	class GetCodeTask extends AsyncTask<String, Void, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(String... arg0) {
			return fetchData(arg0);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			doPost(result);
		}

		protected HashMap<String, Object> fetchData(String... params) {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("USRMP", params[0]);
			parameters.put("RANDOM", params[1]);
			String url = RequestBuilder.buildUrl(PwdVerifyActivity.this, "800000");
			return NetCommunicate.fetchMap(url, parameters, null);
		}

		protected void doPost(HashMap<String, Object> map) {
			// Both reply codes show the server's message; a null map shows nothing, and the
			// countdown is left running.
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					Toast.makeText(PwdVerifyActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PwdVerifyActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}

	}

	class VerifyCodeTask extends AsyncTask<String, Void, HashMap<String, Object>> {

		private LoadingDialog mDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return fetchData(params);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			doPost(result);
		}

		@Override
		protected void onPreExecute() {
			mDialog = new LoadingDialog(PwdVerifyActivity.this);
			mDialog.show();
			super.onPreExecute();
		}

		protected HashMap<String, Object> fetchData(String... params) {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("USRMP", params[0]);
			parameters.put("VERIFYNUM", params[1]);
			String url = RequestBuilder.buildUrl(PwdVerifyActivity.this, "800001");
			return NetCommunicate.fetchMap(url, parameters, null);
		}

		protected void doPost(HashMap<String, Object> map) {
			// The loading dialog is closed before the result is checked, so it also closes on
			// failure or a null reply.
			mDialog.cancel();
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					// Only a "000000" verification opens the target screen; other codes keep the
					// user here with the server message.
					jumpToTargetActivity();
				} else {
					Toast.makeText(PwdVerifyActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(map);
		}
	}
}
