/*
 * Confirms a card transfer or credit card repayment. It reads an OrderBean from the launching
 * intent and shows the order, the receiving account and the masked paying card. It then collects
 * the payer's phone, name, ID number and, when the card info carries none, a password, and builds
 * a PIN block from them. SubmitTransferTask posts everything in the background and hands the
 * response map back to the UI thread. There the response code decides whether to show a message
 * screen and close, ask for a new login, or let the user try again.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.CipherUtil;
import com.galriren.ry.pay.util.ConvertUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账户转账确认界面
 */
public class AccountTransferConfirmActivity extends BaseActivity {

	// 订单信息
	private TextView orderIdText, orderAmountText, orderFeeText;

	// 收款银行信息
	private TextView receiptBankNameText, receiptBankNoText, receiptHolderNameText;

	// 还款银行信息
	private TextView repayBankNoText;
	/**
	 * Tapping these fills the ID and name fields from values kept in AppContext.
	 */
	private TextView idView, autoNameView;
	private EditText repayHolderNameEdit, repayHolderIdEdit, repayPwdEdit, phoneEdit;

	// 银行卡
	private EmvCardInfo cardInfo;
	/**
	 * Both are taken from orderInfo in initData and are read without null checks in initViews and
	 * submitPayment.
	 */
	private BankInfoBean bankInfo;
	private OrderBean orderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer_confirm_activity);
		// initViews reads orderInfo, cardInfo and bankInfo, so initData has to fill them first.
		initData();
		initViews();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		// The order, with its card and bank info, arrives as a Serializable extra under the key
		// orderInfo.
		orderInfo = (OrderBean) intent.getSerializableExtra("orderInfo");
		cardInfo = orderInfo.getCardInfo();
		bankInfo = orderInfo.getBankInfo();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		findViewById(R.id.atca_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 是否为信用卡还款
		if ("信用卡还款".equals(orderInfo.getOrderType())) {
			((TextView) findViewById(R.id.atca_tv_order_type)).setText("转入信用卡信息");
		} else {
			((TextView) findViewById(R.id.atca_tv_order_type)).setText("转入银行卡信息");
		}

		// 卡信息中已带密码
		if (cardInfo.getPassword() != null && !"".equals(cardInfo.getPassword())) {
			// 不需要输入密码了
			findViewById(R.id.atca_ll_pwd).setVisibility(View.GONE);
		}

		// 初始化控件
		this.orderIdText = (TextView) findViewById(R.id.atca_tv_order_id);
		this.orderAmountText = (TextView) findViewById(R.id.atca_tv_order_amount);
		this.orderFeeText = (TextView) findViewById(R.id.atca_tv_order_fee);

		this.receiptBankNameText = (TextView) findViewById(R.id.atca_tv_receipt_bank_name);
		this.receiptBankNoText = (TextView) findViewById(R.id.atca_tv_receipt_bank_no);
		this.receiptHolderNameText = (TextView) findViewById(R.id.atca_tv_receipt_holder_name);

		this.repayBankNoText = (TextView) findViewById(R.id.atca_tv_repay_bank_no);
		this.repayPwdEdit = (EditText) findViewById(R.id.atca_et_repay_pwd);
		this.repayHolderNameEdit = (EditText) findViewById(R.id.atca_et_repay_holder_name);
		this.repayHolderIdEdit = (EditText) findViewById(R.id.atca_et_repay_holder_ID);
		this.phoneEdit = (EditText) findViewById(R.id.atca_et_phone);

		// 显示数据
		orderIdText.setText(orderInfo.getOrderId());
		// The shown amount comes from getOrderAmount, while submitPayment sends getTxAmount.
		orderAmountText.setText("￥" + orderInfo.getOrderAmount() + "元");
		orderFeeText.setText(orderInfo.getOrderFee());

		receiptBankNameText.setText(bankInfo.getBankName());
		receiptBankNoText.setText(bankInfo.getBankNo());
		receiptHolderNameText.setText(bankInfo.getHolderName());

		// 显示脱敏后的卡号
		repayBankNoText.setText(StringUtil.maskCardNo(cardInfo.getCardNo(), 8, 4));

		// 设置监听
		findViewById(R.id.account_transfer_confirm_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPayment();
			}
		});

		// 填充身份证号码
		idView = (TextView) findViewById(R.id.atca_tv_id);
		idView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillIdNumber();
			}
		});

		autoNameView = (TextView) findViewById(R.id.atca_tv_auto_name);
		autoNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillHolderName();
			}
		});

	}

	/**
	 * 正式提交交易数据
	 */
	private void submitPayment() {

		// 获取页面输入信息
		String name = repayHolderNameEdit.getText().toString();
		String id = repayHolderIdEdit.getText().toString();
		// 优先使用卡信息中的密码
		String repayPwd = orderInfo.getCardInfo().getPassword();
		// A non-empty password already in the card info wins, just as initViews hides the password
		// row in that case; only otherwise is the typed password used.
		if (repayPwd == null || "".equals(repayPwd)) {
			// 否则从输入控件获取密码
			repayPwd = repayPwdEdit.getText().toString();
		}
		String phone = phoneEdit.getText().toString();

		// 参数校验
		if ("".equals(phone) || 11 != phone.length()) {
			// Checks run in order and only the first failure is toasted: the phone must be exactly
			// 11 characters, the name and ID must be non-empty and the password at least 6
			// characters; nothing is sent unless all pass.
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if ("".equals(name)) {
			Toast.makeText(this, "请输入付款银行卡持卡人姓名", Toast.LENGTH_SHORT).show();
		} else if ("".equals(id)) {
			Toast.makeText(this, "请输入持卡人身份证号码", Toast.LENGTH_SHORT).show();
		} else if ("".equals(repayPwd) || 6 > repayPwd.length()) {
			Toast.makeText(this, "请输入6位密码", Toast.LENGTH_SHORT).show();
		} else {
			// 转出卡加密明文
			String cardNo = cardInfo.getCardNo();
			String track = cardInfo.getTrack();
			String cardRandom = cardInfo.getCardRandom();

			// tratyp picks the PIN block scheme below and is also sent as TRATYP.
			String tratyp = cardInfo.getTraType();

			String trmmodno = cardInfo.getTrmModNo();
			String mediaType = cardInfo.getMediaType();
			String icNumber = cardInfo.getIcNumber();
			String encBatch = cardInfo.getEncBatch();
			String dcData = cardInfo.getDcData();

			// IC卡主秘钥
			String pinkey = cardInfo.getPinKey();

			String orderId = orderInfo.getOrderId();
			String oamount = orderInfo.getTxAmount();
			String bankPayCode = orderInfo.getBankInfo().getBankPayCode();
			// managerId is fed into every PIN block builder below.
			String managerId = ((AppContext) getApplicationContext()).getManagerId();
			String usrmp = ((AppContext) getApplicationContext()).getUserPhone();

			String pinblk = null;

			if ("L01".equals(tratyp)) {// 密码加密pinblock
				// PIN Block
				// FF 密码后8位 313233
				String s = "FF" + repayPwd.substring(repayPwd.length() - 8, repayPwd.length()) + "313233";
				// s holds the last eight password characters between FF and 313233, and pin8 holds
				// what comes before them; a 10-character password gives a two-character pin8. s is
				// encrypted with the card's pinkey, that result goes with pin8 into
				// CipherUtil.decrypt, and encryptPin wraps the outcome with managerId.
				String pin8 = repayPwd.substring(0, repayPwd.length() - 8);
				String pin16 = CipherUtil.encrypt(pinkey, s);
				String pin17 = CipherUtil.decrypt(pin16, pin8);
				String pin18 = "0123456789ABCDEF1111111111111111";// Pinckey主密钥
				pinblk = ConvertUtil.encryptPin(pin18, managerId, pin17);
			} else {
				if ("L08".equals(cardInfo.getTraType())
						|| ("X08".equals(cardInfo.getTraType()) && (cardInfo.getPassword() != null && !"".equals(cardInfo.getPassword())))) {
					// L08 交易，或卡信息中带密码的 X08 交易
					// 密码暗文
					String[] psw = repayPwd.split(",");
					// 后台传过来的暗文密码
					String pswRandom = psw[0];
					// IC卡主密钥，暗传需要
					String rndSecKey = CipherUtil.decrypt("0123456789ABCDEF1111111111111111", cardInfo.getPinKey()).toUpperCase();
					// 卡片随机数，平台上送
					String rndCardRandom = cardInfo.getRndCardRandom();
					// Pinckey主密钥
					String pin18 = "0123456789ABCDEF1111111111111111";
					// The key recovered from the card's pin key encrypts the platform-sent card
					// random number; that result then goes with pswRandom into decrypt, and
					// encryptPin wraps it as in the L01 branch.
					String pin16 = CipherUtil.encrypt(rndSecKey, rndCardRandom);
					String pin17 = CipherUtil.decrypt(pin16, pswRandom);
					pinblk = ConvertUtil.encryptPin(pin18, managerId, pin17);
				} else {
					// Every other type, including X08 without a stored password, builds the block
					// directly from the card number and the password.
					pinblk = ConvertUtil.buildPinBlock("0123456789ABCDEF1111111111111111", managerId, cardNo, repayPwd);
				}
			}

			// 发起进件请求
			new SubmitTransferTask().execute(trmmodno, pinblk, track, cardRandom, phone, mediaType, encBatch, dcData,
					icNumber, orderId, bankPayCode, bankInfo.getBankNo(), bankInfo.getHolderName(), "", id, name, oamount, usrmp, tratyp);
		}
	}

	/**
	 * 用本地保存的身份证号码填充输入框
	 */
	private void fillIdNumber() {
		// Overwrites whatever was typed with the ID number kept in AppContext.
		String IdNumber = ((AppContext) getApplicationContext()).getIdNumber();
		repayHolderIdEdit.setText(IdNumber);
	}

	/**
	 * 用本地保存的持卡人姓名填充输入框
	 */
	private void fillHolderName() {
		// Overwrites the typed name with the holder name kept in AppContext.
		String holderName = ((AppContext) getApplicationContext()).getHolderName();
		repayHolderNameEdit.setText(holderName);
	}

	/**
	 * 定义进件异步请求。
	 */
	class SubmitTransferTask extends AsyncTask<String, Object, Object> {

		/**
		 * Created and shown in onPreExecute and cancelled in handleResponse; it is not cancelable,
		 * so the screen stays blocked until the request returns.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(String... params) {
			// Runs off the UI thread; whatever fetchDocumentMap returns is handed to
			// onPostExecute.
			return requestTransfer(params);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			// The cast holds because requestTransfer only ever returns a Map or null.
			handleResponse((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AccountTransferConfirmActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Positions are fixed by the execute call in submitPayment, which passes 19 values; index
		 * 13, TGETBANKCODE, is always an empty string.
		 */
		protected Map<String, Object> requestTransfer(String... params) {
			Map<String, Object> keyValues = new HashMap<String, Object>();
			// 终端编号
			keyValues.put("TRMMODNO", params[0]);
			// 密码加密后的pinblock
			keyValues.put("PINBLK", params[1]);
			// 转出卡磁道加密明文
			keyValues.put("TRACK", params[2]);
			// 转出卡随机数
			keyValues.put("CARD_RANDOM", params[3]);
			// 手机号
			keyValues.put("MOBILE", params[4]);
			// 介质类型
			keyValues.put("MEDIATYPE", params[5]);
			// 磁道加密使用卡批次号
			keyValues.put("ENCBATCH", params[6]);
			// IC换磁信息
			keyValues.put("DCDATA", params[7]);
			// IC卡判断参数
			keyValues.put("ICNUMBER", params[8]);
			// 订单号
			keyValues.put("ORD_ID", params[9]);
			// 银行代码
			keyValues.put("BANKPAYCODE", params[10]);
			// 转入卡号
			keyValues.put("TGETACCNO", params[11]);
			// 转入卡持卡人
			keyValues.put("TGETACCNAME", params[12]);
			// 转入卡银行平台代码
			keyValues.put("TGETBANKCODE", params[13]);
			// 出款卡身份证号
			keyValues.put("OUTTXNIDNO", params[14]);
			// 出款卡账户名
			keyValues.put("OUTTXNNAME", params[15]);
			// 交易金额
			keyValues.put("TXAMT", params[16]);
			// 客户手机号码
			keyValues.put("USRMP", params[17]);
			// 交易类型
			keyValues.put("TRATYP", params[18]);

			// 区分信用卡与银行卡交易
			String type = "信用卡还款".equals(orderInfo.getOrderType()) ? "800713" : "800723";
			// The type code, 800713 for credit card repayment orders and 800723 otherwise, becomes
			// the request URL through RequestBuilder.
			String url = RequestBuilder.buildUrl(AccountTransferConfirmActivity.this, type);
			return NetCommunicate.fetchDocumentMap(url, keyValues);
		}

		/**
		 * 处理进件请求。
		 *
		 * @param src 响应数据，网络失败时为 null
		 */
		protected void handleResponse(Map<String, Object> src) {
			progressDialog.cancel();
			if (src != null) {
				// On success the code and message go to ShowMsgActivity and this screen closes.
				if ("000000".equals(src.get("RSPCOD"))) {
					showMessage(src.get("RSPCOD").toString(), src.get("RSPMSG").toString());
					finish();
				} else if ("099990".equals(src.get("RSPCOD"))) {
					// 重新登录
					showSessionExpiredDialog();
				} else if ("199999".equals(src.get("RSPCOD"))) {
					// 密码输入校验，弹回并提示错误
					if ("".equals(cardInfo.getIcNumber())) {
						// With an empty IC number the user stays here to retype the password;
						// otherwise the error screen is shown and this one closes.
						Toast.makeText(AccountTransferConfirmActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();
					} else {
						showMessage(src.get("RSPCOD").toString(), "密码输入错误");
						finish();
					}
				} else {
					// 除以上情况外，所有错误以报错形式处理
					showMessage(StringUtil.safeToString(src.get("RSPCOD")), StringUtil.safeToString(src.get("RSPMSG")));
					// Codes not handled above go through safeToString, which copes with a missing
					// RSPCOD or RSPMSG, and then the screen closes.
					finish();
				}
			} else {
				// A null map keeps the screen open so the user can submit again.
				Toast.makeText(AccountTransferConfirmActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(src);
		}
	}

	/**
	 * 回调Dialog,弹出提示消息
	 */
	private void showMessage(String code, String msg) {
		// Only starts ShowMsgActivity; each caller decides whether to finish afterwards.
		Intent intent = new Intent(AccountTransferConfirmActivity.this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}
}
