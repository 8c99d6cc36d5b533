/*
 * Collects a bank card's bank, province, city, branch, card number and holder name, then submits
 * them to the server from a background task. On creation the bank list is fetched and sorted into
 * index-paired code and name arrays. Tapping the province button fetches provinces, and picking
 * one resets the city and fetches that province's cities, pre-selecting the first. The chosen
 * bankCode, provinceId and cityId live in fields that the pick dialogs overwrite and the submit
 * step reads. Every server reply follows one convention: RSPCOD "000000" is success, "099990"
 * opens the session-expired dialog, and anything else shows RSPMSG as a toast.
 */
package com.galriren.ry.pay.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Receives the RequestTask objects built by loadBankList and loadRegions.
	 */
	private RequestHandler requestExecutor;
	private ProgressDialog progressDialog;
	private String bankCardNo, phoneNumber, bankBranch, confirmedCardNo,
			realName;
	private Button nextStepButton, bankNameButton, provinceButton, cityButton;
	private EditText bankBranchEdit, bankNumEdit, bankNumAgainEdit, phoneEdit,
			holderNameEdit;
	private String bankCode;

	private String provinceId;
	private String cityId;
	/**
	 * bankCodes[i] belongs to bankNames[i], since both are filled from the same sorted list entry,
	 * so one dialog index selects both.
	 */
	private String[] bankCodes, bankNames;
	/**
	 * Each id array is index-paired with its name array in the same way; all four stay null until
	 * the matching request succeeds.
	 */
	private String[] provinceIds, provinceNames, cityIds, cityNames;
	private String userId, flowType, changeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bank_card);
		requestExecutor = new RequestHandler(3);
		progressDialog = new ProgressDialog(this);
		// Appending "" turns a missing extra into the string "null", so the "changeBank" check in
		// initViews is simply false instead of needing a null check.
		flowType = getIntent().getStringExtra("type") + "";

		initViews();
		loadBankList();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		progressDialog = new ProgressDialog(this);
		// Outside touches do not dismiss the dialog; only the response callbacks cancel it.
		progressDialog.setCanceledOnTouchOutside(false);
		holderNameEdit = (EditText) findViewById(R.id.et_holder_name);
		nextStepButton = (Button) findViewById(R.id.btn_bank_info_write_next_step);
		bankNameButton = (Button) findViewById(R.id.btn_bank_info_write_bank_name);
		provinceButton = (Button) findViewById(R.id.btn_bank_info_write_bank_province);
		cityButton = (Button) findViewById(R.id.btn_bank_info_write_bank_city);
		bankBranchEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_branch);
		bankNumEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_num);
		// Both card-number fields share one watcher, which inserts a space after each group of
		// four typed digits; onClick strips those spaces again before validating.
		bankNumEdit.addTextChangedListener(cardNumberWatcher);
		bankNumAgainEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_num_again);
		bankNumAgainEdit.addTextChangedListener(cardNumberWatcher);
		phoneEdit = (EditText) findViewById(R.id.et_bank_info_phone);
		if ("changeBank".equals(flowType)) {
			Intent intent = this.getIntent();
			changeType = intent.getStringExtra("changeType");
			// For changeType "authBank" only the title and button text change; any other change
			// flow keeps the REALNAME extra in realName instead.
			if (changeType != null && "authBank".equals(changeType)) {
				TextView title = (TextView) findViewById(R.id.bi_tv_title);
				title.setText("银行卡审核修改");
				nextStepButton.setText("提交审核");
			}else{
				realName = intent.getStringExtra("REALNAME");
			}
			
			bankNameButton.setText(intent.getStringExtra("bankName"));
			provinceButton.setText(intent.getStringExtra("provinceName"));
			cityButton.setText(intent.getStringExtra("cityName"));
			bankBranchEdit.setText(intent.getStringExtra("bankBranch"));
			bankNumEdit.setText(intent.getStringExtra("bankNum"));
			bankNumAgainEdit.setText(intent.getStringExtra("bankNum"));
			phoneEdit.setText(intent.getStringExtra("RESERVED_PHONE"));

			userId = ((AppContext) getApplicationContext()).getUserMp();
			// Taking the ids from extras lets a change be submitted without reopening any picker,
			// still sending the previous bank, province and city.
			provinceId = intent.getStringExtra("provinceId");
			cityId = intent.getStringExtra("cityId");
			bankCode = intent.getStringExtra("bankId") ;
		}
		bankNameButton.setOnClickListener(this);
		provinceButton.setOnClickListener(this);
		cityButton.setOnClickListener(this);
		nextStepButton.setOnClickListener(this);
	}

	/**
	 * 获取银行列表
	 */
	private void loadBankList() {
		// The bank list request sends an empty body.
		Map<String, Object> bodyParam = new HashMap<String, Object>();

		RequestTask task = new RequestTask(
				RequestBuilder.build(this, "800244"), bodyParam,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> result, int code) {
						if ("000000".equals(result.get("RSPCOD"))) {
							List<Map<String, Object>> list = (List<Map<String, Object>>) result
									.get("NODE");
							// 字母排序
							Collections.sort(list,
									new Comparator<Map<String, Object>>() {

										@Override
										public int compare(
												Map<String, Object> lhs,
												Map<String, Object> rhs) {
											// A Chinese-locale Collator orders the names by that
											// locale's collation rather than by raw char values.
											String name1 = lhs.get("BANKNAME")
													.toString();
											String name2 = rhs.get("BANKNAME")
													.toString();
											return Collator
													.getInstance(Locale.CHINA)
													.compare(name1, name2);
										}
									});

							// The arrays are filled only after sorting, so index i of both comes
							// from the same bank entry.
							int len = list.size();
							bankCodes = new String[len];
							bankNames = new String[len];
							for (int i = 0; i < len; i++) {
								bankNames[i] = list.get(i).get("BANKNAME")
										.toString();
								bankCodes[i] = list.get(i).get("BANKCODE")
										.toString();
							}
						} else if ("099990".equals(result.get("RSPCOD"))) {
							showSessionExpiredDialog();
						} else {
							Toast.makeText(AddBankCardActivity.this,
									result.get("RSPMSG").toString(),
									Toast.LENGTH_SHORT).show();
						}
						// The dialog is cancelled on every reply outcome, just as in onFailure.
						progressDialog.cancel();
					}

					@Override
					public void onFailure(int errCode) {
						Toast.makeText(AddBankCardActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});
		// The dialog is shown before the task is enqueued, so it is already visible when a
		// callback cancels it.
		progressDialog.setMessage("请稍后。。。");
		progressDialog.show();
		requestExecutor.enqueue(task);
	}

	/**
	 * 加载可选地区
	 * 
	 * @param type
	 *            ：1加载支行可选省份，2加载可选的城市名称
	 * @param prov
	 *            ：根据省份查询市地址
	 */
	private void loadRegions(final String type, String prov) {
		Map<String, Object> bodyParam = new HashMap<String, Object>();
		// USRMP is always sent empty here, and PROVINCE_NO is "" when provinces are requested.
		bodyParam.put("USRMP", "");
		bodyParam.put("TYPE", type);
		bodyParam.put("PROVINCE_NO", prov);

		RequestTask task = new RequestTask(
				RequestBuilder.build(this, "800243"), bodyParam,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> result, int code) {
						if ("000000".equals(result.get("RSPCOD"))) {
							List<Map<String, Object>> list = null;
							// NODE may be a list, a single map or something else; all three become
							// a list so the loops below treat them alike, e.g. a reply with one
							// city arrives as a Map and is wrapped into a one-element list.
							if (result.get("NODE") instanceof List) {
								list = (List<Map<String, Object>>) result
										.get("NODE");
							} else if (result.get("NODE") instanceof Map) {
								list = new ArrayList<Map<String, Object>>();
								list.add((Map<String, Object>) result
										.get("NODE"));
							} else {
								list = new ArrayList<Map<String, Object>>();
							}

							int len = list.size();
							// Type "1" fills the province arrays and opens a picker; any other
							// type is handled as a city reply.
							if ("1".equals(type)) {
								provinceIds = new String[len];
								provinceNames = new String[len];
								// The sort runs before the arrays are filled, so each province id
								// stays paired with its name; a missing "NAME" sorts as an empty
								// string.
								Collections.sort(list,
										new Comparator<Map<String, Object>>() {

											@Override
											public int compare(
													Map<String, Object> object1,
													Map<String, Object> object2) {
												String name1 = (object1
														.get("NAME") != null) ? object1
														.get("NAME").toString()
														: "";
												String name2 = (object2
														.get("NAME") != null) ? object2
														.get("NAME").toString()
														: "";
												return Collator
														.getInstance(Locale.CHINA)
														.compare(name1, name2);
											}
										});
								for (int i = 0; i < len; i++) {
									provinceIds[i] = list.get(i).get("ID")
											.toString();
									provinceNames[i] = list.get(i).get("NAME")
											.toString();
								}
								new AlertDialog.Builder(AddBankCardActivity.this)
										.setTitle("请选择开户行省份")
										.setItems(
												provinceNames,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														provinceButton
																.setText(provinceNames[which]);

														provinceId = provinceIds[which];

														// Picking a province clears the previous city text,
														// names and id before requesting that province's
														// cities with type "2", so a city from another
														// province is not kept.
														cityButton
																.setText("请选择城市");
														cityNames = new String[] {};
														cityId = "";
														loadRegions("2",
																provinceId);
													}
												}).create().show();

							} else {
								// Cities keep the server's order; unlike provinces they are not
								// sorted.
								cityIds = new String[len];
								cityNames = new String[len];
								for (int i = 0; i < len; i++) {
									cityIds[i] = list.get(i).get("ID")
											.toString();
									cityNames[i] = list.get(i).get("NAME")
											.toString();

								}

								// The first city is selected automatically when the reply has
								// at least one city.
								if (len > 0) {
									cityButton.setText(cityNames[0]);
									cityId = cityIds[0];
								}
							}
						} else if ("099990".equals(result.get("RSPCOD"))) {
							showSessionExpiredDialog();
						} else {
							Toast.makeText(AddBankCardActivity.this,
									result.get("RSPMSG").toString(),
									Toast.LENGTH_SHORT).show();
						}
						progressDialog.cancel();
					}

					@Override
					public void onFailure(int errCode) {
						Toast.makeText(AddBankCardActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});
		progressDialog.setMessage("请稍后。。。");
		progressDialog.show();
		requestExecutor.enqueue(task);
	}

	@Override
	public void onClick(View v) {
		// Checks run in order (branch name at most 20 chars, card number at most 25 chars, both
		// card entries equal, holder name non-empty) and the first failure shows a toast and
		// stops; e.g. "6222 0200 1234" becomes "622202001234", 12 chars, before the length and
		// equality checks.
		if (v.getId() == R.id.btn_bank_info_write_next_step) {
			bankBranch = bankBranchEdit.getText().toString();
			if (bankBranch.length() > 20) {

				Toast.makeText(AddBankCardActivity.this, "对不起，您输入的支行名称过长",
						Toast.LENGTH_SHORT).show();
				return;
			}
			bankCardNo = bankNumEdit.getText().toString().trim()
					.replace(" ", "");
			// 校验卡号长度
			if (bankCardNo.length() > 25) {
				Toast.makeText(AddBankCardActivity.this, "请输入正确卡号",
						Toast.LENGTH_SHORT).show();
				return;
			}

			confirmedCardNo = bankNumAgainEdit.getText().toString().trim()
					.replace(" ", "");
			if (!bankCardNo.equals(confirmedCardNo)) {
				Toast.makeText(AddBankCardActivity.this, "两次输入卡号不一致",
						Toast.LENGTH_SHORT).show();
				return;
			}
			phoneNumber = phoneEdit.getText().toString();
			String holderName = holderNameEdit.getText().toString();

			if ("".equals(holderName)) {
				Toast.makeText(AddBankCardActivity.this, "请输入持卡人姓名",
						Toast.LENGTH_SHORT).show();
			} else {
				String userId = ((AppContext) getApplication()).getUserMp();
				SubmitBankCardTask task = new SubmitBankCardTask();
				// The argument order must match the indices requestSubmit reads: user, holder
				// name, card number, bank code, province id, city id, branch.
				task.execute(userId, holderName, bankCardNo, bankCode,
						provinceId, cityId, bankBranch);
			}
		} else if (v.getId() == R.id.btn_bank_info_write_bank_province) {
			// Provinces are fetched again on every tap.
			loadRegions("1", "");
		} else if (v.getId() == R.id.btn_bank_info_write_bank_city) {
			// Lists cityNames from the last type "2" reply, or the empty array set when a province
			// was just picked.
			new AlertDialog.Builder(AddBankCardActivity.this)
					.setTitle("请选择城市")
					.setItems(cityNames, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cityButton.setText(cityNames[which]);
							cityId = cityIds[which];
						}
					}).create().show();
		} else if (v.getId() == R.id.btn_bank_info_write_bank_name) {
			// Lists the bank names loaded in onCreate.
			new AlertDialog.Builder(AddBankCardActivity.this)
					.setTitle("请选择开户行")
					.setItems(bankNames, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							bankNameButton.setText(bankNames[which]);
							bankCode = bankCodes[which];
						}
					})
					.create().show();
		}
	}

	/**
	 * onPreExecute shows loadingDialog, doInBackground performs the blocking request off the UI
	 * thread, and onPostExecute hands the reply map to showSubmitResult, which relies on
	 * onPreExecute having created loadingDialog.
	 */
	class SubmitBankCardTask extends AsyncTask<String, Object, Object> {
		ProgressDialog loadingDialog;

		@Override
		protected Object doInBackground(String... params) {
			return requestSubmit(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showSubmitResult((Map<String, Object>) result);

		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(AddBankCardActivity.this);
			loadingDialog.setMessage("请稍候...");
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * Maps each positional parameter to its request key, in the order onClick passes them.
		 */
		protected Map<String, Object> requestSubmit(String... params) {
			Map<String, Object> bodyParam = new HashMap<String, Object>();
			bodyParam.put("USRMP", params[0]);

			bodyParam.put("ACCOUNT_NAME", params[1]);
			bodyParam.put("BANKCARDNO", params[2]);
			bodyParam.put("BANKCODE", params[3]);
			bodyParam.put("PROVINCE", params[4]);
			bodyParam.put("CITY", params[5]);
			bodyParam.put("BRANCHNAME", params[6]);

			// Returns the reply as a map; showSubmitResult treats a null reply as a network
			// failure.
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.build(AddBankCardActivity.this, "800123"),
					bodyParam);
		}

		protected void showSubmitResult(Map<String, Object> result) {
			loadingDialog.cancel();

			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On success the result page receives the server's RSPMSG along with the
					// success code.
					openResultPage("000000", result.get("RSPMSG").toString());
					finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(AddBankCardActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A null reply means no response map was obtained.
				Toast.makeText(AddBankCardActivity.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 跳转到执行结果页
	 */
	private void openResultPage(String code, String message) {
		// Passes code and message as the "code" and "msg" extras to ShowMsgActivity, then closes
		// this screen.
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", message);
		startActivity(intent);
		finish();
	}

	/**
	 * 银行卡号格式化
	 */
	TextWatcher cardNumberWatcher = new TextWatcher() {

		// True when the pending edit inserts characters; deletions set it false, so backspacing
		// over a space does not re-add it.
		boolean adding = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (after > 0) {
				adding = true;
			} else {
				adding = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			String bankNumber = s.toString();

			int finalSpaceIndex = bankNumber.lastIndexOf(" "); // 最后一个空格的下标
			// lastIndexOf returns -1 when there is no space, so "1234" gives 4-(-1)=5 and gets a
			// space, and "1234 5678" gives 9-4=5 again; the append re-enters this watcher with
			// "1234 ", where 5-4=1, so no second space is added.
			int needSpaceIndex = s.length() - finalSpaceIndex; // 判断何时加空格
			if (needSpaceIndex == 5 && adding) {
				s.append(" ");
			}
		}
	};

}
