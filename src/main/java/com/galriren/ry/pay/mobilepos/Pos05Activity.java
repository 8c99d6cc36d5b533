/*
 * Runs a card-reader payment screen for an OrderBean passed in the launching intent, reacting to
 * headset-jack plug events to start work with the reader. When a reader is plugged in, a binding
 * order starts ReadResultThread, whose result opens the binding screen; any other order sends a
 * command from SwipeCommandTask on a worker thread. SwiperListener callbacks post numbered
 * messages to the handler, which updates the message text, shows or hides a progress dialog, or
 * moves to the next screen. Card data from the reader is written into the order's EmvCardInfo,
 * then message 3 routes by order type to top-up, balance query, transfer or card repayment. The
 * running and reading flags are shared by the UI thread, the receiver and both worker paths.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.elvotro.cswiper4.CSwiperStateChangedListener;
import com.elvotro.cswiper4.f;
import com.elvotro.protol.android.i;
import com.elvotro.protol.android.k;
import com.elvotro.protol.android.l;
import com.elvotro.protol.android.m;
import com.elvotro.protol.android.n;

/**
 * 爱刷
 *
 */
public class Pos05Activity extends BaseActivity {

	/**
	 * Created in initSwiper and set to null in onDestroy, so code on worker threads must not
	 * assume it is still present.
	 */
	public com.elvotro.cswiper4.a swiper;// 操作SDK的入口类，通过该类来调用SDK的相关操作

	 private SwiperListener swiperListener;

	/**
	 * Stops a second ReadResultThread from starting; it is cleared when that thread ends, on
	 * unplug, and at the end of SwipeCommandTask.
	 */
	boolean running = false; // true if a task is running
	boolean busy = false; // true if the current application is busy
						  // dealing with something else

	boolean reading = false; // 刷卡和读取结果状态
	boolean cancelled = false; // true if the current swiping operation is cancelled
	boolean threadStarted = false;

	private TextView messageView; // 信息显示控件
	private ProgressDialog progressDialog;// 刷卡线程启动后显示的等候框
	private TextView statusIcon;

	private OrderBean orderInfo;
	private EmvCardInfo paymentInfo;
	private HeadsetReceiver headsetReceiver;
	
