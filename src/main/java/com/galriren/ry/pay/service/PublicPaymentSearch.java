/*
 * Lets the user pick a province, city and pay unit for one bill type, then queries the bill for an
 * entered account and hands it to PublicPaymentPay. onCreate starts ProvinceQueryTask. Picking a
 * province clears the lower lists and starts CityQueryTask, which preselects the first city and
 * starts PayUnitQueryTask, which preselects the first unit. Each list is a pair of parallel name
 * and id arrays indexed by dialog position. The next button validates input and sends the bill
 * request through the RequestHandler; on success the bill and selections travel as extras and this
 * screen closes.
 */
package com.galriren.ry.pay.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicPaymentSearch extends BaseActivity implements View.OnClickListener {

	private Map<String, Object> cachedParams;

	private TextView tvProvince;
	private TextView tvCity;
	private TextView tvCompany;
	
	private Button btnNext;

	private String userId;
	int selectedIndex;
	List<Map<String, Object>> resultList;

	/**
	 * Static, so it is shared by all instances of this screen; each initViews replaces it with a
	 * new handler.
	 */
	private static RequestHandler requestQueue;

	private ProgressDialog progressDialog;
	/**
	 * Static and overwritten from the BIZTYPE extra in initViews; it is sent as PAYPROJECTID in
	 * every query and passed to the pay screen as payProjectId.
	 */
	private static String bizType;

	String provinceId;
	String cityId;
	String payUnitId;
	private String account;
	private String dueTime;

	/**
	 * Parallel arrays: the name at index i is shown in a dialog and the id at the same index is
	 * the one sent. Each pair is null until its query succeeds and is rebuilt in full on each
	 * load.
	 */
	private String[] provinceNames;
	private String[] cityNames;
	private String[] payUnitNames;
	private String[] provinceIds;
	private String[] cityIds;
	private String[] payUnitIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_payment_water);
		initViews();
		// Must follow initViews, because the province query sends bizType, which initViews sets.
		loadProvinces();
	}

	private void loadProvinces() {
		userId = ((AppContext) getApplicationContext()).getUserMp();
		cachedParams = new HashMap<String, Object>();
		resultList = new ArrayList<Map<String, Object>>();
		ProvinceQueryTask provinceQueryTask = new ProvinceQueryTask();
		provinceQueryTask.execute(userId, bizType);
	}

	private void initViews() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		userId = ((AppContext) getApplication()).getUserMp();
		requestQueue = new RequestHandler(3);
		bizType = getIntent().getStringExtra("BIZTYPE");
		TextView textView = (TextView) findViewById(R.id.public_pay_tv_title);
		// Any other bizType leaves the title from the layout unchanged.
		if ("W".equals(bizType)) {
			textView.setText("水费账单查询");
		} else if ("E".equals(bizType)) {
			textView.setText("电费账单查询");
		} else if ("G".equals(bizType)) {
			textView.setText("燃气账单查询");
		} else if ("TV".equals(bizType)) {
			textView.setText("有线电视账单查询");
		}
		tvProvince = (TextView) findViewById(R.id.public_pay_tv_Province);
		tvProvince.setOnClickListener(this);
		tvCity = (TextView) findViewById(R.id.public_pay_tv_city);
		tvCity.setOnClickListener(this);
		tvCompany = (TextView) findViewById(R.id.public_pay_tv_company);
		tvCompany.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.public_payment_btn_next);
		btnNext.setOnClickListener(this);
		
		// The back arrow has its own listener, so it never reaches onClick.
		findViewById(R.id.public_pay_water_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}



	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid==R.id.public_pay_tv_Province) {
			showProvinceDialog();
		}
		if(vid==R.id.public_pay_tv_city) {
			showCityDialog();
		}
		if(vid==R.id.public_pay_tv_company) {
			showPayUnitDialog();
		}
		if(vid==R.id.public_payment_btn_next) {
			onNextClick();
		}
	}



	private void showProvinceDialog() {
		// Provinces are missing when the first query failed or has not returned yet; the screen
		// then closes instead of showing an empty list.
		if (provinceNames == null || provinceNames.length == 0) {
			Toast.makeText(this, "网络不给力，再试一次吧！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("请选择省/市")
				.setIcon(R.drawable.icon_jiudianyuding_sd)
				.setItems(provinceNames,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tvProvince.setText(provinceNames[which]);
								provinceId = provinceIds[which];
								
								// Clearing the lower levels keeps a city or unit from the previous
								// province from being offered while CityQueryTask reloads them.
								payUnitNames = null;
								payUnitIds = null;
								cityNames = null;
								cityIds = null;
								
								selectedIndex = which;
								CityQueryTask cityQueryTask = new CityQueryTask();
								cityQueryTask.execute(userId, bizType,
										provinceIds[which]);
							}
						}).create().show();

	}

	private void showCityDialog() {
		String prov = tvProvince.getText().toString();
		// A province label that is empty or still holds its placeholder means no province was
		// chosen yet.
		if("".equals(prov)||"省/市名称".equals(prov)) {
			Toast.makeText(this, "请先选择省 （市）", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("请选择市/区")
				.setIcon(R.drawable.icon_jiudianyuding_sd)
				.setItems(cityNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tvCity.setText(cityNames[which]);
						cityId = cityIds[which];
						
						// The old units are dropped before the reload so their ids cannot be
						// picked for the new city.
						payUnitNames = null;
						payUnitIds = null;
						PayUnitQueryTask payUnitQueryTask = new PayUnitQueryTask();
						payUnitQueryTask.execute(userId, bizType,
								provinceId, cityIds[which]);

					}
				}).create().show();
	}

	private void showPayUnitDialog() {
		String prov = tvProvince.getText().toString();
		String city = tvCity.getText().toString();
		// A label whose text starts with 省 or 市 is treated as still showing its placeholder.
		if (prov.trim().startsWith("省")) {
			Toast.makeText(this, "请先选择省 （市）", Toast.LENGTH_SHORT).show();
			return;
		}
		if (city.trim().startsWith("市")) {
			Toast.makeText(this, "请先选择市（区）", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("请选择部门/单位")
				.setIcon(R.drawable.icon_jiudianyuding_sd)
				.setItems(payUnitNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tvCompany.setText(payUnitNames[which]);
						payUnitId = payUnitIds[which];
					}
				}).create().show();
	}



	private void onNextClick() {
		account = ((EditText) findViewById(R.id.public_pay_account))
				.getText().toString();
		dueTime = ((EditText) findViewById(R.id.public_pay_dtime)).getText()
				.toString();

		TextView tvPayUnit = (TextView) findViewById(R.id.public_pay_tv_company);
		// The validator returns an empty string when the unit text and account are acceptable,
		// otherwise the message to toast.
		String msg = PaymentInputValidator.validateInput(tvPayUnit.getText()
				.toString(), account);
		if ("".equals(msg)) {
			// Argument order must match requestBill's params indices; bizType, at index 1, becomes
			// PAYPROJECTID.
			requestBill(userId, bizType, provinceId, cityId, payUnitId,
					account);
		} else {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void requestBill(final String... params) {
		Map<String, Object> postMap = new HashMap<String, Object>();
		postMap.put("USRMP", params[0]);
		postMap.put("PAYPROJECTID", params[1]);
		postMap.put("PROVINCEID", params[2]);
		postMap.put("CITYID", params[3]);
		postMap.put("PAYUNITID", params[4]);
		postMap.put("ACCOUNT", params[5]);
		String url = RequestBuilder.buildUrl(this, "800257");

		RequestTask requestTask = new RequestTask(url, postMap,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> result, int code) {
						// These extra names must match those PublicPaymentPay reads; bill values
						// come from the response and the selections from this screen's fields.
						if ("000000".equals(result.get("RSPCOD"))) {
							Intent it = new Intent(PublicPaymentSearch.this, PublicPaymentPay.class);
							it.putExtra("balance", StringUtil.valueOf(result.get("BALANCE")));
							it.putExtra("contractno", StringUtil.valueOf(result.get("CONTRACTNO")));
							it.putExtra("usercode", StringUtil.valueOf(result.get("USERCODE")));
							it.putExtra("accountName", StringUtil.valueOf(result.get("ACCOUNTNAME")));
							it.putExtra("txnamt", StringUtil.valueOf(result.get("TXNAMT")));
							it.putExtra("feetype", StringUtil.valueOf(result.get("FEETYPE")));
							it.putExtra("fee", StringUtil.valueOf(result.get("FEE")));
							it.putExtra("payProjectId", bizType);
							it.putExtra("provinceId", provinceId);
							it.putExtra("cityId", cityId);
							it.putExtra("payUnitId", payUnitId);
							it.putExtra("account", account);
							PublicPaymentSearch.this.startActivity(it);
							progressDialog.cancel();
							// Finishing means back from the pay screen skips this query screen.
							finish();
						} else if ("099990".equals(result.get("RSPCOD"))) {
							PublicPaymentSearch.this.showSessionExpiredDialog();
						} else {
							progressDialog.cancel();
							Toast.makeText(PublicPaymentSearch.this,
									result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(int rspCode) {
						progressDialog.cancel();
						Toast.makeText(PublicPaymentSearch.this, "网络异常",
								Toast.LENGTH_SHORT).show();
					}

				});

		progressDialog.setMessage("正在查询");
		progressDialog.show();
		requestQueue.enqueue(requestTask);

	}

	/**
	 * doInBackground runs the network fetch on a worker thread and onPostExecute runs on the main
	 * thread, so the arrays and views are updated on the main thread. The other two task classes
	 * follow the same pattern, each sending one more selection id.
	 */
	class ProvinceQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryProvinces(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			onProvincesLoaded(result);
		}

		/**
		 * Params are userId then bizType, in the order loadProvinces passes them.
		 */
		protected Map<String, Object> queryProvinces(String... params) {
			Map<String, Object> postMap = new HashMap<String, Object>();
			postMap.put("USRMP", params[0]);
			postMap.put("PAYPROJECTID", params[1]);
			String url = RequestBuilder.buildUrl(PublicPaymentSearch.this, "800254");
			
			Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
					postMap);
			return map;
		}

		protected void onProvincesLoaded(Map<String, Object> result) {
			if ("000000".equals(result.get("RSPCOD"))) {
				Object obj = result.get("RESULTS");
				// RESULTS arrives either as a List for several entries or as a single Map for one
				// entry, and both become arrays; a single Map gives arrays of length 1. Any other
				// type leaves the arrays as they were.
				if (obj instanceof List) {
					List<Map<String, Object>> long_results = (List<Map<String, Object>>) obj;
					provinceNames = new String[long_results.size()];
					provinceIds = new String[long_results.size()];
					for (int i = 0; i < provinceNames.length; i++) {
						Map<String, Object> map = (HashMap<String, Object>) long_results.get(i);
						provinceNames[i] = StringUtil.valueOf(map.get("PROVINCENAME"));
						provinceIds[i] = StringUtil.valueOf(map.get("PROVINCEID"));
					}
				} else if (obj instanceof Map) {
					Map<String, Object> single_results = (Map<String, Object>) obj;
					provinceNames = new String[1];
					provinceIds = new String[1];
					provinceNames[0] = StringUtil.valueOf(single_results.get("PROVINCENAME"));
					provinceIds[0] = StringUtil.valueOf(single_results.get("PROVINCEID"));
				}

			} else if ("099990".equals(result.get("RSPCOD"))) {
				PublicPaymentSearch.this.showSessionExpiredDialog();
			} else {
				Toast.makeText(PublicPaymentSearch.this, StringUtil.valueOf(result.get("RSPMSG")),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class CityQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryCities(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			onCitiesLoaded(result);
		}

		/**
		 * Params are userId, bizType and the province id.
		 */
		protected Map<String, Object> queryCities(String... params) {
			Map<String, Object> postMap = new HashMap<String, Object>();
			postMap.put("USRMP", params[0]);
			postMap.put("PAYPROJECTID", params[1]);
			postMap.put("PROVINCEID", params[2]);
			String url = RequestBuilder.buildUrl(PublicPaymentSearch.this, "800255");

			Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
					postMap);

			return map;
		}

		protected void onCitiesLoaded(Map<String, Object> result) {
			if ("000000".equals(result.get("RSPCOD"))) {
				Object obj = result.get("RESULTS");
				if (obj instanceof List) {
					List<Map<String, Object>> long_results = (List<Map<String, Object>>) obj;
					cityNames = new String[long_results.size()];
					cityIds = new String[long_results.size()];
					for (int i = 0; i < cityNames.length; i++) {
						Map<String, Object> map = (HashMap<String, Object>) long_results.get(i);
						cityNames[i] = StringUtil.valueOf(map.get("CITYNAME"));
						cityIds[i] = StringUtil.valueOf(map.get("CITYID"));
					}
				} else if (obj instanceof Map) {
					Map<String, Object> single_results = (Map<String, Object>) obj;
					cityNames = new String[1];
					cityIds = new String[1];
					cityNames[0] = StringUtil.valueOf(single_results.get("CITYNAME"));
					cityIds[0] = StringUtil.valueOf(single_results.get("CITYID"));
				}

				// preselect the first city and load its pay units
				if (cityNames != null && cityNames.length > 0) {
					tvCity.setText(cityNames[0]);
					cityId = cityIds[0];
					// Chained load, so the unit list belongs to the preselected city without the
					// user opening the city dialog.
					PayUnitQueryTask payunitQuery = new PayUnitQueryTask();
					payunitQuery.execute(userId, bizType, provinceId, cityIds[0]);
				}
			} else if ("099990".equals(result.get("RSPCOD"))) {
				PublicPaymentSearch.this.showSessionExpiredDialog();
			} else {
				Toast.makeText(PublicPaymentSearch.this, StringUtil.valueOf(result.get("RSPMSG")),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class PayUnitQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryPayUnits(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			onPayUnitsLoaded(result);
		}

		/**
		 * Params are userId, bizType, province id and city id.
		 */
		protected Map<String, Object> queryPayUnits(String... params) {
			Map<String, Object> postMap = new HashMap<String, Object>();
			postMap.put("USRMP", params[0]);
			postMap.put("PAYPROJECTID", params[1]);
			postMap.put("PROVINCEID", params[2]);
			postMap.put("CITYID", params[3]);
			String url = RequestBuilder.buildUrl(PublicPaymentSearch.this, "800256");

			Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
					postMap);

			return map;
		}

		protected void onPayUnitsLoaded(Map<String, Object> result) {
			if ("000000".equals(result.get("RSPCOD"))) {
				Object obj = result.get("RESULTS");
				if (obj instanceof List) {
					List<Map<String, Object>> long_results = (List<Map<String, Object>>) obj;
					payUnitNames = new String[long_results.size()];
					payUnitIds = new String[long_results.size()];
					for (int i = 0; i < payUnitNames.length; i++) {
						Map<String, Object> map = (HashMap<String, Object>) long_results.get(i);
						payUnitNames[i] = StringUtil.valueOf(map.get("PAYUNITNAME"));
						payUnitIds[i] = StringUtil.valueOf(map.get("PAYUNITID"));
					}
				} else if (obj instanceof Map) {
					Map<String, Object> single_results = (Map<String, Object>) obj;
					payUnitNames = new String[1];
					payUnitIds = new String[1];
					payUnitNames[0] = StringUtil.valueOf(single_results.get("PAYUNITNAME"));
					payUnitIds[0] = StringUtil.valueOf(single_results.get("PAYUNITID"));
				}
				// With units [A, B] the label shows A and payUnitId becomes A's id; the user can
				// still pick B from the dialog.
				if (payUnitNames != null && payUnitNames.length > 0) {
					tvCompany.setText(payUnitNames[0]);
					payUnitId = payUnitIds[0];
				}
			} else if ("099990".equals(result.get("RSPCOD"))) {
				PublicPaymentSearch.this.showSessionExpiredDialog();
			} else {
				// On an error response the unit label goes back to its placeholder text.
				tvCompany.setText("部门/单位");
				Toast.makeText(PublicPaymentSearch.this, StringUtil.valueOf(result.get("RSPMSG")),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
