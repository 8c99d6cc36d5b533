/*
 * Collects a remittance application from a form and submits it to the server. onCreate reads usrmp
 * from the AppContext, and initViews wires the views and shows the "total" intent extra as a
 * header. A confirm click copies each field into the activity's String fields, and validateInput
 * checks them; only if they pass does SubmitPaymentTask run. That task shows a progress dialog in
 * onPreExecute and builds and sends the request map in doInBackground on a background thread.
 * onPostExecute hands the reply to handleResponse, which closes the dialog and opens
 * ShowMsgActivity, the session-expiry dialog or a toast.
 */
package com.galriren.ry.pay.service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.activitys.AccountLockActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class TenantConfiguMoney extends BaseActivity implements
		View.OnClickListener {
	EditText  etAmount,etBank,etContractNo,etFlowNo,etName,etIdNumber,etRemark;
	Button btnConfirm;
	TextView tvTotalMoney,accountLock,backTitle;
	/**
	 * A snapshot of the form, refreshed on each confirm click. usrmp is set once in onCreate and
	 * goes out with every request.
	 */
	String amount,name,idNumber,bankName,contractNo,flowNo,usrmp,remark;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenant_money_activity);
		AppContext app = (AppContext)this.getApplication();
		usrmp=app.getUserMp();
		initViews();
	}

	public void initViews() {
		// If the "total" extra is missing, getStringExtra returns null, and string concatenation
		// shows it as the text null.
		String total = getIntent().getStringExtra("total");
		accountLock = (TextView) findViewById(R.id.account_lock);
		accountLock.setOnClickListener(this);
		tvTotalMoney = (TextView)findViewById(R.id.tv_total_money);
		tvTotalMoney.setText("总额度："+total+"元");
		etName = (EditText)findViewById(R.id.tenant_et_name);
		etIdNumber = (EditText)findViewById(R.id.tenant_et_id_number);
		etAmount = (EditText) findViewById(R.id.tenant_et_txamt);
		etBank = (EditText) findViewById(R.id.tenant_et_bank);
		etContractNo = (EditText) findViewById(R.id.tenant_et_contract_no);
		etFlowNo = (EditText) findViewById(R.id.tenant_et_flow_no);
		etRemark = (EditText) findViewById(R.id.tenant_et_beizhu);
		
		btnConfirm = (Button) findViewById(R.id.tenant_btn_confirm);
		btnConfirm.setOnClickListener(this);
		backTitle = (TextView)findViewById(R.id.back_title);
		backTitle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tenant_btn_confirm: {
			// The fields are read again on every click, so validation and the request both use the
			// text as it is at that moment.
			name = etName.getText().toString();
			idNumber = etIdNumber.getText().toString();
			amount = etAmount.getText().toString();
			bankName = etBank.getText().toString();
			contractNo = etContractNo.getText().toString();
			flowNo = etFlowNo.getText().toString();
			// Remark is not checked by validateInput, so an empty remark is sent as it is.
			remark = etRemark.getText().toString();
			if (validateInput()) {
				// The order of this array is the contract with requestPayment, which reads the
				// values by index 0 to 7. Reordering it here would silently swap fields in the
				// request.
				new SubmitPaymentTask().execute(new String[] { name, idNumber, amount,
						bankName, contractNo, flowNo, usrmp,remark });
			}
		}
			break;
		case R.id.back_title:{
			finish();
		}break;
		case R.id.account_lock:{
			startActivity(new Intent(TenantConfiguMoney.this,AccountLockActivity.class));
		}break;
		default:
			break;
		}
	}

	/**
	 * 验证用户输入
	 * 
	 * @return true-验证通过；反之，验证未通过
	 */
	private boolean validateInput() {
		// Checks run in order and only the first failing field is reported. The empty-amount check
		// and the format check must come before Double.parseDouble, which throws on text that is
		// no number.
		if (name == null || "".equals(name)) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
		} else if (idNumber == null || "".equals(idNumber)) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
		} else if(amount == null || "".equals(amount)) {
			Toast.makeText(this, "请输入汇款金额", Toast.LENGTH_SHORT).show();
		}else if (!AmountValidator.isValidAmount(amount)) {
			Toast.makeText(this, "汇款金额金额格式不正确", Toast.LENGTH_SHORT).show();
		}else if (Double.parseDouble(amount)>10000000){
			Toast.makeText(this, "汇款金额最高为10000000", Toast.LENGTH_SHORT).show();
		}
		
		else if (bankName == null || "".equals(bankName)) {
			Toast.makeText(this, "请输入汇款银行", Toast.LENGTH_SHORT).show();
		} else if (contractNo == null || "".equals(contractNo)) {
			Toast.makeText(this, "请输入合同编号", Toast.LENGTH_SHORT).show();
		} else if (flowNo == null || "".equals(flowNo)) {
			Toast.makeText(this, "请输入流水号", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		// Every branch that showed a toast falls through to here.
		return false;
	}

	/**
	 * 显示结果
	 * 
	 * @param code 返回码
	 * @param msg 描述
	 */
	private void showResult(String code, String msg) {
		// Passes the server's code and message to ShowMsgActivity and then finishes this form.
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
		finish();
	}

	/**
	 * With Object type parameters, execute is given the String[] as its varargs array itself.
	 * Because of that, the cast to String[] in doInBackground holds.
	 */
	private class SubmitPaymentTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestPayment((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so handleResponse may touch the dialog and
			// start activities.
			handleResponse((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TenantConfiguMoney.this);
			progressDialog.setMessage("处理中，请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * 提交汇款申请
		 * 
		 * @param args
		 *            String[0] - 姓名 <br>
		 *            String[1] - 身份证号码<br>
		 *            String[2] - 汇款金额<br>
		 *            String[3] - 汇款银行<br>
		 *            String[4] - 合同编号<br>
		 *            String[5] - 流水号<br>
		 *            String[6] - USRMP<br>
		 *            String[7] - 备注<br>
		 * 
		 * @return 请求直接结果 <br>
		 *         返回码: RSPCOD <br>
		 *         描述: RSPMSG <br>
		 *         
		 */
		protected Map<String, Object> requestPayment(String... args) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			// The keys are the request's field names. flowNo goes out under Remittance, and the
			// remark goes out under msg.
			hashMap.put("user_name", args[0]);
			hashMap.put("Identity_No", args[1]);
			hashMap.put("apply_amount", args[2]);
			hashMap.put("bank_name", args[3]);
			hashMap.put("contract_No", args[4]);
			hashMap.put("Remittance", args[5]);
			hashMap.put("USRMP", args[6]);
			hashMap.put("msg", args[7]);
			// The URL comes from RequestBuilder and the fixed code passed here, while the form
			// values go to fetchDocumentMap as the map.
			String requestUrl = RequestBuilder.buildUrl(TenantConfiguMoney.this, "412223");
			Map<String, Object> fetchDocumentMap = NetCommunicate.fetchDocumentMap(requestUrl, hashMap);
			return fetchDocumentMap;
		}

		/**
		 * 处理请求结果
		 * 
		 * @param result
		 *            RSPCOD - 返回码<br>
		 *            RSPMSG - 描述<br>
		 *            
		 */
		protected void handleResponse(Map<String, Object> result) {
			// The dialog is dismissed first, so it closes on every outcome, including a null
			// result.
			progressDialog.cancel();
			if (result != null) {
				// RSPCOD is compared to String literals with equals. A code stored as any other
				// type therefore never matches and ends in the last branch.
				if ("000000".equals(result.get("RSPCOD")) ) {
					showResult(StringUtil.toText(result.get("RSPCOD")),
							StringUtil.toText(result.get("RSPMSG")));
					TenantConfiguMoney.this.finish();
				}else if ("099990".equals(result.get("RSPCOD"))) {
					// This branch shows no result screen and does not finish the activity, so the
					// form stays open behind the dialog.
					showSessionExpiredDialog();
				} else {
					showResult(StringUtil.toText(result.get("RSPCOD")),
							StringUtil.toText(result.get("RSPMSG")));
				}
			} else {
				// A null result keeps the form open with its input in place, so the user can
				// submit again.
				Toast.makeText(TenantConfiguMoney.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
