/*
 * Runs one card-reader session for an order. It opens the reader over audio, and once the reader
 * reports it is connected, the order type decides whether to start a 30-second trade or to read
 * the reader's id. Swipe and chip callbacks fill the shared EmvCardInfo with track data, random
 * numbers, PIN block, field 55 data and media type. The id callback that follows either fetches
 * keys (when binding a reader) or passes the order to the next screen. When binding, a background
 * request returns the keys; the master key is set first, and only its result callback pushes the
 * work keys, whose success opens the bound-device screen.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.PosErrorMessages;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.CommunicationMode;
import com.dspread.xpos.QPOSService.Display;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.EmvOption;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.TransactionType;
import com.dspread.xpos.QPOSService.UpdateInformationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class POS08Activity extends BaseActivity {
	private TextView statusText;
	private Dialog progressDialog;
	private OrderBean orderInfo;
	/**
	 * Set in onCreate to the order's own EmvCardInfo or to a new one attached to the order, so
	 * every write here is also seen through orderInfo when it is passed on.
	 */
	private EmvCardInfo payData;//卡支付数据
	private QPOSService posService;
	private DeviceListener posListener;

	/**
	 * Amount in cents as sent to the reader and shown in the confirm dialog; cleared after every
	 * transaction result.
	 */
	private String amountText = "";
	private String cashbackText = "";
	/**
	 * Set to true when the user cancels PIN entry, which makes the next final-confirm request
	 * decline without a dialog; reset only when a recharge trade starts.
	 */
	private boolean cancelled = false;
//主密钥
	private String transKey;
	private String transKeyCheck;
//数据加密密钥
	private String zmkKey;
	private String zmkKeyCheck;
