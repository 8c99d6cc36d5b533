/*
 * Drives a card reader attached through the audio port, either to read its terminal serial number
 * for binding or to read a card and pass the payment data on. onCreate opens the device, and a
 * button starts a worker thread that connects and reads. Results go into dataMap and terminalNo,
 * and the worker posts codes to uiHandler, which updates the screen or starts the next activity on
 * the main thread. A magnetic card posts code 6 at once. An IC card first runs an EMV transfer
 * whose CardTransferCallback fills the IC entries before code 6 is posted.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.posutils.TransferListener;
import com.galriren.ry.pay.service.DeviceController;
import com.galriren.ry.pay.service.DeviceControllerFactory;
import com.galriren.ry.pay.util.StringUtil;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PayByNewLandActivity extends BaseActivity implements View.OnClickListener {
	private ImageView swipeImage;
	private Button csnButton;
	private TextView noticeText;    //显示最新提示信息

	/**
	 * Shared by the worker threads, the EMV callback and onDestroy; it is connected once in
	 * openDevice and disconnected when the activity is destroyed.
	 */
	private DeviceController deviceController = DeviceControllerFactory.create();
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");  //设置时间格式  刷卡时间
	private ProgressDialog progressDialog;
	private long on = 0;
	/**
	 * Written on a worker thread and read by uiHandler case 5 when it builds the binding intent.
	 */
	private String terminalNo;

	/**
	 * Payment fields collected between reading and navigation, keyed by the names that case 6
	 * copies into the bundle: trmmodno, randomNum, encTrackData, ENCBATCH and ICNUMBER.
	 */
	private Map dataMap = new HashMap();
	private boolean cancelled = false;

	/**
	 * Taken from the incoming intent and only passed on to UploadSignActivity under the same
	 * "value" key.
	 */
	private String tradeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_new_land_activity);
		tradeValue = this.getIntent().getStringExtra("value");    //获取前一个 Activity 传的值
		initViews();
		initDevice();
	}

	private void initViews() {
		// The caller must supply BRUSH_INTENT, because equals is called on it. The binding value
		// selects serial-number mode and any other value selects swipe mode.
		String BRUSH_INTENT = getIntent().getStringExtra("BRUSH_INTENT");
		swipeImage = (ImageView) findViewById(R.id.pbnla_im);      //刷卡图片
		csnButton = (Button) findViewById(R.id.pbnla_btn_get_csn);
		if (BRUSH_INTENT.equals("绑定刷卡头")) {
			swipeImage.setVisibility(View.INVISIBLE);
			csnButton.setVisibility(View.VISIBLE);
			csnButton.setText("点击获取终端序列号");
			csnButton.setOnClickListener(this);
		} else {
			swipeImage.setVisibility(View.VISIBLE);
			csnButton.setText("点击刷卡");
			// The same button is used in both modes; here it gets its own listener, so the
			// activity's onClick is only reached in binding mode.
			findViewById(R.id.pbnla_btn_get_csn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSwipe();        //开始刷卡
				}
			});
		}
		noticeText = (TextView) findViewById(R.id.pbec_tv_notice);
	}

	private void initDevice() {
		AudioPortV100ConnParams devConnParams = new AudioPortV100ConnParams();
		openDevice(devConnParams);
	}

	// 在子线程中读卡
	private void startSwipe() {
		new Thread(new Runnable() {
			public void run() {
				try {
					connectDevice();         //连接设备
					showMessage("请刷卡或插卡...");
					Date date = new Date(System.currentTimeMillis());     //时间串转换
					String times = timeFormat.format(date);
					// The 14-digit timestamp loses its century, leaving 12 digits that hexToBytes
					// packs two per byte into 6 bytes, so the digits "15" become the byte 0x15.
					ME11SwipResult swipResult = deviceController.readMe11(hexToBytes(times.substring(2)),     //去掉前两位
							30000, TimeUnit.MILLISECONDS);    //30秒 未读取到数据视为超时
					if (swipResult == null) {
						showMessage("刷卡撤销");
					} else {
						ModuleType[] moduleType = swipResult.getReadModels();  //获取读取的所有模块
						// Only the first module reported decides the path; a type that is neither
						// swiper nor IC card ends the thread without a message.
						if (moduleType[0] != null)
							System.out.println("moduleType[0]..................." + moduleType[0]);
						if (moduleType[0] == ModuleType.COMMON_SWIPER) {   //读到的是磁条卡
							System.out.println("if 判断后    的moduleType[0]..................." + moduleType[0]);
							swipResult.getFirstTrackData();
							byte[] second = swipResult.getSecondTrackData();
							swipResult.getThirdTrackData();
							byte[] cardRandomNumber = swipResult.getExtInfo();
							byte[] csn = swipResult.getKsn();
							// In the magnetic path the terminal id comes from the KSN, while the
							// IC path uses the module CSN.
							dataMap.put("trmmodno", Dump.getHexDump(csn).replace(" ", ""));    //返回 终端序列号
							dataMap.put("randomNum", Dump.getHexDump(cardRandomNumber).replace(" ", ""));
							// Clearing the IC entries keeps an earlier IC read in this activity
							// from marking a magnetic payment as chip data.
							dataMap.remove("ENCBATCH");
							dataMap.remove("ICNUMBER");
							// Same "0|24|0|" prefix that saveTrackData uses for chip track data,
							// so the upload page gets one format from both paths.
							dataMap.put("encTrackData", "0|24|0|" + Dump.getHexDump(second).replace(" ", ""));  //构造 二磁道信息
							uiHandler.sendMessage(uiHandler.obtainMessage(6, "请稍后..."));        //跳转到签名上传页面

						} else if (moduleType[0] == ModuleType.COMMON_ICCARD) {    //读到的是 IC 卡
							showMessage("检测到IC卡插入,请勿拔出...");      //IC 卡插入，直接走交易流程

							on = System.currentTimeMillis();       //得到时间
							DeviceInfo deviceInfo = deviceController.getModuleInfo();    //获取模块信息
							uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));
							terminalNo = deviceInfo.getCSN();     //获取序列号
							dataMap.put("trmmodno", terminalNo);      // map集合保存 终端序列号

							// TXAMT is parsed as a BigDecimal; a missing or non-numeric amount
							// throws, and the catch below shows the failure message.
							deviceController.startTransfer(new BigDecimal(getIntent().getStringExtra("TXAMT")),
									new CardTransferCallback());  //按交易金额开始 emv 交易
						}
					}
				} catch (Exception e) {
					showMessage("刷卡失败！");
				}
			}
		}).start();
	}

	private void openDevice(DeviceConnParams connParams) {
		deviceController.connect(this,
				"com.newland.me.ME11Driver", connParams, new DeviceEventListener() {
					@Override
					public void onEvent(DeviceEvent deviceEvent, final Handler handler) {
						// The listener treats every event it receives as a connection close event.
						handleConnectionClose((ConnectionCloseEvent) deviceEvent, handler);
					}

					public void handleConnectionClose(final ConnectionCloseEvent event,
													   final Handler handler) {
						if (event.isSuccess()) {
							PayByNewLandActivity.this.showMessage("设备被客户主动断开！");
						}
						if (event.isFailed()) {
							PayByNewLandActivity.this.showMessage("设备链接异常断开！" + event.getException().getMessage());
						}
					}

					@Override
					public Handler getUIHandler() {
						return null;
					}
				});
		showMessage("驱动版本号：" + deviceController.getSerialNumber());
	}

	// 通过 Handler 在主线程更新界面
	private void showMessage(String message) {
		// Code 1 makes the handler write the text into noticeText, so worker threads can call this
		// safely instead of touching views.
		uiHandler.sendMessage(uiHandler.obtainMessage(1, message));
		System.out.println(message);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pbnla_btn_get_csn) {
			// Reached only in binding mode, since swipe mode replaces this button's listener.
			fetchTerminalCsn();
		}
	}

	private void fetchTerminalCsn() {
		new Thread(new Runnable() {
			public void run() {
				try {
					connectDevice();   //连接设备
					uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));  //界面等待的描述

					DeviceInfo deviceInfo = deviceController.getModuleInfo();  //获取模块信息
					uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));    //界面等待
					terminalNo = deviceInfo.getCSN();   //获取序列号

					// Code 5 dismisses the dialog and opens the binding screen with terminalNo.
					uiHandler.sendMessage(uiHandler.obtainMessage(5, "绑定刷卡器"));    //跳转到绑定页面
				} catch (Exception e) {
					// Code 4 dismisses any dialog and shows the error text.
					uiHandler.sendMessage(uiHandler.obtainMessage(4, "异常操作，请检查您的操作！"));
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void connectDevice() {
		uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接中..."));  //界面显示
		try {
			// The controller's powerOff is called here, and any failure is rethrown unchecked so
			// that the calling worker's catch block reports it.
			deviceController.powerOff();
			uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接成功，请稍候"));

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceController.disconnect();
	}

	/**
	 * Created during construction on the main thread, so its messages are handled there. Codes: 1
	 * notice text, 2 show wait dialog, 3 dismiss, 4 dismiss plus text, 5 go to binding, 6 go to
	 * signature upload.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					noticeText.setText((String) msg.obj);  //显示提示信息
					break;
				case 2:
					// Each code 2 creates a new dialog and keeps only the newest in progressDialog
					// for later dismissal.
					progressDialog = new ProgressDialog(PayByNewLandActivity.this);
					progressDialog.setMessage("请稍后...");           //ui 进行等待框设置
					progressDialog.show();
					break;
				case 3:
					if (progressDialog != null)
						progressDialog.dismiss();                     //进度条消失
					break;
				case 4:
					if (progressDialog != null)
						progressDialog.dismiss();                     //关闭 进度条
					noticeText.setText((String) msg.obj);
					break;

				case 5:
					if (progressDialog != null)
						progressDialog.dismiss();                     //关闭 进度条
					Intent intent = new Intent(PayByNewLandActivity.this, BoundMobilePos.class);
					intent.putExtra("TRMMODNO", terminalNo);       // 将序列号  赋值给 TRMMODNO 中
					// The POS type sent to the binding screen is fixed at "06".
					intent.putExtra("POSTYPE", "06");              // POS 机类型
					PayByNewLandActivity.this.startActivity(intent);
					PayByNewLandActivity.this.finish();
					break;
				case 6:
					//刷卡成功  直接跳转

					Intent it = new Intent(PayByNewLandActivity.this, UploadSignActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("tratyp", PayByNewLandActivity.this.getIntent().getStringExtra("tratyp"));
					bundle.putString("TXAMT", PayByNewLandActivity.this.getIntent().getStringExtra("TXAMT"));
					bundle.putString("trmmodno", StringUtil.valueOf(dataMap.get("trmmodno")));
					bundle.putString("PERIOD", "");
					// ENCBATCH is only set in onRequestOnline, so an IC card gives PAY_TYPE "02"
					// and a magnetic swipe gives "01". dataMap keeps its entries for the life of
					// the activity, except that a magnetic swipe clears the IC entries.
					bundle.putString("PAY_TYPE", dataMap.get("ENCBATCH") == null ? "01" : "02");  // 有 55 域数据时为 02
					bundle.putString("ENCBATCH", StringUtil.valueOf(dataMap.get("ENCBATCH")));
					bundle.putString("PAYPWD", "");
					bundle.putString("cardNo", "");
					bundle.putString("randomNum", StringUtil.valueOf(dataMap.get("randomNum")));
					bundle.putString("encTrackData", StringUtil.valueOf(dataMap.get("encTrackData")));
					bundle.putString("RATE_TYPE", PayByNewLandActivity.this.getIntent().getStringExtra("RATE_TYPE"));
					bundle.putString("DCdata", "");
					bundle.putString("ICnumber", StringUtil.valueOf(dataMap.get("ICNUMBER")));
					it.putExtra("CardPayData", bundle);
					it.putExtra("value", tradeValue);
					PayByNewLandActivity.this.startActivity(it);
					PayByNewLandActivity.this.finish();
					break;
			}
		}
	};

	private void resetState() {

	}


	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}

		// An odd length returns null, because every byte needs two characters.
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		// 十六进制字符串转字节
		for (int i = 0; i < hex.length() / 2; i++) {
			char high = hex.charAt(i * 2);
			char low = hex.charAt(i * 2 + 1);
			byte hbyte = hexCharToNibble(high);
			byte lbyte = hexCharToNibble(low);
			if (hbyte < 0 || lbyte < 0) {
				return null;
			}
			int highBit = hbyte;
			int lowBit = lbyte;
			// The high character is shifted into the upper four bits, so "1A" gives (1 << 4) + 10
			// = 26.
			out[i] = (byte) ((highBit << 4) + lowBit);
		}
		return out;
	}

	public static byte hexCharToNibble(char hex) {
		byte nibble;
		if (hex >= '0' && hex <= '9') {
			nibble = (byte) (hex - '0');
		} else if (hex >= 'a' && hex <= 'f') {
			nibble = (byte) (hex - 'a' + 10);
		} else if (hex >= 'A' && hex <= 'F') {
			nibble = (byte) (hex - 'A' + 10);
		} else {
			// -1 marks a non-hex character; hexToBytes returns null when it sees it.
			nibble = -1;
		}
		return nibble;
	}

	private void saveTrackData(byte[] track) {
		// A track shorter than 24 bytes stores nothing and never posts code 6, so no navigation
		// follows.
		if (track.length >= 24) {
			byte[] trackData = new byte[24];
			for (int i = 0; i < trackData.length; i++) {
				trackData[i] = track[i];
			}
			dataMap.put("encTrackData", "0|24|0|" + Dump.getHexDump(trackData).replace(" ", ""));

			byte[] keyNumber = new byte[8];

			for (int i = 0; i < 8; i++) {
				// Bytes 24 to 31 follow the 24 track bytes; a 32-byte track yields 48 hex
				// characters of track data and 16 of randomNum.
				keyNumber[i] = track[i + 24];
			}
			dataMap.put("randomNum", Dump.getHexDump(keyNumber).replace(" ", ""));
			// Posting code 6 here ends the IC path by moving to the signature upload page.
			uiHandler.sendMessage(uiHandler.obtainMessage(6, "芯片卡刷卡"));
		}
	}

	// IC 卡 emv 交易回调
	private class CardTransferCallback implements TransferListener {
		@Override
		public void onCardSwiped(SwipResult result, BigDecimal amount, int times) {

		}

		@Override
		public void onError(EmvTransController controller, Exception error) {
			System.out.println("emv交易失败");
			uiHandler.sendMessage(uiHandler.obtainMessage(1, "交易失败"));
		}

		@Override
		public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
			System.out.println("交易降级");
			showMessage("交易降级");
			resetState();
		}

		@Override
		public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo)
				throws Exception {
			uiHandler.sendMessage(uiHandler.obtainMessage(1, "卡号：" + transInfo.getCardNo()));

			// The 21 EMV tags the kernel is asked to export; their packed TLV bytes become the
			// chip data sent on as ENCBATCH.
			List<Integer> exTLVs = new java.util.ArrayList<Integer>();
			exTLVs.add(0x9F26);
			exTLVs.add(0x9F27);
			exTLVs.add(0x9F10);
			exTLVs.add(0x9F37);
			exTLVs.add(0x9F36);
			exTLVs.add(0x95);
			exTLVs.add(0x9A);
			exTLVs.add(0x9C);
			exTLVs.add(0x9F02);
			exTLVs.add(0x5F2A);
			exTLVs.add(0x82);
			exTLVs.add(0x9F1A);
			exTLVs.add(0x9F03);
			exTLVs.add(0x9F33);
			exTLVs.add(0x9F34);
			exTLVs.add(0x9F35);
			exTLVs.add(0x9F1E);
			exTLVs.add(0x84);
			exTLVs.add(0x9F09);
			exTLVs.add(0x9F41);
			exTLVs.add(0x9F63);
			TLVPackage tlvPackage = transInfo.setExternalInfoPackage(exTLVs);
			// Setting ENCBATCH here is what makes case 6 report the payment as chip data.
			dataMap.put("ENCBATCH", "" + ISOUtils.hexString(tlvPackage.pack()));
			System.out.println("开启联机交易");
			// "00" is prepended to the card sequence number, so a value of "1" is stored as "001".
			dataMap.put("ICNUMBER", "00" + transInfo.getCardSequenceNumber());   //卡片序列号
			if (transInfo.getTrack_2_eqv_data() != null) {
				saveTrackData(transInfo.getTrack_2_eqv_data());
			} else {
				showMessage(">>>>二磁等效信息:" + (transInfo.getTrack_2_eqv_data() == null ? "无返回" : Dump.getHexDump(transInfo.getTrack_2_eqv_data())));
				System.out.println("二磁等效信息........" + Dump.getHexDump(transInfo.getTrack_2_eqv_data()));
			}

			// 二次授权
			SecondIssuanceRequest secondReq = new SecondIssuanceRequest();
			// The online step is answered inside this callback by requesting second issuance with
			// response code "00".
			secondReq.setAuthorisationResponseCode("00");
			controller.secondIssuance(secondReq);
		}

		@Override
		public void onRequestPinEntry(final EmvTransController emvTransController, EmvTransInfo transInfo)
				throws Exception {
			System.out.println("错误的事件返回，不可能要求密码输入");
			showMessage("错误的事件返回，不可能要求密码输入！");
			// PIN entry, application selection and confirmation are not handled, so each of those
			// callbacks cancels the EMV flow.
			emvTransController.cancelEmv();
		}

		@Override
		public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo transInfo)
				throws Exception {
			System.out.println("错误的事件返回，不可能要求应用选择！");
			showMessage("错误的事件返回，不可能要求应用选择！");
			emvTransController.cancelEmv();
		}

		@Override
		public void onRequestTransferConfirm(final EmvTransController controller, EmvTransInfo transInfo)
				throws Exception {
			showMessage("错误的事件返回，不可能要求交易确认！");
			controller.cancelEmv();
		}

		@Override
		public void onCancelled() {
			showMessage("用户撤销刷卡操作！");
			resetState();
		}

		@Override
		public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception {
			// Only shows the card number; navigation has already been started from onRequestOnline
			// through saveTrackData.
			uiHandler.sendMessage(uiHandler.obtainMessage(1, "卡号：" + arg1.getCardNo()));
		}
	}
}
