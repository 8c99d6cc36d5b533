/*
 * Takes a reader from discovery or a saved address to a finished bind or card read. Search results
 * arrive through the DeviceSearchListener callbacks. A tap or an automatic match calls
 * connectDevice, which connects on a worker thread and then lets startTransaction choose a loop by
 * order type. MobileCommListener parses the reader's replies into results and posts codes to
 * handler. On the main thread, handler turns those codes into hint text or into the next screen.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.service.ElvotroPosManager;
import com.galriren.ry.pay.util.KsnUtils;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.protol.android.CommunicationListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finds an Elvotro reader over Bluetooth and connects to it, then either reads its KSN to bind it or
 * runs a card read, passing results through the handler's message codes.
 */
public class I21BluetoothActivity extends BaseActivity implements
		View.OnClickListener, DeviceSearchListener {

	TextView hintText;
	Button searchButton;
	ListView deviceList;
	private ArrayAdapter<String> deviceAdapter;
	private ElvotroPosManager posService;
	/**
	 * Number of passes a loop thread makes. It is set to 1 when a loop starts and to 0 by Back, so
	 * a running loop stops at its next check.
	 */
	int loopCount;
	/**
	 * True while a bind or transaction loop thread runs. The loop starters and connectDevice
	 * refuse to start while it is set.
	 */
	private boolean running = false;
	private OrderBean orderInfo;
	/**
	 * Filled by MobileCommListener.a(String) from the reader's comma-separated messages and read
	 * by handler for codes 2 and 3.
	 */
	private HashMap<String, String> results = new HashMap<String, String>();
	/**
	 * Set when a connection succeeds. It is written to preferences only after a completed card
	 * read (handler code 3).
	 */
	private String selectedAddress = null;
	/**
	 * Allows one automatic connection when a found device matches the saved address. The first
	 * match clears it, and a manual search clears it too.
	 */
	AtomicBoolean autoConnectEnabled = new AtomicBoolean(true);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		posService = ElvotroPosManager.getInstance();
		hintText = (TextView) findViewById(R.id.hint_message);
		searchButton = (Button) findViewById(R.id.search_device);
		deviceList = (ListView) findViewById(R.id.device_lv);
		searchButton.setOnClickListener(this);
		findViewById(R.id.stop_search).setOnClickListener(this);
		deviceAdapter = new ArrayAdapter<String>(this,
				R.layout.blue_tooth_item_adapter);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(deviceClickListener);
		orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
		((TextView) findViewById(R.id.blue_tooth_title)).setText(orderInfo
				.getOrderType());

		String lastBtd = PreferenceCache.getElvotroMac(getApplicationContext());
		// With the manager already connected and a saved address, this skips discovery and
		// connects to that address directly. Otherwise it searches, and a(d) may auto-connect on a
		// match.
		if (posService.isConnected() && !lastBtd.equals("")) {
			System.out.println("----主动开启Itron艾创机具，进行交易");
			posService.addListener(communicationListener);
			connectDevice(lastBtd);
		} else {
			autoConnectEnabled.set(true);
			startSearch();
		}
	}

	private void connectDevice(String mac) {
		// Refuses while a loop thread is running. This check does not set running itself.
		if (running) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动", 0).show();
				}
			});

			return;
		}
		final String address = mac;
		// Hints go through handler as code 1, so the TextView is only updated on the main thread.
		handler.sendMessage(handler.obtainMessage(1, "正在连接设备..."));
		new Thread() {
			public void run() {
				// sendCommand blocks this worker thread. A result of 0 is treated as connected;
				// any other value is shown as a failure.
				int result = posService.sendCommand(address);
				Log.i("address", "openDevice?" + result + "/" + address);
				if (handler != null) {
					if (result == 0) {
						selectedAddress = address;
						handler.sendMessage(handler.obtainMessage(1, "设备连接成功"));
						startTransaction(address);
					} else {
						handler.sendMessage(handler.obtainMessage(1, "设备连接失败"));
					}
				}

			};
		}.start();
	}

	private void startTransaction(String address) {
		// Binding only reads the KSN. Recharge and balance query read the KSN and then call pay.
		// Any other order type starts nothing after connecting.
		if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
			startBindLoop();
		} else if ("账户充值".equals(orderInfo.getOrderType())) {
			startTransactionLoop();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())) {
			startTransactionLoop();
		}
	}

	private void startSearch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("----主动搜索Itron艾创机具 入口");
				// Closes the earlier session and registers the listener again before searching, so
				// that reader callbacks reach this activity.
				posService.close();
				posService.addListener(communicationListener);
				handler.sendMessage(handler.obtainMessage(1, "正在搜索设备..."));

				// View changes are posted to the UI thread because this code runs on a worker
				// thread.
				searchButton.post(new Runnable() {
					public void run() {
						deviceAdapter.clear();
						Toast.makeText(getApplicationContext(), "正在搜索设备...", 0)
								.show();
						searchButton.setEnabled(false);
						searchButton
								.setBackgroundResource(R.drawable.bg_rect_corner_gray);
					}
				});
				posService.startSearch(I21BluetoothActivity.this);
				System.out.println("----主动搜索Itron艾创机具");
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_device:
			// A manual search disables auto-connect, so found devices are only listed until the
			// user taps one.
			autoConnectEnabled.set(false);
			startSearch();
			break;
		case R.id.stop_search:
			posService.disconnectDevice();
			Toast.makeText(this, "停止搜索", 0).show();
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
		// Resets the button so that another search can be started.
		hintText.setText("搜索结束");
		searchButton.setEnabled(true);
		searchButton.setBackgroundResource(R.drawable.new_btn_next_bg);
	}

	@Override
	public void a(com.elvotro.android.bluetooth.d device) {
		// Skips entries already listed. The entry text has the form "a newline b", the same text
		// deviceClickListener later cuts the last 17 characters from.
		if (deviceAdapter.getPosition(device.a + "\n" + device.b) == -1) {
			deviceAdapter.add(device.a + "\n" + device.b);
			deviceAdapter.notifyDataSetChanged();
		}

		String lastBtd = PreferenceCache.getElvotroMac(getApplicationContext());
		System.out
				.println("----主动匹配/lastBtd is " + lastBtd + "/" + device.b);
		// Connects only when b equals the saved non-empty value and auto-connect is still allowed.
		// It then clears the flag, so later matches in the same search do not connect again.
		if (!lastBtd.equals("") && lastBtd.equals(device.b)
				&& autoConnectEnabled.get()) {
			System.out.println("----主动匹配并开启Itron艾创机具");
			autoConnectEnabled.set(false);
			connectDevice(device.b);
		}
	}

	private void startTransactionLoop() {
		if (running) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动", 0).show();
				}
			});

			return;
		}

		running = true;
		loopCount = 1;
		new Thread() {
			public void run() {
				// One pass, because loopCount is 1; Back sets running false and loopCount 0, which
				// ends the loop at its next check. Any exception from pay shows the failure
				// dialog, and that dialog can only end the activity.
				for (int i = 0; i < loopCount && running; i++) {
					if (posService != null) {
						posService.queryKsn();
						try {
							posService.pay("1");
						} catch (NegativeArraySizeException e) {
							showConnectFailedDialog();
						} catch (Exception e) {
							showConnectFailedDialog();
						}
					}
				}
				// Cleared after the loop so that a later connect or loop can start.
				running = false;
			};
		}.start();

	}

	private void startBindLoop() {
		if (running) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "线程已经启动", 0).show();
				}
			});

			return;
		}

		running = true;
		loopCount = 1;
		new Thread() {
			public void run() {
				for (int i = 0; i < loopCount && running; i++) {
					if (posService != null) {
					   // Only the KSN is queried here. The reply arrives through
					   // MobileCommListener.a(String) as a two-part message, which leads to
					   // handler code 2.
					   posService.queryKsn();
					}
				}
				running = false;
			};
		}.start();

	}

	@Override
	protected void onStop() {
		if (posService != null) {
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("I21Blue", "onDestroy");
		if (posService != null) {
			// Detaches the listener that onCreate or startSearch added to the shared manager.
			posService.removeListener(communicationListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (posService != null) {
				running = false;
			}
			loopCount = 0;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showConnectFailedDialog() {
		// Runs on the UI thread because it is called from worker threads and listener callbacks.
		// The dialog cannot be cancelled, so its only way out is the button, which releases the
		// manager and finishes the activity.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						I21BluetoothActivity.this);
				builder.setTitle("蓝牙设备");
				builder.setMessage("蓝牙设备连接失败，返回重试");
				builder.setCancelable(false);
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ElvotroPosManager.getInstance().release();
								finish();
							}
						});
				builder.show();

			}
		});
	}

	MobileCommListener communicationListener = new MobileCommListener();

	/**
	 * Turns reader callbacks into handler messages instead of touching views, and stores parsed
	 * fields in results for handler.
	 */
	class MobileCommListener implements CommunicationListener {

		@Override
		public void a() {
			handler.sendMessage(handler.obtainMessage(1, "onTimeout"));
		}

		@Override
		public void a(int errorCode, String errorMessage) {
			// While Bluetooth is enabled, codes -200 and -2 are not shown. Any other code, or any
			// code with Bluetooth off, becomes hint text in the form "message/code".
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()
					&& (errorCode == -200 || errorCode == -2)) {
			} else {
				handler.sendMessage(handler.obtainMessage(1, errorMessage + "/"
						+ errorCode));
			}
		}

		@Override
		public void b() {
			handler.sendMessage(handler.obtainMessage(1, "请输入密码"));
		}

		@Override
		public void c() {
			handler.sendMessage(handler.obtainMessage(1, "请刷卡"));

		}

		@Override
		public void a(String message) {
			System.out.println("----onShowMessage----" + message);
			// Messages with commas carry data. Two parts mean a KSN at index 1. Three or more
			// parts mean ksn, random number and encrypted tracks, then optional IC 55 data and IC
			// number. String.split drops trailing empty parts, so "K,R,T," yields three parts.
			if (message.contains(",")) {
				String[] infos = message.split(",");
				if (infos.length == 2) {
					results.put("ksn", infos[1]);
					// For recharge and balance query, the KSN is checked against the server
					// callback URL, and a failed check shows the failure dialog. Any other type,
					// such as binding, goes to handler code 2.
					boolean isStats = "账户充值".equals(orderInfo.getOrderType())
							|| "账户余额查询".equals(orderInfo.getOrderType());
					if (isStats) {
						String ksn = infos[1];
						String serveruRI = AppContext.instance.getCallbackUrl();
						System.out.println("----onShowMessage----" + ksn + " / "
								+ serveruRI);
						boolean isValid = KsnUtils.isKsnValid(ksn, serveruRI);
						if (!isValid) {
							showConnectFailedDialog();
						}
					} else {
						handler.sendMessage(handler.obtainMessage(2, ""));
					}
				} else if (infos.length > 2) {
					results.put("ksn", infos[0]);
					results.put("randomNumber", infos[1]);
					results.put("encTracks", infos[2]);
					if (infos.length > 3) {
						// Example: "K,R,T,D" stores ic55DataStr "D" and ICNUMBER "", while "K,R,T"
						// stores both as "".
						results.put("ic55DataStr", infos[3]);
						results.put("ICNUMBER", infos.length > 4 ? infos[4] : "");
					} else {
						results.put("ic55DataStr", "");
						results.put("ICNUMBER", "");
					}
					handler.sendMessage(handler.obtainMessage(3, ""));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(1, message));
			}
		}

		@Override
		public void d() {
			handler.sendMessage(handler.obtainMessage(1, "IC卡以插入,请勿拔卡"));
		}

	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there. Code 1
	 * shows obj as hint text, code 2 opens the bind screen and code 3 forwards the card data.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				hintText.setText(msg.obj + "");
			} else if (what == 2) {
				Intent bindIntent = new Intent(I21BluetoothActivity.this,
						BoundMobilePos.class);
				// TRMMODNO carries the KSN from a two-part message, and POSTYPE is fixed to X05.
				bindIntent.putExtra("TRMMODNO", results.get("ksn"));
				bindIntent.putExtra("POSTYPE", "X05");
				startActivity(bindIntent);
				finish();
			} else if (what == 3) {
				// The address is saved only here, after a completed card read, so that the next
				// launch can connect to it directly from onCreate.
				if (selectedAddress != null) {
					System.out.println("保存选择的蓝牙--" + selectedAddress);
					PreferenceCache.saveElvotroMac(getApplicationContext(),
							selectedAddress);
				}
				String ksn = results.get("ksn");
				String encTracks = results.get("encTracks");
				String randomNum = results.get("randomNumber");
				System.out.println("random:::::" + randomNum);
				System.out.println("enctracks：：：：" + encTracks);
				String expiryDate = results.get("expiryDate");
				String ic55str = results.get("ic55DataStr");
				String ICnumber = results.get("ICNUMBER");
				// Left-pads to three digits: "" becomes "000" and "1" becomes "001", while longer
				// values stay unchanged.
				while (ICnumber.length() < 3) {
					ICnumber = "0" + ICnumber;
				}

				Bundle bd = new Bundle();
				// tratyp, TXAMT, RATE_TYPE and value are passed on from the intent that started
				// this activity.
				bd.putString("tratyp",
						getIntent().getStringExtra("tratyp"));
				bd.putString("TXAMT", getIntent().getStringExtra("TXAMT"));
				bd.putString("trmmodno", ksn);
				bd.putString("PERIOD", expiryDate);
				// PAY_TYPE is "02" when IC 55 data is present and "01" otherwise, as after a
				// three-part message.
				if (ic55str != null && !"".equals(ic55str)) {
					bd.putString("PAY_TYPE", "02");
				} else {
					bd.putString("PAY_TYPE", "01");
				}

				bd.putString("ENCBATCH", ic55str);
				bd.putString("PAYPWD", "");
				bd.putString("cardNo", "");
				bd.putString("randomNum", randomNum);
				bd.putString("encTrackData", encTracks);
				bd.putString("RATE_TYPE",
						getIntent().getStringExtra("RATE_TYPE"));
				bd.putString("DCdata", "");
				bd.putString("ICnumber", ICnumber);

				Intent intent = new Intent(I21BluetoothActivity.this,
						UploadSignActivity.class);
				intent.putExtra("CardPayData", bd);
				intent.putExtra("value",
						getIntent().getStringExtra("value"));
				startActivity(intent);
				finish();
			} else if (what == 4) {
			} else if (what == 5) {

			}
		};
	};

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2,
				long arg3) {
			String deviceName = ((TextView) v).getText().toString();
			// Takes the last 17 characters as the address, so "Reader\n00:11:22:33:44:55" gives
			// "00:11:22:33:44:55".
			String mac = deviceName.substring(deviceName.length() - 17);
			connectDevice(mac);
		}

	};
}
