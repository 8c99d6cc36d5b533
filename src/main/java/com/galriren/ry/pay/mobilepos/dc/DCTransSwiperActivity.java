/*
 * Scans for Bluetooth card readers through the shared DCSwiper SDK instance, lets the user tap one
 * to connect, and then either opens the binding screen or runs a card payment. After a connect,
 * SDK callbacks drive the flow: device info arrives, the KSN is checked, the working key is
 * imported and a swipe starts. Card data and then the PIN block are merged into cardDataStore, and
 * submitCardPayment builds the payment data from that store. SDK connection results reach the
 * views through messageHandler. The scanning flag keeps the scan button label and progress bar in
 * step with the SDK scan.
 */
package com.galriren.ry.pay.mobilepos.dc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BleDeviceAdapter;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.util.KsnUtils;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.DCSwiper;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.zaldalia.p27.lib.inter.IDCSwiper;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DcConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DCTransSwiperActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	
	/**
	 * onCreate checks only whether an extra with this key is present, not its value, to switch
	 * into bind mode.
	 */
	public  static String BIND_SWIPER_EXTRA = "绑定刷卡器";


	protected static final String[] supportedModels = new String[]{"V27","P27"};
	private Button backButton;
	private Button scanButton;
	private TextView titleView;
	private ProgressBar scanProgress;
	private RelativeLayout progressLayout;
	private TextView progressMessage;
	private EditText statusView;
	private TextView deviceNameView;
	private ListView deviceListView;
	private BleDeviceAdapter deviceAdapter;
	/**
	 * Backs deviceAdapter directly, so each change is followed by notifyDataSetChanged;
	 * onItemClick reads it by list position.
	 */
	private List<DcBleDevice> discoveredDevices = new ArrayList<DcBleDevice>();
	
	/**
	 * Set when a list row is tapped, before connecting; its name is shown on connect success and
	 * its address is returned by the back button.
	 */
	private DcBleDevice selectedDevice;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * True while a scan runs; the scan button, onResume, onStop and onDeviceScanStopped flip it so
	 * the button text and progress bar match.
	 */
	private boolean scanning;
	/**
	 * Stops onResume from opening the Bluetooth prompt again on every resume; onStop and a device
	 * disconnect clear it.
	 */
	private boolean btPromptShown;
	private IDCSwiper swiper = null;
	private SwiperEventListener swiperListener;
	private String deviceMac = "";
	private boolean bindMode = false;
	private EditText serverIpEdit; //服务器IP地址
	private Button serverIpSureButton; //服务器IP确认按钮
	
	/**
	 * Created only in trade mode after the KSN check passes; while it is null, card and PIN
	 * callbacks neither store data nor submit a payment.
	 */
	private SwiperCardDataStore cardDataStore ; //用来存储卡片读取到的信息
	
	/**
	 * Passed both to startSwiper and to getPinBlock.
	 */
	private final int timeoutSeconds = 60; //获取PinBlock和刷卡操作的超时时间
	
	//声明发送消息类型
	private static int CONNECTION_DEVICE_OK=1001;
	private static int CONNECTION_DEVICE_FAIL=1002;
	private static int CONNECTION_DEVICE_DISCONNECT=1004;
	
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				setProgressVisible(false);
				// selectedDevice is assigned in onItemClick before connectDevice, so it is set by
				// the time a connect succeeds.
				deviceNameView.setText(selectedDevice.getDeviceName());
				Toast.makeText(getBaseContext(), R.string.toast_connect_success, Toast.LENGTH_LONG).show();
				break;
			case 1002:
				setProgressVisible(false);
				Toast.makeText(getBaseContext(), R.string.toast_connect_fail, Toast.LENGTH_LONG).show();
				break;
			case 1003:
				Toast.makeText(getBaseContext(), R.string.toast_no_connected, Toast.LENGTH_LONG).show();
				break;
			case 1004:
				// Clearing the flag lets the next onResume prompt again if Bluetooth is off.
				btPromptShown = false;
				deviceNameView.setText("  ");
				Toast.makeText(getBaseContext(), R.string.toast_device_disconnect, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dc_trans_swiper_activity);
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra(BIND_SWIPER_EXTRA)){
			this.bindMode = true;
		}
		
		// A missing "devmac" extra becomes an empty string.
		this.deviceMac = intent.getStringExtra("devmac");
		if(this.deviceMac == null ){
			this.deviceMac = "";
		}
		Log.i("DCTransSwiperActivity", "onCreate m_deviceAddress＝" + this.deviceMac);
		
		this.statusView = (EditText)findViewById(R.id.statusEditText);
		this.swiperListener = new SwiperEventListener(); 
		this.swiper = DCSwiper.getInstance(this.getApplication());
		DCCharUtils.showLogD("DCTransSwiperActivity", swiper.isConnected()+"");
		// Registers this activity's listener so every SDK callback arrives in SwiperEventListener.
		this.swiper.setM_swiperControllerListener(this.swiperListener);
		if(this.swiper != null){
			this.statusView.setText("SDK initialized");
		}else{
			this.statusView.setText("SDK initialize failed");
		}
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DCCharUtils.showLog("DCTransSwiperActivity", "onResume...");
		
		// The SDK instance is application-wide, so each resume fetches it again and re-registers
		// this activity's listener.
		this.swiper = DCSwiper.getInstance(this.getApplication());
		this.swiper.setM_swiperControllerListener(swiperListener);
		
		// bluetoothAdapter comes from initViews; it is null when the phone has no Bluetooth
		// adapter.
		if (bluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), "没有找到蓝牙设备", Toast.LENGTH_LONG).show();
			deviceNameView.setText("没有找到蓝牙设备");
		} else if (bluetoothAdapter.isEnabled()) {
			setProgressVisible(false);
			deviceNameView.setText("  ");
			if (!scanning) {
				scanning = true;
				scanButton.setText(R.string.blue_stop_scan);
				if (!scanProgress.isShown()) {
					scanProgress.setVisibility(View.VISIBLE);
				}
				// Scanning starts on its own when Bluetooth is on; onDeviceScanStopped resets the
				// flag and UI when the SDK ends the scan.
				swiper.startScan(null, 12L);
			}
		} else if (!btPromptShown) {
			btPromptShown = true;
			DCCharUtils.showLogD("DCTransSwiperActivity", "请先打开蓝牙...");
			Toast.makeText(getApplicationContext(), "请先打开蓝牙", Toast.LENGTH_SHORT).show();
			// Asks Android to make the phone discoverable for 300 seconds; this request also turns
			// Bluetooth on if the user accepts.
			Intent intent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("DCTransSwiperActivity", "onPause called.");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("DCTransSwiperActivity", "onStop called.");
		btPromptShown = false;
		// Stops any running scan when the screen leaves view; onResume starts a new one on return.
		if (scanning) {
			scanning = false;
			scanButton.setText(R.string.blue_scan);
			if (scanProgress.isShown()) {
				scanProgress.setVisibility(View.GONE);
			}
			swiper.stopScan();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the reader connection and the scan before dropping the SDK reference.
		swiper.disconnectDevice();
		swiper.stopScan();
		Log.i("DCTransSwiperActivity", "onDestroy called.");
		this.swiper = null;
	}

	@Override
	public void onClick(View v) {
		// While the connecting overlay is shown, clicks are ignored, so no scan toggle or exit can
		// happen during a connect.
		if (progressLayout.isShown()) {
			return;
		}
		switch (v.getId()) {
		// The scan button toggles: start clears the old list first, stop resets the label and
		// progress bar.
		case R.id.next:
			if (!scanning) {
				discoveredDevices.clear();
				deviceAdapter.notifyDataSetChanged();
				
				scanning = true;
				scanButton.setText(R.string.blue_stop_scan);
				if (!scanProgress.isShown()) {
					scanProgress.setVisibility(View.VISIBLE);
				}
				swiper.startScan(null, 12L);
			} else {
				scanning = false;
				scanButton.setText(R.string.blue_scan);
				if (scanProgress.isShown()) {
					scanProgress.setVisibility(View.GONE);
				}
				swiper.stopScan();
			}
			break;
		case R.id.last:
			// The back button returns the selected reader's address as "devmac", or an empty
			// string if none was chosen.
			Intent intent = new Intent();
			if(this.selectedDevice != null){
				intent.putExtra("devmac", this.selectedDevice.getAddress());
			}else{
				intent.putExtra("devmac", new String(""));
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same overlay guard as onClick, so a second tap cannot start a second connect.
		if (progressLayout.isShown()) {
			return;
		}
		setProgressVisible(true);
		// The row position indexes discoveredDevices because the adapter is built on that same
		// list.
		selectedDevice = discoveredDevices.get(position);
		// The result comes back asynchronously through onDeviceConnected or
		// onDeviceConnectedFailed, which hide the overlay.
		this.swiper.connectDevice(selectedDevice.getAddress(), 20L);
	}
	
	/**
	 * Replaces all but the last visible characters with '*', e.g. mask("6222021234", 4) gives
	 * "******1234" and visible 0 masks everything; null stays null.
	 */
	private static String mask(String value, int visible) {
		if (value == null) {
			return null;
		}
		// Clamps visible to 0..length, so a negative count masks all characters and an oversized
		// count keeps the whole string.
		int keep = Math.min(Math.max(visible, 0), value.length());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length() - keep; i++) {
			sb.append('*');
		}
		sb.append(value.substring(value.length() - keep));
		return sb.toString();
	}
	
	/**
	 * The overlay doubles as a lock: onClick and onItemClick test isShown() on it.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			if (!progressLayout.isShown()) {
				progressLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (progressLayout.isShown()) {
				progressLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void initViews() {
		// Must run after setContentView; onResume relies on this adapter and on the views found
		// here.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		this.backButton = (Button) findViewById(R.id.last);
		this.scanButton = (Button) findViewById(R.id.next);
		titleView = (TextView) findViewById(R.id.title);
		scanProgress = (ProgressBar) findViewById(R.id.scan_progress);
		progressLayout = (RelativeLayout) findViewById(R.id.main_pro_linear);
		progressMessage = (TextView) findViewById(R.id.pro_mess);
		deviceListView = (ListView) findViewById(R.id.devicemanager_listv);
		this.serverIpEdit = (EditText) findViewById(R.id.devicemanager_IP);
		this.serverIpSureButton = (Button) findViewById(R.id.devicemanager_IP_sure_btn);
		
		backButton.setVisibility(View.VISIBLE);
		scanButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.app_name);
		scanProgress.setVisibility(View.GONE);
		backButton.setText(R.string.app_back);
		scanButton.setText(R.string.blue_scan);
		progressLayout.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		
		progressMessage.setText(R.string.toast_pro_connecting);
		
		this.deviceNameView = (TextView) findViewById(R.id.devicemanager_name);
		this.deviceNameView.setOnClickListener(this);
		
		// The adapter shares the discoveredDevices list object rather than holding its own copy.
		deviceAdapter = new BleDeviceAdapter(discoveredDevices,
				this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(this);
		
		// The IP field is prefilled with the SDK constant SERVER_IP.
		this.serverIpEdit.setText(DcConstant.SERVER_IP);
		this.serverIpSureButton.setOnClickListener(this);
	}
	
	/**
	 * Only sends the request; the answer arrives later in onReturnDeviceInfo, and the return value
	 * is always true.
	 */
	public boolean requestDeviceInfo(){
		swiper.getDeviceInfo();
		return true;
	}
	
	/**
	 * 绑定刷卡器
	 */
	public boolean launchBoundPos(boolean isBindMode,  Map<String,String> cardInfoMap){
		// Returns false without doing anything unless isBindMode; otherwise it passes the reader's
		// KSN as TRMMODNO with POSTYPE "P84" and closes this screen.
		boolean isSuccess = false;
		if(isBindMode){
			String ksn = cardInfoMap.get("KSN").toString();
			Intent intent = new Intent(DCTransSwiperActivity.this,BoundMobilePos.class);
			intent.putExtra("TRMMODNO", ksn);
			intent.putExtra("POSTYPE","P84");
			startActivity(intent);
			finish();
			isSuccess = true;
		}
		return isSuccess;
	}
	
	//提交交易数据
	private void submitCardPayment(){
		// Needs an "orderInfo" extra and a non-null cardDataStore; without either it returns
		// silently.
		Intent intent = this.getIntent();
		if(intent == null || !intent.hasExtra("orderInfo")){
			return ;
		}
		OrderBean order = (OrderBean)intent.getSerializableExtra("orderInfo");
		if( order == null || this.cardDataStore == null){
			return;
		}
		// Works on a snapshot, so later writes to the store do not change the data being
		// submitted.
		Map<String,String> cardData =  this.cardDataStore.copyAll();
		
		 Bundle bl ;
		 String str_mediaType = null;
		 String str_mediaType_ICCARDFLAG = cardData.get("ICCARDFLAG"); //刷卡类型
		 
		 // Maps ICCARDFLAG "00" to media type "01" and "01" or "02" to "02"; any other value
		 // leaves it null, and nothing is built or sent.
		 if("02".equals(str_mediaType_ICCARDFLAG)){  //IC卡
			 str_mediaType = "02";
		 }else if("01".equals(str_mediaType_ICCARDFLAG)){
			 str_mediaType = "02";
		 }else if("00".equals(str_mediaType_ICCARDFLAG)){
			 str_mediaType = "01";
		 }

		 if(str_mediaType != null){
		         EmvCardInfo cardInfo = new EmvCardInfo();
		         cardInfo.setTratyp("P84");
		         //刷卡卡号 CardNumber
		         cardInfo.setCardNo(cardData.get("CARDNUMBER"));
		         
		     	cardInfo.setDcData("");
		     	
		     	cardInfo.setFinalData("");
		     	
		     	cardInfo.setAmount("");
		     	
		     	//卡序列号为两位时左补零
		     	String str_CRDSQN = cardData.get("CRDSQN");
		     	if(str_CRDSQN == null){
		     		str_CRDSQN = "";
		     	}
		     	// A two-digit sequence number gets a leading zero, e.g. "01" becomes "001"; other
		     	// lengths pass through unchanged.
		     	if(str_CRDSQN.length() == 2){
		     		 str_CRDSQN = "0" + str_CRDSQN ;
		     	}
		     	cardInfo.setIcNumber(str_CRDSQN);
		     	
		     	//ICCARDFLAG , 刷卡方式 00 磁条卡  01ic卡
		     	cardInfo.setMediaType(str_mediaType);
		     	
		     	cardInfo.setPayPwd(cardData.get("KEY_PINBLOCK"));
		     	cardInfo.setPeriod(""); 
		     	cardInfo.setPinkey("");
		     	cardInfo.setPinRandom("");
		     	
		     	//TRACK - 磁道数据信息
		     	String tempTrack3 = cardData.get("TRACK3");
		     	// A missing TRACK3 becomes empty, so the track string is "0|24|0|" followed by
		     	// TRACK2 alone.
		     	tempTrack3 = tempTrack3==null?"":tempTrack3;
		     	cardInfo.setTrack("0|24|0|" +  cardData.get("TRACK2") + tempTrack3);

		     	//ENCBATCH - 刷卡返回的ic卡数据
		     	cardInfo.setEncBatch(cardData.get("ICDATA"));
		     	
		     	cardInfo.setEncTrackRandom(cardData.get("RANDOM"));
		     	//trmmodno - 刷卡器KSN
		     	cardInfo.setTrmmodno(cardData.get("KSN"));

		     	// The order object also carries cardInfo, while the next activity reads the same
		     	// values from the "CardPayData" bundle.
		     	order.setEmvCardInfo(cardInfo);
		     	Intent intent_trad = new Intent() ;
		     	 bl = new Bundle();    
		         bl.putString("tratyp",cardInfo.getTratyp());
		         bl.putString("TXAMT", order.getAmountSum()) ;
		         bl.putString("trmmodno", cardInfo.getTrmmodno()) ;
		         bl.putString("PERIOD", "") ;
		         bl.putString("PAY_TYPE", cardInfo.getMediaType());
		         bl.putString("ENCBATCH",cardInfo.getEncBatch()) ;
		         bl.putString("PAYPWD", cardInfo.getPayPwd()) ;
		         bl.putString("cardNo","");
		         bl.putString("randomNum",cardInfo.getEncTrackRandom()) ;
		         bl.putString("encTrackData", cardInfo.getTrack()) ;
		         bl.putString("RATE_TYPE",order.getRemark()) ;
		         bl.putString("DCdata", "");
		         bl.putString("ICnumber", cardInfo.getIcNumber()) ;
		         intent_trad.putExtra("CardPayData", bl);
		         
		         // Only an order type equal to "账户充值" forwards the bundle, plus the incoming
		         // "value" extra, to UploadSignActivity and closes this screen; for other types
		         // the method ends here.
		         if("账户充值".equals(order.getOrderType())){
		             //跳转电子签名界面
		             intent_trad.setClass(DCTransSwiperActivity.this, UploadSignActivity.class);
		             intent_trad.putExtra("value", getIntent().getStringExtra("value")); 
		             startActivity(intent_trad);
		             finish();
		           }
	     	
	     }

	}

	/**
	 * Receives every SDK callback and reaches the activity's fields through the enclosing
	 * instance; connection results go through messageHandler, while the other callbacks update
	 * views directly.
	 */
	class SwiperEventListener implements DCSwiperControllerListener {
		@Override
		public void onDeviceScanning() {
			Log.d("DCTransSwiperActivity", "onDeviceScanning....");
		}

		@Override
		public void onDeviceScanStopped() {
			Log.d("DCTransSwiperActivity", "onDeviceScanStopped....");
			scanning = false;
			scanButton.setText(R.string.blue_scan);
			if (scanProgress.isShown()) {
				scanProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> devices) {
			Log.d("DCTransSwiperActivity", "onDeviceListRefresh....");
			// Each refresh replaces the whole list with the SDK's current set instead of
			// appending.
			discoveredDevices.clear();
			Iterator<DcBleDevice> bleDeviceIterator = devices.iterator();
			while(bleDeviceIterator.hasNext()){
				DcBleDevice ele = bleDeviceIterator.next();
				DCCharUtils.showLogE("DCTransSwiperActivity", "address::" + ele.getAddress());
				discoveredDevices.add(ele);
			}
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDeviceConnected() {
			Log.d("DCTransSwiperActivity", "onDeviceConnected....");
			if( DCTransSwiperActivity.this.messageHandler != null){
				// Posts the success message, then at once asks for device info, so every
				// successful connect starts the bind or payment chain.
				DCTransSwiperActivity.this.messageHandler.sendEmptyMessage(CONNECTION_DEVICE_OK);
			}
			requestDeviceInfo();
		}

		@Override
		public void onDeviceConnectedFailed() {
			Log.d("DCTransSwiperActivity", "onDeviceConnectedFailed....");
			if( DCTransSwiperActivity.this.messageHandler != null){
				DCTransSwiperActivity.this.messageHandler.sendEmptyMessage(CONNECTION_DEVICE_FAIL);
			}
			
		}

		@Override
		public void onDeviceDisconnected() {
			Log.d("DCTransSwiperActivity", "onDeviceDisconnected....");
			if( DCTransSwiperActivity.this.messageHandler != null){
				DCTransSwiperActivity.this.messageHandler.sendEmptyMessage(CONNECTION_DEVICE_DISCONNECT);
			}
			
		}

		@Override
		public void onWaitingForDevice() {
			Log.d("DCTransSwiperActivity", "onWaitingForDevice....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonWaitingForDevice....");
		}

		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfo) {
			Log.d("DCTransSwiperActivity", "onReturnDeviceInfo....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonReturnDeviceInfo....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\n\t" +  "TERMINALSN: " + deviceInfo.get("TERMINALSN"));
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\n\t" +  "KSN: " + deviceInfo.get("KSN"));
			
			// In bind mode the KSN is handed to the binding screen; otherwise the trade flow runs.
			if(DCTransSwiperActivity.this.bindMode){
				launchBoundPos(DCTransSwiperActivity.this.bindMode, deviceInfo);
			}else{ //交易模式
				// If KsnUtils.checkKsn rejects the KSN for the callback URL, nothing further
				// happens and cardDataStore keeps its previous value.
				if( KsnUtils.checkKsn(deviceInfo.get("KSN"),AppContext.instance.getCallbackUrl())){
					
					// Each device-info callback starts a fresh store, dropping earlier card data,
					// and seeds it with device fields so KSN is there for submitCardPayment.
					DCTransSwiperActivity.this.cardDataStore = new SwiperCardDataStore();
					DCTransSwiperActivity.this.cardDataStore.putAll(deviceInfo);
					
					Intent intent = DCTransSwiperActivity.this.getIntent();
					OrderBean orderInfo = null;
	        		if(intent != null && intent.hasExtra("orderInfo")){
	        			orderInfo = (OrderBean)intent.getSerializableExtra("orderInfo");
	        		}
	        		
	        		if(orderInfo != null){
	        			String str_cmac_key = AppContext.instance.getTerminalId();
	        			// The swipe starts only if the working key import, keyed by the terminal
	        			// id, reports success.
	        			boolean result = DCTransSwiperActivity.this.swiper.importWorkingKey(str_cmac_key, "", "");
	        			if(result){
	        				String str_orderAmount = orderInfo.getAmount();
	        				DCTransSwiperActivity.this.swiper.setSwiperParameters(1 , 2);
	        				// Starts the swipe for the order amount with the 60-second timeout;
	        				// card data then arrives in onReturnCardInfo.
	        				DCTransSwiperActivity.this.swiper.startSwiper(str_orderAmount ,timeoutSeconds);
	        			}else{
	        				Toast.makeText(getBaseContext()
	        						, "预处理失败(工作密钥灌装失败)"
	        						, Toast.LENGTH_SHORT).show();
	        			}
	        		}
				}
			}
		}
		
		
		
		@Override
		public void onWaitingForCardSwipe() {
			Log.d("DCTransSwiperActivity", "onWaitingForCardSwipe....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonWaitingForCardSwipe....");
		}
		
		@Override
		public void onTimeout() {
			Log.d("DCTransSwiperActivity", "onTimeout....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonTimeout....");
		}
		
		@Override
		public void onError(int errorCode) {
			Log.d("DCTransSwiperActivity", "onError...." + String.valueOf(errorCode));
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonError...." + String.valueOf(errorCode));
		}

		@Override
		public void onReturnCardInfo(Map<String, String> cardInfo) {
			Log.d("DCTransSwiperActivity", "onReturnCardInfo....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonReturnCardInfo....");
			// Only the display differs by card type: "01" shows the IC fields, any other flag the
			// magnetic-stripe fields.
			String icCardFlag = cardInfo.get("ICCARDFLAG");
			if(icCardFlag != null && icCardFlag.equals("01")){
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\n当前为IC卡" );
				// The card number keeps its last four digits, while track, IC data and PIN block
				// are fully masked.
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nCardNumber: "+ mask(cardInfo.get("CARDNUMBER"), 4) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack2length: "+ cardInfo.get("TRACK2LENGTH") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack2: "+ mask(cardInfo.get("TRACK2"), 0) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack3length: "+ cardInfo.get("TRACK3LENGTH") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack3: "+ mask(cardInfo.get("TRACK3"), 0) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nneedpin: "+ cardInfo.get("NEEDPIN") );
				
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nicdata: "+ mask(cardInfo.get("ICDATA"), 0) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nCRDSQN: "+ cardInfo.get("CRDSQN") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nexpired: "+ cardInfo.get("EXPIRED") );
			}else{
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\n当前为磁条卡");
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nCardNumber: "+ mask(cardInfo.get("CARDNUMBER"), 4) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack2length: "+ cardInfo.get("TRACK2LENGTH") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack2: "+ mask(cardInfo.get("TRACK2"), 0) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack3length: "+ cardInfo.get("TRACK3LENGTH") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\ntrack3: "+ mask(cardInfo.get("TRACK3"), 0) );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nneedpin: "+ cardInfo.get("NEEDPIN") );
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nexpired: "+ cardInfo.get("EXPIRED") );
				
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nrandom: "+ cardInfo.get("RANDOM") );
				
				DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\n当前刷卡方式为:"+ cardInfo.get("ICCARDFLAG") );
				
				
			}
			
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonReturnCardInfo..end.");
			
			
			
			
			// Merges card fields over the device fields already stored; in bind mode or after a
			// failed KSN check the store is null and nothing is kept.
			if(DCTransSwiperActivity.this.cardDataStore != null){
				DCTransSwiperActivity.this.cardDataStore.putAll(cardInfo);
			}
			// The PIN block is requested whether or not a store exists; its result comes back in
			// onReturnPinBlock.
			DCTransSwiperActivity.this.swiper.getPinBlock(timeoutSeconds);
		}
		
		@Override
		public void onNeedInsertICCard() {
			Log.d("DCTransSwiperActivity", "onNeedInsertICCard....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonNeedInsertICCard.....");
		}
		
		@Override
		public void onDetectedCard() {
			Log.d("DCTransSwiperActivity", "onDetectedCard....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonDetectedCard.....");
		}
			
		@Override
		public void onReturnPinBlock(String pinBlock) {
			Log.d("DCTransSwiperActivity", "onReturnPinBlock....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\npinBlock:" + mask(pinBlock, 0));
			// The payment is submitted only when the store exists, after the PIN block has been
			// added under "KEY_PINBLOCK".
			if(DCTransSwiperActivity.this.cardDataStore != null){
				DCTransSwiperActivity.this.cardDataStore.put("KEY_PINBLOCK", pinBlock);
				//开始支付
				submitCardPayment();
			}
		}

		@Override
		public void onPressCancleKey() { //刷卡器 [X] 键被按下
			Log.d("DCTransSwiperActivity", "onPressCancleKey....");
			DCTransSwiperActivity.this.statusView.setText(DCTransSwiperActivity.this.statusView.getText() + "\nonPressCancleKey");
		}
	}
}
