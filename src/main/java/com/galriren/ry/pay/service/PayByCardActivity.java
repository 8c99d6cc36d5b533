/*
 * Drives a card-reader swipe and then hands the card data to one of three follow-up screens,
 * chosen by the BRUSH_INTENT title: card payment, balance query or binding the reader. A click
 * creates the swiper with a SwiperStateListener and checks it, then starts a SwipeWaitThread
 * behind a progress dialog. The listener posts numbered messages to uiHandler, which shows toasts
 * or the timeout dialog, reveals the swipe prompt, or navigates. The card fields the listener
 * stores are read by the navigation methods, so they are set before message 3 is sent. The swiper
 * reference is dropped in onStop.
 */
package com.galriren.ry.pay.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.elvotro.cswiper4.CSwiperStateChangedListener;

public class PayByCardActivity extends BaseActivity implements View.OnClickListener {

	private final String brushPayTitle = "刷卡支付";
	private final String balanceQueryTitle = "余额查询";
	private final String bindSwiperTitle = "绑定刷卡头";
	private final String logTag = "PayByCard: ";
	/** What a phone top-up paid by card names besides its price; handed on to the card order. */
	public static final String[] PHONE_TOP_UP_KEYS = {"REG_PHONE", "CARDNUM", "BIZTYPE", "BELONG", "OPERATORID"};

	/**
	 * Created lazily on the first click and set back to null in onStop, so the next click after
	 * the screen returns builds a new one.
	 */
	protected com.elvotro.cswiper4.a swiper;

	/**
	 * Keeps startSwipe from starting a second SwipeWaitThread while one is still running; it is
	 * set in startSwipe and cleared at the end of the thread.
	 */
	private Boolean swiping = false;
	/**
	 * Taken from the "value" extra and forwarded to the upload screen only when it equals "1".
	 */
	private String returnFlag;
	private String terminalNo;
	private String brushType;
	private String tradeType;
	private String rateType;
	private String txAmt;
	private String posType;
	private String cardNo;
	/**
	 * The four card fields are filled by the listener's data callback just before message 3.
	 */
	private String randomNum;
	private String encTrackData;
	private TextView titleView;
	private Button brushButton;
	private LinearLayout bgLayout;
	private LoadingDialog progressDialog;

