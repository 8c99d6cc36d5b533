/*
 * Reads a bank card through an EmvSwipeController reader for the order passed in the launching
 * intent. It fills the order's EmvCardInfo with encrypted track data, masked card number, a KSN
 * prefix and the PIN, then opens the next screen chosen by the order type. onCreate runs initData
 * before initView, and initView arms the reader with checkCard; after that the flow is driven by
 * EmvSwipeListener callbacks. A magnetic swipe goes straight to startNextPage. For a recharge
 * order, a chip card first runs the EMV sequence of amount, time, PIN, final confirm and online
 * process, and then onReturnBatchData calls startNextPage.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.PosErrorMessages;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Owns the reader for its whole lifetime: the controller is created and its audio started in
 * initData, then stopped, reset and dropped in onDestroy. The inner listener reads and writes the
 * activity's fields directly, so those fields are the state shared by the whole flow.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Pos04Activity extends BaseActivity {
	/** 刷卡控制器 */
	private EmvSwipeController emvController;
	/** 订单信息 */
	private OrderBean orderInfo;
	/** 卡数据信息 */
	private EmvCardInfo cardData;
	/** 界面控件 */
	private TextView messageView;//业务说明

	// Shown while the reader works on a chip card or the online step; several callbacks cancel it,
	// and onDestroy dismisses and clears it, which is why callers check it for null.
	private ProgressDialog progressDialog;// 进度框

	private static final SecureRandom RANDOM = new SecureRandom();

	// Returns byteCount random bytes as uppercase hex, two characters per byte, so randomHex(8)
	// yields a 16-character string.
	private static String randomHex(int byteCount) {
		byte[] bytes = new byte[byteCount];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(byteCount * 2);
		for (byte b : bytes) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as the two
			// digits FF rather than a sign-extended value.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	// initData must run first, because initView reads orderInfo and starts card detection on
	// emvController.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		initData();
		initView();
	}

	private void initData() {
		progressDialog = new ProgressDialog(this);
		// The listener is bound here, so every reader event from this point on lands in
		// EmvSwipeListener; audio is started before initView issues any checkCard.
		emvController = new EmvSwipeController(this, new EmvSwipeListener());
		emvController.startAudio();
		// The launching intent must carry a Serializable OrderBean under "orderInfo", because the
		// next line dereferences it without a check.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		// Makes cardData and orderInfo share one EmvCardInfo, so card fields written by the
		// listener travel with orderInfo when it is passed on. An instance already present in the
		// intent is reused and overwritten field by field.
		if (orderInfo.getEmvCardInfo() == null) {
			cardData = new EmvCardInfo();
			orderInfo.setEmvCardInfo(cardData);
		} else {
			cardData = orderInfo.getEmvCardInfo();
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
		messageView = (TextView) findViewById(R.id.pa_tv_message);
		if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.pa_tv_clear_method)).setText(orderInfo.getOrderDate());
			((TextView) findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
		}
		if (emvController == null) {
			messageView.setText("初始化失败");
		} else {
			// 绑定刷卡器时先休眠5秒再检测卡片
			if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
				// The delay runs on a separate thread so the UI thread is not blocked for five
				// seconds; checkCard is then issued from that background thread.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Reads the field once, because onDestroy may set emvController to null
						// during the sleep. The local copy keeps the null check and the call on
						// the same value, so a screen destroyed in the meantime skips detection.
						EmvSwipeController controller = emvController;
						if (controller != null) {
							controller.checkCard();
						}
					}
				}.start();
			} else {
				emvController.checkCard();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reader session is stopped and reset before the field is cleared; the delayed thread
		// and onDevicePlugged test emvController for null after this.
		if (emvController != null) {
			emvController.stopAudio();
			emvController.resetEmvSwipeController();
			emvController = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// Picks the next screen from the order type string. A type that matches none of the four
	// branches does nothing, and this screen stays open. Only the recharge branch finishes this
	// activity; the other three leave it on the back stack.
	private void startNextPage() {
		if ("账户充值".equals(orderInfo.getOrderType())) {
			Intent intent = new Intent(Pos04Activity.this, UploadSignActivity.class);
			// Recharge hands over a flat Bundle under "CardPayData" instead of the order object.
			// tratyp is fixed to "04", and PERIOD, PAYPWD and DCdata are blank even when cardData
			// holds values for them.
			Bundle cardPayData = new Bundle();
			cardPayData.putString("tratyp", "04");
			cardPayData.putString("TXAMT", orderInfo.getAmountSum());
			cardPayData.putString("trmmodno", cardData.getTrmmodno());
			cardPayData.putString("PERIOD", "");
			cardPayData.putString("PAY_TYPE", cardData.getMediaType());
			cardPayData.putString("ENCBATCH", cardData.getEncBatch());
			cardPayData.putString("PAYPWD", "");
			cardPayData.putString("cardNo", cardData.getCardNo());
			cardPayData.putString("randomNum", cardData.getEncTrackRandom());
			cardPayData.putString("encTrackData", cardData.getTrack());
			// RATE_TYPE and value are copied unchanged from this screen's own intent; a missing
			// extra is forwarded as null.
			cardPayData.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
			cardPayData.putString("DCdata", "");
			cardPayData.putString("ICnumber", cardData.getIcNumber());
			intent.putExtra("CardPayData", cardPayData);
			intent.putExtra("value", getIntent().getStringExtra("value"));
			startActivity(intent);
			finish();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			// Balance query, transfer and credit repayment all require track data. A null or empty
			// track shows a retry toast and returns without opening a screen.
			if (cardData.getTrack() == null || "".equals(cardData.getTrack())) {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, BalanceQueryActivity.class);
			// tratyp is set on the shared card object, so it reaches the next screen inside the
			// serialized orderInfo.
			cardData.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else if ("转账汇款".equals(orderInfo.getOrderType())) {
			if (cardData.getTrack() == null || "".equals(cardData.getTrack())) {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			// Transfer and credit repayment send identical data to SignUploadActivity; only the
			// order type inside orderInfo tells them apart.
			Intent intent = new Intent(this, SignUploadActivity.class);
			cardData.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);

		} else if ("信用卡还款".equals(orderInfo.getOrderType())) {
			if (cardData.getTrack() == null || "".equals(cardData.getTrack())) {
				Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, SignUploadActivity.class);
			cardData.setTratyp("04");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
	}

	// Receives every reader event on behalf of the activity; callbacks this flow does not use are
	// left empty.
	class EmvSwipeListener implements EmvSwipeController.EmvSwipeControllerListener {

		/**
		 * Maps each reader prompt to the text shown in messageView. A value with no matching
		 * branch keeps the empty string, which blanks the message.
		 */
		@Override
		public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
			String displayMessage = "";
			if (displayText == EmvSwipeController.DisplayText.AMOUNT) {
				displayMessage = "提款";
			} else if (displayText == EmvSwipeController.DisplayText.AMOUNT_OK_OR_NOT) {
				displayMessage = "金额OK？";
			} else if (displayText == EmvSwipeController.DisplayText.APPROVED) {
				displayMessage = "已批准";
			} else if (displayText == EmvSwipeController.DisplayText.CALL_YOUR_BANK) {
				displayMessage = "请致电您的银行";
			} else if (displayText == EmvSwipeController.DisplayText.CANCEL_OR_ENTER) {
				displayMessage = "输入或取消";
			} else if (displayText == EmvSwipeController.DisplayText.CARD_ERROR) {
				displayMessage = getString(R.string.card_error);
			} else if (displayText == EmvSwipeController.DisplayText.DECLINED) {
				displayMessage = "拒绝";
			} else if (displayText == EmvSwipeController.DisplayText.ENTER_AMOUNT) {
				displayMessage = getString(R.string.enter_amount);
			} else if (displayText == EmvSwipeController.DisplayText.ENTER_PIN) {
				displayMessage = "请输入密码";
			} else if (displayText == EmvSwipeController.DisplayText.INCORRECT_PIN) {
				displayMessage = getString(R.string.incorrect_pin);
			} else if (displayText == EmvSwipeController.DisplayText.INSERT_CARD) {
				displayMessage = getString(R.string.insert_card);
			} else if (displayText == EmvSwipeController.DisplayText.NOT_ACCEPTED) {
				displayMessage = getString(R.string.not_accepted);
			} else if (displayText == EmvSwipeController.DisplayText.PIN_OK) {
				displayMessage = getString(R.string.pin_ok);
			} else if (displayText == EmvSwipeController.DisplayText.PLEASE_WAIT) {
				displayMessage = getString(R.string.wait);
			} else if (displayText == EmvSwipeController.DisplayText.PROCESSING_ERROR) {
				displayMessage = getString(R.string.processing_error);
			} else if (displayText == EmvSwipeController.DisplayText.REMOVE_CARD) {
				displayMessage = getString(R.string.remove_card);
			} else if (displayText == EmvSwipeController.DisplayText.USE_CHIP_READER) {
				displayMessage = getString(R.string.use_chip_reader);
			} else if (displayText == EmvSwipeController.DisplayText.USE_MAG_STRIPE) {
				displayMessage = getString(R.string.use_mag_stripe);
			} else if (displayText == EmvSwipeController.DisplayText.TRY_AGAIN) {
				displayMessage = getString(R.string.try_again);
			} else if (displayText == EmvSwipeController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
				displayMessage = getString(R.string.refer_payment_device);
			} else if (displayText == EmvSwipeController.DisplayText.TRANSACTION_TERMINATED) {
				displayMessage = "操作被终止";
			} else if (displayText == EmvSwipeController.DisplayText.TRY_ANOTHER_INTERFACE) {
				displayMessage = getString(R.string.try_another_interface);
			} else if (displayText == EmvSwipeController.DisplayText.ONLINE_REQUIRED) {
				displayMessage = getString(R.string.online_required);
			} else if (displayText == EmvSwipeController.DisplayText.PROCESSING) {
				displayMessage = getString(R.string.processing);
			} else if (displayText == EmvSwipeController.DisplayText.WELCOME) {
				displayMessage = getString(R.string.welcome);
			} else if (displayText == EmvSwipeController.DisplayText.PRESENT_ONLY_ONE_CARD) {
				displayMessage = getString(R.string.present_one_card);
			} else if (displayText == EmvSwipeController.DisplayText.CAPK_LOADING_FAILED) {
				displayMessage = getString(R.string.capk_failed);
			} else if (displayText == EmvSwipeController.DisplayText.LAST_PIN_TRY) {
				displayMessage = getString(R.string.last_pin_try);
			}
			messageView.setText(displayMessage);

			// Any prompt from the reader also closes the progress dialog, so a request such as
			// ENTER_PIN is not hidden behind it.
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		}

		@Override
		public void onWaitingForCard() {
			messageView.setText("请刷卡或插卡");
		}

		/**
		 * Plugging the reader back in re-arms card detection. The null check covers events that
		 * arrive after onDestroy.
		 */
		@Override
		public void onDevicePlugged() {
			// 插入刷卡器后重新检测卡片
			if (emvController != null) {
				emvController.checkCard();
			}
		}

		@Override
		public void onDeviceUnplugged() {
			messageView.setText("请插入刷卡器");
		}

		@Override
		public void onNoDeviceDetected() {
			messageView.setText("未检测到刷卡器");
		}

		/**
		 * Every error shows a toast with text from PosErrorMessages. Only TIMEOUT also closes the
		 * progress dialog and replaces the on-screen message.
		 */
		@Override
		public void onError(EmvSwipeController.Error errorState) {
			// 如果是装置响应超时，取消进度条,可能是电量不够了
			if (errorState == EmvSwipeController.Error.TIMEOUT) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				messageView.setText("装置未响应,可能是电量不够了！");
			}
			Toast.makeText(Pos04Activity.this, PosErrorMessages.emvErrorMessage(errorState), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onDeviceHere(boolean isDeviceHere) {
		}

		@Override
		public void onRequestClearDisplay() {
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus status) {

		}

		@Override
		public void onReturnEncryptDataResult(String status, String encryptedData) {
		}

		@Override
		public void onReturnEncryptPinResult(String status, String encryptedPinBlock) {
		}

		@Override
		public void onReturnKsn(Hashtable<String, String> result) {

		}

		@Override
		public void onReturnTransactionLog(String tlv) {
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {

		}

		/**
		 * Main branch after checkCard. NONE ends the screen, NOT_ICC and BAD_SWIPE re-arm the
		 * reader, and MCR completes the read at once. ICC starts EMV only for recharge orders. The
		 * remaining results are ignored and leave the reader idle.
		 */
		@Override
		public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
			if (EmvSwipeController.CheckCardResult.NONE == checkCardResult) {
				messageView.setText("操作超时");
				finish();
			} else if (EmvSwipeController.CheckCardResult.ICC == checkCardResult) {// IC卡阅卡
				// For any other order type a chip card is ignored, and the reader is not re-armed.
				if ("账户充值".equals(orderInfo.getOrderType())) {

					// 获取时间戳
					final String time = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());

					// EMV 交易的参数
					Hashtable<String, String> optionalData = new Hashtable<String, String>();
					optionalData.put("terminalTime", time);// 交易时间
					optionalData.put("checkCardTimeout", "30");// 检查卡的超时时间，默认30s
					optionalData.put("setAmountTimeout", "30");// 设置金额的超时时间,默认30s
					optionalData.put("selectApplicationTimeout", "30");// 选择应用程序的超时时间,默认30s
					optionalData.put("finalConfirmTimeout", "30");// 最终确定的超时时间,默认30s
					optionalData.put("onlineProcessTimeout", "30");// 在线处理的超时时间,默认30s
					// Each timeout is passed as a string of seconds; randomNumber is 16 hex
					// characters from randomHex(8).
					optionalData.put("randomNumber", randomHex(8));// 发送到刷卡器的随机数
					// 开始EMV交易程序
					emvController.startEmv(optionalData);
					// The dialog stays up until a later callback cancels it, such as a display
					// prompt, PIN confirm, batch data or transaction result.
					if (progressDialog != null) {
						progressDialog.setMessage("请稍后...");
						progressDialog.show();
					}
				}
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
				// NOT_ICC and BAD_SWIPE show the reason and call checkCard again, so the user can
				// retry without leaving the screen.
				messageView.setText("不是正确的ICC卡");
				Hashtable<String, String> optionalData = new Hashtable<String, String>();
				emvController.checkCard();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
				messageView.setText("刷卡失败");
				emvController.checkCard();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
				// 获取磁道数据
				String ksn = decodeData.get("ksn");
				// trmmodno is the first 12 characters of the KSN in upper case; for example, a
				// 20-character KSN keeps only its first 12. The KSN must be at least 12 characters
				// long here.
				cardData.setTrmmodno(ksn.substring(0, 12).toUpperCase());
				cardData.setEncTrackRandom(decodeData.get("randomNumber"));

				String encryptedData = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				// Track is the fixed "0|24|0|" prefix followed by encrypted track 2 and encrypted
				// track 3, joined with no separator. onRequestOnlineProcess uses the same prefix
				// for chip data.
				cardData.setTrack("0|24|0|" + encryptedData + encTrack3);

				// A swipe has no PIN or EMV steps, so the next page opens immediately, without the
				// PIN check that onReturnBatchData applies to chip reads.
				startNextPage();
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
			} else if (checkCardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
			}
		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String result) {

		}

		@Override
		public void onReturnEmvCardNumber(String cardNo) {
		}

		@Override
		public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
		}

		@Override
		public void onReturnViposExchangeApduResult(String result) {

		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> batchApduResult) {

		}

		/**
		 * Device info also leads to startNextPage, once the progress dialog is closed.
		 */
		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			startNextPage();
		}

		@Override
		public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String tlv) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean isSuccess) {
		}

		@Override
		public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus status, String terminalSetting) {
		}

		@Override
		public void onPowerDown() {
		}

		@Override
		public void onReturnReversalData(String tlv) {
		}

		@Override
		public void onReturnPowerOffNfcResult(boolean isSuccess) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		}

		@Override
		public void onReturnPowerOnNfcResult(boolean isSuccess, String isDualInterface, int status) {

		}

		@Override
		public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus status, String returnNfcData, int returnNfcDataLength) {

		}

		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {

		}

		/**
		 * Reached during EMV when the reader asks for a host decision. A fixed response string is
		 * sent first. The TLV is then decoded, and the encrypted track, masked PAN, batch data,
		 * tag 5f24 as the period, the KSN and the IC data are copied onto cardData for
		 * startNextPage.
		 */
		@Override
		public void onRequestOnlineProcess(String tlv) {
			// 发送回应码继续EMV交易过程
			emvController.sendOnlineProcessResult("8A023030");

			// 解析刷卡器返回的TLV数据
			Hashtable<String, String> decodeData = EmvSwipeController.decodeTlv(tlv);

			// 拼接所有TLV
			Object[] keySet = decodeData.keySet().toArray();
			// Sorting the keys builds the dump in a stable order, one "key: value" line per tag,
			// independent of Hashtable iteration order.
			Arrays.sort(keySet);

			String message = "";

			for (Object key : keySet) {
				String value = decodeData.get(key);
				message += (key + ": " + value + "\n");
			}

			// 抓取我们需要的TLV内容，像加密的磁道二，磁道二随机数
			String encTrack2 = decodeData.get("encTrack2EqRandomNumber");
			// encTrack2EqRandomNumber goes into encTrackRandom, the same field the swipe path
			// fills from randomNumber.
			cardData.setEncTrackRandom(encTrack2);

			encTrack2 = decodeData.get("encTrack2Eq");
			cardData.setTrack("0|24|0|" + encTrack2);

			String maskedPan = decodeData.get("maskedPAN");
			cardData.setCardNo(maskedPan);

			String encBatch = decodeData.get("encOnlineMessage");
			cardData.setEncBatch(encBatch);

			String cardNumbers = decodeData.get("5f24");
			cardData.setPeriod(cardNumbers);

			// onlineMessageKsn is uppercased without a null check, so the tag must be present. A
			// value of 12 characters or fewer is kept as is; a 20-character value becomes its
			// first 12.
			String onlineMessageKsn = decodeData.get("onlineMessageKsn").toUpperCase();
			if (onlineMessageKsn.length() > 12) {
				onlineMessageKsn = onlineMessageKsn.substring(0, 12);
			}
			cardData.setTrmmodno(onlineMessageKsn);

			// IC卡数据
			cardData.setDcData(EmvSwipeController.viposGetIccData(tlv));

			// Only one "0" is added to a present tag 5f34, so "1" becomes "01" and "12" becomes
			// "012".
			String sequenceNo = decodeData.get("5f34");
			// A missing tag stays null, and a value of three or more characters passes through
			// unchanged.
			if (sequenceNo != null && sequenceNo.length() < 3) {
				sequenceNo = "0" + sequenceNo;
			}
			cardData.setIcNumber(sequenceNo);

			// 开始进度提示
			if (progressDialog != null) {
				// The dialog is shown again while the reader finishes; onReturnBatchData or
				// onReturnTransactionResult closes it.
				progressDialog.setMessage("请稍后...");
				progressDialog.show();
			}
		}

		/**
		 * Every final confirmation is accepted without asking the user.
		 */
		@Override
		public void onRequestFinalConfirm() {
			emvController.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestCheckServerConnectivity() {

		}

		/**
		 * Any result delivered here is shown as a failure, whatever its value, and the screen
		 * stays open.
		 */
		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			messageView.setText("交易失败");
		}

		@Override
		public void onRequestAdviceProcess(String tlv) {
		}

		@Override
		public void onRequestVerifyID(String reason) {
		}

		@Override
		public void onRequestTerminalTime() {
			// Uses the same 12-digit yyMMddHHmmss format as terminalTime in the ICC branch.
			String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
			emvController.sendTerminalTime(terminalTime);
		}

		/**
		 * The order's amount string is passed to the reader exactly as stored, with no
		 * reformatting.
		 */
		@Override
		public void onRequestSetAmount() {
			emvController.setAmount(orderInfo.getAmountSum(), "", "156", EmvSwipeController.TransactionType.GOODS);
		}

		@Override
		public void onRequestReferProcess(String reason) {
		}

		/**
		 * Reached at the end of a chip read. payPwd is set only by the PIN dialog's confirm
		 * button, so an empty value means no PIN was accepted, and the screen closes instead of
		 * moving on.
		 */
		@Override
		public void onReturnBatchData(String tlv) {

			if (progressDialog != null) {
				progressDialog.cancel();
			}
			if (cardData.getPayPwd() == null || "".equals(cardData.getPayPwd())) {
				Toast.makeText(Pos04Activity.this, "密码输入超时", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			startNextPage();

		}

		@Override
		public void onReturnApduResult(boolean isSuccess, String apduReturned, int apduReturnedLength) {
		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduReturned) {
		}

		@Override
		public void onRequestPinEntry() {
			// 显示密码输入框
			AlertDialog.Builder builder = new AlertDialog.Builder(Pos04Activity.this);
			final View pinView = LayoutInflater.from(Pos04Activity.this).inflate(R.layout.pin_dialog, null);
			builder.setView(pinView);
			final Dialog pinDialog = builder.create();
			// Not cancelable, so back or an outside touch cannot close the dialog; only its
			// confirm or cancel button can.
			pinDialog.setCancelable(false);

			// 确认按钮
			View confirmButton = pinView.findViewById(R.id.pd_btn_confirm_button);

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText pinText = (EditText) pinView.findViewById(R.id.pd_et_pin);
					String pin = pinText.getText().toString();
					// Fewer than six characters shows a toast and keeps the dialog open; six or
					// more are sent to the reader exactly as typed.
					if (pin.length() < 6) {
						Toast.makeText(Pos04Activity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
					} else {
						emvController.sendPinEntryResult(pin);
						// Storing the PIN on cardData is what lets onReturnBatchData go on to the
						// next page.
						cardData.setPayPwd(pin);
						if (pinDialog != null) {
							pinDialog.cancel();
						}
						if (progressDialog != null) {
							progressDialog.cancel();
						}
					}
				}
			});
			View cancelButton = pinView.findViewById(R.id.pd_btn_cancel_button); // 取消按钮

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancelling stops PIN entry on the reader, then closes both the dialog and
					// this screen.
					emvController.cancelPinEntry();

					if (pinDialog != null) {
						pinDialog.cancel();
						finish();
					}
				}
			});
			pinDialog.show();

		}

		@Override
		public void onAutoConfigProgressUpdate(double percentage) {

		}

		@Override
		public void onAutoConfigCompleted(boolean isDefaultSettings, String message) {

		}

		@Override
		public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {

		}
	}
}
