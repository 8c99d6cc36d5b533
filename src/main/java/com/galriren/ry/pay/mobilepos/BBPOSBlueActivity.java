/*
 * Drives a Bluetooth card reader, through the shared WisePadManager controller, for the order type
 * carried in the intent: binding a reader, topping up an account or querying a balance. On start
 * it checks the card at once if a reader is already connected. Otherwise it starts a Bluetooth
 * scan that connects on its own to the reader whose address was saved last time. Reader callbacks
 * arrive in the inner WisePadListener, which fills the order's EmvCardInfo from swipe, chip (EMV
 * online request) and PIN results, and goToNextStep then passes that data to the next screen. Two
 * AtomicBoolean flags are shared by the scan listener, the device-info callback and the manual
 * device dialog, and decide whether an automatic connect or card check may still happen.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.service.BTScanController;
import com.galriren.ry.pay.service.WisePadManager;
import com.galriren.ry.pay.util.KsnUtils;
import com.galriren.ry.umeng.BluetoothEvents;
import com.galriren.ry.umeng.UAScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the click listener for the connect, action and clear buttons. Its reader and
 * scan listeners are added in initViews and removed in onDestroy.
 */
public class BBPOSBlueActivity extends BaseActivity implements OnClickListener {

	private Button connectionButton;
	private Button optButton;
	private TextView titleView;
	private TextView msgView;
	private TextView clearButton;
	/**
	 * Comes from the WisePadManager singleton, so the connection it holds can outlive this screen.
	 */
	private WisePadController padController;
	private ArrayAdapter<String> searchAdapter;

	/**
	 * Always the same object that orderInfo holds as its EmvCardInfo, so values the callbacks set
	 * on it are also seen through orderInfo.
	 */
	private EmvCardInfo cardPayInfo;
	/**
	 * The order type string. Its exact values choose the behaviour of checkCard, goToNextStep and
	 * onReturnDeviceInfo.
	 */
	private String actionName;
	private OrderBean orderInfo;

	private WisePadListener padListener;

	/**
	 * Backs the positions of searchAdapter, so a tapped row index is looked up here. onDeviceFound
	 * adds supported devices that are not yet listed, and onReturnScanResults replaces the whole
	 * list.
	 */
	private List<BluetoothDevice> searchDevices = new ArrayList<BluetoothDevice>();
	/**
	 * True until an automatic connect starts or the user opens the device dialog. Once it is
	 * false, the scan callbacks no longer connect on their own.
	 */
	AtomicBoolean autoConnectPending = new AtomicBoolean(true);
	/**
	 * Stays true while the automatic path is allowed. The device dialog clears it, and so does the
	 * first automatic card check in onReturnDeviceInfo, so that check runs at most once after an
	 * automatic connect.
	 */
	AtomicBoolean scanActive = new AtomicBoolean(true);
	/**
	 * Null until onConnected stores the reader's address. onReturnDeviceInfo saves it and compares
	 * it with the address saved before.
	 */
	String connectedAddress = null;