	private boolean swipeBusy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_card);

		// Must run before the title is set, because brushType is the text shown.
		readIntent();

		bgLayout = (LinearLayout) findViewById(R.id.pbc_ll_pay_by_card_bg);
		titleView = (TextView) findViewById(R.id.pbc_tv_pay_by_card_title);
		titleView.setText(brushType);

		brushButton = (Button) findViewById(R.id.pbc_btn_pay_by_card_brush);
		brushButton.setOnClickListener(this);
	}

	private void readIntent() {
		returnFlag = getIntent().getStringExtra("value");
		brushType = getIntent().getStringExtra("BRUSH_INTENT");
		// Only the pay title reads trade type, rate and amount, and only the bind title reads
		// POSTYPE. A balance query reads neither.
		if (brushPayTitle.equals(brushType)) {
			tradeType = getIntent().getStringExtra("tratyp");
			rateType = getIntent().getStringExtra("RATE_TYPE");
			txAmt = getIntent().getStringExtra("TXAMT");
		} else if (!balanceQueryTitle.equals(brushType) && bindSwiperTitle.equals(brushType)) {
			posType = getIntent().getStringExtra("POSTYPE");
		}

		// Built here so that startSwipe can show it and message 4 can close it; touches outside it
		// do not dismiss it.
		progressDialog = new LoadingDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private void goUploadSign() {
		Intent intent = new Intent(PayByCardActivity.this,
				UploadSignActivity.class);

		Bundle uploadbundle = new Bundle();
		uploadbundle.putString("tratyp", tradeType);
		uploadbundle.putString("TXAMT", txAmt);
		uploadbundle.putString("trmmodno", terminalNo);
		uploadbundle.putString("cardNo", cardNo);
		uploadbundle.putString("randomNum", randomNum);
		uploadbundle.putString("encTrackData", encTrackData);
		uploadbundle.putString("RATE_TYPE", rateType);
		// Phone top-up extras are copied only when the incoming intent carries them, so other card
		// payments send none of these keys.
		for (String key : PHONE_TOP_UP_KEYS) {
			if (getIntent().hasExtra(key)) {
				uploadbundle.putString(key, getIntent().getStringExtra(key));
			}
		}

		// The same fixed empty values and PAY_TYPE "01" that goBalanceQuery sends.
		uploadbundle.putString("DCdata", "");
		uploadbundle.putString("ICnumber", "");
		uploadbundle.putString("PERIOD", "");
		uploadbundle.putString("PAY_TYPE", "01");
		uploadbundle.putString("ENCBATCH", "");
		uploadbundle.putString("PAYPWD", "");

		intent.putExtra("CardPayData", uploadbundle);
		if ("1".equals(returnFlag)) {
			intent.putExtra("value", "1");
		}
		startActivity(intent);
		// Finishing means going back from the next screen does not return to this swipe screen.
		finish();
	}

	private void goBalanceQuery() {
		Intent intent = new Intent(PayByCardActivity.this,
				BalanceQueryActivity.class);

		Bundle uploadbundle = new Bundle();
		uploadbundle.putString("trmmodno", terminalNo);
		uploadbundle.putString("cardNo", cardNo);
		uploadbundle.putString("randomNum", randomNum);
		uploadbundle.putString("encTrackData", encTrackData);

		uploadbundle.putString("DCdata", "");
		uploadbundle.putString("ICnumber", "");
		uploadbundle.putString("PERIOD", "");
		uploadbundle.putString("PAY_TYPE", "01");
		uploadbundle.putString("ENCBATCH", "");
		uploadbundle.putString("PAYPWD", "");

		intent.putExtra("CardPayData", uploadbundle);
		startActivity(intent);
		finish();
	}

	private void goBindPos() {
		Intent intent = new Intent(PayByCardActivity.this, BoundMobilePos.class);
		intent.putExtra("TRMMODNO", terminalNo);
		intent.putExtra("POSTYPE", posType);
		startActivity(intent);
		finish();
	}

	


	/**
	 * Message codes: 1 toasts obj, 2 opens the timeout dialog, 3 navigates by title, 4 shows the
	 * swipe prompt. Any other code, such as the 5 the listener sends, does nothing.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(PayByCardActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				showTimeoutDialog();
				break;
			case 3:
				// A title that matches none of the three leaves the user on this screen.
				if (brushPayTitle.equals(brushType)) {
					goUploadSign();
				} else if (balanceQueryTitle.equals(brushType)) {
					goBalanceQuery();
				} else if (bindSwiperTitle.equals(brushType)) {
					goBindPos();
				}
				break;
			case 4:
				// Swaps the swipe button for the prompt layout and closes the progress dialog that
				// startSwipe showed.
				brushButton.setVisibility(View.INVISIBLE);
				bgLayout.setVisibility(View.VISIBLE);
				progressDialog.cancel();
				break;
			default:
				break;
			}
		}
	};

	private void startSwipe() {
		// The dialog shows on every call, even when a thread is already running and no new one
		// starts.
		progressDialog.show();
		if (!swiping) {
			swiping = true;
			SwipeWaitThread swipeWaitThread = new SwipeWaitThread();
			swipeWaitThread.start();
		}
	}

	@Override
	protected void onStop() {

		// Nulled after e() so that onClick creates a fresh swiper, and onDestroy skips f().
		if (swiper != null) {
			swiper.e();
			swiper = null;
		}

		super.onStop();
	}

	

	@Override
	public void onClick(View v) {
		if (swiper == null) {
			swiper = com.elvotro.cswiper4.a.a(PayByCardActivity.this,
					new SwiperStateListener());
			swiper.h();
		}
		// When b() returns false, the no-reader dialog is shown and no swipe is started.
		if (!swiper.b()) {
			showNoSwiperDialog();
			return;
		}
		startSwipe();
	}

	private void showNoSwiperDialog() {
		new AlertDialog.Builder(this).setMessage("未检测到刷卡器，请将刷卡器插入耳机孔。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void showTimeoutDialog() {
		new AlertDialog.Builder(this).setCancelable(false)
				.setMessage("操作超时，请重新刷卡。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Confirming retries through startSwipe; cancelling closes the screen.
						startSwipe();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				}).create().show();
	}

	@Override
	protected void onDestroy() {
		if (swiper != null) {
			swiper.f();
		}
		super.onDestroy();
	}

	// Waits briefly, then runs the card reader's swipe session off the UI thread.
	class SwipeWaitThread extends Thread {
		@Override
		public void run() {
			// If swiping was cleared before the thread ran, the thread only resets the flag.
			if (swiping) {
				try {
					// Waits 300 ms before calling swiper.a(); an interrupt is only printed and the
					// call still happens.
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				swipeBusy = true;
				try {

					PayByCardActivity.this.swiper.a();
					swipeBusy = false;
				} catch (Exception e) {
					swipeBusy = false;
					// Any exception from swiper.a() closes the screen.
					finish();
				}
			}
			// Cleared on every path so that a later startSwipe can start a new thread.
			swiping = false;
		}
	}

	class SwiperStateListener implements CSwiperStateChangedListener {

		@Override
		public void b() {
			uiHandler.sendMessage(uiHandler.obtainMessage(1, "操作中断"));
		}

		@Override
		public void a(int errorState, String message) {
		}

		@Override
		public void e() {
			uiHandler
					.sendMessage(uiHandler.obtainMessage(4, "请刷卡"));
		}

        @Override
        public void d() {}

        @Override
        public void g() {}

        @Override
        public void a(String s, String s2, String s3, int i, int i2, int i3, String s4, String s5, String s6, String s7, String s8, String s9, int i4, byte[] bytes, byte[] bytes2) {
			// The swiped card (serial, tracks, their random, card number) goes on by message 3.
			terminalNo = s2;
			// Prefixes the track string, so "ABCD" becomes "0|24|0|ABCD".
			encTrackData = "0|24|0|" + s3;
			randomNum = s4;
			cardNo = s6;
			uiHandler.sendMessage(uiHandler.obtainMessage(3));
        }

        @Override
		public void a() {
		}

		@Override
		public void h() {
			// Code 5 reaches the handler's default branch, so no message is shown.
			uiHandler.sendMessage(uiHandler.obtainMessage(5, "设备拔出"));
		}

		@Override
		public void i() {
		}

		@Override
		public void c() {
			// Code 2 opens the timeout dialog; the string attached to it is not read.
			uiHandler
					.sendMessage(uiHandler.obtainMessage(2, "操作超时"));
		}

		@Override
		public void f() {

		}

		@Override
		public void a(com.elvotro.cswiper4.f decodeResult) {
			// Calls swiper.f() for every result except DECODE_SWIPE_FAIL. Swipe failure, CRC,
			// unknown and communication errors each toast their own text, and any other result
			// posts nothing.
			if (decodeResult != com.elvotro.cswiper4.f.DECODE_SWIPE_FAIL) {
				swiper.f();
			}
			swipeBusy = false;

			if (decodeResult == com.elvotro.cswiper4.f.DECODE_SWIPE_FAIL) {
				uiHandler.sendMessage(uiHandler.obtainMessage(1,
						"刷卡失败,请重新刷卡"));
			}

			if (decodeResult == com.elvotro.cswiper4.f.DECODE_CRC_ERROR)
				uiHandler.sendMessage(uiHandler.obtainMessage(1,
						"校验和错误"));
			if (decodeResult == com.elvotro.cswiper4.f.DECODE_UNKNOWN_ERROR)
				uiHandler.sendMessage(uiHandler.obtainMessage(1,
						"未知错误"));
			if (decodeResult == com.elvotro.cswiper4.f.DECODE_COMM_ERROR)
				uiHandler.sendMessage(uiHandler.obtainMessage(1,
						"通讯错误"));
		}
	}
}
