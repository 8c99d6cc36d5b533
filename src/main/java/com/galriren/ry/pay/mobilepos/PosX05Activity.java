/*
 * Activity that finds a card reader over Bluetooth, connects to it and, depending on the order
 * type, asks it for a KSN or starts a card read, then opens the next screen with the card data.
 * onCreate either reconnects to the saved address or starts a search. Search results come back
 * through the a(d) callback, which lists them and may auto-connect. connectDevice and the polling
 * methods do device calls on worker threads. Reader events arrive on ElvotroEventListener and are
 * sent as numbered messages to messageHandler, which changes views and starts activities on the
 * main thread; running, repeatCount, autoConnect and cardPayInfo are shared across these threads.
 */
package com.galriren.ry.pay.mobilepos;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.ry.pay.service.ElvotroPosManager;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.protol.android.CommunicationListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class PosX05Activity extends BaseActivity implements OnClickListener,DeviceSearchListener {
	private ElvotroPosManager deviceService;
	private OrderBean parseOrderInfo;
	private ArrayAdapter<String> deviceAdapter;
	/** 搜索蓝牙按钮 */
	Button searchButton;
	TextView hintText;
	/** 显示搜索到的设备的ListView */
	ListView deviceList;
	/**
	 * Set while a polling thread is alive; a second connect or polling request is refused with a
	 * toast instead of starting another thread.
	 */
	private boolean running = false;
	/**
	 * Upper bound of the polling loop; it is set to 1 before each poll and set to 0 by the back
	 * key so a pending loop makes no call.
	 */
	int repeatCount;
	/**
	 * Set only after sendCommand returns 0; message 3 saves it as the preferred reader.
	 */
	private String selectedAddress = null;
	/**
	 * Lets the search callback connect to the saved reader on its own; it is cleared after one
	 * auto-connect or when the user searches by hand.
	 */
	AtomicBoolean autoConnect = new AtomicBoolean(true);
	ElvotroEventListener	commListener = new ElvotroEventListener();
	/**
	 * The same object held inside parseOrderInfo, so the listener's setters also change the order
	 * passed on to later screens.
	 */
	private EmvCardInfo cardPayInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		deviceService = ElvotroPosManager.getInstance();
		
		hintText = (TextView) findViewById(R.id.hint_message);
		searchButton = (Button) findViewById(R.id.search_device);
		deviceList = (ListView) findViewById(R.id.device_lv);
		searchButton.setOnClickListener(this);
		findViewById(R.id.stop_search).setOnClickListener(this);

		deviceAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(itemClickListener);
		parseOrderInfo = (OrderBean) this.getIntent().getSerializableExtra("orderInfo");
		// Requires an orderInfo extra on the launching intent; without one this line throws.
		if (parseOrderInfo.getEmvCardInfo() != null) {
			cardPayInfo = parseOrderInfo.getEmvCardInfo();
		}else {
			cardPayInfo = new EmvCardInfo();
			parseOrderInfo.setEmvCardInfo(cardPayInfo);
		}
		((TextView)findViewById(R.id.blue_tooth_title)).setText(parseOrderInfo.getOrderType());
		String lastBtd = PreferenceCache.getElvotroMac(getApplicationContext());
		// With a saved address and a connected manager, the search is skipped and the saved reader
		// is connected directly.
		if (deviceService.isConnected() && !lastBtd.equals("")) {
			System.out.println("----主动开启Itron艾创机具，进行交易");
			deviceService.addListener(commListener);
			connectDevice(lastBtd);
		} else {
			autoConnect.set(true);
			startSearch();
		}
	}
	
	private void startRecharge() {
		//设置签名上传参数
		Bundle bp = new Bundle();
		bp.putString("tratyp", "X05");
		bp.putString("TXAMT", parseOrderInfo.getAmountSum());
		bp.putString("trmmodno", cardPayInfo.getTrmmodno());
		bp.putString("PERIOD", cardPayInfo.getPeriod());
		bp.putString("PAY_TYPE", cardPayInfo.getMediaType());
		bp.putString("ENCBATCH", cardPayInfo.getEncBatch());
		bp.putString("PAYPWD", "");
		bp.putString("cardNo", "");
		bp.putString("randomNum", cardPayInfo.getEncTrackRandom());
		// Combines the PIN field and the track random value into one comma-separated string for
		// the sign upload screen.
		bp.putString("encTrackData", cardPayInfo.getPayPwd()+","+cardPayInfo.getEncTrackRandom());

		bp.putString("RATE_TYPE", this.getIntent().getStringExtra("RATE_TYPE"));
		bp.putString("DCdata", "");
		bp.putString("ICnumber", cardPayInfo.getIcNumber());
		Intent it = new Intent(PosX05Activity.this,UploadSignActivity.class);
		it.putExtra("CardPayData", bp);
		it.putExtra("value", this.getIntent().getStringExtra("value"));
		startActivity(it);
		this.finish();
	}
	
	private void startBalanceQuery() {
		Intent it = new Intent(this,BalanceQueryActivity.class);
		this.cardPayInfo.setTratyp("X05");
		it.putExtra("orderInfo", parseOrderInfo);
		startActivity(it);
		this.finish();
	}
	
	private void startTransfer() {
		if (this.cardPayInfo.getTrack() != null && !"".equals(this.cardPayInfo.getTrack())) {
			Intent it = new Intent(PosX05Activity.this, SignUploadActivity.class);
			this.cardPayInfo.setTratyp("X05");
			it.putExtra("orderInfo", parseOrderInfo);
			startActivity(it);
			this.finish();
		} else {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startCreditRepay() {
		if (this.cardPayInfo.getTrack() != null && !"".equals(this.cardPayInfo.getTrack())) {
			Intent it = new Intent(PosX05Activity.this, SignUploadActivity.class);
			this.cardPayInfo.setTratyp("X05");
			it.putExtra("orderInfo", parseOrderInfo);
			startActivity(it);
		} else {
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void connectDevice(final String address) {
		if (running) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动",
							   Toast.LENGTH_SHORT).show();						
				}
			});
		} else {
			// Message 1 only replaces the hint text, so a worker thread can report progress
			// without touching views.
			messageHandler.sendMessage(messageHandler.obtainMessage(1, "正在连接设备..."));
			Thread task = new Thread() {
					@Override
					public void run() {
						// Runs off the main thread because connecting blocks; only a return of 0
						// counts as success.
						int ret = deviceService.sendCommand(address);
						Log.i("address", "openDevice?" + ret + "/" + address);
						if (messageHandler != null) {
							if (ret == 0) {
								selectedAddress = address;
								messageHandler.sendMessage(messageHandler.obtainMessage(1, "设备连接成功"));
								// Still on the worker thread; the polling methods it leads to
								// start their own thread as well.
								dispatchAfterConnect(address);
							} else
								messageHandler.sendMessage(messageHandler.obtainMessage(1, "设备连接失败"));
						}
					}
				};
			task.start();
		}
	}
	
	/**
	 * Binding asks for the KSN, while recharge, balance query, transfer and credit-card repayment
	 * start pay("1"). Any other order type starts nothing after connecting.
	 */
	private void dispatchAfterConnect(String address) {
		if ("绑定刷卡器".equals(parseOrderInfo.getOrderType())) {
			startPollingCardReader();
		} else if ("账户充值".equals(parseOrderInfo.getOrderType())) {
			startPollingDevice();
		} else if ("账户余额查询".equals(parseOrderInfo.getOrderType())) {
			startPollingDevice();
		} else if ("转账汇款".equals(parseOrderInfo.getOrderType())) {
			startPollingDevice();
		} else if ("信用卡还款".equals(parseOrderInfo.getOrderType())) {
			startPollingDevice();
		}
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that builds the activity (the main
	 * thread). Message 2 opens the binding screen with the reader serial. Message 3 saves the
	 * address and opens the screen for the order type.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				hintText.setText(msg.obj+"");
			} else if (msg.what == 2){
				Intent it = new Intent(PosX05Activity.this, BoundMobilePos.class);
				it.putExtra("TRMMODNO", cardPayInfo.getTrmmodno());
				it.putExtra("POSTYPE", "X05");
				startActivity(it);
				finish();
			}else if (msg.what == 3){
				// Null when the card read did not follow a successful connectDevice call, in which
				// case no address is saved.
				if (selectedAddress != null) {
					System.out.println("保存选择的蓝牙--" + selectedAddress);
					PreferenceCache.saveElvotroMac(getApplicationContext(), selectedAddress);
				}
				
				// Only these four order types move on; a binding order never sends message 3,
				// since its reply has two fields.
				if ("账户充值".equals(parseOrderInfo.getOrderType())) {
					startRecharge();
				} else if ("账户余额查询".equals(parseOrderInfo.getOrderType())) {
					startBalanceQuery();
				} else if ("转账汇款".equals(parseOrderInfo.getOrderType())) {
					startTransfer();
				}  else if ("信用卡还款".equals(parseOrderInfo.getOrderType())) {
					startCreditRepay();
				}
			} else if (msg.what == 4){
			} else if (msg.what == 5){
			}
		}
	};
	
	/**
	 * Closes the manager before adding the listener and searching again, so each search begins
	 * from a closed state. View changes are posted to the button because this code runs on a
	 * worker thread.
	 */
	private void startSearch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("----主动搜索Itron艾创机具 入口");
				deviceService.close();
				deviceService.addListener(commListener);
				messageHandler.sendMessage(messageHandler.obtainMessage(1, "正在搜索设备..."));
				searchButton.post(new Runnable() {
					@Override
					public void run() {
						deviceAdapter.clear();
						Toast.makeText(getApplicationContext(), "正在搜索设备...",
							   Toast.LENGTH_SHORT).show();		
						searchButton.setEnabled(false);
						searchButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
					}
				});
				deviceService.startSearch(PosX05Activity.this);
				System.out.println("----主动搜索Itron艾创机具");
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_device:// 搜索设备按钮
				// A manual search only lists devices; the saved reader is not connected
				// automatically.
				autoConnect.set(false);
				startSearch();
				break;
			case R.id.stop_search: // 停止搜索
				// Calls disconnectDevice and puts the search button back to its enabled look.
				deviceService.disconnectDevice();
				Toast.makeText(this, "停止搜索", Toast.LENGTH_SHORT).show();
				searchButton.setEnabled(true);
				searchButton.setBackgroundResource(R.drawable.new_btn_next_bg);
				break;
		}
	}

	@Override
	public void g() {
	}
	
	@Override
	public void a() {
		hintText.setText("搜索结束");
		searchButton.setEnabled(true);
		searchButton.setBackgroundResource(R.drawable.new_btn_next_bg);
	}

	@Override
	public void a(com.elvotro.android.bluetooth.d elvoTroBTDevice) {
		// Each row is the device's two fields joined by a newline, and a row with the same text is
		// not added twice.
		if (deviceAdapter.getPosition(elvoTroBTDevice.a+"\n"+elvoTroBTDevice.b) == -1) {
			deviceAdapter.add(elvoTroBTDevice.a+"\n"+elvoTroBTDevice.b);
			deviceAdapter.notifyDataSetChanged();
		}
		
		String matchBtd = PreferenceCache.getElvotroMac(getApplicationContext());
		System.out.println("----主动匹配/lastBtd is "+ matchBtd + "/" + elvoTroBTDevice.b);
		// Auto-connects only when a saved address exists, equals this device's second field and
		// autoConnect is still set. Clearing the flag first limits this to one connect per search.
		if (!matchBtd.equals("") && matchBtd.equals(elvoTroBTDevice.b) && autoConnect.get()) {
			System.out.println("----主动匹配并开启Itron艾创机具");
			autoConnect.set(false);
			connectDevice(elvoTroBTDevice.b);
		}
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			String info = ((TextView) arg1).getText().toString();
			// Takes the last 17 characters, the length of a colon-separated Bluetooth address such
			// as 00:11:22:33:44:55. Every row must end with an address in that form.
			String address = info.substring(info.length() - 17);
			connectDevice(address);
		}
	};
	
	/**
	 * Turns each reader callback into a handler message, so nothing here touches views directly.
	 */
	class ElvotroEventListener implements CommunicationListener {
		@Override
		public void a() {
			messageHandler.sendMessage(messageHandler.obtainMessage(1, "onTimeout"));
		}
		
		@Override
		public void a(int bytesSent, String message) {
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				if (bytesSent == -200) {
				} else if (bytesSent == -2) {
				}
			}
			// The hint shows the message text followed by the number, for example "error/-2".
			messageHandler.sendMessage(messageHandler.obtainMessage(1, message+"/"+bytesSent));
		}
		
		@Override
		public void b() {
			messageHandler.sendMessage(messageHandler.obtainMessage(1, "请输入密码"));
		}
		
		@Override
		public void c() {
			messageHandler.sendMessage(messageHandler.obtainMessage(1, "请刷卡"));
		}
		
		@Override
		public void a(String body) {
			// Comma-separated bodies carry card data and plain bodies go to the hint text. Two
			// fields mean the binding flow: the second field becomes the reader's serial and message 2
			// opens the binding screen. Three or more fields mean a card read, which sends message
			// 3.
			if(body.contains(",")){
				String[] params = body.split(",");
				if (params.length == 2) {
					cardPayInfo.setTrmmodno(params[1]);
					messageHandler.sendMessage(messageHandler.obtainMessage(2, ""));
				} else if(params.length >2) {
					cardPayInfo.setTrmmodno(params[0]);
					cardPayInfo.setEncTrackRandom(params[1]);
					cardPayInfo.setTrack(params[2]);
					cardPayInfo.setMediaType("01");
					// For example, "SN,R,T" gives media type 01. "SN,R,T,B,12" stores batch B,
					// pads the IC number to "012" and gives media type 02.
					if(params.length >3){
						cardPayInfo.setEncBatch(params[3]);
						if(params.length >4){
							cardPayInfo.setIcNumber(params[4]);
							// Prepends a single zero to any value that is not 3 characters long,
							// so "5" becomes "05".
							if(cardPayInfo.getIcNumber().length() != 3)
								cardPayInfo.setIcNumber("0"+cardPayInfo.getIcNumber());
						}
						cardPayInfo.setMediaType("02");
					}
					messageHandler.sendMessage(messageHandler.obtainMessage(3, ""));
				}
			}else{
				messageHandler.sendMessage(messageHandler.obtainMessage(1, body));
			}
		}
		
		@Override
		public void d() {
			messageHandler.sendMessage(messageHandler.obtainMessage(1, "IC卡以插入,请勿拔卡"));
		}
		
	}
	
	/**
	 * Starts the card read for payment orders. The running check keeps a second thread from
	 * starting, and with repeatCount at 1 pay("1") is called once.
	 */
	private void startPollingDevice() {
		if (running) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动",
							   Toast.LENGTH_SHORT).show();						
				}
			});
		} else {
			running = true;
			repeatCount = 1;
			Thread task = new Thread() {
					@Override
					public void run() {
						// Checks running on each pass so the back key can stop the loop before its
						// next call; it does not stop a call already in progress.
						for (int i = 0; i < repeatCount && running; i++) {
							if (deviceService != null) {
								deviceService.pay("1");
							}
						}
						// Clears the flag once the loop ends, so a later connect can poll again.
						running = false;
					}
				};
			task.start();
		}
	}
	
	/**
	 * Same guard and single-pass loop as startPollingDevice.
	 */
	private void startPollingCardReader() {
		if (running) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动",
							   Toast.LENGTH_SHORT).show();						
				}
			});
		} else {
			running = true;
			repeatCount = 1;
			Thread task = new Thread() {
					@Override
					public void run() {
						for (int i = 0; i < repeatCount && running; i++) {
							if (deviceService != null) {
								deviceService.queryKsn();
							}
						}
						running = false;
					}
				};
			task.start();
		}
	}
	
	@Override
	protected void onStop() {
		if(deviceService != null){
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("I21Blue", "onDestroy");
		if (deviceService != null) {
			// The manager comes from getInstance and listeners are added to it here, so this
			// listener is removed to stop events reaching a finished activity.
			deviceService.removeListener(commListener);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // 回退键
				if (deviceService != null) {
					// Stops a waiting polling loop before its next device call; the back press
					// itself still goes to the default handling below.
					running = false;
				}
				repeatCount = 0;
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
