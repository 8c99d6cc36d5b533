/*
 * Collects a recipient card number (entered twice), a holder name and an amount, then hands an
 * OrderInfo to a confirmation screen chosen by the selected payment method. The method is picked
 * through AccountsTask, which loads two account balances and opens ChoosePayActivity for a result.
 * onActivityResult writes the chosen account name into payMethodView. The next-step handler reads
 * that label back as its routing key, so the label text and the strings compared there must match
 * exactly.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AppExplain;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.AccountBean;
import com.galriren.ry.pay.beans.BankInfo;
import com.galriren.ry.pay.beans.OrderInfo;
import com.galriren.ry.pay.beans.TripleInfoBean;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

/**
 * 转账到银行卡
 *
 */
public class AccountTransferActivity extends BaseActivity implements View.OnClickListener
{
	
	// 银行卡号输入框
	private EditText bankNoInput;
	
	// 二次确认银行卡号
	private EditText bankNoConfirmInput;
	
	// 收款人姓名输入框
	private EditText holderNameInput;
	
	// 汇款金额
	private EditText amountInput;

	// 选择账户时，显示账户金额
	private TextView txAmountView;
	
	// 选择支付方式
	private TextView payMethodView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.account_transfer_activity);
	    
	    initViews();
	}
	
	private void initViews()
	{
		bankNoInput = (EditText) findViewById(R.id.ata_et_bank_no);
		holderNameInput = (EditText) findViewById(R.id.ata_et_holder_name);
		amountInput = (EditText) findViewById(R.id.ata_et_account);
		bankNoConfirmInput =  (EditText) findViewById(R.id.ata_et_bank_no2);
		
		payMethodView = (TextView) findViewById(R.id.ata_tv_pay_method);
		
		findViewById(R.id.ata_btn_next_step).setOnClickListener(this);
		findViewById(R.id.ata_tv_back).setOnClickListener(this);
		findViewById(R.id.explain).setOnClickListener(this);
		// 查看协议
		findViewById(R.id.ata_tv_agreement).setOnClickListener(this);
		
		findViewById(R.id.ata_view_choose).setOnClickListener(this);
		
		txAmountView = (TextView) findViewById(R.id.ata_tv_txamt);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// requestCode is not checked, so any RESULT_OK result is read as an account pick and must
		// carry an Account extra.
		if(resultCode == RESULT_OK) 
		{
			AccountBean account = (AccountBean) data.getSerializableExtra("Account");
			// The bank-card choice hides the balance row. Any other account shows the row with its
			// balance.
			if("银行卡".equals(account.getAccountName()))
			{
				findViewById(R.id.ata_view).setVisibility(View.GONE);
				payMethodView.setText(account.getAccountName());
			}else
			{
				findViewById(R.id.ata_view).setVisibility(View.VISIBLE);
				payMethodView.setText(account.getAccountName());
				txAmountView.setText(account.getBalance());
			}
		}
    }



	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// The click branches are separate ifs rather than else-ifs. Since the view ids differ, at
		// most one runs per click.
		if (id == R.id.ata_btn_next_step)
		{
			
			String bankNo = bankNoInput.getText().toString();
			
			String holderName = holderNameInput.getText().toString();
			
			String txAmount = amountInput.getText().toString();
			
			// Validation order: empty card, mismatch with the confirmation field, empty name,
			// empty amount, then amount format. Each failure shows a toast and stops.
			if("".equals(bankNo))
			{
				Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!bankNo.equals(bankNoConfirmInput.getText().toString()))
			{
				Toast.makeText(this, "两次输入的银行卡号不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("".equals(holderName))
			{
				Toast.makeText(this, "请填写收款人真实姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("".equals(txAmount))
			{
				Toast.makeText(this, "请填写汇款金额", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!AmountValidator.isValidAmount(txAmount))
			{
				Toast.makeText(this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent i = new Intent();
			
			OrderInfo orderInfo = new OrderInfo();
			
			BankInfo bankInfo = new BankInfo();
			
			bankInfo.setBankNo(bankNo);
			
			bankInfo.setHolderName(holderName);
			
			orderInfo.setBankInfo(bankInfo);
			
			orderInfo.setTxAmount(txAmount);
			
			// Transaction amount and pay amount are set to the same typed value.
			orderInfo.setPayAmount(txAmount);
			
			String payMethod = payMethodView.getText().toString();
			
			// The bank card uses trade type 转账汇款 and the three-step card flow. The clearing
			// account ("0") and cash account ("1") use the same codes AccountsTask sets as
			// TripleInfoBean types and go to Account2BankTransferConfirm. An unset or unknown
			// label returns without starting any screen.
			if("银行卡".equals(payMethod))
			{
				i.setClass(this,CreditAccountRechargeActivityThreeStep.class);
				orderInfo.setTradeType("转账汇款");
			}else if( "清算账户".equals(payMethod) || "现金账户".equals(payMethod))
			{
				i.setClass(this, Account2BankTransferConfirm.class);
				if("清算账户".equals(payMethod))
				{
					orderInfo.setTradeType("0");
				}else
				{
					orderInfo.setTradeType("1");
				}
			}else
			{
				return;
			}
			
			//需要传递的数据
			i.putExtra("orderInfo", orderInfo);
			
			startActivity(i);
		}
		if(id==R.id.ata_tv_back){
			finish();
		}

		// 选择付款方式：两个账户（余额 800013）与银行卡
		if (id == R.id.ata_view_choose) {
			// Balances are fetched fresh on each tap, before the picker is shown.
			new AccountsTask().execute(((AppContext) getApplicationContext()).getUserMp());
		}
		
		if (id == R.id.explain){
			Intent	i = new Intent(this,AppExplain.class);
			i.putExtra("title", "银行卡转账说明");
			i.putExtra("arg", "FC00007");
			startActivity(i);
		}
		
		if(id==R.id.ata_tv_agreement){
			Intent i = new Intent(this,AgreementActivity.class);
			i.putExtra("agreementType", "0");
			startActivity(i);
		}
	}

	/**
	 * Loads the balances of the two accounts and opens the payment-method picker with them.
	 */
	class AccountsTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(AccountTransferActivity.this, "800013"), params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// A network failure gives a null map. On success one TripleInfoBean is built per
			// account: type "1" cash from AVAILACASH and type "0" clearing from CLEARCASH.
			// ChoosePayActivity then opens with request code 1, and its pick comes back through
			// onActivityResult.
			if (result == null) {
				Toast.makeText(AccountTransferActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(result.get("RSPCOD"))) {
				TripleInfoBean availaCash = new TripleInfoBean();
				availaCash.setType("1");
				availaCash.setName("现金账户");
				availaCash.setAmount(StringUtil.getString(result.get("AVAILACASH")));
				TripleInfoBean clearCash = new TripleInfoBean();
				clearCash.setType("0");
				clearCash.setName("清算账户");
				clearCash.setAmount(StringUtil.getString(result.get("CLEARCASH")));
				Intent i = new Intent(AccountTransferActivity.this, ChoosePayActivity.class);
				i.putExtra("availaCash", availaCash);
				i.putExtra("clearCash", clearCash);
				startActivityForResult(i, 1);
			} else if ("099990".equals(result.get("RSPCOD"))) {
				showSessionExpiredDialog();
			} else {
				Toast.makeText(AccountTransferActivity.this, StringUtil.getString(result.get("RSPMSG")), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
