/*
 * Shows the confirmation page for an order passed in from the previous step. It asks the server,
 * in parallel, for the user's card-reader terminal type and for the order's result message. Once
 * the order request completes, its task writes transferOk and resultMessage and posts message 1 to
 * the Handler, which fills in the views. Clicking next step needs both replies. submitPayment
 * stops on a failed order or a missing terminal type. Otherwise it maps the terminal code to a
 * payment activity and forwards the order, with the message as its poundage and a code in the
 * "tratyp" extra.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.mobilepos.AiShuaBluetoothActivity;
import com.galriren.ry.pay.mobilepos.NewLandPayActivity;
import com.galriren.ry.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.ry.pay.mobilepos.PayByBBPOSActivity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡还款/转账第三步，调用订单接口，显示订单信息
 */
public class CreditAccountRechargeActivityThreeStep extends BaseActivity
		implements OnClickListener {

	private TextView nameView;// 标题
	private TextView holderNameView;// 姓名
	private TextView cardNoView;// 卡号
	/**
	 * Shows the same amount as accountView; no fee is added to it.
	 */
	private TextView accountSumView;
	private TextView accountView;// 转账金额
	private TextView poundageView;// 手续费

	private BankInfoBean bankInfo;
	private OrderBean orderInfo;
	private String amount;
	/**
	 * Shown in the poundage view, stored as the order's poundage in submitPayment, and toasted
	 * there when transferOk is false.
	 */
	private String resultMessage;// 接口返回的提示信息
	/**
	 * Starts true and becomes false only on a reply that is neither success nor session expiry, so
	 * it stays true while the order request is still pending or returned nothing.
	 */
	private boolean transferOk = true;

	private String transType;// 交易类型
	/**
	 * Stays null until TerminalTypeTask gets a success reply; submitPayment treats null or empty
	 * as not available.
	 */
	private String terminalType;// 刷卡器类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_account_recharge_three_step);

		// The "orderInfo" extra must be present, since the next lines read bank info, amount and
		// type from it.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		System.out.println("creditAccountRechargeActivity............"
				+ orderInfo);

		bankInfo = orderInfo.getBankInfo();// 从订单中取得银行卡信息
		bankInfo.setPhone("");
		amount = orderInfo.getAmount();// 金额
		transType = orderInfo.getTransType();// 类型

		// Must run after amount and transType are set, because loadData picks the request and
		// builds its parameters from them.
		loadData();

		findViewById(R.id.carts_btn_next_step).setOnClickListener(this);
		findViewById(R.id.carts_tv_back).setOnClickListener(this);
	}

	/**
	 * Message code 1 is the only one handled; both order tasks send it after a success or failure
	 * reply so that updateViews fills the page.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				updateViews();
			}
		};
	};

	/**
	 * Both requests start at once with no ordering, so the terminal type may arrive before or
	 * after the order result.
	 */
	private void loadData() {
		String usrmp = ((AppContext) getApplicationContext()).getUserMobile();
		new TerminalTypeTask().execute(new String[] { usrmp });// 获取刷卡器型号
		// The literal is the transaction type the second step stores, so orders from there send
		// user mobile, card number and amount; any other type sends only user mobile and amount.
		if ("\u4fe1\u7528\u5361\u8fd8\u6b3e".equals(transType)) {
			new TransferTask().execute(new String[] { usrmp, bankInfo.getCardNo(), amount });
		} else {
			new RechargeTask().execute(new String[] { usrmp, amount });
		}
	}

	/**
	 * 显示订单
	 */
	private void updateViews() {
		// Views are looked up on every call; updateViews runs only from the Handler, after an
		// order reply.
		nameView = (TextView) findViewById(R.id.carts_tv_name);
		holderNameView = (TextView) findViewById(R.id.carts_tv_holder_name);
		cardNoView = (TextView) findViewById(R.id.carts_tv_card_no);
		accountSumView = (TextView) findViewById(R.id.carts_tv_account_sum);
		accountView = (TextView) findViewById(R.id.carts_tv_account);
		poundageView = (TextView) findViewById(R.id.carts_tv_poundage);

		String txnType;
		// Same literal as in loadData; it picks the title text, with the app name between the
		// bracket characters.
		if ("\u4fe1\u7528\u5361\u8fd8\u6b3e".equals(transType)) {
			txnType = "\u3010" + getResources().getString(R.string.app_name)
					+ "\u3011\u4fe1\u7528\u5361\u8fd8\u6b3e";
		} else {
			txnType = "\u3010" + getResources().getString(R.string.app_name) + "\u3011\u8f6c\u8d26";
		}
		nameView.setText(txnType);
		holderNameView.setText(bankInfo.getHolderName());
		cardNoView.setText(StringUtil.mask(bankInfo.getCardNo(), 8, 3));

		accountView.setText("\uffe5" + amount + "\u5143");
		accountSumView.setText("\uffe5" + amount + "\u5143");
		// The poundage line shows the server's message text as is, not a computed fee.
		poundageView.setText(resultMessage);

	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.carts_btn_next_step) {// 转账
			submitPayment();
		}
		if (id == R.id.carts_tv_back) {
			this.finish();
		}

	}

	/**
	 * 进入支付阶段
	 */
	private void submitPayment() {

		// A failed order reply blocks payment and repeats the server message.
		if (!transferOk) {
			Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
			return;
		}

		// Null or empty means the terminal request failed, was refused, or has not returned yet;
		// the toast text is the same one the tasks show on a null reply.
		if (terminalType == null || "".equals(terminalType)) {
			Toast.makeText(this, "\u7f51\u7edc\u4fe1\u53f7\u5dee", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		String traTyp = "";

		// Each terminal code selects an activity and a tratyp value. For example, "03" opens
		// PayByBBPOSActivity with tratyp "04". "06", "L01", "07", "L08" and "X08" pass their own
		// code through, and "L08" and "X08" open the same activity. "05" shows the unsupported
		// toast and returns, as the final else does.
		if ("03".equals(terminalType)) {// BB POS机
			intent.setClass(this, PayByBBPOSActivity.class);
			traTyp = "04";
		} else if ("05".equals(terminalType)) {// 艾刷
			intent.setClass(this, PayByAiShuaRadioActivtiy.class);
			Toast.makeText(this, "\u6682\u4e0d\u652f\u6301\u7684\u5237\u5361\u5668\u7c7b\u578b", Toast.LENGTH_SHORT).show();
			return;
		} else if ("06".equals(terminalType)) {// 新大陆
			intent.setClass(this, NewLandPayActivity.class);
			traTyp = "06";
		} else if ("L01".equals(terminalType)) {// 艾刷蓝牙刷卡器
			intent.setClass(this, AiShuaBluetoothActivity.class);
			traTyp = "L01";
		} else if ("07".equals(terminalType)) {
			intent.setClass(this, Pos07Activity.class);
			traTyp = "07";
		} else if ("L08".equals(terminalType)) {// QPOS蓝牙
			intent.setClass(this, QPOSBluetoothActivity.class);
			traTyp = "L08";
		} else if ("X08".equals(terminalType)) {// QPOS蓝牙
			intent.setClass(this, QPOSBluetoothActivity.class);
			traTyp = "X08";
		} else {
			Toast.makeText(this, "\u6682\u4e0d\u652f\u6301\u7684\u5237\u5361\u5668\u7c7b\u578b", Toast.LENGTH_SHORT).show();
			return;
		}

		// Amount and server message are written into the order before it is put into the intent,
		// so the payment screen receives them.
		orderInfo.setPayAmount(amount);
		orderInfo.setPoundage(resultMessage);

		intent.putExtra("orderInfo", orderInfo);

		intent.putExtra("tratyp", traTyp);

		startActivity(intent);

	}

	/**
	 * 卡转账请求的AsyncTask
	 */
	class TransferTask extends AsyncTask {
		/**
		 * Created in onPreExecute and cancelled first thing in handleTransferResult.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {

			// The cast holds because loadData passes a String[] to execute, so the varargs array
			// is that String[].
			return requestTransfer((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			// Runs on the main thread, so the field writes, Handler message and toasts below all
			// happen there.
			handleTransferResult((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					CreditAccountRechargeActivityThreeStep.this);
			progressDialog.setMessage("\u8bf7\u7a0d\u540e...");
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestTransfer(String... msg) {

			Map<String, Object> params = new HashMap<String, Object>();
			// Indexes follow the array built in loadData: user mobile, target card number, amount.
			params.put("USRMP", msg[0]);
			params.put("TGETACCNO", msg[1]);
			params.put("TXAMT", msg[2]);

			// Blocking network call on the background thread with transaction code "800711"; a
			// null return is handled as a network failure.
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildHeader(
					CreditAccountRechargeActivityThreeStep.this, "800711"), params);
		}

		protected void handleTransferResult(Map<String, Object> result) {

			progressDialog.cancel();
			if (result != null) {
				// "000000" is success and "099990" opens the session-expired dialog, leaving
				// transferOk and the views unchanged; any other code is a failure.
				if ("000000".equals(result.get("RSPCOD"))) {// 交易成功
					transferOk = true;
					resultMessage = StringUtil.toText(result.get("RSPMSG"));// 提示信息
					handler.sendEmptyMessage(1);
				} else if ("099990".equals(result.get("RSPCOD"))) {// 登录失效
					showSessionExpiredDialog();

				} else {// 交易失败
					// A failure still posts message 1, so the page shows the server message in the
					// poundage line, and also toasts it.
					transferOk = false;
					resultMessage = result.get("RSPMSG").toString();// 提示信息
					handler.sendEmptyMessage(1);
					Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A null reply only toasts; transferOk keeps its previous value and the views are
				// not filled.
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"\u7f51\u7edc\u4fe1\u53f7\u5dee", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 充值请求的AsyncTask
	 */
	class RechargeTask extends AsyncTask {
		/**
		 * Same flow as TransferTask, except that the request uses code "800721" and carries no
		 * target card number.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {

			return requestRecharge((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			handleRechargeResult((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					CreditAccountRechargeActivityThreeStep.this);
			progressDialog.setMessage("\u8bf7\u7a0d\u540e...");
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestRecharge(String... msg) {

			Map<String, Object> params = new HashMap<String, Object>();
			// Indexes follow loadData's array for this task: user mobile, then amount.
			params.put("USRMP", msg[0]);
			params.put("TXAMT", msg[1]);

			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildHeader(
					CreditAccountRechargeActivityThreeStep.this, "800721"), params);
		}

		protected void handleRechargeResult(Map<String, Object> result) {

			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {// 交易成功
					transferOk = true;
					resultMessage = StringUtil.toText(result.get("RSPMSG"));// 提示信息
					handler.sendEmptyMessage(1);
				} else if ("099990".equals(result.get("RSPCOD"))) {// 登录失效
					showSessionExpiredDialog();

				} else {// 交易失败
					transferOk = false;
					resultMessage = result.get("RSPMSG").toString();// 提示信息
					handler.sendEmptyMessage(1);
					Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"\u7f51\u7edc\u4fe1\u53f7\u5dee", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 获取刷卡器类型的AsyncTask
	 */
	class TerminalTypeTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			return requestTerminalType((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			handleTerminalTypeResult((Map<String, Object>) result);
		}

		protected Map<String, Object> requestTerminalType(String... msg) {

			Map<String, Object> params = new HashMap<String, Object>();
			// Only the user mobile is sent, with transaction code "800003".
			params.put("USRMP", msg[0]);

			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildHeader(
					CreditAccountRechargeActivityThreeStep.this, "800003"), params);
		}

		protected void handleTerminalTypeResult(Map<String, Object> result) {

			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {// 交易成功
					// On success, TERMTYPE is stored as a string. On any other outcome,
					// terminalType keeps its value, so submitPayment refuses to continue while it
					// is still null.
					terminalType = result.get("TERMTYPE").toString();
				} else if ("099990".equals(result.get("RSPCOD"))) {// 登录失效
					showSessionExpiredDialog();

				} else {// 交易失败
					Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(CreditAccountRechargeActivityThreeStep.this,
						"\u7f51\u7edc\u4fe1\u53f7\u5dee", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

}
