/*
 * Resets the login password for the account passed in the "userName" extra, using an ID card
 * number and a new password typed twice. submit checks the fields in order and stops with a toast
 * at the first problem. It then starts ResetPasswordTask, which sends the account, new password
 * and ID card number to the server behind a LoadingDialog. On "000000" a success dialog that
 * cannot be dismissed appears, and its OK button calls finishAllActivities; any other code toasts
 * the server message.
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

/**
 * 找回登陆密码
 */
public class FindLoginPwdActivity extends BaseActivity implements View.OnClickListener{
	private String userName;
	private EditText idCardEdit,newPwdEdit, confirmPwdEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_login_pwd);
		// The activity must be started with extras, since getString is called on getExtras()
		// directly.
		userName = getIntent().getExtras().getString("userName");
		initViews();
	}
	
	private void initViews(){
		idCardEdit = (EditText)findViewById(R.id.flp_et_user_id);
		newPwdEdit = (EditText)findViewById(R.id.et_pwd_revise_new_pwd);
		confirmPwdEdit = (EditText)findViewById(R.id.et_pwd_revise_new_pwd_again);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id .btn_pwd_revise_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_back){
			this.finish();
		}
		if(id == R.id .btn_pwd_revise_submit){
			submit();		
		}
	}
	
	/**
	 * 提交身份证号码及新密码
	 */
	private void submit(){
		String idCard = idCardEdit.getText().toString();
		// Only an exactly empty string is rejected; a number made of spaces still goes to the
		// server.
		if("".equals(idCard)){
			Toast.makeText(FindLoginPwdActivity.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
			return;
		}
		String newPassword = newPwdEdit.getText().toString();
		if(newPassword.equals("")){
			Toast.makeText(FindLoginPwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Needs six or more characters, all ASCII digits or letters: "abc123" passes, while
		// "abc12" and "abc12!" fail.
		if(!newPassword.matches("^[0-9A-Za-z]{6,}$")){
			Toast.makeText(FindLoginPwdActivity.this, "登陆密码由数字、字母或其组合而成，至少6位。", Toast.LENGTH_SHORT).show();
			return;
		} 
		String twoPassword = confirmPwdEdit.getText().toString();
		// The confirm field gets no pattern check of its own; any difference from the new password
		// blocks sending.
		if(!newPassword.equals(twoPassword)){
			Toast.makeText(FindLoginPwdActivity.this, "登录密码二次输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		// The argument order matters, because requestReset maps index 0 to USRMP, 1 to NUSRPWD and
		// 2 to USERNO.
		new ResetPasswordTask().execute(userName,newPassword,idCard);
	}
	
	/**
	 * 成功提示框
	 */
	private void showSuccessDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(FindLoginPwdActivity.this);
		builder.setTitle(msg);
		builder.setIcon(R.drawable.msp_success);
		// The dialog cannot be dismissed, so OK is the only way out, and it closes every activity
		// through finishAllActivities.
		builder.setCancelable(false);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
								int which) {
						dialog.dismiss();
						finishAllActivities();
					}
				});
		builder.create().show();
	}
	
	class ResetPasswordTask extends AsyncTask<String, Integer, Object>{
		
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(String... params) {
			return requestReset(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			handleResult((HashMap<String, Object>)result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(FindLoginPwdActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}
		
		protected HashMap<String, Object> requestReset(String... params){
			HashMap<String, Object> map = new HashMap<String,Object>();
			map.put("USRMP", params[0]);
			map.put("NUSRPWD", params[1]);
			map.put("USERNO", params[2]);
			String url = RequestBuilder.buildUrl(FindLoginPwdActivity.this,"800006");
			return NetCommunicate.fetchMap(url, map, null );
		}
		protected void handleResult(HashMap<String, Object> data){
			// Cancelling first closes the loading dialog on every outcome; with a null reply
			// nothing else is shown.
			loadingDialog.cancel();
			if(data != null){
				if("000000".equals(data.get("RSPCOD"))){
					// The server's RSPMSG becomes the title of the success dialog.
					showSuccessDialog(data.get("RSPMSG").toString());
				}else {
					Toast.makeText(FindLoginPwdActivity.this, data.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(data);
		}
	}
}