	/**
	 * Holds 36 one-character strings, A to Z followed by 0 to 9.
	 */
	protected static final String[] ALPHANUMERIC_CHARS = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_bbpos_blue_tooth);
		// Must run before initViews, which uses actionName for button text and may call checkCard
		// straight away.
		initOrderInfo();
		initViews();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UAScreen.startPage("BBPOSBlueActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		UAScreen.endPage("BBPOSBlueActivity");
	}

	@Override
	protected void onDestroy() {
		// Both listeners are removed so the singletons stop calling into a finished activity. The
		// controller is released only when no reader is connected, so a live connection survives
		// for the next screen.
		WisePadManager.getInstance().removeListener(padListener);
        BTScanController.getInstance().removeListener(scanListener).unregister(this);
		if (!WisePadManager.getInstance().isConnected()) {
			WisePadManager.getInstance().release();
		}
		super.onDestroy();
	}

	private void initOrderInfo() {
		// The "orderInfo" extra must be present, because getOrderType is called on it straight
		// away.
		orderInfo = (OrderBean) this.getIntent().getSerializableExtra(
				"orderInfo");
		actionName = orderInfo.getOrderType();
		// Makes sure cardPayInfo is never null and is linked into orderInfo before any callback
		// writes to it.
		if (orderInfo.getEmvCardInfo() != null) {
			cardPayInfo = orderInfo.getEmvCardInfo();
		} else {
			cardPayInfo = new EmvCardInfo();
			orderInfo.setEmvCardInfo(cardPayInfo);
		}
	}

	private void initViews() {
		connectionButton = (Button) findViewById(R.id.pbbbt_btn_connection);
		optButton = (Button) findViewById(R.id.pbbbt_btn_opt);
		titleView = (TextView) findViewById(R.id.pbbbt_tv_title);
		msgView = (TextView) findViewById(R.id.pbbt_tv_msg);
		clearButton = (TextView) findViewById(R.id.pbbbt_btn_clear);
		optButton.setText(actionName);
		titleView.setText(actionName);
		connectionButton.setOnClickListener(this);
		optButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		padListener = new WisePadListener();
		padController = WisePadManager.getInstance().getController();
		WisePadController.setDebugLogEnabled(false);
		WisePadManager.getInstance().addListener(padListener);
		// A reader that is already connected skips scanning. checkCard then either asks for device
		// info or starts a card read.
		if (WisePadManager.getInstance().isConnected()) {
			checkCard();
		}else {
			// Both flags are set before the scan starts, so a result matching the saved address
			// may connect on its own.
			autoConnectPending.set(true);
			scanActive.set(true);
			BTScanController.getInstance()
					.register(this)
					.addListener(scanListener)
					.startScan();
		}
	}

	@Override
	public void onClick(View v) {
		// The three checks are independent, and a view id matches at most one of them.
		int clickId = v.getId();
		if (clickId == R.id.pbbbt_btn_connection) {
			showDeviceDialog();
		}

		if (clickId == R.id.pbbbt_btn_opt) {
			checkCard();
		}

		if (clickId == R.id.pbbbt_btn_clear) {
			showForgetPairingDialog();
		}
	}

	private void showForgetPairingDialog() {
		// Pairings are removed before the dialog appears. Confirming releases the controller and
		// closes the screen, so the user starts again from the previous screen.
		BTScanController.getInstance().removeAllBonds();
		Builder builder = new Builder(this);
		builder.setMessage("忘记配对信息,返回重试");
		builder.setTitle("蓝牙连接不上");
		builder.setCancelable(false);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WisePadManager.getInstance().release();
				dialog.dismiss();
				BBPOSBlueActivity.this.finish();
			}
		});
		builder.show();
	}

	private void checkCard() {
		// Binding asks the reader for its device info. Top-up and balance query wait for a swipe
		// or chip insert. Any other action does nothing here.
		if ("绑定刷卡器".equals(actionName)) {
			requestDeviceInfo();
		} else if ("账户充值".equals(actionName) || "账户余额查询".equals(actionName)) {
			Hashtable<String, Object> option = new Hashtable<String, Object>();
			option.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
			padController.checkCard(option);
		}
	}

	private void requestDeviceInfo() {
		msgView.setText("正在获取机具配置信息,请稍候...");
		padController.getDeviceInfo();
	}

	private void showDeviceDialog() {
		// Stops the background scan and clears both flags, so an automatic connect cannot race the
		// device the user picks.
		BluetoothEvents.reportSearchStart();
		BTScanController.getInstance().stopScan();
		WisePadController.setDebugLogEnabled(false);
		this.autoConnectPending.set(false);
		scanActive.set(false);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bbpos_blue_tooth_dialog);
		dialog.setTitle("蓝牙装置");
		ListView listView1 = (ListView) dialog.findViewById(R.id.bbtd_lv1);
		final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		// getDefaultAdapter returns null on hardware without Bluetooth. The paired list then stays
		// empty.
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter
				.getDefaultAdapter() == null ? null : BluetoothAdapter
				.getDefaultAdapter().getBondedDevices();
		final List<BluetoothDevice> pairedDevices2 = new ArrayList<BluetoothDevice>();
		if (pairedDevices != null) {
			Iterator<BluetoothDevice> i = pairedDevices.iterator();
			while (i.hasNext()) {
				BluetoothDevice bluetoothDevice = i.next();
				// Only supported readers are shown. pairedDevices2 is filled in the same order as
				// adapter1, so a row position maps straight to its device.
				if (WisePadManager.getInstance().isSupportedDevice(
						bluetoothDevice)) {
					// Falls back to the address when the device reports no name.
					String name = bluetoothDevice.getName() == null ? bluetoothDevice
							.getAddress() : bluetoothDevice.getName();
					adapter1.add(name);
					pairedDevices2.add(bluetoothDevice);
				}

			}
		}
		BluetoothEvents.reportBondStart();
		// The bond-success event is reported only when at least one supported paired reader is
		// listed.
		if (adapter1.getCount() > 0) {
			BluetoothEvents.reportBondSuccess();
		}
		listView1.setAdapter(adapter1);
		listView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int pos, long id) {
				dialog.cancel();
				// When a reader is already connected, tapping any row just starts the card step
				// instead of connecting again.
				if (WisePadManager.getInstance().isConnected()) {
					Toast.makeText(
							BBPOSBlueActivity.this.getApplicationContext(),
							"已经连接,请刷卡", Toast.LENGTH_LONG).show();
					checkCard();
				} else {
					msgView.setText("正在连接蓝牙,请稍候...");
					BluetoothDevice device = pairedDevices2.get(pos);
					connectDevice(device, "from bondedList");
                    BluetoothEvents.reportConnectStart();
				}
			}
		});

		// A new adapter is built each time the dialog opens. The scan callbacks fill whichever
		// adapter is current, and only when it is not null.
		searchAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		// scanListener is assigned when the instance is built, so searchDevices is emptied each
		// time the dialog opens.
		if (scanListener != null) {
			searchDevices.clear();
		}

		ListView listView2 = (ListView) dialog.findViewById(R.id.bbtd_lv2);
		listView2.setAdapter(searchAdapter);

		if(this.autoConnectPending.get()){
			this.autoConnectPending.set(false);
			scanActive.set(false);
		}
		// The scan restarts to build a fresh list. Because both flags are now false, its results
		// only fill the list and never connect on their own.
		BTScanController.getInstance().stopScan();
		BTScanController.getInstance().register(this).addListener(scanListener).startScan();
		listView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				dialog.cancel();
				if (WisePadManager.getInstance().isConnected()) {
					Toast.makeText(
							BBPOSBlueActivity.this.getApplicationContext(),
							"已经连接,请刷卡", Toast.LENGTH_LONG).show();
					checkCard();
				} else {
					// Guards against a row index beyond searchDevices, for example after the list
					// was replaced between drawing and tapping.
					if (searchDevices == null || pos >= searchDevices.size()) {
						return;
					}
					msgView.setText("正在连接蓝牙,请稍候...");
					BluetoothDevice device = searchDevices.get(pos);
					connectDevice(device, "from search");
                    BluetoothEvents.reportConnectStart();
				}

			}
		});

		dialog.findViewById(R.id.bbtd_btn_cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
                        // Cancelling also stops the scan. The search-success event is reported
                        // only when something was found.
                        BTScanController.getInstance().stopScan();
                        if (searchDevices.size() > 0) {
                            BluetoothEvents.reportSearchSuccess();
                        }
					}
				});
		// Not cancelable, so the dialog closes only through the cancel button or a row tap.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * A balance query sends amount "0" as INQUIRY; every other action sends the order sum as
	 * GOODS. If the controller refuses it, the error dialog ends the screen.
	 */
	private void setTransactionAmount() {
		boolean success = false;
		if ("账户余额查询".equals(actionName)) {
			success = padController
					.setAmount(
							"0",
							"",
							"840",
							TransactionType.INQUIRY,
							new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		} else {
			// The order's amount string is passed to the reader as it stands.
			success = padController
					.setAmount(
							orderInfo.getAmountSum(),
							"",
							"840",
							TransactionType.GOODS,
							new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		}

		if (!success) {
			showConnectError("setAmount");
		}

	}

	/**
	 * Gathers the card and order data into a "CardPayData" bundle. Several keys are always empty
	 * strings and "tratyp" is always "X04". Top-up goes to UploadSignActivity; balance query goes
	 * to BalanceQueryActivity together with the order. The incoming "value" extra is passed along,
	 * and this screen finishes so Back does not return to it.
	 */
	private void goToNextStep() {
		orderInfo.setEmvCardInfo(cardPayInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("tratyp", "X04");
		bundle.putString("TXAMT", orderInfo.getAmountSum());
		bundle.putString("trmmodno", cardPayInfo.getTrmmodno());
		bundle.putString("PERIOD", "");
		bundle.putString("PAY_TYPE", cardPayInfo.getMediaType());
		bundle.putString("ENCBATCH", cardPayInfo.getEncBatch());
		bundle.putString("PAYPWD", cardPayInfo.getPayPwd());
		bundle.putString("cardNo", "");
		bundle.putString("randomNum", cardPayInfo.getPinRandom());
		bundle.putString("encTrackData", cardPayInfo.getTrack());
		bundle.putString("RATE_TYPE", orderInfo.getFee());
		bundle.putString("DCdata", "");
		bundle.putString("ICnumber", cardPayInfo.getIcNumber());

		intent.putExtra("CardPayData", bundle);
		if ("账户充值".equals(actionName)) {
			intent.setClass(this, UploadSignActivity.class);
		} else if ("账户余额查询".equals(actionName)) {
			intent.setClass(this, BalanceQueryActivity.class);
			// Set before orderInfo is put into the intent, so the order passed on carries it
			// through the shared cardPayInfo.
			cardPayInfo.setTratyp("X04");
			intent.putExtra("orderInfo", orderInfo);
		}
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}

	/**
	 * Registered with WisePadManager in initViews. A swipe runs onReturnCheckCardResult (MCR),
	 * then an optional PIN, then goToNextStep. A chip runs startEmv, then onRequestSetAmount, then
	 * onRequestOnlineProcess, then onReturnBatchData. Most other callbacks are empty.
	 */
	class WisePadListener implements WisePadControllerListener {

		@Override
		public void onReturnAmount(Hashtable<String, String> resultTlv) {
		}

		@Override
		public void onReturnAmountConfirmResult(boolean isSuccess) {
		}

		@Override
		public void onReturnBatchData(String tlv) {
			// The tlv is not read. The chip data was already copied into cardPayInfo in
			// onRequestOnlineProcess, so this only moves on.
			goToNextStep();
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {
		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult checkCardMode,
				Hashtable<String, String> decodeData) {
			if (checkCardMode == CheckCardResult.NONE) {
				// 操作超时，未检测到卡片

				msgView.setText("操作超时");
			} else if (checkCardMode == CheckCardResult.ICC) {
				msgView.setText("检测到芯片卡，交易结束前请勿取出！");

				Hashtable<String, Object> emvParams = new Hashtable<String, Object>();
				// Starts the EMV flow for the inserted chip, which later asks for the amount
				// through onRequestSetAmount.
				emvParams.put("emvOption", EmvOption.START);
				emvParams.put("checkCardMode",
						WisePadController.CheckCardMode.SWIPE_OR_INSERT);

				padController.startEmv(emvParams);
			} else if (checkCardMode == CheckCardResult.NOT_ICC) {
				msgView.setText("芯片卡已插入");
			} else if (checkCardMode == CheckCardResult.BAD_SWIPE) {
				msgView.setText("刷卡不良，请重试");
			} else if (checkCardMode == CheckCardResult.MCR) {
				Log.i("BBPOSBlueActivity", "checkCardResult");
				// "01" marks a swipe. onReturnPinEntryResult checks this value to decide whether
				// it continues to the next screen itself.
				cardPayInfo.setMediaType("01");
				// Keeps the first 12 characters of ksn, so the reader must return a ksn at least
				// 12 characters long.
				cardPayInfo.setFinalData(decodeData.get("ksn").substring(0, 12));
				cardPayInfo.setEncTrackRandom(decodeData.get("randomNumber"));
				// The track string is "0|24|0|" followed by encTrack2 and encTrack3 joined with no
				// separator.
				cardPayInfo.setTrack("0|24|0|" + decodeData.get("encTrack2")
						+ decodeData.get("encTrack3"));

				Hashtable<String, Object> pinParams = new Hashtable<String, Object>();
				// The value 120 is passed to the controller unchanged as the PIN entry timeout.
				pinParams.put("pinEntryTimeout", 120);

				// PIN entry starts only for tratyp "L04"; goToNextStep then waits for the PIN result.
				if("L04".equals(cardPayInfo.getTratyp())){
					padController.startPinEntry(pinParams);
				} else {
					goToNextStep();
				}
			} else if (checkCardMode == CheckCardResult.NO_RESPONSE) {
				msgView.setText("不正确的操作，请重试");
			} else if (checkCardMode == CheckCardResult.TRACK2_ONLY) {
				// track-2-only reads need no handling here
			} else if (checkCardMode == CheckCardResult.USE_ICC_CARD) {
				msgView.setText("请使用芯片卡");
			} else if (checkCardMode == CheckCardResult.TAP_CARD_DETECTED) {
				msgView.setText("");
			}
		}

		@Override
		public void onReturnPhoneNumber(PhoneEntryResult checkCardMode,
				String phoneNumber) {
		}

		@Override
		public void onReturnDisableInputAmountResult(boolean isSuccess) {
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
			// Keeps the first 12 characters of csn. The binding path forwards this data, and the
			// other paths use csn to check the reader type.
			cardPayInfo.setFinalData(deviceInfo.get("csn").substring(0, 12));

			if ("绑定刷卡器".equals(actionName)) {
				// Binding ends here: the model number and the tratyp value are handed to
				// BoundMobilePos, and this screen closes.
				Intent itn = new Intent(BBPOSBlueActivity.this,
						BoundMobilePos.class);
				itn.putExtra("TRMMODNO", cardPayInfo.getTrmmodno());
				itn.putExtra("POSTYPE", cardPayInfo.getTratyp());
				startActivity(itn);
				finish();
			} else {
				String csn = deviceInfo.get("csn");
				// The value returned by getCallbackUrl is used as the expected reader type. A
				// reader whose csn does not match it ends the screen through the error dialog.
				String expectedType = AppContext.instance.getCallbackUrl();
                if (!KsnUtils.isMatchingDevice(csn, expectedType)) {
                    showConnectError("机具类型不匹配,应该为" + expectedType);
                    return;
                }
                msgView.setText("连接成功:" + expectedType);

                //连接成功以后更新保存的mac地址
                if(connectedAddress != null){

                    // The previous address is read before the new one overwrites it, so the
                    // comparison below sees the old value.
                    String oldMac = PreferenceCache.getBbposMac(getApplication());
                    PreferenceCache.saveBbposMac(getApplication(),connectedAddress);

                    // Runs the card check once, and only when the connected reader is the saved
                    // one. For example, after an automatic connect from the scan,
                    // autoConnectPending is false and scanActive is true, so checkCard runs and
                    // scanActive is cleared. If the dialog was opened, scanActive is false and the
                    // user starts the card step.
                    if(!oldMac.equals("") && connectedAddress.equals(oldMac) && !autoConnectPending.get() && scanActive.get()){
                        scanActive.set(false);
                        System.out.println("蓝牙刷卡器最近一次主动记账................");
                        checkCard();
                    }
                }

			}

		}

		@Override
		public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String result) {
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDeviceUnplugged() {
		}

		@Override
		public void onError(Error errorState, String errorMessage) {
			// Only FAIL_TO_START_BTV2 ends the screen. Every other error is only printed.
			if(errorState == Error.FAIL_TO_START_BTV2){
				showConnectError("FROM SDK ,FAIL_TO_START_BTV2");
			}
			System.out.println("连接出错:"+errorState.name()+"/"+errorState);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			// Reads the chip data that the reader hands over for online approval.
			Hashtable<String, String> decodeData = WisePadController
					.decodeTlv(tlv);

			// Only the sorted tag names are logged, not their values.
			String msg = "向服务器请求数据:\n";
			Object[] set = decodeData.keySet().toArray();
			Arrays.sort(set);
			for (Object str : set) {
				msg = msg + str + "\n";
			}
			Log.i("BBPOSBlueActivity...", msg);

			// Maps tags into cardPayInfo: the first 12 characters of C0 become finalData, and C8
			// fills the track after the same "0|24|0|" prefix. CA fills both the PIN random and
			// the track random, and C2 fills the period.
			cardPayInfo.setFinalData(decodeData.get("C0").substring(0, 12));
			cardPayInfo
					.setTrack("0|24|0|" + decodeData.get("C8"));
			cardPayInfo.setPinRandom(decodeData.get("CA"));
			cardPayInfo.setPeriod(decodeData.get("C2"));
			cardPayInfo.setEncTrackRandom(decodeData.get("CA"));
			cardPayInfo.setMediaType("02");
			// Prefixes "0" to the 5f34 value, so "01" becomes "001".
			cardPayInfo.setIcNumber("0" + decodeData.get("5f34"));
			// Sends the tlv it received straight back as the online result, with no server call in
			// this method, so the reader can finish and report batch data.
			padController.sendOnlineProcessResult(tlv);
		}

		@Override
		public void onReturnTransactionResult(
				TransactionResult transactionResult) {
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
			// Selects the first application
			padController.selectApplication(0);
		}

		@Override
		public void onRequestSetAmount() {
			setTransactionAmount();
		}

		@Override
		public void onReturnTransactionLog(String tlv) {

		}

		@Override
		public void onReturnEmvLoadLog(String[] logs) {
		}

		@Override
		public void onReturnEmvTransactionLog(String[] logs) {
		}

		@Override
		public void onReturnEmvCardNumber(String cardNumber) {

		}

		@Override
		public void onRequestTerminalTime() {
			// The reader gets a 12-digit local time, two digits each for year, month, day, hour,
			// minute and second.
			String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			padController.sendTerminalTime(terminalTime);
		}

		@Override
		public void onWaitingForCard(CheckCardMode checkCardMode) {
			msgView.setText("等待刷卡");
		}

		@Override
		public void onRequestDisplayText(DisplayText displayText) {

		}

		@Override
		public void onConnected(BluetoothDevice device) {
			// The address is stored before device info is requested, so onReturnDeviceInfo can
			// compare it with the saved one.
			connectedAddress = device.getAddress();

			requestDeviceInfo();

            BluetoothEvents.reportConnectSuccess();
		}

		@Override
		public void onDisconnected() {
			msgView.setText("设备断开");
			// Clears the manager's connected flag, so isConnected no longer reports this reader
			// and a later start scans again.
			WisePadManager.getInstance().setConnected(false);
		}

		@Override
		public void onReturnEnableInputAmountResult(boolean isSuccess) {
		}

		@Override
		public void onRequestClearDisplay() {

		}

		@Override
		public void onReturnReadTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus, String content) {
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus) {
		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms at once with true, without asking the user.
			padController.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestVerifyID(String arg0) {
			// Accepts the ID check with true, without showing anything.
			padController.sendVerifyIDResult(true);
		}

		@Override
		public void onReturnReversalData(String tlv) {
		}

		@Override
		public void onRequestAdviceProcess(String arg0) {

		}

		@Override
		public void onRequestCheckServerConnectivity() {
			// Always reports the server as reachable.
			padController.sendServerConnectivity(true);
		}

		@Override
		public void onRequestInsertCard() {

		}

		@Override
		public void onRequestPinEntry(PinEntrySource arg0) {
			// Collects the PIN on the phone in a dialog that cannot be dismissed. Input shorter
			// than 6 characters is refused with a toast. An accepted PIN is sent to the reader and
			// also kept as payPwd. Cancel stops the scan, cancels PIN entry and closes the screen.
			Builder builder = new Builder(BBPOSBlueActivity.this);
			final View pinView = LayoutInflater.from(
					BBPOSBlueActivity.this).inflate(R.layout.pin_dialog,
					null);
			builder.setView(pinView);
			final Dialog pinDialog = builder.create();
			pinDialog.setCancelable(false);
			pinView.findViewById(R.id.pd_btn_confirm_button)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String pin = ((EditText) pinView
									.findViewById(R.id.pd_et_pin)).getText()
									.toString();
							if (pin.length() < 6) {
								Toast.makeText(BBPOSBlueActivity.this,
										"密码输入不正确,请重新输入",
										Toast.LENGTH_SHORT).show();
							} else {
								padController.sendPinEntryResult(pin);
								cardPayInfo.setPayPwd(pin);
								pinDialog.cancel();
							}
						}
					});
			pinView.findViewById(R.id.pd_btn_cancel_button)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							padController.stopScan();
							padController.cancelPinEntry();
							pinDialog.cancel();
							BBPOSBlueActivity.this.finish();
						}
					});
			pinDialog.show();
		}

		@Override
		public void onRequestPrintData(int index, boolean isReprint) {

		}

		@Override
		public void onRequestReferProcess(String arg0) {

		}

		@Override
		public void onReturnApduResult(boolean isSuccess,
				String apduResponse, int apduResponseLength) {
		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess,
				String apduResponse) {

		}

		@Override
		public void onReturnCAPKList(List<CAPK> arg0) {

		}

		@Override
		public void onReturnCAPKLocation(String arg0) {

		}

		@Override
		public void onReturnCAPKDetail(CAPK arg0) {

		}

		@Override
		public void onReturnUpdateCAPKResult(boolean arg0) {

		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnEmvReport(String arg0) {

		}

		@Override
		public void onReturnEncryptDataResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnMagStripeCardNumber(CheckCardResult arg0, String arg1) {

		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnPinEntryResult(PinEntryResult pinEntryResult,
				Hashtable<String, String> decodeData) {
			if (pinEntryResult == PinEntryResult.ENTERED) {
				// Only a swipe ("01") moves on from here. The chip path moves on from
				// onReturnBatchData.
				cardPayInfo.setPinRandom(decodeData.get("randomNumber"));
				msgView.setText("交易成功，请稍后...");
				Log.i("BBPOSBlueActivity", "PIN entered");
				if ("01".equals(cardPayInfo.getMediaType())) {
					goToNextStep();
				}
			} else if (pinEntryResult == PinEntryResult.BYPASS) {
				msgView.setText("跳过密码");
			} else if (pinEntryResult == PinEntryResult.CANCEL) {
				msgView.setText("密码已取消");
			} else if (pinEntryResult == PinEntryResult.TIMEOUT) {
				msgView.setText("密码输入超时");
			} else if (pinEntryResult == PinEntryResult.KEY_ERROR) {
				msgView.setText("密码加密错误");
			} else if (pinEntryResult == PinEntryResult.NO_PIN) {
				msgView.setText("没有密码");
			}
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnPrintResult(PrintResult arg0) {

		}

		@Override
		public void onReturnTransactionResult(TransactionResult arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnViposBatchExchangeApduResult(
				Hashtable<Integer, String> result) {
			// The keys are sorted so the APDU results are listed in key order.
			Object[] set = result.keySet().toArray();
			Arrays.sort(set);
			String str = "APDU结果\n";
			for (int i = 0; i < set.length; i++) {
				String value = (String) result.get(set[i]);
				str = str + set[i] + ": " + value + "\n";
			}
			msgView.setText(str);
		}

		@Override
		public void onReturnViposExchangeApduResult(String arg0) {

		}

		@Override
		public void onScanStopped() {

		}

		@Override
		public void onScanTimeout() {

		}

		@Override
		public void onPrintDataCancelled() {

		}

		@Override
		public void onPrintDataEnd() {

		}

        @Override
        public void onReturnScanResults(List<BluetoothDevice> devices) {
            // Tries the same saved-address auto-connect as onDeviceFound, then replaces
            // searchDevices and the shown list with all the devices received.
            String oldMac = PreferenceCache.getBbposMac(getApplication());
            if(autoConnectPending.get() && scanActive.get()){
                BluetoothDevice tmpDevice = null;
                for(int i=0;i<devices.size();i++){
                    BluetoothDevice candidate = devices.get(i);
                    System.out.println("蓝牙刷卡器最近一次匹配中................/"+oldMac+"/"+candidate.getAddress());
                    // Skips every device when no address is saved, and skips any device whose
                    // address differs from it.
                    if(oldMac.equals("") || !oldMac.equals(candidate.getAddress()))
                        continue;
                    System.out.println("蓝牙刷卡器最近一次匹配完成................");
                    tmpDevice = candidate;
                    break;
                }
                if(tmpDevice != null && padController != null && autoConnectPending.get() && scanActive.get()){
                    System.out.println("蓝牙刷卡器最近一次主动连接................");
                    // The flag is cleared before connecting, so later scan results cannot start a
                    // second connection.
                    autoConnectPending.set(false);
                    connectDevice(tmpDevice, "from onReturnScanResults");
                    BluetoothEvents.reportConnectStart();
                }
            }
            searchDevices.clear();
            searchDevices.addAll(devices);
            if (searchAdapter != null) {
                searchAdapter.clear();
                for (int i = 0; i < devices.size(); i++) {
                    String name = devices.get(i).getName() == null ? devices.get(i)
                            .getAddress() : devices.get(i).getName();
                    searchAdapter.add(name);
                }
                searchAdapter.notifyDataSetChanged();
            }
            if (devices.size() > 0) {
                BluetoothEvents.reportSearchSuccess();
            }
        }


		@Override
		public void onWaitingReprintOrPrintNext() {

		}

		@Override
		public void onBatteryLow(BatteryStatus batteryStatus) {

		}

		@Override
		public void onSessionInitialized() {

		}

		@Override
		public void onAudioDeviceNotFound() {
			msgView.setText("未找到设备");
		}

		@Override
		public void onRequestPanConfirm() {
		}

		@Override
		public void onReturnPanConfirmResult(boolean arg0) {
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult result, String errorMsg) {
		}

		@Override
		public void onSessionError(SessionError arg0, String arg1) {
		}

	}

    /**
     * Any Throwable from connect opens the error dialog. The tag names the path that started the
     * connect, which makes failures easier to tell apart.
     */
    private void connectDevice(BluetoothDevice device, String tag) {
        try {
            padController.connect(device);
        } catch (Throwable t) {
            showConnectError(tag);
        }
    }

    /**
     * Created when the instance is built. Each device found is added if it is supported and not
     * yet listed (contains uses BluetoothDevice.equals). The shown list is then rebuilt, and while
     * both flags are true the saved address is looked for and connected.
     */
    BTScanController.BTScanListener scanListener = new BTScanController.BTScanListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            String oldMac = PreferenceCache.getBbposMac(getApplication());
            // Process found device
            if (!searchDevices.contains(device) && WisePadManager.getInstance().isSupportedDevice(device)){
                searchDevices.add(device);
            }

            if (searchAdapter != null) {
                searchAdapter.clear();
                for (BluetoothDevice d : searchDevices) {
                    if (WisePadManager.getInstance().isSupportedDevice(d)) {
                        String name = d.getName() == null ? d
                                .getAddress() : d.getName();
                        searchAdapter.add(name);
                    }
                }
                searchAdapter.notifyDataSetChanged();
            }

            if(autoConnectPending.get() && scanActive.get()){
                BluetoothDevice tmpDevice = null;
                for(int i=0;i<searchDevices.size();i++){
                    BluetoothDevice candidate = searchDevices.get(i);
                    System.out.println("蓝牙刷卡器最近一次匹配中................/"+oldMac+"/"+candidate.getAddress());
                    if(oldMac.equals("") || !oldMac.equals(candidate.getAddress()))
                        continue;
                    System.out.println("蓝牙刷卡器最近一次匹配完成................");
                    tmpDevice = candidate;
                    break;
                }
                if(tmpDevice != null && padController != null && autoConnectPending.get() && scanActive.get()){
                    System.out.println("蓝牙刷卡器最近一次主动连接................");
                    autoConnectPending.set(false);
                    connectDevice(tmpDevice, "from auto connect");
                    BluetoothEvents.reportConnectStart();
                }
            }
        }

        @Override
        public void onDiscoveryFinished() {
        }
    };

	/**
	 * Every setup failure ends here in a dialog that cannot be cancelled. Its only button releases
	 * the controller and finishes the screen, and the tag appears in parentheses to show where the
	 * failure came from.
	 */
	private void showConnectError(String tag) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("蓝牙装置");
		dialog.setMessage("连接设备发生错误,退回重试(" + tag + ")");
		dialog.setCancelable(false);
        dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WisePadManager.getInstance().release();
                BBPOSBlueActivity.this.finish();
            }
        });
		dialog.show();
	}
}
