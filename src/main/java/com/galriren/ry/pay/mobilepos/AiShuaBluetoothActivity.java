/*
 * Runs a card reader session over Bluetooth for a payment order. The user searches for readers,
 * picks one from the list, and the activity connects to it. It then either calls readKsn to bind
 * the reader or calls pay(amount) for repayment, transfer and balance queries. Reader callbacks
 * reach PosCommunicationListener, which posts messages to handler. The handler shows status text,
 * or on card data fills an EmvCardInfo and passes the order to the next screen. Reads run on
 * short-lived threads steered by polling and maxLoopCount, which the back key and onDestroy clear
 * to cancel a read still waiting.
 */
package com.galriren.ry.pay.mobilepos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.posutils.PosTerminal;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.android.bluetooth.d;
import com.elvotro.protol.android.CommunicationListener;

/**
 * 艾刷蓝牙刷卡的Activity
 */
public class AiShuaBluetoothActivity extends BaseActivity implements
		View.OnClickListener, DeviceSearchListener {

	/**搜索的View*/
	private Button searchButton;
	/**下一步操作*/
	private Button nextButton;
	/**蓝牙列表View*/
	private ListView deviceListView;
	/**艾刷操作类*/
	private PosTerminal posManager;
	/**蓝牙列表适配器*/
	private ArrayAdapter<String> deviceAdapter;
	/**交易信息*/
	private OrderBean orderInfo;
	/**业务类型*/
	private String businessType="BOUNDPOS";
	/**交易金额*/
	private String amount;
	/**
	 * True while a read or pay thread is active. Both start methods refuse a second thread while
	 * it is set, and the thread checks it again after its sleep, so clearing it cancels the
	 * pending call.
	 */
	boolean polling = false;
	/**
	 * True only while readKsn or pay is running on a loop thread.
	 */
	boolean reading = false;
	/**
	 * Keeps the back key from starting a second cancel thread while one is still inside
	 * runTransaction.
	 */
	private boolean stopping;
	private String merchantId;
	private String cardNo;
	/**
	 * Both start methods set maxLoopCount to 1, so each thread makes one pass; setting it to 0
	 * ends the loop early.
	 */
	int maxLoopCount, loopIndex;
	/**
	 * Set once searchDevices is called and cleared by stopSearch; while set, the search button is
	 * not clickable.
	 */
	private boolean searching = false;
	private TextView messageView, typeView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth_activity);
		AppContext app = (AppContext) getApplication();
		merchantId = app.getUserMp();
		PosCommunicationListener communicationlistener = new PosCommunicationListener();
		posManager = new PosTerminal(this, communicationlistener);
		initViews();
	}
	
	/**
	 * 初始化
	 */
	private void initViews() {
		// The "orderInfo" extra must be present, because its type and amount are read straight
		// away.
		orderInfo=(OrderBean) this.getIntent().getSerializableExtra("orderInfo");
		businessType=orderInfo.getOrderType();
		amount=orderInfo.getAmountSum();
		System.out.println("orderInfo....................."+orderInfo);
        searchButton = (Button) findViewById(R.id.bta_btn_search);
        nextButton = (Button) findViewById(R.id.bta_btn_next);
        Button stopSearchButton = (Button) findViewById(R.id.bta_btn_stop_search);
        stopSearchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        messageView = (TextView) findViewById(R.id.bta_tv_message);
        deviceListView = (ListView) findViewById(R.id.bta_lv);
        deviceAdapter = new ArrayAdapter<String>(this,R.layout.blue_tooth_item_adapter);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(deviceClickListener);
        typeView = (TextView) findViewById(R.id.type);
        // The three typed businesses show their own name as the title; "余额查询" gets a fixed title.
        // Both cases relabel the next button.
        if("信用卡还款".equals(businessType)||("转账汇款").equals(businessType)||("账户余额查询").equals(businessType)){
    		nextButton.setText("点击刷卡");
            typeView.setText(businessType);
    	}else if("余额查询".equals(businessType)){
    		typeView.setText("余额查询");
    		nextButton.setText("点击刷卡");
    	}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bta_btn_search) {
			startSearch();
		}
		if (id == R.id.bta_btn_next) {
			handleNextStep();
		}
		if (id == R.id.bta_btn_stop_search) {
			stopSearch();
		}
	}
	
	/**
	 * Called from the next button and after a successful connection, which happens on a background
	 * thread. Business types not listed here do nothing.
	 */
	private void handleNextStep() {
    	if ("绑定刷卡头".equals(businessType)) {
    		startCardReadLoop();
    	}else if("信用卡还款".equals(businessType)||("转账汇款").equals(businessType)||("账户余额查询").equals(businessType)){
    		proceed();
    	}else if("余额查询".equals(businessType)){
    		amount="0";
    		proceed();
    	}
    }
    
    /**
     * 开始刷卡
     */
    private void proceed() {
    	startBalanceLoop();
    }
    
    /**
     * 开启读卡线程
     */
    private void startCardReadLoop(){
    	if (!polling) {
			polling = true;
			maxLoopCount = 1;
			Thread read = new Thread() {
				@Override
				public void run() {
					// With maxLoopCount 1 the loop runs once: wait 500 ms, then call readKsn only
					// if polling is still true. If the back key sets maxLoopCount to 0 first, the
					// loop ends without the call.
					loopIndex = 0;
					while (loopIndex < maxLoopCount) {
						if (polling) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A local copy is taken so that onDestroy setting posManager to null
							// cannot change the reference between the check and the call.
							PosTerminal terminal = posManager;
							if (polling && terminal != null) {
								reading = true;
								terminal.readKsn();
								reading = false;
							}
						}
						loopIndex++;
					}
					// Cleared at the end so that a later button press can start a new thread.
					polling = false;
				}
			};
			read.start();
		} else {
			 // Message code 5 only shows its text.
			 handler.sendMessage(handler.obtainMessage(5, "线程已经启动"));
		}
    }
    
    /**
     * 开启读卡线程
     */
    private void startBalanceLoop(){
    	// Same single-pass pattern as startCardReadLoop, but it charges the current amount. For
    	// "余额查询" that amount is "0".
    	if (!polling) {
			polling = true;
			maxLoopCount = 1;
			Thread read = new Thread() {
				@Override
				public void run() {
					loopIndex = 0;
					while (loopIndex < maxLoopCount) {
						if (polling) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PosTerminal terminal = posManager;
							if (polling && terminal != null) {
								reading = true;
								terminal.pay(amount);
								reading = false;
							}
						}
						loopIndex++;
					}
					polling = false;
				}
			};
			read.start();
		} else {
			 handler.sendMessage(handler.obtainMessage(5, "线程已经启动"));
		}
    }
	
	/**
	 * 通过蓝牙搜索艾刷设备
	 */
	private void startSearch() {
		if (!searching) {
			posManager.searchDevices(AiShuaBluetoothActivity.this);
			searching = true;
			searchButton.setClickable(false);
		}

	}
	
	/**
	 * 停止搜寻艾刷设备
	 */
	private void stopSearch() {
		if (searching) {
			// Resets and closes the terminal to end the search, then allows the search button
			// again.
			posManager.reset();
			posManager.close();
			searching = false;
			searchButton.setClickable(true);
		}
	}
	
	/**
	 * 进行搜索获得艾刷设备列表点击的事件
	 */
	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			TextView tv = (TextView) v;
			String info = tv.getText().toString();
			// The address is the last 17 characters of the row text, so it comes from field b,
			// which ends each row built in a(d).
			final String address = info.substring(info.length() - 17);
			new Thread() {
				@Override
				public void run() {
					// A result of 0 counts as connected and moves straight to the business step.
					// Any other code is shown with the failure text.
					int res = posManager.sendCommand(address);
					if (handler != null) {
						if (res == 0) {
							handler.sendMessage(handler.obtainMessage(0, "设备连接成功"));
							handleNextStep();
						} else {
							handler.sendMessage(handler.obtainMessage(0, "设备连接失败" + res));
						}
					}
				}
			}.start();
		}
	};
	
	@Override
	protected void onStop() {
		posManager.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (posManager != null) {
			// runTransaction is called before reset and close. Clearing the flags below makes any
			// waiting loop thread skip its call.
			posManager.runTransaction();
			posManager.reset();
			posManager.close();
			posManager = null;
		}
		polling = false;
		reading = false;
		maxLoopCount = 0;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Clears the loop flags at once so a pending read is cancelled, then runs
			// runTransaction off the UI thread.
			if (!stopping) {
				polling = false;
				reading = false;
				maxLoopCount = 0;
				new Thread() {
					@Override
					public void run() {
						stopping = true;
						PosTerminal terminal = posManager;
						if (terminal != null) {
							terminal.runTransaction();
						}
						stopping = false;
					}
				}.start();
			}
			break;
		default:
			break;
		}
		// The key is still passed to the superclass, so the usual back handling happens after the
		// cancel starts.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void a(d bluetoothDevice) {
		// Each row is field a, a newline, then field b. getPosition returns -1 only for new text,
		// so repeated reports do not add duplicate rows.
		if (deviceAdapter.getPosition(bluetoothDevice.a + "\n" + bluetoothDevice.b) == -1) {
            deviceAdapter.add(bluetoothDevice.a + "\n" + bluetoothDevice.b);
        }
	}
	
	@Override
	public void g() {
		
	}

	@Override
	public void a() {
		
	}
	
	/**
	 * Turns terminal callbacks into handler messages: code 0 for status text, and 1 or 2 for card
	 * data.
	 */
	class PosCommunicationListener implements CommunicationListener {

		@Override
		public void d() {
		}

		@Override
		public void a(int error, String message) {
			handler.sendMessage(handler.obtainMessage(0, "onError code:" + error + "msg:" + message));
		}

		@Override
		public void b() {
			handler.sendMessage(handler.obtainMessage(0, "请输入密码"));
		}

		@Override
		public void c() {
			handler.sendMessage(handler.obtainMessage(0, "请刷卡"));
		}

		@Override
		public void a() {
			handler.sendMessage(handler.obtainMessage(0, "断开连接"));
		}

		@Override
		public void a(String trackInfo) {
			// Only data containing a comma is forwarded. Binding goes to code 1 and the other
			// three types to code 2; for any other type the data is dropped.
			if (trackInfo.contains(",")) {
				if ("绑定刷卡头".equals(businessType)) {
					handler.sendMessage(handler.obtainMessage(1, trackInfo));
				}else if("信用卡还款".equals(businessType)||("转账汇款").equals(businessType)||("账户余额查询").equals(businessType)){
					handler.sendMessage(handler.obtainMessage(2, trackInfo));
				}else if("余额查询".equals(businessType)){
					handler.sendMessage(handler.obtainMessage(2, trackInfo));
				}
			}
		}

	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sender passes a String, so obj is never null here.
			String msgStr = msg.obj.toString();
			if (msg.what == 0) {
				messageView.setText(msgStr);
			} else if (msg.what == 1) {
				if (msgStr != null && !"".equals(msgStr)) {
					Intent intP = new Intent(AiShuaBluetoothActivity.this,BoundMobilePos.class);
					// For binding, the commas are stripped and the result is sent as TRMMODNO with
					// reader type "L01", and this screen closes.
					intP.putExtra("TRMMODNO", msgStr.replace(",", ""));
					intP.putExtra("POSTYPE", "L01");
					startActivity(intP);
					finish();
				} else {
					messageView.setText("操作异常");
				}
			} else if (msg.what == 2) {
				// The first character is dropped before splitting. For example, "X111,222,333,444"
				// gives 4 fields, read as trmmodno 111, payPwd 222, encTrackRandom 333 and track
				// 444.
				String[] msgProcess = msgStr.substring(1, msgStr.length()).split(",");
				if (msgProcess.length == 4 || msgProcess.length == 6) {
					String trmmodno = msgProcess[0];
					String payPwd = msgProcess[1];
					String encTrackRandom = msgProcess[2];
					String track = msgProcess[3];
					String mediaType = "01";
					String encBatch = "";
					String icNumber = "";
					// Six fields mark media type "02", with encBatch and icNumber in fields 4 and
					// 5. Four fields keep "01" with both of those empty.
					if (msgProcess.length > 4) {
						mediaType = "02";
						encBatch = msgProcess[4];
						icNumber = msgProcess[5];
					}
					if ("FFFFFFFFFFFFFFFFFFFFFFFF".equals(payPwd)) {// 未输入密码时重新刷卡
						Toast.makeText(AiShuaBluetoothActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
						// The retry only starts if polling is already false; otherwise it just
						// shows the message "线程已经启动".
						startBalanceLoop();
						return;
					}
					
					String verCode = ""+getVersionCode();
					Intent intent = new Intent();
					EmvCardInfo cardInfo = new EmvCardInfo();
					cardInfo.setCardNo(cardNo);
					cardInfo.setDcData("");
					cardInfo.setEncBatch(encBatch);
					// A leading "0" is added to icNumber, so four-field data ends up as "0".
					cardInfo.setIcNumber("0" + icNumber);
					cardInfo.setMediaType(mediaType);
					cardInfo.setPayPwd(payPwd);
					cardInfo.setPeriod("");
					cardInfo.setTrack(track);
					cardInfo.setTrmmodno(trmmodno);
					cardInfo.setEncTrackRandom(encTrackRandom);
					cardInfo.setTratyp("L01");
					
					// Repayment and transfer go to the signature upload screen, and both balance
					// types go to the balance screen. The plain balance query also adds a "type"
					// extra.
					if(("信用卡还款").equals(businessType)||("转账汇款").equals(businessType)){
						intent.setClass(AiShuaBluetoothActivity.this,SignUploadActivity.class);
					}else if(("账户余额查询").equals(businessType)){
						intent.setClass(AiShuaBluetoothActivity.this,BalanceQueryActivity.class);
					}else if("余额查询".equals(businessType)){
						intent.putExtra("type", "余额查询");
						intent.setClass(AiShuaBluetoothActivity.this,BalanceQueryActivity.class);
					}
					
					orderInfo.setEmvCardInfo(cardInfo);
					intent.putExtra("orderInfo", orderInfo);
					startActivity(intent);
					finish();
				} else {
					messageView.setText("操作异常");
				}
			} else if (msg.what == 3) {

			} else if (msg.what == 4) {

			} else if (msg.what == 5) {
				messageView.setText("" + msg.obj);
			}
		}
	};
}
