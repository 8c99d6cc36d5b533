/*
 * Shows the confirmation screen for a card payment and submits it. loadIntentData reads the card,
 * order and device values from the "CardPayData" bundle, initViews binds them to the views, and
 * onCreate then picks the screen label and hides pbc_ll by transType and ENCBATCH. A tap on the
 * pay button checks the password, phone, PIN key and holder name, and builds a PIN block in the
 * branch matching transType. It then hands 22 strings to PaymentSubmitTask, which posts them as
 * request 800222 and routes the reply by RSPCOD. payPassword is shared by onClick and
 * handleResponse: emptying it makes the next tap read the input box again.
 */
package com.galriren.ry.pay.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.ConvertUtil;
import com.galriren.ry.pay.util.CipherUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.umeng.CrashEvents;

import java.util.HashMap;
import java.util.Map;

public class PayByCardConfirmActivity extends BaseActivity implements View.OnClickListener {
	private TextView orderNameView; // 持卡人姓名
	private TextView cardNoView; // 银行卡号
	private EditText  cardPwdInput; // 密码输入框
	private Button payButton; // 确认支付
	private String userToken; // 商户id
	private String transType; // 交易方式
	private String orderNo; // 订单号
	private String orderAmount; // 订单金额
	private String payPassword; // 交易密码
	private String cardNo; // 卡号
	private String encTrack; // 加密磁道数据
	private String cardRandom; // 随机码
	private String terminalNo; // 终端
	private boolean pendingFlag = false;
	private String holderPhone;
	private String dcData;
	private String icNumber;
	// 交易资费类型
	private String rateType;
	private String period;// 分期
	private String payType;// 支付类型
	private String encBatch;
	private String extraValue;
	private String zmkKey;// zmk加密密钥
	/**
	 * Sent as TRANSID through getTxnType; it starts as "" and nothing in this class assigns it, so
	 * TRANSID goes out empty.
	 */
	String txnType = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_card_confirm);
		// loadIntentData must run before initViews, because initViews shows cardNo and orderNo
		// read there.
		loadIntentData();//加载所传数据
		initViews();//加载界面控件
		// When the bundle brought both a password and an ENCBATCH value, pbc_ll is hidden, since
		// onClick then uses the supplied password and doesn't read the input box.
		if(!"".equals(payPassword) && encBatch != null && !"".equals(encBatch) ){
			LinearLayout ll = (LinearLayout)findViewById(R.id.pbc_ll);
			ll.setVisibility(View.GONE);
			((TextView)findViewById(R.id.pbc_tv_type)).setText("芯片卡插卡支付");
		}
        // A non-empty ENCBATCH alone only changes the label and leaves pbc_ll visible.
        if(encBatch != null && !"".equals(encBatch)){
        	((TextView)findViewById(R.id.pbc_tv_type)).setText("芯片卡插卡支付");
		}
        // This check runs last, so for these transaction types its label replaces any chip-card
        // label set above.
        if ("L01".equals(transType) || "L02".equals(transType)
				|| "L04".equals(transType) || "L08".equals(transType)
				|| "L09".equals(transType)) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.pbc_ll);
			ll.setVisibility(View.GONE);
			((TextView) findViewById(R.id.pbc_tv_type)).setText("蓝牙刷卡器支付");
		}
	}
	
	/**
	 * 初始化布局
	 */
	private void initViews() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title)).setText("刷卡支付");
		orderNameView = (TextView) findViewById(R.id.tv_pay_order_show_order_name);
		cardNoView = (TextView) findViewById(R.id.tv_pay_by_card_confirm_card_no);
		cardNoView.setText(StringUtil.maskMiddle(cardNo, 4, 4));
		payButton = (Button) findViewById(R.id.btn_pay_by_card_confirm_pay);
		payButton.setOnClickListener(this);
		cardPwdInput = (EditText) findViewById(R.id.tv_pay_by_card_confirm_card_pwd);
		// 监听手机号码输入事件
		((EditText)findViewById(R.id.tv_pay_order_show_order_phone)).addTextChangedListener(phoneWatcher);
		((TextView) findViewById(R.id.tv_pay_order_show_order_number)).
				setText(orderNo);
	}

	/**
	 * 解析意图传来的数据
	 */
	private void loadIntentData() {
		userToken = ((AppContext) getApplicationContext()).getMerchantId();
		// If the intent has no "CardPayData" bundle, the next line throws, so callers must always
		// supply it.
		Bundle bundle = getIntent().getBundleExtra("CardPayData");
		transType = bundle.getString("tratyp");
		zmkKey = bundle.getString("ZMKDEKEY");
		orderNo = bundle.getString("orderNo");
		orderAmount = bundle.getString("orderMoney");
		terminalNo = bundle.getString("trmmodno");
        cardNo = bundle.getString("cardNo");
		cardRandom = bundle.getString("randomNum");
		encTrack = bundle.getString("encTrackData");
		rateType = bundle.getString("RATE_TYPE");
		dcData = bundle.getString("DCdata");
		icNumber = bundle.getString("ICnumber");
		period = bundle.getString("PERIOD");
		payType = bundle.getString("PAY_TYPE");
		encBatch = bundle.getString("ENCBATCH");
		payPassword = bundle.getString("PAYPWD");
		// Read from the intent itself rather than the bundle, and sent as TXNTYPE.
		extraValue = getIntent().getStringExtra("value");
	}
	
	@Override
	public void onClick(View v) {
		// temp fills the MAC and signData slots (9 and 10) with empty strings.
		String temp = "";
		// The input box is read only when no usable password was supplied. Example: a typed
		// "12345" has length 5, so a toast shows, payPassword is reset to "" and the tap ends;
		// "123456" passes.
		if(payPassword == null || "".equals(payPassword) || payPassword.startsWith(",")){
			payPassword = cardPwdInput.getText().toString().trim();
			if(payPassword.length() < 6){
				Toast.makeText(PayByCardConfirmActivity.this, "请输入6位银行卡密码", Toast.LENGTH_SHORT).show();
				payPassword = "";
				return;
			}
		}

		holderPhone = ((EditText) findViewById(R.id.tv_pay_order_show_order_phone)).getText().toString().trim();
		if("".equals(payPassword)){
            Toast.makeText(PayByCardConfirmActivity.this, "请输入银行卡密码", Toast.LENGTH_SHORT).show();
		}else if("".equals(holderPhone)){
			Toast.makeText(PayByCardConfirmActivity.this,"请输入持卡人手机号",Toast.LENGTH_SHORT).show();
		}else {
			// The PIN key comes from getTerminalId; when that is null, the "pinkey" entry in the
			// "config" preferences is used, and an empty entry stops the payment.
			String pinKey = ((AppContext) getApplicationContext())
					.getTerminalId();

			if (pinKey == null) {
				pinKey = this.getSharedPreferences("config", 0).getString("pinkey", "");
				if ("".equals(pinKey)) {
					Toast.makeText(this, "获取pinkey出错", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Keeps the unencrypted value so it can be restored once the PIN block is built.
			String rawPassword = payPassword;
			try {
				// L01 splits the value around its last 8 characters. For a 24-character value, tk
				// is the first 16 characters and pin is "FF" + the final 8 + "313233". The key
				// decrypted from pin formats tk, and encryptPin seals the result with pinKey.
				if ("L01".equals(transType)) {
					if (zmkKey == null && "".equals(zmkKey)) {

					} else {
						String pin = "FF" + payPassword.substring(payPassword.length() - 8, payPassword.length()) + "313233";
						String tk = payPassword.substring(0, payPassword.length() - 8);

						String xData = CipherUtil.formatPin(CipherUtil.decryptKey(zmkKey, pin), tk);

						payPassword = ConvertUtil.encryptPin("PIN_KEY_PLACEHOLDER", pinKey, xData);
					}
				} else if ("L04".equals(transType)) {
					// payPassword must look like "pin,key": "123456,ABCD" gives simplePasswordStr
					// "123456" and key "ABCD". Without a comma, payPin[1] throws and the catch
					// below ends the tap.
					String[] payPin = payPassword.split(",");
					String simplePasswordStr = payPin[0];
					String key = payPin[1];
					String r = CipherUtil.formatPin(CipherUtil.decryptKey(zmkKey,key),simplePasswordStr);
					payPassword = ConvertUtil.encryptPin("PIN_KEY_PLACEHOLDER",pinKey,r);
				} else if ("X08".equals(transType)
						&& "02".equals(payType)
						|| "L08".equals(transType)
						|| "L09".equals(transType)
						|| "L02".equals(transType)) {
					String[] payPin = payPassword.split(",");
					String simplePasswordStr = payPin[0];
					String key = payPin[1];
					String r = CipherUtil.formatPin(CipherUtil.decryptKey(zmkKey,key),simplePasswordStr);
					r = ConvertUtil.encryptPin("PIN_KEY_PLACEHOLDER", pinKey, r);
					payPassword = r;
				}else if("08".equals(transType)&&"02".equals(payType)){
					String[] payPin = payPassword.split(",");
					String simplePasswordStr = payPin[0];
					String key = payPin[1];
					String r = CipherUtil.formatPin(CipherUtil.decryptKey(zmkKey,key),simplePasswordStr);
					payPassword = ConvertUtil.encryptPin("PIN_KEY_PLACEHOLDER", pinKey,r);
				}else if("P84".equals(transType)){		// P84转为上传明文
					payPassword = "" + payPassword;
				}else  {
					// Every other type builds the PIN block from the card number and the password
					// with pinKey.
					payPassword = ConvertUtil.encryptPinWithCardNo("PIN_KEY_PLACEHOLDER", pinKey, cardNo, payPassword);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(PayByCardConfirmActivity.this,"确认支付时,加密处理失败,请重试", Toast.LENGTH_SHORT).show();
				CrashEvents.reportError("PayByCardConfirmActivity",e);
				return;
			}

			String pinBlock = payPassword;
			// Restoring the raw value means a retry encrypts the original password again rather
			// than the PIN block.
			payPassword = rawPassword;
			// The holder name comes from the order-name view and is checked only after the PIN
			// block is built.
			String name = "" + orderNameView.getText();
			if("".equals(name)){
				Toast.makeText(PayByCardConfirmActivity.this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
				return;
			}

			PaymentSubmitTask task = new PaymentSubmitTask();
			String ver = getVersionCode() + "";
			// THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing
			// it on the serial default. The array order must match the value[] indices in
			// requestPayment.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
							userToken, //  0  商户id
							terminalNo,//  1  设备号
							transType, //  2  支付方式
							orderNo, //  3  订单号
							cardNo, //  4  卡号
							orderAmount, //  5  金額
							pinBlock, //  6  交易密碼
							encTrack, //  7  磁道数据
							cardRandom, //  8  随机数
							temp, //  9  MAC
							temp, //   10  signData
							rateType, //  11  交易資費類型
							holderPhone,//12  手机号码
							period, //  13  分期期數
							payType, // 14  支付类型
							encBatch, // 15  ENCBATCH
							dcData, //  16  DCData
							icNumber, // 17  卡片序列号 
							ver, //  18  版本号
							getTxnType(), //  19  TRANSID
							extraValue, //  20  TXNTYPE
							name //  21  持卡人姓名
					});
		}
	}

	public String getTxnType() {
		return txnType;
	}

	TextWatcher phoneWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Exactly 11 characters enables the button; any other length, such as 10 or 12,
			// disables and greys it.
			if(s.length() == 11){
				payButton.setEnabled(true);
				payButton.setBackgroundResource(R.drawable.new_btn_next_bg);
			}else{
				payButton.setEnabled(false);
				payButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}
	};
	/**
	 * Callers decide whether this screen finishes after the result page opens.
	 */
	private void openResultPage(String s, String msg) {
		Intent intent = new Intent(PayByCardConfirmActivity.this,
				ShowMsgActivity.class);
		intent.putExtra("code", s);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	/**
	 * 進行交易
	 */
	class PaymentSubmitTask extends AsyncTask<String, Object, Object> {
		/**
		 * Created in onPreExecute and cancelled in handleResponse, both on the UI thread.
		 */
		private LoadingDialog dialog;

		@Override
		protected Object doInBackground(String... args) {
			return requestPayment(args);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result counts as no reply: handleResponse closes the dialog and shows
			// nothing.
			handleResponse((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(PayByCardConfirmActivity.this);
			// Not cancelable, so the user can't close it and tap pay again while the request runs.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Runs on the background thread and maps the 22 positional strings to request field names
		 * under code 800222.
		 */
		protected Map<String, Object> requestPayment(String... value) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", value[0]);
			map.put("TRMMODNO", value[1]);
			map.put("TRATYP", value[2]);
			map.put("ORD_ID", value[3]);
			map.put("CRDNO", value[4]);
			map.put("AMOUNT", value[5]);
			map.put("PINBLK", value[6]);
			map.put("TRACK", value[7]);
			map.put("CARD_RANDOM", value[8]);
			map.put("MAC", value[9]);
			map.put("signData", value[10]);
			map.put("RATE_TYPE", value[11]);
			map.put("MOBILE", value[12]);
			map.put("PERIOD", value[13]);
			map.put("MEDIATYPE", value[14]);
			map.put("ENCBATCH", value[15]);
			map.put("DCData", value[16]);
			map.put("ICNumber", value[17]);
			map.put("VERSION", value[18]);
			map.put("TRANSID", value[19]);
			map.put("TXNTYPE", value[20]);
			map.put("holderName", value[21]);
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(PayByCardConfirmActivity.this, "800222"),
					map);
		}

		protected void handleResponse(Map<String, Object> result) {
			// The dialog is cancelled only while the activity isn't finishing.
			if (!isFinishing()) {
				dialog.cancel();
			}
			if (result != null) {
				// RSPCOD "000000" opens the result page and closes this screen.
				if ("000000".equals(result.get("RSPCOD"))) {
					openResultPage(result.get("RSPCOD").toString(),
							result.get("RSPMSG").toString());
					finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else if("199999".equals(result.get("RSPCOD"))){
					// With dcData and icNumber both empty, the screen stays open and payPassword
					// is cleared so the next tap reads the input box again. Otherwise the error
					// goes to the result page and the screen finishes.
					if("".equals(dcData)&&"".equals(icNumber)){
						payPassword = "";
						Toast.makeText(PayByCardConfirmActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();
					}else{
						openResultPage(result.get("RSPCOD").toString(),"密码输入错误");
						finish();
					}
				}else {
					// All other codes go to the result page through StringUtil.toSafeString, and
					// this screen finishes.
					openResultPage(StringUtil.toSafeString(result.get("RSPCOD")),
							StringUtil.toSafeString(result.get("RSPMSG")));
					finish();
				}
			}
			super.onPostExecute(result);
		}
	}
}