	/**
	 * Message codes: 1 sets the message text, 2 opens binding with the content as TRMMODNO, 3
	 * routes after card data arrives, 5 shows the progress dialog and 6 dismisses it. The
	 * no-argument Handler uses the looper of the thread that creates the activity, so these view
	 * updates run there.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String content = (String) msg.obj;
			if (msg.what == 1) {
				// 在界面显示信息
				messageView.setText(content);
			} else if (msg.what == 2){
				// A null or empty read result shows an error text instead of opening the binding
				// screen; finish() removes this screen from the back stack.
				if(content!=null && !"".equals(content)){
					Intent intent = new Intent(Pos05Activity.this,
							BoundMobilePos.class);
					intent.putExtra("TRMMODNO", content);
					intent.putExtra("POSTYPE", "05");
					startActivity(intent);
					finish();
				}else{
					messageView.setText("异常操作");
				}
			} else if(msg.what == 3){
				if(content!=null && !"".equals(content)){
					// Left-pads the IC number to at least three characters, e.g. "7" becomes
					// "007".
					String icNum = paymentInfo.getIcNumber();
					while (icNum.length()<3) {
						icNum = "0"+icNum;
					}
					// Order types other than these four do nothing on message 3.
					if("账户充值".equals(orderInfo.getOrderType()))		{
						startTopUp();
					}else if("账户余额查询".equals(orderInfo.getOrderType())){
						startBalanceQuery();
					}else if("转账汇款".equals(orderInfo.getOrderType())){
						startTransferRemit();
					}else if("信用卡还款".equals(orderInfo.getOrderType())){
						startCardRepayment();
					}
				}
			}else if(msg.what == 4){
				
			}else if(msg.what == 5){
				// The message text is set only when the dialog is first built, so a later message
				// 5 shows it again with the old text.
				if (progressDialog != null) {
					progressDialog.show();
				} else {
					progressDialog = new ProgressDialog(Pos05Activity.this);  
					progressDialog.setMessage(content);  
					progressDialog.show();  
				}
			}else if(msg.what == 6){
				if (progressDialog != null) {
					progressDialog.dismiss();
				} 
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_activity);
		
		// Must stay paired with unregisterReceiver in onDestroy.
		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter_headset = new IntentFilter();  
        filter_headset.addAction("android.intent.action.HEADSET_PLUG");  
        registerReceiver(headsetReceiver, filter_headset);  
        
		// initSwiper has to run before initViews, because initViews reads orderInfo.
		initSwiper();
		initViews();
		findViewById(R.id.pa_tv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initSwiper() {
		// The "orderInfo" extra is required; a missing extra makes the next line throw. Reusing or
		// attaching the EmvCardInfo means later writes to paymentInfo travel with orderInfo.
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		if(orderInfo.getEmvCardInfo()!=null){
			paymentInfo = orderInfo.getEmvCardInfo();
		}else{
			paymentInfo = new EmvCardInfo();
			orderInfo.setEmvCardInfo(paymentInfo);
		}
		swiperListener = new SwiperListener();
		swiper = com.elvotro.cswiper4.a.a(this, swiperListener);
	}
	
	private void initViews() {
		messageView = (TextView) findViewById(R.id.pa_tv_message);
		statusIcon = (TextView) findViewById(R.id.pa_iv);
		((TextView)findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
		// Top-up shows the clearing method ("01" next day, "02" same day, any other value leaves
		// the layout text) and the amount; all other order types hide those views.
		if("账户充值".equals(orderInfo.getOrderType())){
			TextView textView = (TextView) findViewById(R.id.pa_tv_clear_method);
			String value = getIntent().getStringExtra("value");
			if("01".equals(value)){
				textView.setText("隔日到账");
			}else if("02".equals(value)){
				textView.setText("当日到账");
			}
			((TextView)findViewById(R.id.pa_tv_amount)).setText(orderInfo.getAmountSum());
		}else{
			findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
			findViewById(R.id.pa_view_money).setVisibility(View.GONE);
			findViewById(R.id.wave).setVisibility(View.GONE);
		}

	}

	/**
	 * Detects an unplugged reader only by comparing the current message text with the exact text
	 * posted by SwiperListener.h().
	 */
	private void checkDeviceThenStart() {
		String str = messageView.getText().toString();
		if("设备拔出".equals(str)){
			Toast.makeText(this, "请先插入刷卡器", Toast.LENGTH_SHORT).show();
		}else{
			startSwipeThread();
		}
	}

