/*
 * Drives a Landi mobile card reader through the LandiMPos SDK: the user opens the reader over the
 * audio jack, then either binds it or reads a magnetic-stripe or chip card. Each action starts
 * with getDeviceInfo and chains further SDK callbacks: waitingCard, then getPANPlain and
 * getTrackDataCipher for a stripe, or startPBOC for a chip. The callbacks store card data in
 * instance fields, and goToUploadSign later copies those fields into a Bundle for
 * UploadSignActivity and finishes this screen. onDestroy closes the reader.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.UploadSignActivity;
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
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Calendar;

public class LiandiActivity extends BaseActivity implements OnClickListener {

	private Button initDriverButton, boundMposButton,clipOptButton, emvOptButton;
	private TextView messageText;
	private LandiMPos landiMpos;
	private DeviceInfo deviceInfo;
	
	/**
	 * amount comes from the TXAMT extra as a decimal string; the chip path parses it with new
	 * Double, so it must be numeric there. readerType selects which buttons bindViews shows.
	 */
	private String	amount, readerType; 		//刷卡器类型 
	private String serialNumber;	//SN号 
	private String cardNumber;		//获取的卡号	
	private String expireDate;
	
	private String encTrackData;	//2磁道加密
	private String randomNum;
	private String dcData;
	/**
	 * These fields stay null until a read callback sets them, and they keep earlier values across
	 * repeated reads.
	 */
	private String iccCardData;
	
	private String panSerial;//IC卡序列号
	private String payType;	//磁条 IC

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lian_id_activity);
		// One SDK instance is shared by every action and by onDestroy, which closes the device
		// through it.
		landiMpos = LandiMPos.getInstance(this);
		amount = getIntent().getStringExtra("TXAMT"); 
		
		loadReaderType() ;
		
		bindViews();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				LiandiActivity.this.finish();
			}
		});
	}
	
	private void loadReaderType() {
		readerType = getIntent().getStringExtra("BRUSH_INTENT");
	}

	private void bindViews() {

		initDriverButton = (Button) findViewById(R.id.ld_btn_init_driver);
		clipOptButton = (Button) findViewById(R.id.lia_btn_clip_opt);
		boundMposButton = (Button) findViewById(R.id.lia_btn_bound_mpos);
		emvOptButton = (Button) findViewById(R.id.lia_btn_emv_opt);
		messageText = (TextView) findViewById(R.id.ld_tv_msg);
		
		initDriverButton.setOnClickListener(this);
		boundMposButton.setOnClickListener(this);
		clipOptButton.setOnClickListener(this);
		emvOptButton.setOnClickListener(this);
		
		// When the intent asks to bind a reader, the read-card section is hidden; in every other
		// case only the bind button is hidden.
		if("绑定刷卡器".equals(readerType)){
			findViewById(R.id.lia_ll_opt).setVisibility(View.GONE);
		}else{
			boundMposButton.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ld_btn_init_driver:
			openDevice();
			break;
		case R.id.lia_btn_bound_mpos:
			goToBindMobilePos();
			break;
		case R.id.lia_btn_clip_opt:
			readMagneticCard();
			break;
		case R.id.lia_btn_emv_opt:
			readICCard();
			break;

		default:
			break;
		}

	}

	
	
	/**
	 * Only a MAGNETIC_CARD result continues to the PAN and track reads; an IC or RF card reported
	 * here leaves the screen unchanged.
	 */
	private void readMagneticCard() {
		landiMpos.getDeviceInfo(new GetDeviceInfoListener() {

			@Override
			public void onError(int code, String message) {
				messageText.setText("设备打开错误");

			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mposDeviceInfor) {

				// The reader's serial number is stored first so goToUploadSign can send it as
				// trmmodno.
				serialNumber = mposDeviceInfor.clientSN;
				landiMpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, amount, "请刷卡1", 100, new WaitingCardListener() {
					
					@Override
					public void onWaitingCardSucc(CardType cardType) {
						if (cardType.compareTo(CardType.MAGNETIC_CARD) == 0) {
							landiMpos.getPANPlain(new GetPANListener() {
								
								@Override
								public void onGetPANSucc(String pan) {
									cardNumber = pan;
									landiMpos.getTrackDataCipher(new GetTrackDataCipherListener() {
									
										@Override
										public void onGetTrackDataCipherSucc(String track1Cipher, String track2Cipher, String track3Cipher, String otherData, String random) {

											// The encrypted second track is prefixed with a fixed
											// pipe-separated header before it is stored; only
											// track two is kept.
											encTrackData = "0|24|56|"+track2Cipher;
											
											randomNum = random;
											// PAY_TYPE "01" marks the stripe path, while the chip
											// path sets "02".
											payType = "01";
											goToUploadSign();
										}
									
										@Override
										public void onError(int code, String message) {
											messageText.setText("获取卡片数据失败"+code);
									
										}
									});
									
									
								}
								
								@Override
								public void onError(int code, String message) {
									messageText.setText("获取卡号失败："+code);
								}
							});
						}
						
					}
					@Override
					public void onError(int code, String message) {
						messageText.setText("刷卡错误："+code);
					}
					
					@Override
					public void onDataProgress(int code, String message) {
						// The SDK reports this progress code when a chip-only card is swiped, and
						// the screen says so instead of echoing the SDK message.
						if (52754 == code) {
							messageText.setText("该卡只支持芯片卡交易");
						} else {
							messageText.setText("磁条卡交易提示信息：" + message);
						}
					}
				});
			
			}
		});
	
	}
	/**
	 * Chip reads also accept a swipe event, but only IC_CARD or RF_CARD starts the PBOC process,
	 * so a stripe swipe here does nothing further.
	 */
	private void readICCard() {
		landiMpos.getDeviceInfo(new GetDeviceInfoListener() {

			@Override
			public void onError(int code, String message) {
				messageText.setText("获取设备信息失败");

			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mposDeviceInfor) {

				serialNumber = mposDeviceInfor.clientSN;
				landiMpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "0000", "请刷卡", 60 * 1000, new WaitingCardListener() {

					@Override
					public void onWaitingCardSucc(CardType cardType) {
						messageText.setText("请稍后");
						if (cardType.equals(CardType.IC_CARD) || cardType.equals(CardType.RF_CARD)) {
							StartPBOCParam param = new StartPBOCParam();
							param.setTransactionType((byte) 0x00);// 交易类型
							// The decimal amount is converted to whole cents and left-padded to
							// the 12 digits the PBOC parameter takes, e.g. "12.5" gives 1250 and
							// then "000000001250".
							String amountStr = (String.valueOf((int) Math.round(new Double(amount).doubleValue() * 100)));
							while (amountStr.length() < 12) {
								amountStr = "0" + amountStr;
							}
							param.setAuthorizedAmount(amountStr);
							param.setOtherAmount("000000000000"); // 其他金额固定为0
							Calendar calendar = Calendar.getInstance();
							// Each part gets a leading "0" and keeps only its last two characters,
							// so month 3 becomes "03" and month 11 becomes "011" then "11"; the
							// year keeps its last two digits.
							String yearCal = "0" + calendar.get(Calendar.YEAR);
							String monthCal = "0" + (calendar.get(Calendar.MONTH) + 1);
							String daycal = "0" + calendar.get(Calendar.DATE);
							String hour = "0" + calendar.get(Calendar.HOUR_OF_DAY);
							String minite = "0" + calendar.get(Calendar.MINUTE);
							String second = "0" + calendar.get(Calendar.SECOND);

							// Date is built as yyMMdd and time as HHmmss from the same Calendar
							// reading.
							String trandate = yearCal.substring(yearCal.length() - 2, yearCal.length()) + monthCal.substring(monthCal.length() - 2, monthCal.length()) + daycal.substring(daycal.length() - 2, daycal.length());
							String trantime = hour.substring(hour.length() - 2, hour.length()) + minite.substring(minite.length() - 2, minite.length()) + second.substring(second.length() - 2, second.length());
							param.setDate(trandate);
							param.setTime(trantime);
							param.setForbidContactCard(false);// 禁止接触卡交易，false表示不禁止
							// Forcing online tells the reader the transaction must go to the host
							// rather than be approved offline.
							param.setForceOnline(true);
							param.setForbidMagicCard(false); // 禁止磁条卡交易
							param.setForbidContactlessCard(false); // 禁止非接触
							System.out.println("pboc.............." + param.toString());
							landiMpos.startPBOC(param, new EMVProcessListener() {

								@Override
								public void onError(int code, String message) {
									messageText.setText("获取卡片信息失败" + code);
								}

								@Override
								public void onEMVProcessSucc(MPosEMVProcessResult result) {
									
									// This callback only fills fields; the upload screen is opened
									// from onPBOCStartSuccess, so these values reach the Bundle
									// only if they are set before that call.
									encTrackData = "0|24|56|"+result.getTrack2();
									
									randomNum = result.getRandom();
									panSerial = result.getPanSerial();
									expireDate = result.getExpireData();
									payType = "02";
								}
							}, new PBOCStartListener() {

								@Override
								public void onError(int code, String message) {
									messageText.setText("交易失败：" + code);
								}

								@Override
								public void onPBOCStartSuccess(StartPBOCResult result) {
									// The IC card data bytes become an uppercase hex string and
									// are sent as ENCBATCH.
									iccCardData = bytesToHex(result.getICCardData());
									goToUploadSign();
									messageText.setText("交易成功，请稍后...");
								}

							});

						}

					}

					@Override
					public void onError(int code, String message) {
						messageText.setText("刷卡错误：" + code);

					}

					@Override
					public void onDataProgress(int code, String message) {
						messageText.setText("芯片卡交易提示信息：" + message);

					}
				});
				
			}
		});
		
	}

	/**
	 * Binding needs only the serial number, which BoundMobilePos receives as TRMMODNO with reader
	 * type "07"; this screen then closes.
	 */
	private void goToBindMobilePos() {
		landiMpos.getDeviceInfo(new GetDeviceInfoListener() {
			
			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mposDeviceInfor) {
				Intent itent = new Intent(LiandiActivity.this, BoundMobilePos.class);
				itent.putExtra("TRMMODNO", mposDeviceInfor.clientSN);
				itent.putExtra("POSTYPE", "07");
				startActivity(itent);
				finish();
			}
			
			@Override
			public void onError(int code, String message) {
				Toast.makeText(LiandiActivity.this, "获取设备信息失败", Toast.LENGTH_SHORT).show();
				messageText.setText("获取设备信息失败");
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// The close callback is empty, so the activity is destroyed without waiting for the close
		// result.
		landiMpos.closeDevice(new CloseDeviceListener() {
			
			@Override
			public void closeSucc() {
				
			}
		});
		super.onDestroy();
	}

	/**
	 * A fresh DeviceInfo with the audio-jack channel is built on each click, and the progress
	 * dialog is cancelled in both the success and the failure callback.
	 */
	private void openDevice() {
		deviceInfo = new DeviceInfo();
		deviceInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
		progressDialog.show();

		landiMpos.openDevice(CommunicationMode.MODE_DUPLEX, deviceInfo, new OpenDeviceListener() {

			public void openSucc() {

				messageText.setText("打开设备成功,请选择操作");
				progressDialog.cancel();
			}

			public void openFail() {

				messageText.setText("打开设备失败\n请确认设备是否正确插入");
				progressDialog.cancel();
			}
		});
	}

	/**
	 * Every value comes from the shared fields or from this activity's own intent, so fields the
	 * current path never set go out as null; PAYPWD is always empty.
	 */
	private void goToUploadSign() {
		Intent intent = new Intent(this, UploadSignActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tratyp", "07");	
		bundle.putString("TXAMT", amount);//金额
		bundle.putString("trmmodno", serialNumber);//序列号
		bundle.putString("PERIOD", expireDate);	
		bundle.putString("PAY_TYPE", payType);

		bundle.putString("ENCBATCH", iccCardData);//IC

		bundle.putString("PAYPWD", "");//磁条卡密码
		bundle.putString("DCdata", dcData);
		bundle.putString("RATE_TYPE",getIntent().getStringExtra("RATE_TYPE"));
		
		bundle.putString("cardNo", cardNumber);
		bundle.putString("ICnumber", panSerial);
		bundle.putString("randomNum", randomNum);
		bundle.putString("encTrackData", encTrackData);


		// The card data travels as one nested Bundle under CardPayData, while the value extra is
		// passed through unchanged.
		intent.putExtra("CardPayData", bundle);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}
	
	
	
	
	  /**
	   * A null or empty array returns "" instead of failing; anything else is converted in full.
	   */
	  public static String bytesToHex(byte[] bytes)
	  {
	    if ((bytes == null) || (bytes.length == 0)) {
	      return "";
	    }
	    return bytesToHex(bytes, 0, bytes.length);
	  }
	  
	  /**
	   * Converts elementNum bytes starting at startIndex; the range is not checked, so an index
	   * past the end of the array throws.
	   */
	  public static String bytesToHex(byte[] bytes, int startIndex, int elementNum)
	  {
	    if ((bytes == null) || (bytes.length == 0)) {
	      return "";
	    }
	    StringBuilder result = new StringBuilder();
	    for (int i = 0; i < elementNum; i++) {
	      result.append(byteToHex(bytes[(startIndex + i)]));
	    }
	    return result.toString();
	  }
	  
	  public static final String byteToHex(byte b)
	  {
	    // Masking with 0xFF keeps negative bytes positive, so -1 becomes "FF", and a single digit
	    // is zero-padded, so 10 becomes "0A".
	    String s = Integer.toHexString(b & 0xFF).toUpperCase();
	    if (s.length() == 1) {
	      s = "0" + s;
	    }
	    return s;
	  }

}
