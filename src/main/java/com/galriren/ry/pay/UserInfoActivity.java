/*
 * Lets the signed-in user view their real name and identity card number, and edit them while the
 * profile is unverified. onCreate reads the user code from AppContext and starts LoadUserInfoTask,
 * which fetches the profile under request code "800003". showUserInfo then fills the fields and
 * locks or unlocks them according to USR_STATUS. The first press of the save button switches the
 * form into editing, and a later press runs saveUserInfo, which validates the input before
 * SaveUserInfoTask posts it under "800004". Both tasks show a LoadingDialog from onPreExecute
 * until their result arrives.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.activitys.AddBankCardActivity;
import com.galriren.ry.pay.util.IdCardValidator;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.widget.MessageDialog2;

import java.text.ParseException;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 用户信息修改
 * 
 */
public class UserInfoActivity extends BaseActivity
{

	private EditText realNameInput;
	private EditText identityCardInput;
	private TextView emailStatusView;
	private TextView explainView;
	private TextView bankInfoView;
	private String userCode;
	private Button saveButton;
	/**
	 * True only after a load returns USR_STATUS "2"; it is sent to BankInfoSearchActivity as the
	 * "change" extra.
	 */
	private boolean auditPassed = false;
	private boolean editing = false;
	private String userNo;
	private Button addBankCardButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		// Sent as USRMP in both the load request and the save request.
		userCode = ((AppContext) getApplicationContext()).getUserMp();
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void initViews()
	{
		// execute runs onPreExecute at once, but onPostExecute is delivered later on the main
		// thread, after onCreate has returned. The views looked up below are therefore assigned by
		// the time showUserInfo uses them.
		new LoadUserInfoTask().execute(new String[] { userCode });// 从服务器获取用户信息
		addBankCardButton = (Button) findViewById(R.id.ui_btn_add_bank_card);
		addBankCardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(UserInfoActivity.this, AddBankCardActivity.class);
				intent.putExtra("parentName", "Authentication");
				intent.putExtra("message", "uploadAll");
				startActivity(intent);
			}
		});
		realNameInput = (EditText) findViewById(R.id.et_user_info_real_name);
		identityCardInput = (EditText) findViewById(R.id.et_user_info_identity_card_no);
		emailStatusView = (TextView) findViewById(R.id.tv_user_info_email_status);
		explainView = (TextView) findViewById(R.id.ui_tv_user_info_explain);
		//绑定查询
		bankInfoView = (TextView) findViewById(R.id.tv_bankinfo);
		bankInfoView.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View arg0) {
				String REALNAME = realNameInput.getText().toString()+"";
				Intent intent = new Intent(UserInfoActivity.this,BankInfoSearchActivity.class);
				intent.putExtra("REALNAME", REALNAME);
				intent.putExtra("change", auditPassed);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		saveButton = (Button) findViewById(R.id.btn_user_info_save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The first press unlocks both inputs and relabels the button as save; only later
				// presses reach saveUserInfo. editing is never set back to false here.
				if (!editing)
				{
					realNameInput.setEnabled(true);
					identityCardInput.setEnabled(true);
					saveButton.setText("保存");
					editing = true;
				}
				else
				{
					saveUserInfo();
				}
			}
		});
	}

	/**
	 * 保存用户信息
	 */
	private void saveUserInfo()
	{
		String realName = realNameInput.getText().toString();
		String identityCard = identityCardInput.getText().toString();
		String identityCardNo;
		identityCardNo = identityCardInput.getText().toString().trim();
		// 验证身份证号
		if (identityCardNo.equals(""))
		{
			Toast.makeText(UserInfoActivity.this, "请输入身份证号", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String error = null;
			try
			{
				error = IdCardValidator.instance.validate(identityCardNo);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// The validator signals a valid number with an empty string. Any other text is its
			// error message, which is shown as a toast and stops the save.
			if (!"".equals(error))
			{
				Toast.makeText(UserInfoActivity.this, error, Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				// The name must consist of one or more characters from U+4E00–U+9FA5 or
				// U+F900–U+FA2D and nothing else. So "中文" passes, while "Zhang", a name containing
				// a space, or an empty name fails.
				if (!Pattern.matches("[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+", realName))
				{
					Toast.makeText(UserInfoActivity.this, "姓名必须全为中文", Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					String editStatus = "0";
					new SaveUserInfoTask().execute(new String[] { userCode, realName, editStatus, identityCard, "" });
				}
			}
		}
	}

	private void showUserInfo(HashMap<String, Object> result)
	{
		realNameInput.setText(result.get("USERNAME").toString());
		userNo = result.get("USERNO").toString();
		identityCardInput.setText(userNo);
		
		String ter_action = StringUtil.toText(result.get("TER_ACTION"));
		if ("".equals(ter_action))
		{
			((TextView) findViewById(R.id.tv_user_info_pos_no)).setText("暂未绑定");
		}
		else
		{
			((TextView) findViewById(R.id.tv_user_info_pos_no)).setText(ter_action);
		}

		// USR_STATUS "0" leaves the form editable through the save button and hides the bank
		// section. "1", "2" and "3" make both inputs unfocusable, show the masked number and hide
		// the save button; they differ only in the explain text and auditPassed. Any other value
		// changes nothing below.
		String userStatus = result.get("USR_STATUS").toString();
		if ("0".equals(userStatus))
		{
			// Skipped once editing has started, so a reload during editing does not relock the
			// inputs or reset the button text.
			if (!editing)
			{
				realNameInput.setEnabled(false);
				identityCardInput.setText(userNo);
				identityCardInput.setEnabled(false);
				saveButton.setText("修改");
			}
			explainView.setText("用户身份资料未认证");
			((LinearLayout) findViewById(R.id.ui_ll_bank)).setVisibility(View.GONE);
		}
		else if ("1".equals(userStatus))
		{

			realNameInput.setFocusable(false);
			identityCardInput.setFocusable(false);
			identityCardInput.setText(StringUtil.mask(userNo, 4, 4));
			explainView.setText("用户身份资料审核中");
			auditPassed = false;
			saveButton.setVisibility(View.INVISIBLE);
		}
		else if ("2".equals(userStatus))
		{
			realNameInput.setFocusable(false);
			identityCardInput.setFocusable(false);
			identityCardInput.setText(StringUtil.mask(userNo, 4, 4));
			explainView.setText("用户身份资料审核通过");
			auditPassed = true;
			saveButton.setVisibility(View.INVISIBLE);
		}
		else if ("3".equals(userStatus))
		{
			realNameInput.setFocusable(false);
			identityCardInput.setFocusable(false);
			identityCardInput.setText(StringUtil.mask(userNo, 4, 4));
			explainView.setText("用户身份资料审核未通过");
			auditPassed = false;
			saveButton.setVisibility(View.INVISIBLE);
		}
	}

	class LoadUserInfoTask extends AsyncTask
	{
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return requestUserInfo((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleUserInfo((HashMap<String, Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			loadingDialog = new LoadingDialog(UserInfoActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected HashMap<String, Object> requestUserInfo(String... param)
		{
			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", param[0]);
			// Names of the response fields handed to fetchMap. showUserInfo reads USERNAME,
			// USERNO, TER_ACTION and USR_STATUS from the result.
			String[] resultParamNames = { "USRID", "USERNAME", "IDTYPECOD", "USERNO", "EMAIL", "USR_STATUS",
					"EMAIL_STATUS", "TER_ACTION" };
			return NetCommunicate.fetchMap(RequestBuilder.build(UserInfoActivity.this, "800003"), request,
					resultParamNames);
		}

		protected void handleUserInfo(HashMap<String, Object> result)
		{
			// Cancelled before branching, so the dialog closes on every outcome. On a null result
			// the screen then shows a toast and finishes.
			loadingDialog.cancel();
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					showUserInfo(result);
				}
				else
				{
					Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			else
			{
				Toast.makeText(UserInfoActivity.this, "网络异常,请重新再试一次。", Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);
		}
	}

	class SaveUserInfoTask extends AsyncTask
	{
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return requestSaveUserInfo((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleSaveResult((HashMap<String, Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			loadingDialog = new LoadingDialog(UserInfoActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * Positions must match the execute call in saveUserInfo: userCode, realName, the fixed "0"
		 * that lands in IDTYPECOD, the identity card text, and an empty EMAIL.
		 */
		protected HashMap<String, Object> requestSaveUserInfo(String... param)
		{
			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", param[0]);
			request.put("USERNAME", param[1]);
			request.put("IDTYPECOD", param[2]);
			request.put("USERNO", param[3]);
			request.put("EMAIL", param[4]);
			return NetCommunicate.fetchMap(RequestBuilder.build(UserInfoActivity.this, "800004"), request,
					null);
		}

		protected void handleSaveResult(HashMap<String, Object> result)
		{
			loadingDialog.cancel();
			if (result != null)
			{
				// RSPCOD "000000" shows RSPMSG in a MessageDialog2, "099990" calls
				// showSessionExpiredDialog, and other codes show RSPMSG as a toast. A null result
				// only shows a toast and, unlike the load task, keeps the screen open.
				if ("000000".equals(result.get("RSPCOD")))
				{
					MessageDialog2.showMessage(result.get("RSPMSG").toString(), UserInfoActivity.this);
				}
				else if ("099990".equals(result.get("RSPCOD")))
				{
					showSessionExpiredDialog();
				}
				else
				{
					Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			else
			{
				Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