	/**
	 * 账户充值
	 */
	private void startTopUp() {
		// Keys read by UploadSignActivity; encTrackData is the stored track and random value
		// joined by a comma, while PAYPWD, cardNo and DCdata are sent empty.
		Bundle bundle = new Bundle();
		bundle.putString("tratyp", "05");
		bundle.putString("TXAMT", orderInfo.getAmountSum());
		bundle.putString("trmmodno", paymentInfo.getTrmmodno());
		bundle.putString("PERIOD", paymentInfo.getPeriod());
		bundle.putString("PAY_TYPE", paymentInfo.getMediaType());
		bundle.putString("ENCBATCH", paymentInfo.getEncBatch());
		bundle.putString("PAYPWD", "");
		bundle.putString("cardNo", "");
		bundle.putString("randomNum", paymentInfo.getEncTrackRandom());
		bundle.putString("encTrackData", paymentInfo.getTrack()+","+paymentInfo.getEncTrackRandom());
		bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
		bundle.putString("DCdata", "");
		bundle.putString("ICnumber", paymentInfo.getIcNumber());

		Intent intent = new Intent(Pos05Activity.this, UploadSignActivity.class);
		intent.putExtra("CardPayData", bundle);
		intent.putExtra("value", getIntent().getStringExtra("value"));
		startActivity(intent);
		finish();
	}
	/**
	 * 账户余额查询
	 */
	private void startBalanceQuery() {
		// Unlike top-up, this screen stays open after starting the query.
		Intent intent = new Intent(this, BalanceQueryActivity.class);
		paymentInfo.setTratyp("05");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
	}
	/**
	 * 转账汇款
	 */
	private void startTransferRemit() {
		// Checks that card data has been stored; the callback always stores a non-empty track
		// starting with "0|24|0|".
		if(paymentInfo.getTrack()==null || "".equals(paymentInfo.getTrack())){
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(this, SignUploadActivity.class);
			paymentInfo.setTratyp("05");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
	}
	/**
	 * 信用卡还款
	 */
	private void startCardRepayment() {
		if(paymentInfo.getTrack()==null || "".equals(paymentInfo.getTrack())){
			Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(this, SignUploadActivity.class);
			paymentInfo.setTratyp("05");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
	}

	private void startSwipeThread() {

		// A call while a read is still running only shows a toast.
		if (!running) {
			threadStarted = true;

			running = true;
			
			new ReadResultThread().start();

		} else {

			Toast.makeText(this, "线程已经启动", Toast.LENGTH_SHORT).show();

		}

	}

	class ReadResultThread extends Thread {
		@Override
		public void run() {
			// Calls swiper.c() on this worker thread. A non-empty result is posted as message 2; a
			// null result is posted too, because "".equals(null) is false, and the handler then
			// shows the error text.
			if(running){
				reading = true;
				String result = swiper.c();
				
				reading = false;
				
				if (!"".equals(result)) {
					handler.sendMessage(handler.obtainMessage(2, result));
				}
			}
			
			if (cancelled) {
			}
			running = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(swiper!=null){
			swiper.h();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		swiper.i();
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null lets SwipeCommandTask see that the swiper is gone.
		if (swiper != null) {
			this.swiper.e();
			this.swiper = null;
		}
		unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}

	private class HeadsetReceiver extends BroadcastReceiver {  
        @Override
        public void onReceive(Context context, Intent intent) {  
            // HEADSET_PLUG reports state 0 for unplugged and 1 for plugged. Unplugging clears
            // running and reading so that the next plug can start a new read.
            if (intent.hasExtra("state")){  
                if (intent.getIntExtra("state", 0) == 0){  
                	messageView.setText("未检测到设备，请插入设备");
                	statusIcon.setBackgroundResource(R.drawable.unconn);
                	running = false;
                    reading = false;
                }else if (intent.getIntExtra("state", 0) == 1){  
                    messageView.setText("设备插入，请勿拔出");
                    // Only the binding order reads through ReadResultThread; every other order
                    // sends a command from SwipeCommandTask.
                    if("绑定刷卡器".equals(orderInfo.getOrderType())){
                    	checkDeviceThenStart();
                    }else{
                    	
                    	new Thread(new SwipeCommandTask()).start();
                    }
                }  
            }  
        }  
    } 
	
	
	/**
	 * Each callback only posts a message, so view changes happen on the handler's thread.
	 */
	class SwiperListener implements CSwiperStateChangedListener {
		@Override
		public void a() {
			handler.sendMessage(handler.obtainMessage(1, "用户已刷卡"));
		}

		@Override
		public void b() {
			handler.sendMessage(handler.obtainMessage(1, "操作中断"));
		}

		@Override
		public void c() {
			handler.sendMessage(handler.obtainMessage(1, "通讯超时，刷卡超时"));
		}

		@Override
		public void d() {
			handler.sendMessage(handler.obtainMessage(1, "请稍后"));
		}

		@Override
		public void e() {
			handler.sendMessage(handler.obtainMessage(1, "请刷卡或者插卡"));
		}

		@Override
		public void f() {
			handler.sendMessage(handler.obtainMessage(1, "请刷卡或插卡"));
		}

		@Override
		public void g() {
			handler.sendMessage(handler.obtainMessage(1, "设备插入"));
		}

		@Override
		public void h() {
			handler.sendMessage(handler.obtainMessage(1, "设备拔出"));
		}



		/**
		 * Stores the card data in paymentInfo and then posts message 3. Media type is "02" when
		 * icData is present and "01" otherwise. The IC number gets a leading "0", e.g. "12"
		 * becomes "012".
		 */
		@Override
		public void a(String formatId, String KSN, String encTracks, int track1Length,int track2Length, int track3Length, String trackRandomNumber, String maskedPAN, String cardNumber, String expiryDate, String cardHolderName, String pinBlock, int cardType, byte[] icSerial, byte[] icData) {
			String     s_ickValue      = "";
			String     s_encTrackdata  = "";
			
			if(icSerial!=null){
				//字节转化成字符串
				s_ickValue =com.elvotro.android.b.a.a(icSerial, 0, icSerial.length);
			}
			
			if(icData!=null){

				//字节转化成字符串
				s_encTrackdata=com.elvotro.android.b.a.a(icData, 0, icData.length);
				paymentInfo.setMediaType("02");
				Log.i("PayByAiShua", "IC data length: " + s_encTrackdata.length());
			}else{
				paymentInfo.setMediaType("01");
			}
			
			paymentInfo.setTrmmodno(KSN);
			paymentInfo.setTrack("0|24|0|" + encTracks);
			paymentInfo.setEncTrackRandom(trackRandomNumber + "FF313233");
			paymentInfo.setPeriod(expiryDate);
			paymentInfo.setEncBatch(s_encTrackdata);
			paymentInfo.setIcNumber("0"+s_ickValue);
			
			StringBuffer temp =new StringBuffer();
			// The content starts with a comma, so it is never empty and always passes the
			// handler's non-empty check.
			temp.append(","+trackRandomNumber + "FF313233").append(","+expiryDate).append(","+s_encTrackdata);
			
			handler.sendMessage(handler.obtainMessage(3, temp.toString()));
		}

		@Override
		public void a(int status, String args) {
			handler.sendMessage(handler.obtainMessage(1, args));
		}

		@Override
		public void a(f arg0) {
			// Every code except DECODE_SWIPE_FAIL calls swiper.f(); a failed swipe only asks the
			// user to swipe again.
			if(arg0!=f.DECODE_SWIPE_FAIL){
				swiper.f();
			}
			
			if (arg0 == f.DECODE_SWIPE_FAIL) {
				handler.sendMessage(handler.obtainMessage(1, "请重新刷卡"));
			}
			if (arg0 == f.DECODE_CRC_ERROR) {
				handler.sendMessage(handler.obtainMessage(1, "校验和错误"));
			}
			if (arg0 == f.DECODE_UNKNOWN_ERROR) {
				handler.sendMessage(handler.obtainMessage(1, "未知错误"));
			}
			if (arg0 == f.DECODE_COMM_ERROR) {
				handler.sendMessage(handler.obtainMessage(1, "通讯错误"));
			}
		}

		@Override
		public void i() {
			handler.sendMessage(handler.obtainMessage(1, "IC卡插入，请勿拔出"));
		}
	}

	/**
	 * Builds a packet header from five fields and sends one command to the reader with it.
	 */
	private class SwipeCommandTask implements Runnable {

		@Override
		public void run() {
			//管理主控序列号、包序号
			com.elvotro.protol.android.j headerInfo = new com.elvotro.protol.android.j();
			
			i 	controlSeriNo 	= new i();
			m 	packagesNo		= new m();
			k 	cardHolderAmont =new k();
			l	atr =new l();
			n controlInfo =new n();
			
			//主控序列号
			controlSeriNo.a("140930");
			//包序号
			packagesNo.a("105130");
			cardHolderAmont.a("0156");
			//设备ATR信息
			atr.a("00000001");
			//检测设备信息
			controlInfo.a("00");

			// 增加包头信息
			headerInfo.a(controlSeriNo);
			// Fields are added in this order, which is not the order they are filled above.
			headerInfo.a(cardHolderAmont);
			headerInfo.a(atr);
			headerInfo.a(packagesNo);
			headerInfo.a(controlInfo);
			
			//构造一条命令
			int bCmd = com.elvotro.android.b.a.a("10100101");
			
			// Sends nothing while a read is running. After an 800 ms pause the command is sent; an
			// interrupt is only printed and does not stop the send.
			if(!running){
				

				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The field is copied once so that a null set by onDestroy between the check and
				// the call cannot cause a crash.
				com.elvotro.cswiper4.a currentSwiper = swiper;
				if (currentSwiper != null) {
					currentSwiper.a((byte) 0x00, new byte[]{(byte)bCmd, 0x02, 0x00, 0x00}, new String("123").getBytes(), "100", null, 50, headerInfo);
				}
				
				running = false;
			}
			
		}
		
	}
}
