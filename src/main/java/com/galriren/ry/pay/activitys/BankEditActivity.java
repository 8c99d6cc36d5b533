/*
 * Lets the user edit or delete a saved bank card. The BankInfoBean passed in the intent fills the
 * form, and the bank, province and city pickers fill parallel name and code arrays from server
 * lists before writing the chosen values back into that same bean. Bank and region lists go
 * through a RequestHandler queue and share one ProgressDialog, while commit and delete each run
 * their own AsyncTask with its own dialog. Committing sends the text fields plus the province,
 * city, bank code and id held in bankInfo, so those come either from the pickers or from the
 * intent. Any call answered with RSPCOD "099990" opens the inherited session-expired dialog, and a
 * successful update or delete closes the screen.
 */
package com.galriren.ry.pay.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;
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

public class BankEditActivity extends BaseActivity implements View.OnClickListener {

	private Button bankNameButton, provinceButton, cityButton, commitButton;
	private EditText holderNameEdit, branchEdit, bankNumEdit, bankNumAgainEdit;
	/**
	 * Parallel arrays: entry i of each name array belongs with entry i of its code or ID array.
	 * They stay null until the matching list response arrives, and cityNames is reset to an empty
	 * array whenever a new province is picked.
	 */
	private String[] bankNames, bankCodes, provinceNames, provinceIds,
			cityNames, cityIds;
	/**
	 * Read from AppContext.getUserMp() in onCreate and sent as USRMP with the update and delete
	 * requests.
	 */
	private String sessionToken;
	/**
	 * Working copy of the card being edited. The pickers change it, and commit reads provinceId,
	 * cityId, bankCode and id from it.
	 */
	private BankInfoBean bankInfo;
	private String logTag = "BANKEDITACTIVITY";
	private ProgressDialog progressDialog;
	/**
	 * Queue for the bank and region list requests. It is built in onCreate with the argument 3.
	 */
	private RequestHandler requestQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_edit);
		// The caller must put a BankInfoBean under "bankInfo", because the next line and initViews
		// both dereference it.
		bankInfo = (BankInfoBean) getIntent().getSerializableExtra("bankInfo");
		Log.i(logTag, bankInfo.toString());
		progressDialog = new ProgressDialog(this);
		requestQueue = new RequestHandler(3);
		sessionToken = ((AppContext) getApplication()).getUserMp();
		// initViews reads bankInfo, so it runs after the extra is loaded. loadBankList then fills
		// bankNames and bankCodes so the bank picker has data.
		initViews();
		loadBankList();
	}

	/**
	 * Fetches the bank list with an empty parameter map, sorts it by BANKNAME and rebuilds
	 * bankNames and bankCodes in that sorted order, so a picker index maps straight to its code.
	 */
	private void loadBankList() {
		Map<String, Object> map = new HashMap<String, Object>();
		RequestTask task = new RequestTask(RequestBuilder.buildUrl(this,
				"800244"), map, new ResponseCallback() {

			@Override
			public void onSuccess(Map<String, Object> response, int httpStatus) {
				// Only RSPCOD "000000" rebuilds the arrays. Any other reply leaves the previous
				// arrays as they were.
				if ("000000".equals(response.get("RSPCOD"))) {
					List<Map<String, Object>> mapList = (List<Map<String, Object>>) response
							.get("NODE");
					// The list is sorted before the copy, so bankNames[i] and bankCodes[i] always
					// come from the same entry. Collator with Locale.CHINA orders the names by
					// that locale's collation rules, not by raw character code.
					Collections.sort(mapList,
							new Comparator<Map<String, Object>>() {

								@Override
								public int compare(
										Map<String, Object> sourceMap,
										Map<String, Object> targetMap) {
									String source = sourceMap.get("BANKNAME")
											.toString();
									String target = targetMap.get("BANKNAME")
											.toString();
									return Collator.getInstance(Locale.CHINA)
											.compare(source, target);
								}
							});

					int size = mapList.size();
					bankCodes = new String[size];
					bankNames = new String[size];
					for (int i = 0; i < size; i++) {
						bankNames[i] = mapList.get(i).get("BANKNAME")
								.toString();
						bankCodes[i] = mapList.get(i).get("BANKCODE")
								.toString();
					}

				} else if ("099990".equals(response.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(BankEditActivity.this,
							response.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
				// The shared dialog is cancelled after every branch of onSuccess and in onFailure,
				// so the spinner shown below is dismissed whatever the reply.
				progressDialog.cancel();
			}

			@Override
			public void onFailure(int httpStatus) {
				Toast.makeText(BankEditActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}
		});
		progressDialog.setMessage("请稍后。。。");
		progressDialog.show();
		requestQueue.enqueue(task);
	}

	/**
	 * Binds the widgets, copies the incoming card into them and routes the four buttons and the
	 * delete view to onClick. Both card-number fields start with the same stored number, so an
	 * untouched form passes the match check on commit.
	 */
	private void initViews() {
		bankNameButton = (Button) findViewById(R.id.btn_bank_name);
		provinceButton = (Button) findViewById(R.id.btn_province);
		cityButton = (Button) findViewById(R.id.btn_city);
		commitButton = (Button) findViewById(R.id.btn_commit);
		holderNameEdit = (EditText) findViewById(R.id.et_holder_name);
		branchEdit = (EditText) findViewById(R.id.et_bank_branch);
		bankNumEdit = (EditText) findViewById(R.id.et_bank_num);
		bankNumAgainEdit = (EditText) findViewById(R.id.et_bank_num_again);
		bankNameButton.setText(bankInfo.getBankName());
		provinceButton.setText(bankInfo.getProvince());
		cityButton.setText(bankInfo.getCity());
		branchEdit.setText(bankInfo.getBranchName());
		bankNumEdit.setText(bankInfo.getBankNum());
		bankNumAgainEdit.setText(bankInfo.getBankNum());
		holderNameEdit.setText(bankInfo.getHolderName());
		bankNameButton.setOnClickListener(this);
		provinceButton.setOnClickListener(this);
		cityButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
	}

	/**
	 * Type "1" requests provinces with an empty province argument. Any other type, here "2",
	 * requests the cities of the given province ID. Both share one request code and one callback
	 * that branches on type.
	 */
	private void loadRegions(final String type, String province) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", "");
		map.put("TYPE", type);
		map.put("PROVINCE_NO", province);
		RequestTask requestTask = new RequestTask(RequestBuilder.buildUrl(
				this, "800243"), map,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> serverResponse,
							int statusCode) {
						if ("000000".equals(serverResponse.get("RSPCOD"))) {
							List<Map<String, Object>> mapList=null;
							// NODE may arrive as a list, as a single map for one entry, or as
							// neither. All three cases become a list so that size and the loops
							// below work; for example, one city gives a list of size 1 and an
							// absent NODE gives size 0.
							if(serverResponse.get("NODE") instanceof List){
								mapList = (List<Map<String, Object>>) serverResponse
									.get("NODE");
							}else if(serverResponse.get("NODE") instanceof Map){
								mapList =new ArrayList<Map<String,Object>>();
								mapList.add((Map<String, Object>) serverResponse
										.get("NODE"));
							}else{
								mapList =new ArrayList<Map<String,Object>>();
							}
							int size = mapList.size();
							// Provinces are sorted by NAME, with null names compared as empty, and
							// shown in a picker at once. Cities keep the server's order and only
							// update the arrays; no dialog is opened for them.
							if ("1".equals(type)) {
								provinceIds = new String[size];
								provinceNames = new String[size];
								Collections.sort(mapList,
										new Comparator<Map<String, Object>>() {

											@Override
											public int compare(
													Map<String, Object> sourceMap,
													Map<String, Object> targetMap) {
												String source = sourceMap
														.get("NAME") != null ? sourceMap
														.get("NAME").toString()
														: "";
												String target = targetMap
														.get("NAME") != null ? targetMap
														.get("NAME").toString()
														: "";
												return Collator
														.getInstance(
																Locale.CHINA)
														.compare(source, target);
											}
										});
								for (int i = 0; i < size; i++) {
									provinceIds[i] = mapList.get(i).get("ID")
											.toString();
									provinceNames[i] = mapList.get(i)
											.get("NAME").toString();
								}
								// Picking a province stores its ID, resets the city button,
								// empties cityNames and clears cityId, then chains a type "2"
								// request for that province. This drops the old province's city
								// before the new list arrives.
								new AlertDialog.Builder(BankEditActivity.this)
										.setTitle("请选择开户行省份")
										.setItems(provinceNames,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														provinceButton
																.setText(provinceNames[which]);
														bankInfo.setProvinceId(provinceIds[which]);
														cityButton
																.setText("请选择城市");
														cityNames = new String[0];
														bankInfo.setCityId("");
														loadRegions(
																"2",
																bankInfo.getProvinceId());
													}
												}).create().show();
							} else {
								cityIds = new String[size];
								cityNames = new String[size];
								for (int i = 0; i < size; i++) {
									cityIds[i] = mapList.get(i).get("ID")
											.toString();
									cityNames[i] = mapList.get(i).get("NAME")
											.toString();
								}
								// If the new list has any city, the first becomes the default and
								// replaces the empty cityId set when the province was picked.
								if (size > 0) {
									cityButton.setText(cityNames[0]);
									bankInfo.setCityId(cityIds[0]);
								}
							}
						} else if("099990".equals(serverResponse.get("RSPCOD"))){
							showSessionExpiredDialog();
						}else {
							Toast.makeText(BankEditActivity.this,
									serverResponse.get("RSPMSG").toString(),
									Toast.LENGTH_SHORT).show();
						}
						progressDialog.cancel();
					}

					@Override
					public void onFailure(int statusCode) {
						Toast.makeText(BankEditActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});
		progressDialog.setMessage("请稍后。。。");
		progressDialog.show();
		requestQueue.enqueue(requestTask);
	}

	/**
	 * Dispatches on the view ID. The bank and city buttons open pickers over arrays that are
	 * already loaded, the province button sends a fresh province request, commit validates and
	 * then updates, and delete asks for confirmation first.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_bank_name) {
			// The chosen index selects matching entries of bankCodes and bankNames, which line up
			// because both were filled from the same sorted list.
			new AlertDialog.Builder(BankEditActivity.this)
					.setTitle("请选择开户行")
					.setItems(bankNames, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							bankNameButton.setText(bankNames[which]);
							bankInfo.setBankCode(bankCodes[which]);
							bankInfo.setBankName(bankNames[which]);
						}
					}).create().show();
		} else if (id == R.id.btn_province) {
			loadRegions("1", "");
		} else if (id == R.id.btn_city) {
			// Lists whatever cityNames holds: the cities of the last province loaded, or nothing
			// between a new province pick and the arrival of its cities.
			new AlertDialog.Builder(BankEditActivity.this).setTitle("请选择城市")
					.setItems(cityNames, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cityButton.setText(cityNames[which]);
							bankInfo.setCityId(cityIds[which]);
							bankInfo.setCity(cityNames[which]);
						}
					}).create().show();
		} else if (id == R.id.btn_commit) {
			String holderName = holderNameEdit.getText().toString();
			String branchName = branchEdit.getText().toString();
			String accoutNum = bankNumEdit.getText().toString();
			String accoutNumAgain = bankNumAgainEdit.getText().toString();
			// The checks run in a fixed order (branch, holder, number, match), and only the first
			// one that fails is reported. For example, an empty branch together with an empty
			// number shows only the branch message.
			if ("".equals(branchName)) {
				Toast.makeText(BankEditActivity.this, "请输入支行名称",
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(holderName)) {
				Toast.makeText(BankEditActivity.this, "请输入持卡人姓名",
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(accoutNum)) {
				Toast.makeText(BankEditActivity.this, "请输入银行卡号",
						Toast.LENGTH_SHORT).show();
			} else if (!accoutNum.equals(accoutNumAgain)) {
				Toast.makeText(BankEditActivity.this, "两次卡号不一致",
						Toast.LENGTH_SHORT).show();
			} else {
				// The argument order must match indices 0 to 7 in updateBankCard. bankInfo.getId()
				// fills slot 6 and is sent as BAKOPENNUM.
				new UpdateBankCardTask().execute(sessionToken,
						bankInfo.getProvinceId(), bankInfo.getCityId(),
						branchName, accoutNum, bankInfo.getBankCode(),
						bankInfo.getId(), holderName);
			}
		}else if(id==R.id.delete){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("确定删除该银行卡?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts the delete with the session value and the card id, then closes the
					// confirmation dialog while the task runs.
					new DeleteBankCardTask().execute(sessionToken,bankInfo.getId());
					dialog.cancel();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
			
			
		}
	}

	/**
	 * Posts the edited card off the UI thread. Its own progressDialog field shadows the
	 * activity's, so the dialog used by the list requests is untouched.
	 */
	class UpdateBankCardTask extends AsyncTask<String, Void, Map<String, Object>> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=new ProgressDialog(BankEditActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			// Runs on a worker thread. handleUpdateResult treats a null result as a network
			// failure.
			return updateBankCard(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleUpdateResult(result);
		}

		/**
		 * Maps the eight positional arguments from onClick onto request fields. An array shorter
		 * than eight entries throws ArrayIndexOutOfBoundsException.
		 */
		protected Map<String, Object> updateBankCard(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("PROVINCE", params[1]);
			map.put("CITY", params[2]);
			map.put("BRANCHNAME", params[3]);
			map.put("BANKCARDNO", params[4]);
			map.put("BANKCODE", params[5]);
			map.put("BAKOPENNUM", params[6]);
			map.put("HOLDERNAME", params[7]);
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildUrl(BankEditActivity.this,
							"9100019"), map);
		}

		/**
		 * Runs on the UI thread through onPostExecute. Success shows a fixed toast and finishes
		 * the activity, "099990" opens the session dialog, any other code shows RSPMSG, and null
		 * shows a fixed network toast.
		 */
		protected void handleUpdateResult(Map<String, Object> result) {
			if(progressDialog!=null)progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Toast.makeText(BankEditActivity.this, "修改成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else if("099990".equals(result.get("RSPCOD"))){
					showSessionExpiredDialog();
				}else {
					Toast.makeText(BankEditActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(BankEditActivity.this, "网络信号差", Toast.LENGTH_SHORT)
				.show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Follows the same flow as UpdateBankCardTask but sends only the session value and the card
	 * id. On success it shows the server's RSPMSG instead of fixed text before finishing.
	 */
	class DeleteBankCardTask extends AsyncTask<String, Void, Map<String, Object>> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog=new ProgressDialog(BankEditActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return deleteBankCard(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleDeleteResult(result);
		}
		
		/**
		 * params[0] is the session value and params[1] is the card id, in the order execute
		 * received them.
		 */
		protected Map<String, Object> deleteBankCard(String ...params){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("BAKOPENNUM", params[1]);
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildUrl(BankEditActivity.this,
							"9100018"), map);
		}
		protected void handleDeleteResult(Map<String, Object> result){
			if(progressDialog!=null)progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Toast.makeText(BankEditActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
					finish();
				} else if("099990".equals(result.get("RSPCOD"))){
					showSessionExpiredDialog();
				}else {
					Toast.makeText(BankEditActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(BankEditActivity.this, "网络信号差", Toast.LENGTH_SHORT)
				.show();
			}
			super.onPostExecute(result);
		}
	}
}
