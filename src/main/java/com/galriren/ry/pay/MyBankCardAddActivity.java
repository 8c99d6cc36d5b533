/*
 * A form for adding a bank card that collects account name, a card number typed twice, the bank's
 * province and city, branch name, reserved phone and pay password, and sends them to the server.
 * onCreate builds a RequestHandler and a shared ProgressDialog, prefills name and phone from
 * AppContext, then loads provinces. Picking a province loads that province's cities. Each region
 * load fills parallel id and name arrays and preselects the first entry. submitAddCard validates
 * the fields in a fixed order and enqueues the add request, and code 000000 leads to a dialog that
 * closes the screen. Every request goes through requestQueue, which onDestroy shuts down.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBankCardAddActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * 从网络交互的返回码中取出响应信息摘要key
	 */
	private static final String RSPMSG_KEY = "RSPMSG";
	/**
	 * Each response's RSPCOD value is compared with 000000 and 099990 to choose the branch.
	 */
	private static final String RSPCOD_KEY = "RSPCOD";
	private static final String USRMP_KEY = "USRMP";
	private static final String ACCOUNT_NAME_KEY = "ACCOUNT_NAME";
	private static final String BANKCARDNO_KEY = "BANKCARDNO";
	private static final String PROVINCE_KEY = "PROVINCE";
	private static final String CITY_KEY = "CITY";
	private static final String BRANCHNAME_KEY = "BRANCHNAME";
	private static final String PAYPWD_KEY = "PAYPWD";
	private static final String RESERVED_PHONE_KEY = "RESERVED_PHONE";
	private static final String PROVINCE_NO_KEY = "PROVINCE_NO";
	private static final String TYPE_KEY = "TYPE";
	private static final String NODE_KEY = "NODE";

	/**
	 * Keys read from every region node to fill the id and name arrays.
	 */
	private static final String NAME_FIELD = "NAME";
	private static final String ID_FIELD = "ID";

	private EditText nameEdit;// 开户姓名
	private EditText cardNoEdit;// 借记卡账号
	private EditText cardNoAgainEdit;// 确认借记卡账号
	private EditText branchEdit;// 支行名称
	private EditText mobileEdit;// 预留手机号
	private EditText payPwdEdit;// 支付密码
	private Button provinceButton;// 开户行省
	private Button cityButton;// 开户行市
	private Button confirmButton;
	private CheckBox agreeCheckBox;
	/**
	 * Every request in this screen is enqueued here. It is built in onCreate, then shut down and
	 * set to null in onDestroy.
	 */
	private RequestHandler requestQueue;

	/**
	 * Shared by region loads and submission. showProgress and hideProgress check isShowing so
	 * overlapping calls neither show it twice nor cancel a hidden dialog.
	 */
	private ProgressDialog progressDialog;

	private String userName;
	private String userId;
	/**
	 * Parallel arrays: provinceNames[i] is shown for provinceIds[i], and the city arrays pair the
	 * same way. All four are replaced whenever a load of that type gets code 000000.
	 */
	private String[] provinceIds;
	private String[] provinceNames;
	/**
	 * cityNames stays null until the first city load succeeds, and showCityDialog uses that null
	 * to ask for a province first.
	 */
	private String[] cityIds;
	private String[] cityNames;
	/**
	 * These ids are what submitAddCard sends, and a null id blocks submission.
	 */
	private String provinceId;
	private String cityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bank_card_add);

		userId = ((AppContext) getApplicationContext()).getUserMp();
		// The name field is prefilled from the merchant id.
		userName = ((AppContext) getApplicationContext()).getMerchantId();
		requestQueue = new RequestHandler(3);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载。。。");
		progressDialog.setCanceledOnTouchOutside(false);

		initViews();

		// Provinces load at startup with an empty province number so the province dialog has
		// entries.
		loadRegions("1", "");
	}

	/**
	 * 加载地区信息
	 * 
	 * @param type
	 *            1：省；2：市
	 * @param provinceNo
	 *            省份id
	 */
	private void loadRegions(final String type, final String provinceNo) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put(USRMP_KEY, userId);
		requestParams.put(TYPE_KEY, type);
		requestParams.put(PROVINCE_NO_KEY, provinceNo);

		// Shown before enqueueing; both callbacks hide it again.
		showProgress();

		RequestTask request = new RequestTask(RequestBuilder.build(
				MyBankCardAddActivity.this, "800242"), requestParams,
				new ResponseCallback() {
					@Override
					public void onSuccess(Map<String, Object> response,
							int responseCode) {
						if ("000000".equals(response.get(RSPCOD_KEY))) {
							// NODE may be a list, a single map or absent; all three become a list.
							// The first node is preselected below when the list is not empty.
							List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
							if (response.get(NODE_KEY) instanceof List) {
								nodes = (List<Map<String, Object>>) response.get(NODE_KEY);
							} else if (response.get(NODE_KEY) instanceof Map) {
								nodes.add((Map<String, Object>) response.get(NODE_KEY));
							}
							// A list of three nodes yields arrays of length 3, and the button
							// shows names[0] while ids[0] is kept. With zero nodes the arrays are
							// empty and a province load leaves provinceId unchanged.
							int count = nodes.size();
							if ("1".equals(type)) {
								provinceIds = new String[count];
								provinceNames = new String[count];
								for (int index = 0; index < count; index++) {
									provinceIds[index] = nodes.get(index)
											.get(ID_FIELD).toString();
									provinceNames[index] = nodes.get(index)
											.get(NAME_FIELD).toString();
								}

								if (count > 0) {
									provinceButton.setText(provinceNames[0]);
									provinceId = provinceIds[0];
								}
							} else {
								cityIds = new String[count];
								cityNames = new String[count];
								for (int index = 0; index < count; index++) {
									cityIds[index] = nodes.get(index)
											.get(ID_FIELD).toString();
									cityNames[index] = nodes.get(index)
											.get(NAME_FIELD).toString();
								}
								// Each city load replaces both arrays and resets cityId to the
								// first city of the new province, or to null when it has none.
								// A city picked earlier never survives a province change.
								if (count > 0) {
									cityButton.setText(cityNames[0]);
									cityId = cityIds[0];
								} else {
									cityId = null;
								}
							}
						} else if ("099990".equals(response
								.get(RSPCOD_KEY))) {
							showSessionExpiredDialog();
						} else {
							Toast.makeText(MyBankCardAddActivity.this,
									response.get(RSPMSG_KEY).toString(),
									Toast.LENGTH_SHORT).show();
						}
						// Called after all three response-code branches so the dialog never stays
						// up after a reply.
						hideProgress();
					}

					@Override
					public void onFailure(int responseCode) {
						Toast.makeText(MyBankCardAddActivity.this,
								"网络异常",
								Toast.LENGTH_SHORT).show();
						hideProgress();
					}
				});

		requestQueue.enqueue(request);
	}

	private void initViews() {
		View cancelButton = findViewById(R.id.btn_back);
		cancelButton.setOnClickListener(this);

		provinceButton = (Button) findViewById(R.id.btn_my_bank_card_add_province);
		provinceButton.setOnClickListener(this);

		cityButton = (Button) findViewById(R.id.btn_my_bank_card_add_city);
		cityButton.setOnClickListener(this);

		confirmButton = (Button) findViewById(R.id.btn_my_bank_card_add_confirm);
		confirmButton.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.et_my_bank_card_add_name);
		nameEdit.setText(userName);

		cardNoEdit = (EditText) findViewById(R.id.et_my_bank_card_add_no);

		cardNoAgainEdit = (EditText) findViewById(R.id.et_my_bank_card_add_no_again);

		branchEdit = (EditText) findViewById(R.id.et_my_bank_card_add_branch);

		mobileEdit = (EditText) findViewById(R.id.et_my_bank_card_add_mobile);
		// The reserved-phone field is prefilled with the same value sent as USRMP.
		mobileEdit.setText(userId);

		payPwdEdit = (EditText) findViewById(R.id.et_my_bank_card_add_pay_pwd);

		agreeCheckBox = (CheckBox) findViewById(R.id.cb_my_bank_card_add_agree);
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box makes confirm clickable and swaps its background; unchecking
				// reverses both.
				if (isChecked) {
					confirmButton.setClickable(true);
					confirmButton.setBackgroundResource(R.drawable.btn_next_step);
				} else {
					confirmButton.setClickable(false);
					confirmButton
							.setBackgroundResource(R.drawable.bg_rect_corner_gray);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_my_bank_card_add_province:
			showProvinceDialog();
			break;
		case R.id.btn_my_bank_card_add_city:
			showCityDialog();
			break;
		case R.id.btn_my_bank_card_add_confirm:
			submitAddCard();
			break;
		default:
			break;
		}
	}

	private void showCityDialog() {
		// After a province with no cities, cityNames is an empty array rather than null, so the
		// dialog opens with no items instead of showing this toast.
		if (cityNames == null) {
			Toast.makeText(MyBankCardAddActivity.this, "请先选择开户行省份",
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle("请选择开户行城市");
			dialog.setItems(cityNames, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cityButton.setText(cityNames[which]);
					cityId = cityIds[which];
				}
			});
			dialog.create().show();
		}
	}

	private void showProvinceDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(
				"请选择开户行省份");
		dialog.setItems(provinceNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				provinceButton.setText(provinceNames[which]);
				provinceId = provinceIds[which];
				// cityId is replaced only when this city load gets code 000000, either with the
				// first city or with null.
				loadRegions("2", provinceId);
			}
		});
		dialog.create().show();
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns without sending. For
	 * example, with a name filled in, card 6222 and confirmation 6223 stop at the mismatch, and
	 * the province is never checked. Because an empty card number is rejected first, an empty
	 * confirmation also fails the match.
	 */
	private void submitAddCard() {
		String name = nameEdit.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入开户姓名",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String cardNo = cardNoEdit.getText().toString().trim();
		if (cardNo.equals("")) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入借记卡卡号",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String cardNoAgain = cardNoAgainEdit.getText().toString().trim();
		if (!cardNoAgain.equals(cardNo)) {
			Toast.makeText(MyBankCardAddActivity.this, "二次输入借记卡卡号不一致",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// provinceId is null only if no province load has returned at least one node and the user
		// has picked none.
		if (provinceId == null) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入开户行省",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// cityId is null until a city load returns at least one city.
		if (cityId == null) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入开户行市",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String branchName = branchEdit.getText().toString().trim();
		if (branchName.equals("")) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入支行名称",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String phone = mobileEdit.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入开户预留手机号",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String payPwd = payPwdEdit.getText().toString().trim();
		if (payPwd.equals("")) {
			Toast.makeText(MyBankCardAddActivity.this, "请输入支付密码",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Keys mirror the form fields. The province and city values are the ids from the region
		// lists, not the names shown on the buttons.
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put(USRMP_KEY, userId);
		requestParams.put(ACCOUNT_NAME_KEY, name);
		requestParams.put(BANKCARDNO_KEY, cardNo);
		requestParams.put(PROVINCE_KEY, provinceId);
		requestParams.put(CITY_KEY, cityId);
		requestParams.put(BRANCHNAME_KEY, branchName);
		requestParams.put(PAYPWD_KEY, payPwd);
		requestParams.put(RESERVED_PHONE_KEY, phone);

		showProgress();

		RequestTask request = new RequestTask(RequestBuilder.build(
				MyBankCardAddActivity.this, "800023"), requestParams,
				new ResponseCallback() {
					@Override
					public void onSuccess(Map<String, Object> response,
							int responseCode) {
						if ("000000".equals(response.get(RSPCOD_KEY))) {
							// The reply's RSPMSG becomes the dialog title.
							showSuccessDialog(response);
						} else if ("099990".equals(response
								.get(RSPCOD_KEY))) {
							showSessionExpiredDialog();
						} else {
							Toast.makeText(MyBankCardAddActivity.this,
									response.get(RSPMSG_KEY).toString(),
									Toast.LENGTH_SHORT).show();
						}
						hideProgress();
					}

					@Override
					public void onFailure(int responseCode) {
						Toast.makeText(MyBankCardAddActivity.this,
								"网络异常",
								Toast.LENGTH_SHORT).show();
						hideProgress();
					}
				});

		requestQueue.enqueue(request);
	}

	private void showSuccessDialog(Map<String, Object> response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(response.get(RSPMSG_KEY).toString());
		builder.setIcon(R.drawable.msp_success);
		// Not cancelable, so only the positive button closes it, and that also finishes the
		// activity, returning to the card list, whose onResume queries again.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked for null so the queue is shut down at most once, and cleared afterwards.
		if (requestQueue != null) {
			requestQueue.shutdown();
			requestQueue = null;
		}
	}

}