//PIN加密密钥
	private String pinKey;
	private String pinKeyCheck;
	//MAC加密密钥
	private String macKey;
	private String macKeyCheck;

	/**
	 * Read only by the 1002 case of deviceHandler.
	 */
	private String bluetoothAddress = "";
	/**
	 * Set when onGetPosComm reports mode 1; the next onRequestSetAmount then sends the order
	 * amount string unconverted and clears the flag.
	 */
	private boolean useDeviceAmount = false;
	/**
	 * A what of 1 shows obj both as a toast and in the status text; used by the master-key result
	 * and the PIN dialog.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(POS08Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				statusText.setText(msg.obj.toString());
			}
		}
	};

	private POS08Activity.CommType commType = POS08Activity.CommType.AUDIO;

	private String currencyCode = "156";
	/**
	 * Sent to the reader as terminal time in onRequestTime, in 14-digit year-to-second form;
	 * refreshed only when a recharge trade starts.
	 */
	private String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(Calendar.getInstance().getTime());
	private TransactionType transactionType = TransactionType.GOODS;
	private boolean connecting = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		// The intent must carry a serializable OrderBean under "orderInfo", because every branch
		// below dereferences it.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		((TextView)findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
		if(orderInfo.getEmvCardInfo() != null){
			payData = orderInfo.getEmvCardInfo();
		}else{
			payData = new EmvCardInfo();
			orderInfo.setEmvCardInfo(payData);
		}

		// initDevice assigns posService, so openAudio must come after it.
		initDevice(CommunicationMode.AUDIO);//设置音频
		posService.openAudio();//打开音频
		// Start point for the connection time shown in onRequestQposConnected.
		startTime = new Date().getTime();
		statusText = (TextView) findViewById(R.id.pa_tv_message);
		//界面信息
		if("账户充值".equals(orderInfo.getOrderType())){
			((TextView)findViewById(R.id.pa_tv_clear_method)).setText(orderInfo.getOrderDate());
			((TextView)findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
			TextView methodTv = (TextView) findViewById(R.id.pa_tv_clear_method);

			String value = getIntent().getStringExtra("value");
			if("01".equals(value)){
				methodTv.setText("隔日到账");
			}else if("02".equals(value)){
				methodTv.setText("当日到账");
			}else if("04".equals(value)){
				methodTv.setText("账户充值");
			}else if("06".equals(value)){
				methodTv.setText("活动充值");
			}
		}else{
			// Orders other than recharge hide the settlement form, the amount and the wave view.
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		}


	}
	/**
	 * Creates the listener, gets the service for the given mode, and hands the service the
	 * listener with a Handler on the calling thread's looper.
	 */
	private void initDevice(QPOSService.CommunicationMode commMode) {
		posListener = new DeviceListener();
		posService = QPOSService.getInstance(commMode);
		if (posService == null) {
			statusText.setText("连接模式错误");
			return;
		}
		posService.setConext(getApplicationContext());
		Handler handler = new Handler(Looper.myLooper());
		posService.initListener(handler, posListener);//设置监听
	}
	private void closeAudioDevice() {
		if (posService != null) {
			posService.closeAudio();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Audio is closed before the service itself is released.
		closeAudioDevice();
		if (posService != null) {
			posService.onDestroy();
		}
	}
	/**
	 * Clearing the field makes repeated calls harmless, so callbacks can call this whether or not
	 * a dialog is open.
	 */
	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	private void clearStatus() {
		statusText.setText("");
	}
	private void postMessage(int code) {
		Message msg = new Message();
		msg.what = code;
		deviceHandler.sendMessage(msg);
	}
	/**
	 * Raw AsyncTask that is started from onQposIdResult when binding a reader; it needs three
	 * string parameters: terminal id, transaction type and the user value from AppContext.
	 */
	class KeyFetchTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because execute is given a String[], which becomes the params array
			// itself.
			return requestKeys((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleKeyResponse((Map<String, Object>) o);
		}
		protected Map<String,Object> requestKeys(String ...paramS){
			Map<String, Object> map = new HashMap<>();
			map.put("TERMID",paramS[0]);
			map.put("TRATYP",paramS[1]);
			map.put("USRMP",paramS[2]);
			// Posts the three fields to the URL built for request code "822226"; a null result is
			// shown as a poor-network toast in handleKeyResponse.
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequestUrl(POS08Activity.this,"822226"),map);
		}
		/**
		 * Runs on the UI thread via onPostExecute. Only the exact string "000000" in RSPCOD counts
		 * as success; any other code shows RSPMSG.
		 */
		protected void handleKeyResponse(Map<String, Object> map){
			super.onPostExecute(map);
			if (map != null) {
				Object o = map.get("RSPCOD");
				if("000000".equals(o)){
					transKey = StringUtil.asString(map.get("TRANSKEYNEWCT"));
					transKeyCheck = StringUtil.asString(map.get("TRANSKEYCKVALUE"));

					zmkKey = StringUtil.asString(map.get("ZMKDEKEYECT"));
					zmkKeyCheck = StringUtil.asString(map.get("ZMKDEKEYCKVALUE"));

					pinKey = StringUtil.asString(map.get("PINKEYCT"));
					pinKeyCheck = StringUtil.asString(map.get("PINKEYCKVALUE"));

					macKey = StringUtil.asString(map.get("MACKEYCT"));
					macKeyCheck = StringUtil.asString(map.get("MACKEYCKVALUE"));
					// Only the master key is sent here. The work keys stored above are pushed
					// later from onReturnSetMasterKeyResult, so they must be stored before this
					// call.
					posService.setMasterKey(transKey, transKeyCheck);
				}else {
					Toast.makeText(POS08Activity.this,map.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(POS08Activity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private long startTime = 0;
	/**
	 * Message codes: 1001 marks a connect as in progress and posts 1002, 1002 starts the Bluetooth
	 * connect, 1003 starts a trade, and 8003 appends the NFC batch TLV to the status text.
	 */
	private Handler deviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1003:
				posService.doTrade(30);//开始交易 30秒
				break;
			case 1001:
				connecting = true;
				statusText.setText("连接设备中，请稍后...");
				postMessage(1002);//连接蓝牙
				break;
			case 1002://连接蓝牙
				posService.connectBluetoothDevice(true, 25, bluetoothAddress);
				// The flag is cleared as soon as the connect call returns, not when the reader
				// reports a connection.
				connecting = false;
				break;
			case 8003:
				Hashtable<String, String> result = posService.getNFCBatchData();
				String text3 = statusText.getText().toString() + "\n" + "NFCbatchData: " + result.get("tlv");
				statusText.setText(text3);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Receives every reader event. Most handlers only write to the status text; the card, id, key
	 * and PIN callbacks drive the order flow.
	 */
	class DeviceListener implements QPOSService.QPOSServiceListener {
		@Override
		public void onRequestWaitingUser() {
			dismissDialog();
			statusText.setText("等待刷卡");
		}
		@Override
		public void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
			dismissDialog();
			if (result == DoTradeResult.NONE) {
				statusText.setText("刷卡或插卡已超时\n请按开始再试一次");
			} else if (result == DoTradeResult.ICC) {
				statusText.setText("芯片卡插入");
				posService.doEmvApp(EmvOption.START);
			} else if (result == DoTradeResult.NOT_ICC) {
				statusText.setText("不是正确的ICC卡\n请按开始再试一次");
			} else if (result == DoTradeResult.BAD_SWIPE) {
				statusText.setText("刷卡不良好\n请再试刷卡");
			} else if (result == DoTradeResult.MCR) {//磁条卡
				payData.setTratyp(payData.getTratyp());
				payData.setMediaType("01");
				// The fixed prefix comes before the encrypted tracks; onRequestOnlineProcess
				// stores chip tracks with the same prefix.
				payData.setTrack("0|24|0|" + decodeData.get("encTracks"));
				payData.setEncTrackRandom(decodeData.get("trackRandomNumber"));
				posService.getQposId();
				statusText.setText("刷卡成功请稍后");
			} else if (result == DoTradeResult.NO_RESPONSE) {
				statusText.setText("刷卡或插卡不正常\n请按开始再试一次");
			}
		}
		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
			// Missing keys become empty strings so the text never shows "null".
			String isSupportedTrack1 = posInfoData.get("isSupportedTrack1") == null ? "" : posInfoData.get("isSupportedTrack1");
			String isSupportedTrack2 = posInfoData.get("isSupportedTrack2") == null ? "" : posInfoData.get("isSupportedTrack2");
			String isSupportedTrack3 = posInfoData.get("isSupportedTrack3") == null ? "" : posInfoData.get("isSupportedTrack3");
			String bootloaderVersion = posInfoData.get("bootloaderVersion") == null ? "" : posInfoData.get("bootloaderVersion");
			String firmwareVersion = posInfoData.get("firmwareVersion") == null ? "" : posInfoData.get("firmwareVersion");
			String isUsbConnected = posInfoData.get("isUsbConnected") == null ? "" : posInfoData.get("isUsbConnected");
			String isCharging = posInfoData.get("isCharging") == null ? "" : posInfoData.get("isCharging");
			String batteryLevel = posInfoData.get("batteryLevel") == null ? "" : posInfoData.get("batteryLevel");
			String hardwareVersion = posInfoData.get("hardwareVersion") == null ? "" : posInfoData.get("hardwareVersion");
			String content = "引导程序版本：" + bootloaderVersion + "\n";
			content += "固件版本" + firmwareVersion + "\n";
			content += "usb" + isUsbConnected + "\n";
			content += "充电" + isCharging + "\n";
			content += "battery_level" + batteryLevel + "\n";
			content += "hardware_version" + hardwareVersion + "\n";
			content += "一磁道" + isSupportedTrack1 + "\n";
			content += "二磁道" + isSupportedTrack2 + "\n";
			content += "三磁道" + isSupportedTrack3 + "\n";
			statusText.setText(content);
		}
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			payData.setTrmmodno(posIdTable.get("posId"));
			payData.setTratyp("08");
			if("绑定刷卡器".equals(orderInfo.getOrderType())){
				String userMp = ((AppContext) getApplication()).getUserMp();
				new KeyFetchTask().execute(new String[]{payData.getTrmmodno(), payData.getTratyp(),userMp});//请求密钥
			}else if("账户充值".equals(orderInfo.getOrderType())){
				// A non-empty track means a card was read; a recharge without one does nothing
				// here, while the other branches show a retry toast.
				if(payData.getTrack() != null && !"".equals(payData.getTrack())) {
					Intent at = new Intent(POS08Activity.this, UploadSignActivity.class);//充值
					Bundle bundle = new Bundle();
					//交易类型：04. 账户充值06. 活动充值02. 当日到账01. 隔日到账
					Log.i("QPOSBlueActivity", orderInfo.getOrderType());
					bundle.putString("tratyp", payData.getTratyp());
					bundle.putString("TXAMT",orderInfo.getAmountSum());//交易金额
					bundle.putString("trmmodno",payData.getTrmmodno());//PosId
					bundle.putString("PERIOD","");//有效期
					bundle.putString("PAY_TYPE",payData.getMediaType());//01:MAG02:EMV03:非接触
					bundle.putString("ENCBATCH",payData.getEncBatch());//55域
					// A null or empty PIN block is passed through unchanged; otherwise block and
					// random are joined with a comma, e.g. "AB12" and "99" become "AB12,99".
					bundle.putString("PAYPWD",payData.getPayPwd() == null || "".equals(payData.getPayPwd())
							? payData.getPayPwd():payData.getPayPwd()+","+payData.getPinRandom());//crypto,rand
					bundle.putString("cardNo", "");
					bundle.putString("randomNum", payData.getEncTrackRandom());//Ksn
					bundle.putString("encTrackData", payData.getTrack());//二磁道
					bundle.putString("RATE_TYPE",getIntent().getStringExtra("RATE_TYPE"));
					bundle.putString("DCdata", "");
					bundle.putString("ICnumber",payData.getIcNumber());//IC卡序列
					at.putExtra("CardPayData", bundle);
					at.putExtra("value",getIntent().getStringExtra("value"));
					startActivity(at);
					// Finishing the screen triggers onDestroy, which closes audio and releases the
					// service.
					finish();
				}
			}else if("账户余额查询".equals(orderInfo.getOrderType())){
				if(payData.getTrack() != null && !"".equals(payData.getTrack())) {
					Intent at = new Intent(POS08Activity.this, BalanceQueryActivity.class);
					// The tratyp change is made before orderInfo goes into the intent, so the
					// passed order carries it.
					payData.setTratyp(getIntent().getStringExtra("tratyp"));
					at.putExtra("orderInfo",orderInfo);
					startActivity(at);
					finish();
				}else
					Toast.makeText(POS08Activity.this,"请重新点击开始刷卡",Toast.LENGTH_SHORT).show();
			}else if("转账汇款".equals(orderInfo.getOrderType())){
				if(payData.getTrack() != null && !"".equals(payData.getTrack())) {
					Intent at = new Intent(POS08Activity.this, SignUploadActivity.class);
					payData.setTratyp(getIntent().getStringExtra("tratyp"));
					at.putExtra("orderInfo",orderInfo);
					startActivity(at);
					finish();
				}else
					Toast.makeText(POS08Activity.this,"请重新点击开始刷卡",Toast.LENGTH_SHORT).show();
			}else if("信用卡还款".equals(orderInfo.getOrderType())){
				if(payData.getTrack() != null && !"".equals(payData.getTrack())) {
					Intent at = new Intent(POS08Activity.this, SignUploadActivity.class);
					payData.setTratyp(getIntent().getStringExtra("tratyp"));
					at.putExtra("orderInfo",orderInfo);
					startActivity(at);
					finish();
				}else
					Toast.makeText(POS08Activity.this,"请重新点击开始刷卡",Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onRequestTransactionResult(TransactionResult transactionResult) {
			if (transactionResult == TransactionResult.APPROVED) {
				statusText.setText("交易成功");
				posService.getQposId();//获取Id
			} else if (transactionResult == TransactionResult.TERMINATED) {
				clearStatus();
				statusText.setText("终止");
			} else if (transactionResult == TransactionResult.DECLINED) {
				statusText.setText("不成功");
			} else if (transactionResult == TransactionResult.CANCEL) {
				clearStatus();
				statusText.setText("取消");
			} else if (transactionResult == TransactionResult.CAPK_FAIL) {
				statusText.setText("不成功\ufe5dCAPK失败\ufe5e");
			} else if (transactionResult == TransactionResult.NOT_ICC) {
				statusText.setText("不是正确的芯片卡");
			} else if (transactionResult == TransactionResult.SELECT_APP_FAIL) {
				statusText.setText("不成功（app失败）");
			} else if (transactionResult == TransactionResult.DEVICE_ERROR) {
				statusText.setText("装置错误");
			} else if (transactionResult == TransactionResult.CARD_NOT_SUPPORTED) {
				statusText.setText("不支持的卡片");
			} else if (transactionResult == TransactionResult.MISSING_MANDATORY_DATA) {
				statusText.setText("缺少必要数据");
			} else if (transactionResult == TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
				statusText.setText("卡已被锁或无EMV应用程序");
			} else if (transactionResult == TransactionResult.INVALID_ICC_DATA) {
				statusText.setText("无效的ICC数据");
			}
			amountText = "";
			cashbackText = "";
		}
		@Override
		public void onRequestTransactionLog(String tlv) {
			dismissDialog();
			String str = "交易日志" + tlv;
		}
		@Override
		public void onRequestBatchData(String tlv) {//55域 IC卡数据交易
			statusText.setText("交易成功，请稍后...");
		}
		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// The first application in the list is always chosen, with no prompt to the user.
			posService.selectEmvApp(0);
		}
		@Override
		public void onRequestDisplay(Display displayMsg) {
			dismissDialog();
			// Display values not matched below leave msg empty, so they clear the status text.
			String msg = "";
			if (displayMsg == Display.CLEAR_DISPLAY_MSG) {
				msg = "";
			} else if (displayMsg == Display.PLEASE_WAIT) {
				msg = "请等待";
			} else if (displayMsg == Display.REMOVE_CARD) {
				msg = "交易结束，请取回卡";
			} else if (displayMsg == Display.TRY_ANOTHER_INTERFACE) {
				msg = "请尝试另一个接口";
			} else if (displayMsg == Display.PROCESSING) {
				msg = "处理中";
			} else if (displayMsg == Display.INPUT_PIN_ING) {
				msg = "请输入密码";
			}else if (displayMsg == Display.MAG_TO_ICC_TRADE) {
				msg = "请插入芯片卡";
			}
			statusText.setText(msg);
		}

		@Override
		public void onRequestSetAmount() {
			String amount = orderInfo.getAmountSum(); //金额
			double db = new Double(amount);//转化为double类型
			int amountS = (int)Math.round(db*100);//单位为分
			String aString = String.valueOf(amountS);
			transactionType = TransactionType.GOODS;
			// In device-amount mode the order amount string goes out as is, with empty cashback,
			// and the flag is cleared so only this request uses it.
			if (useDeviceAmount) {
				posService.setAmount(amount, "", currencyCode, transactionType);
				useDeviceAmount = false;
			} else {
				dismissDialog();
				amountText = aString;
				cashbackText = "";
				posService.setAmount(amountText, cashbackText,currencyCode,TransactionType.GOODS);
				dismissDialog();
			}
		}

		@Override
		public void onRequestIsServerConnected() {
			dismissDialog();
			// Always reports the server as connected.
			posService.isServerConnected(true);//连接
			statusText.setText("回复已连线");
		}

		@Override
		public void onRequestFinalConfirm() {
			dismissDialog();
			if (!cancelled) {
				progressDialog = new Dialog(POS08Activity.this);
				progressDialog.setContentView(R.layout.confirm_dialog);
				progressDialog.setTitle("确认金额");

				// amountText holds cents, so an order of 12.34 shows as "$1234".
				String amountConfirmMessage = "交易金额: $" + amountText;
				if (!cashbackText.equals("")) {
					amountConfirmMessage += "\n" + "提款: $" + cashbackText;
				}
				TextView messageTextView = (TextView) progressDialog.findViewById(R.id.messageTextView);
				messageTextView.setText(amountConfirmMessage);

				progressDialog
						.findViewById(R.id.confirmButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								posService.finalConfirm(true);
								progressDialog.dismiss();
							}
						});
				progressDialog
						.findViewById(R.id.cancelButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								posService.finalConfirm(false);
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} else {
				posService.finalConfirm(false);
			}
		}
		@Override
		public void onRequestNoQposDetected() {
			dismissDialog();
			statusText.setText("装置未连接");
		}
		@Override
		public void onRequestQposConnected() {
			dismissDialog();
			long endTime = new Date().getTime();
			long difference = endTime - startTime;
			String text = "连接用时：" + FormatUtil.formatDuration(difference,
					POS08Activity.this);
			statusText.setText(text);
			if ("账户充值".equals(orderInfo.getOrderType())) {
				cancelled = false;
				statusText.setText("开始中");
				timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(Calendar.getInstance().getTime());
				posService.doTrade(30);
			}else if("绑定刷卡器".equals(orderInfo.getOrderType())){//绑定刷卡器
				posService.getQposId();
			}else if("账户余额查询".equals(orderInfo.getOrderType())){
				posService.doTrade(30);
			}else if("转账汇款".equals(orderInfo.getOrderType())){
				posService.doTrade(30);
			}else if("信用卡还款".equals(orderInfo.getOrderType())){
				posService.doTrade(30);
			}
		}
		@Override
		public void onRequestQposDisconnected() {
			dismissDialog();
			statusText.setText("请插入装置");
		}
		@Override
		public void onError(Error errorState) {
			dismissDialog();
			// The error text comes from PosErrorMessages.
			String str = (PosErrorMessages.emvErrorMessage(errorState));
			statusText.setText(str);
		}
		@Override
		public void onReturnReversalData(String tlv) {
			String str = "反转数据：" + tlv;
			statusText.setText(str);
		}
		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
			String pinBlock = result.get("pinBlock");
			String pinKsn = result.get("pinKsn");
			String text = "get pin result\n" + "getString(R.string.pinKsn) "
					+ pinKsn + "\n" + "getString(R.string.pinBlock) "
					+ pinBlock + "\n";
		}
		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}
		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
		}
		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {
		}
		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			String result = "";
			if (arg0) {
				result = "set the sleep time success.";
			} else {
				result = "set the sleep time failed.";
			}
			statusText.setText(result);
		}
		@Override
		public void onGetCardNoResult(String result) {
			statusText.setText("cardNo: " + result);
		}
		@Override
		public void onRequestCalculateMac(String calMac) {
			String result = "";
			// A non-empty MAC is passed to FormatUtil.bytesToHex as default-charset bytes; a null
			// or empty MAC is shown as it is.
			if (calMac != null && !"".equals(calMac)) {
				result = FormatUtil.bytesToHex(calMac.getBytes());
			} else {
				result = calMac;
			}
			statusText.setText("calMac: " + result);
		}
		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		}
		@Override
		public void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult) {
			if (updateInformationResult == UpdateInformationResult.UPDATE_SUCCESS) {
				statusText.setText("初始化成功");
				Intent at = new Intent(POS08Activity.this,BoundMobilePos.class);
				at.putExtra("TRMMODNO",payData.getTrmmodno());
				at.putExtra("POSTYPE","08");
				startActivity(at);
				finish();
			}  else if (updateInformationResult == UpdateInformationResult.UPDATE_FAIL){
				statusText.setText("工作密钥更新失败");
			} else if (updateInformationResult == UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR) {
				statusText.setText("工作密钥验证失败");
			} else if (updateInformationResult == UpdateInformationResult.UPDATE_PACKET_LEN_ERROR) {
				statusText.setText("工作密钥长度错误");
			}
		}
		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {
			statusText.setText("result: " + (isSuccess ? "Success" : "Failed") + "\ndata: " + result);
		}
		@Override
		public void onReturnSetMasterKeyResult(boolean isSuccess) {
			// The work keys are pushed whether or not the master key was accepted; only success
			// also shows the toast.
			if(isSuccess){
				posService.udpateWorkKey(pinKey,pinKeyCheck,zmkKey,zmkKeyCheck,macKey,macKeyCheck);
				messageHandler.sendMessage(messageHandler.obtainMessage(1,"主密钥初始化成功"));//通过Handler机制
			}else {
				posService.udpateWorkKey(pinKey,pinKeyCheck,zmkKey,zmkKeyCheck,macKey,macKeyCheck);
			}
		}
		@Override
		public void onBluetoothBondFailed() {
			statusText.setText("bond failed");
		}
		@Override
		public void onBluetoothBondTimeout() {
			statusText.setText("bond timeout");
		}
		@Override
		public void onBluetoothBonded() {
			statusText.setText("bond success");

		}
		@Override
		public void onBluetoothBonding() {
			statusText.setText("bonding .....");
		}
		@Override
		public void onRequestSetPin() {
			//要求pin
			dismissDialog();
			statusText.setText("请输入密码");
			AlertDialog.Builder builder = new AlertDialog.Builder(POS08Activity.this);
			final View view = LayoutInflater.from(POS08Activity.this).inflate(R.layout.pin_dialog, null);
			builder.setView(view);
			final Dialog dialog = builder.create();
			dialog.setCancelable(false);
			view.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new View.OnClickListener() {//确定
				@Override
				public void onClick(View v) {
					String pin = ((EditText) view.findViewById(R.id.pd_et_pin)).getText().toString(); //获取密码
					// Only the length is checked here.
					if (pin.length() == 6) {
						posService.sendPin(pin); //发送密码
						if (dialog != null) {
							dialog.dismiss();
						}
						messageHandler.sendMessage(messageHandler.obtainMessage(1, "密码输入完成，请稍后..."));
					} else {
						messageHandler.sendMessage(messageHandler.obtainMessage(1, "请输入6位银行卡密码"));
					}

				}
			});
			view.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(new View.OnClickListener() {//取消
				@Override
				public void onClick(View v) {
					// Set before cancelPin so that a final-confirm request that arrives afterwards
					// declines without a dialog.
					cancelled = true;
					posService.cancelPin();
					if (dialog != null) {
						dialog.cancel();
						finish();
					}
				}
			});
			dialog.show();
		}
		@Override
		public void onRequestTime() {
			dismissDialog();
			// Except for recharge orders, this is still the time at which the activity object was
			// created.
			String terminalTime = timestamp;
			posService.sendTime(terminalTime);
			statusText.setText("要求终端时间。已回复");
		}
		@Override
		public void onRequestOnlineProcess(String tlv) {
			//联机处理
			dismissDialog();
			// Decodes the chip TLV and fills payData for the next screen. The IC sequence number
			// gets a leading "0" (e.g. "1" becomes "01"), and the media type "02" marks chip data
			// where "01" marks a swipe.
			Hashtable<String, String> decodeData = posService.anlysEmvIccData(tlv); //分析emvicc数据
			payData.setEncBatch(decodeData.get("iccdata"));
			payData.setPinRandom(decodeData.get("pinRandomNumber"));
			payData.setEncTrackRandom(decodeData.get("trackRandomNumber"));
			payData.setTrack("0|24|0|"+decodeData.get("encTracks"));
			payData.setPayPwd(decodeData.get("pinBlock"));//pin
			payData.setPinRandom(decodeData.get("pinRandomNumber"));
			payData.setIcNumber("0"+decodeData.get("cardSquNo"));//IC卡序列号
			payData.setMediaType("02");//媒体类型
			// A fixed TLV answer is sent back to the reader; no server is contacted at this point.
			String tlvString = "8A023030";
			posService.sendOnlineProcessResult(tlvString);
		}
		@Override
		public void onGetPosComm(int mod, String amount, String posid) {
			// Mode 1 switches to device-amount mode, puts a placeholder in amountText and starts a
			// new trade.
			if (mod == 1) {
				useDeviceAmount = true;
				amountText = "FFFFFFFF";
				posService.doTrade(30);
			}
		}
		@Override
		public void onPinKey_TDES_Result(String arg0) {}
		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {}
		@Override
		public void onEmvICCExceptionData(String arg0) {}
		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {}
		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {}
		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {}
		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {}
		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {}
		@Override
		public void onCbcMacResult(String result) {
			// A null or empty result is shown as "false".
			if(result == null || "".equals(result)){
				statusText.setText("cbc_mac:"+false);
			}else{
				statusText.setText("cbc_mac: " + result);
			}
		}
		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {}
		@Override
		public void onWriteBusinessCardResult(boolean arg0) {}
		@Override
		public void onConfirmAmountResult(boolean arg0) {}
		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {
			String field55 = result.get("serviceCode");
			StringBuilder sb = new StringBuilder();
			sb.append("serviceCode: "+field55);
			sb.append("\n");
			sb.append("trackblock: "+result.get("trackblock"));
			statusText.setText(sb.toString());
		}
		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
		}
		@Override
		public void onUpdatePosFirmwareResult(UpdateInformationResult arg0) {
		}
		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			// A null map leaves the status text unchanged.
			if(arg0 != null){
				StringBuilder sb = new StringBuilder();
				String randomKeyLen = arg0.get("randomKeyLen");
				String randomKey = arg0.get("randomKey");
				String randomKeyCheckValueLen = arg0.get("randomKeyCheckValueLen");
				String randomKeyCheckValue = arg0.get("randomKeyCheckValue");
				sb.append("randomKeyLen:"+randomKeyLen);
				sb.append("\n");
				sb.append("randomKey:"+randomKey);
				sb.append("\n");
				sb.append("randomKeyCheckValueLen:"+randomKeyCheckValueLen);
				sb.append("\n");
				sb.append("randomKeyCheckValue:"+randomKeyCheckValue);
				statusText.setText(sb.toString());
			}
		}
		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
			StringBuilder sb = new StringBuilder();
			sb.append("APDU Responses: " + "\n");
			Iterator<Map.Entry<Integer, String>> iterator = batchAPDUResult
					.entrySet().iterator();
			// LinkedHashMap iteration lists the responses in insertion order, one per line.
			while (iterator.hasNext()) {
				Map.Entry<Integer, String> entry = iterator.next();
				sb.append("[" + entry.getKey() + "]: " + entry.getValue() + "\n");
			}
			statusText.setText("\n" + sb.toString());
		}
	}
	private enum CommType {
		BLUETOOTH, AUDIO, UART, USB
	}
}
