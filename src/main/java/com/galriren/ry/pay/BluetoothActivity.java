/*
 * Runs a Bluetooth card-reader screen: the user searches for readers and picks one from the list,
 * and the activity then either reads the reader's terminal number for binding or starts a card
 * payment or balance query, as chosen by the BRUSH_INTENT extra. PosTerminal is built in onCreate
 * with a BluetoothCallback. That callback and the worker threads post messages to messageHandler
 * rather than touching views; its what codes choose between status text (0 and 5), the binding
 * hand-off (1) and the card-data hand-off (2). The polling, writing and pollCount fields are
 * shared between the UI thread and worker threads, and onDestroy and the back key clear them to
 * end a running poll loop.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.posutils.PosTerminal;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.android.bluetooth.d;
import com.elvotro.protol.android.CommunicationListener;

public class BluetoothActivity extends BaseActivity implements
		OnClickListener, DeviceSearchListener {

	private Button searchButton, nextButton;
	/**
	 * Loop bounds shared by the poll threads: pollCount is set to 1, so each start sends one
	 * reader command, and setting it to 0 ends a loop early.
	 */
	int pollIndex, pollCount;
	private String userMobile;
	/**
	 * Keeps a second poll thread from starting while one runs; writing is raised only around each
	 * reader call.
	 */
	boolean polling = false;
	boolean writing = false;
	private boolean searching = false;
	/**
	 * Raised while the back-key thread runs runTransaction, so repeated back presses start no
	 * second such thread.
	 */
	private boolean disconnecting;
	private ListView deviceList;
	private PosTerminal posController;
	private ArrayAdapter<String> deviceAdapter;
	private TextView textView_message;
	private TextView textView_type;
	private String cardMode, amount;
	/**
	 * Picks the flow in handleNext and the callback's routing; initViews replaces this default
	 * with the BRUSH_INTENT extra, and a value that matches none of the three Chinese labels makes
	 * the Next button do nothing.
	 */
	private String brushIntent = "BOUNDPOS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth_activity);
		userMobile = ((AppContext) getApplication()).getUserMp();
		BluetoothCallback callback = new BluetoothCallback();
		// The controller must exist before initViews wires the search and stop buttons, because
		// both call it directly.
		posController = new PosTerminal(this, callback);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		Intent intent_pay = getIntent();
		cardMode = intent_pay.getStringExtra("value");
		brushIntent = intent_pay.getStringExtra("BRUSH_INTENT");
		amount = intent_pay.getStringExtra("TXAMT");

		searchButton = (Button) findViewById(R.id.bta_btn_search);
		nextButton = (Button) findViewById(R.id.bta_btn_next);
		Button stopSearch = (Button) findViewById(R.id.bta_btn_stop_search);
		stopSearch.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		textView_message = (TextView) findViewById(R.id.bta_tv_message);

		deviceList = (ListView) findViewById(R.id.bta_lv);
		deviceAdapter = new ArrayAdapter<String>(this,
				R.layout.blue_tooth_item_adapter);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(itemClickListener);

		textView_type = (TextView) findViewById(R.id.type);
		// Only the payment and balance flows relabel the screen; the bind flow keeps the layout's
		// own texts.
		if ("刷卡支付".equals(brushIntent)) {
			nextButton.setText("点击刷卡");
			if (cardMode != null) {
				textView_type.setText("刷卡充值");

			} else {
				textView_type.setText("刷卡充值");

			}
		} else if ("余额查询".equals(brushIntent)) {
			textView_type.setText("余额查询");
			nextButton.setText("点击刷卡");
		}
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.bta_btn_search) {
			startSearch();
		}
		if (id == R.id.bta_btn_next) {
			handleNext();
		}
		if (id == R.id.bta_btn_stop_search) {
			stopSearch();
		}
	}

	private void handleNext() {
		// 判断按钮是 开始绑定还是 银行卡支付
		if ("绑定刷卡头".equals(brushIntent)) {
			startBindPolling();
		} else if ("刷卡支付".equals(brushIntent)) {
			startPayment();
		} else if ("余额查询".equals(brushIntent)) {
			amount = "0";
			startPayment();
		}

	}

	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every branch calls toString on obj, so each message posted here must carry a
			// non-null obj.
			String message = msg.obj.toString();
			if (msg.what == 0) {
				textView_message.setText(message);
			} else if (msg.what == 1) { // 绑定pos
				if (message == null || "".equals(message)) {
					textView_message.setText("操作异常");
				} else {
					Intent intent = new Intent(BluetoothActivity.this,
							BoundMobilePos.class);
					// Commas are stripped from the reader reply before it is passed on as
					// TRMMODNO; for example "AB,12" becomes "AB12".
					intent.putExtra("TRMMODNO", message.replace(",", ""));
					intent.putExtra("POSTYPE", "L01");
					startActivity(intent);
					finish();
				}
			} else if (msg.what == 2) { // 刷卡数据
				// Drops the first character of the reply before splitting it, so "#T,P,R,D"
				// becomes "T,P,R,D" and yields four fields.
				msg.obj = msg.obj.toString().substring(1, msg.obj.toString().length());
				String trmmodno = "", pin = "", cardSq = "", cardInfo = "", cardNo = "", maincardSq = "";
				String[] messages = msg.obj.toString().split(",");
				// Four fields give terminal number, PIN block, random value and track data with
				// PAY_TYPE "01"; six fields add cardNo and maincardSq and switch PAY_TYPE to "02";
				// any other count shows 操作异常.
				if (messages.length == 4 || messages.length == 6) {
					trmmodno = messages[0];
					pin = messages[1];
					if ("FFFFFFFFFFFFFFFFFFFFFFFF".equals(pin)) {
						// 未输入密码，重新发起刷卡
						Toast.makeText(BluetoothActivity.this, "请输入密码",
								Toast.LENGTH_SHORT).show();
						startPaymentPolling();
						return;
					}
					cardSq = messages[2];
					cardInfo = messages[3];
					String IC = "01";
					if (messages.length > 4) {
						cardNo = messages[4];
						maincardSq = messages[5];
						IC = "02";
					}
					// In card mode "1" a four-field reply leaves cardNo empty, so the check fails,
					// a toast is shown and the reader is polled again instead of moving on.
					boolean checked = true;
					if ("1".equals(cardMode)) {
						// 只能插芯片卡
						if (cardNo == null || "".equals(cardNo)) {
							checked = false;
						}
					}
					if (checked) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();

						bundle.putString("tratyp", getIntent().getStringExtra(
								"tratyp"));

						bundle.putString("TXAMT", amount);
						bundle.putString("trmmodno", trmmodno);
						bundle.putString("PERIOD", "");
						bundle.putString("PAY_TYPE", IC);
						bundle.putString("ENCBATCH", cardNo);
						bundle.putString("PAYPWD", pin);
						bundle.putString("cardNo", "");
						bundle.putString("randomNum", cardSq);
						bundle.putString("encTrackData", cardInfo);
						bundle.putString("RATE_TYPE",
								getIntent().getStringExtra("RATE_TYPE"));
						bundle.putString("DCdata", "");
						// For a four-field reply maincardSq stays "", so ICnumber becomes just
						// "0".
						bundle.putString("ICnumber", ("0" + maincardSq));
						intent.putExtra("CardPayData", bundle);
						intent.putExtra("value", cardMode);
						if ("1".equals(cardMode)) {
							intent.putExtra("value", cardMode);
						}
						// The payment flow resets "value" from the same extra that cardMode was
						// read from, then goes to signature upload with the CardPayData bundle.
						if ("刷卡支付".equals(brushIntent)) {
							intent.putExtra("value",
									getIntent().getStringExtra("value"));
							intent.setClass(BluetoothActivity.this,
									UploadSignActivity.class);
						} else if ("余额查询".equals(brushIntent)) {
							intent.putExtra("type", "余额查询");
							// The balance flow needs an orderInfo extra on the launching intent,
							// because the card data is stored into that OrderBean.
							OrderBean orderBean = (OrderBean) getIntent()
									.getSerializableExtra("orderInfo");
							EmvCardInfo emvCardInfo = new EmvCardInfo();
							emvCardInfo.setPeriod("");
							emvCardInfo.setCardNo("");
							emvCardInfo.setEncBatch(cardNo);
							emvCardInfo.setEncTrackRandom(cardSq);
							emvCardInfo.setDcData("");
							emvCardInfo.setIcNumber("0" + maincardSq);
							emvCardInfo.setMediaType(IC);
							emvCardInfo.setPayPwd(pin);
							emvCardInfo.setRateType("");
							emvCardInfo.setEncTrackData(cardInfo);
							emvCardInfo.setPosType("L01");
							emvCardInfo.setTrmmodno(trmmodno);

							orderBean.setCardInfo(emvCardInfo);
							intent.putExtra("orderInfo", orderBean);
							intent.setClass(BluetoothActivity.this,
									BalanceQueryActivity.class);
						}

						startActivity(intent);
						finish();
					} else {
						Toast.makeText(BluetoothActivity.this, "只能插芯片卡",
								Toast.LENGTH_LONG).show();
						startPaymentPolling();
					}
				} else {
					textView_message.setText("操作异常");
				}

			} else if (msg.what == 3) {

			} else if (msg.what == 4) {

			} else if (msg.what == 5) {
				textView_message.setText(msg.obj + "");
			}
		}
	};

	@Override
	public void a(d bluetoothDevice) {
		// The row text joins the two device values with a newline, and a row is added only when
		// identical text is not listed yet, so repeated discovery of one reader shows a single
		// row.
		if (deviceAdapter.getPosition(bluetoothDevice.a + "\n"
				+ bluetoothDevice.b) == -1)
			deviceAdapter.add(bluetoothDevice.a + "\n" + bluetoothDevice.b);
	}

	/**
	 * Starts one worker thread that sleeps 500 ms and then calls readKsn once; polling is checked
	 * again after the sleep, so a back press or onDestroy during the wait cancels the call, and a
	 * tap while a poll runs only posts a what 5 notice.
	 */
	private void startBindPolling() {
		if (!polling) {
			polling = true;
			pollCount = 1;
			new Thread() {
				public void run() {
					for (pollIndex = 0; pollIndex < pollCount; pollIndex++) {
						if (polling) {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Reads the field into a local, because onDestroy sets posController
							// to null from the UI thread.
							PosTerminal terminal = posController;
							if (polling && terminal != null) {
								writing = true;
								terminal.readKsn();
								writing = false;
							}
						}

					}
					polling = false;
				}
			}.start();
		} else {
			messageHandler.sendMessage(messageHandler.obtainMessage(5, "请勿重复点击"));
		}
	}

	private void startPayment() {
		startPaymentPolling();
	}

	/**
	 * Same shape as startBindPolling but sends pay(amount); the handler also calls this again when
	 * no PIN was entered or a chip card is required.
	 */
	private void startPaymentPolling() {
		if (!polling) {
			polling = true;
			pollCount = 1;
			new Thread() {
				public void run() {
					for (pollIndex = 0; pollIndex < pollCount; pollIndex++) {
						if (polling) {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PosTerminal terminal = posController;
							if (polling && terminal != null) {
								writing = true;
								terminal.pay(amount);
								writing = false;
							}
						}

					}
					polling = false;
				}
			}.start();
		} else {
			messageHandler.sendMessage(messageHandler.obtainMessage(5, "请勿重复点击"));
		}

	}

	private void startSearch() {
		if (!searching) {
			// The search flag and the disabled button block a second search until stopSearch
			// resets and closes the controller.
			posController.searchDevices(this);
			searching = true;
			searchButton.setClickable(false);
		}
	}

	private void stopSearch() {
		if (searching) {
			posController.reset();
			posController.close();
			searching = false;
			searchButton.setClickable(true);
		}

	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			String address = ((TextView) view).getText().toString();
			// Keeps the last 17 characters of the row text, the length of a colon-separated
			// six-byte Bluetooth address such as 00:11:22:33:44:55, and passes them to
			// sendCommand.
			address = address.substring(address.length() - 17);
			final String ad = address;
			new Thread() {
				@Override
				public void run() {
					int ret = posController.sendCommand(ad);

					if (messageHandler != null) {
						// A return of 0 counts as connected and runs handleNext on this worker
						// thread; any other value is shown together with its number.
						if (ret == 0) {
							messageHandler.sendMessage(messageHandler
									.obtainMessage(0, "设备连接成功"));
							handleNext();
						} else {
							messageHandler.sendMessage(messageHandler
									.obtainMessage(0, "设备连接失败" + ret));
						}
					}
				}
			}.start();
		}
	};

	@Override
	public void g() {

	}

	@Override
	public void a() {

	}

	class BluetoothCallback implements CommunicationListener {

		@Override
		public void a() {
			messageHandler.sendMessage(messageHandler.obtainMessage(0, "断开连接"));
		}

		@Override
		public void a(int errorCode, String message) {

			messageHandler.sendMessage(messageHandler.obtainMessage(0,
					"onError code:" + errorCode + "msg:" + message));
		}

		@Override
		public void b() {
			messageHandler.sendMessage(messageHandler.obtainMessage(0, "请输入密码"));
		}

		@Override
		public void c() {
			// The prompt follows cardMode, with mode "1" asking for a chip card only.
			if ("1".equals(cardMode)) {
				messageHandler.sendMessage(messageHandler.obtainMessage(0,
						"请插卡（只能插芯片卡）"));
			} else {
				messageHandler.sendMessage(messageHandler.obtainMessage(0, "请刷卡"));
			}
		}

		@Override
		public void a(String msg) {
			// Replies without a comma are ignored; bind replies go to what 1, and payment and
			// balance replies both go to what 2.
			if (msg.contains(",")) {
				if ("绑定刷卡头".equals(brushIntent)) { // 绑定

					messageHandler.sendMessage(messageHandler.obtainMessage(1,
							msg));
				} else if ("刷卡支付".equals(brushIntent)) {// 支付
					messageHandler.sendMessage(messageHandler.obtainMessage(2,
							msg));
				} else if ("余额查询".equals(brushIntent)) { // 余额查询
					messageHandler.sendMessage(messageHandler.obtainMessage(2,
							msg));
				}
			}

		}

		@Override
		public void d() {

		}

	}

	@Override
	protected void onStop() {
		// Stops the reader whenever the screen leaves view, not only when it is destroyed.
		posController.stop();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the reader and nulls the field, so poll threads holding only the field skip
		// their call; clearing polling and pollCount makes running loops exit.
		if (posController != null) {
			posController.runTransaction();
			posController.reset();
			posController.close();
			posController = null;
		}
		polling = false;
		writing = false;
		pollCount = 0;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Clears the poll flags at once and runs runTransaction off the UI thread, then falls
			// through to the default back handling.
			if (!disconnecting) {
				polling = false;
				writing = false;
				pollCount = 0;
				new Thread() {
					public void run() {
						disconnecting = true;
						PosTerminal terminal = posController;
						if (terminal != null) {
							terminal.runTransaction();
						}
						disconnecting = false;
					}
				}.start();
			}
		}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
