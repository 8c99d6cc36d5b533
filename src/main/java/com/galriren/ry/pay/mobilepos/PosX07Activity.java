/*
 * Drives a Bluetooth card reader through one payment step: it searches for devices, connects to
 * the one the user taps, reads the reader's serial number, then either hands off to reader binding
 * or waits for a card and collects encrypted card data. IC and contactless cards go through an
 * EMV/PBOC run, and magnetic cards go through a plain PAN and track-cipher read. Each result lands
 * in the EmvCardInfo held inside the incoming OrderBean. The order type string then picks which
 * follow-up screen receives the data. Leaving the screen closes the device connection.
 */
package com.galriren.ry.pay.mobilepos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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
import com.galriren.ry.pay.util.ConvertUtil;
import com.galriren.ry.pay.util.StringUtil;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PosX07Activity extends BaseActivity implements OnClickListener, DeviceSearchListener {
	private TextView titleView;
	private TextView hintView;
	private Button searchButton;
	private Button stopButton;
	private ListView deviceListView;
	private LandiMPos landiMPos;
	private ArrayAdapter<String> deviceAdapter;
	/**
	 * Devices found by the search, kept in the same order as the adapter's rows so a tapped list
	 * position indexes straight into this list.
	 */
	private List<DeviceInfo> foundDevices;
	/**
	 * Same object that orderInfo carries, so every setter called on it is included when orderInfo
	 * is later put into an Intent.
	 */
	private EmvCardInfo payInfo;
	private OrderBean orderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		// The reader instance is taken from the application context rather than the activity.
		this.landiMPos = LandiMPos.getInstance(this.getApplicationContext());
		initData();
	}

	/**
	 * Requires an OrderBean under the "orderInfo" extra; without it the first call on orderInfo
	 * throws. When the order has no card info yet, a new one is created and attached so payInfo
	 * and orderInfo stay linked.
	 */
	private void initData() {
		this.orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if (this.orderInfo.getEmvCardInfo() != null) {
			this.payInfo = this.orderInfo.getEmvCardInfo();
		} else {
			this.payInfo = new EmvCardInfo();
			this.orderInfo.setEmvCardInfo(payInfo);
		}
		deviceAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		foundDevices = new ArrayList<DeviceInfo>();
		initViews();
	}

	private void initViews() {
		//标题栏
		findViewById(R.id.back).setOnClickListener(this);
		this.titleView = (TextView) findViewById(R.id.blue_tooth_title);
		this.hintView = (TextView) findViewById(R.id.hint_message);
		this.searchButton = (Button) findViewById(R.id.search_device);
		this.searchButton.setOnClickListener(this);
		this.stopButton = (Button) findViewById(R.id.stop_search);
		this.stopButton.setOnClickListener(this);
		this.deviceListView = (ListView) findViewById(R.id.device_lv);
		this.deviceListView.setAdapter(deviceAdapter);
		this.deviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hintView.setText("设备连接中，请稍后...");
				final DeviceInfo deviceInfo = foundDevices.get(position);
				landiMPos.openDevice(CommunicationMode.MODE_MASTERSLAVE, deviceInfo, new OpenDeviceListener() {
					@Override
					public void openSucc() {
						hintView.setText("连接成功");
						landiMPos.getDeviceInfo(new GetDeviceInfoListener() {
							@Override
							public void onError(int code, String msg) {
								hintView.setText("获取设备信息错误：" + msg);
							}

							@Override
							public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
								// The reader's clientSN is stored as the terminal number and is
								// used by both the binding and the payment paths.
								payInfo.setTrmmodno(deviceInfo.clientSN);
								// Binding needs only the serial number, so no card is requested
								// for that order type.
								if("绑定刷卡器".equals(orderInfo.getOrderType())){
									goBoundMobilePos();
								}else{
									landiMPos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "000000000010", "请刷卡1", 100, new WaitingCardListener() {

										@Override
										public void onError(int error, String errormsg) {
											hintView.setText("刷卡错误：" + error);
										}

										@Override
										public void onDataProgress(int currProgress, String msg) {
											hintView.setText("请刷卡或插卡");
										}

										@Override
										public void onWaitingCardSucc(CardType cardType) {
											// IC and contactless cards share the EMV path. Only an
											// exact magnetic type reaches the second branch, so
											// any other card type is silently ignored.
											if (cardType.equals(CardType.IC_CARD) || cardType.equals(CardType.RF_CARD)) {
												// 做二磁道和IC卡交易
												StartPBOCParam param = new StartPBOCParam();// 初始化交易参数

												// The order amount is stored as a decimal string in
												// yuan and must parse as a double.
												double amountSum = new Double(orderInfo.getAmountSum());
												// 四舍五入到分，避免浮点误差少算一分
												String amount = String.valueOf((int) Math.round(amountSum * 100));

												// 金额补足12位
												while (amount.length() < 12) {
													amount = "0" + amount;
												}

												param.setTransactionType((byte) 0x00);// 交易类型
												param.setAuthorizedAmount(amount);// 授权金额
												param.setOtherAmount("000000000000");// 其他金额
												Calendar cal = Calendar.getInstance();

												// 日期补位
												String year = "0" + cal.get(Calendar.YEAR);
												String mon = "0" + (cal.get(Calendar.MONTH) + 1);
												String day = "0" + cal.get(Calendar.DAY_OF_MONTH);
												String hour = "0" + cal.get(Calendar.HOUR_OF_DAY);
												String min = "0" + cal.get(Calendar.MINUTE);
												String second = "0" + cal.get(Calendar.SECOND);
												String date = year.substring(year.length() - 2, year.length()) + mon.substring(mon.length() - 2, mon.length())
														+ day.substring(day.length() - 2, day.length());
												String time = hour.substring(hour.length() - 2, hour.length()) + min.substring(min.length() - 2, min.length())
														+ second.substring(second.length() - 2, second.length());

												param.setDate(date);// 日期
												param.setTime(time);// 时间
												param.setForbidContactCard(false);// 是否禁止读取IC卡
												param.setForceOnline(true);// 是否强制联机
												param.setForbidMagicCard(false);// 是否禁止磁条卡fallback
												param.setForbidContactlessCard(false);// 是否禁止非接触式卡

												landiMPos.startPBOC(param, new EMVProcessListener() {

													@Override
													public void onError(int error, String errorMsg) {
														hintView.setText("读取二磁道失败:"+error);
													}

													@Override
													public void onEMVProcessSucc(MPosEMVProcessResult arg0) {
														// Get encrypted track II
														// data
														payInfo.setTrack("0|24|0|" + arg0.getTrack2());
														// The random value comes back with the track cipher
														// and is forwarded with it as randomNum/ENCBATCH
														// companion data.
														payInfo.setEncTrackRandom(arg0.getRandom());
														payInfo.setIcNumber(arg0.getPanSerial());
														// "02" marks data read from a chip or contactless
														// card; the magnetic path uses "01".
														payInfo.setMediaType("02");
													}

												}, new PBOCStartListener() {
													@Override
													public void onPBOCStartSuccess(StartPBOCResult rs) {
														hintView.setText("交易成功");
														// The IC card data is hex-encoded, and its first two
														// hex characters (one byte) are dropped before it is
														// stored as the encrypted batch.
														String DCData = ConvertUtil.toHexString(rs.getICCardData());
														payInfo.setEncBatch(DCData.substring(2, DCData.length()));
														dispatchByTradeType();
													}

													@Override
													public void onError(int errorCode, String error) {
														hintView.setText("交易失败:"+error);
													}
												});

											} else if (cardType.compareTo(CardType.MAGNETIC_CARD) == 0) {
												landiMPos.getPANPlain(new GetPANListener() {
													@Override
													public void onError(int error, String msg) {
														hintView.setText("获取卡号失败：" + msg);
													}

													@Override
													public void onGetPANSucc(String cardNo) {
														hintView.setText("卡号：" + cardNo);
														payInfo.setCardNo(cardNo);

														landiMPos.getTrackDataCipher(new GetTrackDataCipherListener() {
															@Override
															public void onError(int error, String msg) {
																hintView.setText("获取卡片磁道数据失败：" + msg);
															}

															@Override
															public void onGetTrackDataCipherSucc(String trackII, String encryptedTrackII, String encryptedTrackIII, String sn,
																	String randomNumber) {
																// Track III ciphertext is passed through
																// StringUtil.format before being appended to the
																// track II ciphertext under the same prefix the IC
																// path uses.
																payInfo.setTrack("0|24|0|" + encryptedTrackII + StringUtil.format(encryptedTrackIII));
																payInfo.setEncTrackRandom(randomNumber);
																payInfo.setMediaType("01");
																dispatchByTradeType();
															}

														});
													}
												});
											}
										}

									});
								}
							}

						});

					}

					@Override
					public void openFail() {
						hintView.setText("连接失败");
					}

				});
			}
		});
		this.titleView.setText(this.orderInfo.getOrderType());
	}

	/**
	 * The back button finishes the screen, and the search and stop buttons start and stop device
	 * discovery, whose results arrive in discoverOneDevice.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search_device:
			// Results are appended without clearing earlier ones, so searching again can list the
			// same device twice.
			landiMPos.startSearchDev(this, false, true, 60 * 1000);
			break;
		case R.id.stop_search:
			landiMPos.stopSearchDev();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the binding screen only when a terminal number was read; an empty or null value shows
	 * a toast and keeps this screen open.
	 */
	private void goBoundMobilePos(){
		if(payInfo.getTrmmodno() != null && !"".equals(payInfo.getTrmmodno())){
			Intent intent = new Intent(PosX07Activity.this, BoundMobilePos.class);
			intent.putExtra("TRMMODNO", payInfo.getTrmmodno().trim());
			intent.putExtra("POSTYPE", "X07");
			startActivity(intent);
			finish();
		}else{
			Toast.makeText(PosX07Activity.this, "获取终端号失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 根据交易类型分发
	 */
	private void dispatchByTradeType(){
		// Order types other than these four do nothing here, so the screen stays on its last hint
		// message.
		if("账户充值".equals(orderInfo.getOrderType())){
			goAccountRecharge();
		}else if ("账户余额查询".equals(orderInfo.getOrderType())){
			goBalanceQuery();
		}else if ("转账汇款".equals(orderInfo.getOrderType())){
			goTransferPayment();
		}else if ("信用卡还款".equals(orderInfo.getOrderType())){
			goCreditCardRepayment();
		}
	}
	
	/**
	 * 账户充值
	 */
	private void goAccountRecharge(){
		Bundle b = new Bundle();
		b.putString("tratyp", "X07");
		b.putString("TXAMT", orderInfo.getAmountSum());
		b.putString("trmmodno", payInfo.getTrmmodno());
		b.putString("PERIOD", payInfo.getPeriod());
		b.putString("PAY_TYPE", payInfo.getMediaType());
		b.putString("ENCBATCH", payInfo.getEncBatch());
		b.putString("PAYPWD", "");
		b.putString("cardNo", "");
		b.putString("randomNum", payInfo.getEncTrackRandom());
		b.putString("encTrackData", payInfo.getTrack());
		// RATE_TYPE and value are forwarded unchanged from the Intent that opened this screen.
		b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
		b.putString("DCdata", "");
		b.putString("ICnumber", payInfo.getIcNumber());
		Intent intent = new Intent(PosX07Activity.this, UploadSignActivity.class);
		intent.putExtra("CardPayData", b);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}
	
	/**
	 * 账户余额查询
	 */
	private void goBalanceQuery(){
		Intent intent = new Intent(PosX07Activity.this, BalanceQueryActivity.class);
		// The transaction type must be set before putExtra, because the OrderBean is captured into
		// the Intent at that call.
		payInfo.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}

	/**
	 * 转账汇款
	 */
	private void goTransferPayment(){
		// Refuses to continue without track data. On the IC path the track is filled by a separate
		// EMV callback from the one that calls dispatch.
		if (payInfo.getTrack() == null || "".equals(payInfo.getTrack())) {
			Toast.makeText(PosX07Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(PosX07Activity.this, SignUploadActivity.class);
		payInfo.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 信用卡还款
	 */
	private void goCreditCardRepayment(){
		if (payInfo.getTrack() == null || "".equals(payInfo.getTrack())) {
			Toast.makeText(PosX07Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(PosX07Activity.this, SignUploadActivity.class);
		payInfo.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		// Closing on pause drops the connection whenever the screen leaves the foreground, so
		// returning to it requires tapping a device again.
		super.onPause();
		landiMPos.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				hintView.setText("设备断开");
			}
		});
	}

	@Override
	public void discoverComplete() {

	}

	@Override
	public void discoverOneDevice(DeviceInfo dInfo) {
		// The adapter row and the DeviceInfo are appended together so their positions stay aligned
		// for onItemClick.
		deviceAdapter.add(dInfo.getName() + "\n" + "点击链接");
		foundDevices.add(dInfo);
	}
}
