/*
 * Collects a merchant's name, business license number, terminal id and license validity dates,
 * then either submits them directly or passes them to the photo upload screen. The setContentView
 * override binds the views, wires the clicks and prefills the name and license fields from intent
 * extras. Each date view opens a slide picker. The picked date is written back as yyyy-MM-dd text
 * and kept as a YmdParcel in startDate or endDate. submit checks the text fields and then calls
 * checkDates; the KEY_MER_APPLY_STATUS extra decides between posting through SubmitLicenseTask and
 * starting VendorPictureActivity with the parameter map.
 */
package com.galriren.ry.pay.activitys.vendor;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.galriren.ry.pay.beans.YmdParcel;
import com.galriren.ry.pay.dialog.SlideDatePickDialog;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 商户注册认证
 */
public class VendorAuthorizeActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * 选择注册号起始日期
	 */
	TextView startDateView;
	/**
	 * 选择注册号结束日期
	 */
	TextView endDateView;
	Button nextButton;
	/**
	 * 起始日期
	 */
	YmdParcel startDate;
	/**
	 * 结束日期
	 */
	YmdParcel endDate;

	EditText nameEdit;
	EditText licenseEdit;
	EditText deviceIdEdit;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendor_authorize);
    }

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		deviceIdEdit = (EditText)findViewById(R.id.vvendormachine);
		licenseEdit = (EditText)findViewById(R.id.vvendorlicense);
		nameEdit = (EditText)findViewById(R.id.vvendorname);
		startDateView = (TextView)findViewById(R.id.vvendorlicense_applystart);
		endDateView = (TextView)findViewById(R.id.vvendorlicense_applyexpired);
		nextButton = (Button)findViewById(R.id.vconfirmnext);
		
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		nextButton.setOnClickListener(this);
		
		Intent callerIntent = getIntent();
		// Each extra is applied only if it is present, otherwise the layout's own text stays; the
		// license field takes the KEY_USER_IDENTITY value.
		if (callerIntent != null && callerIntent.hasExtra("KEY_USER_NAME")) 
		{
			nameEdit.setText(callerIntent.getStringExtra("KEY_USER_NAME"));
		}
		if (callerIntent != null && callerIntent.hasExtra("KEY_USER_IDENTITY")) 
		{
			licenseEdit.setText(callerIntent.getStringExtra("KEY_USER_IDENTITY"));
		}
	}
	/**
	 * 提交认证
	 */
	private void submit() 
	{
		String name = nameEdit.getText().toString().trim();
		String license = licenseEdit.getText().toString().trim();
		String deviceId = deviceIdEdit.getText().toString().trim();
		// These local startDate and endDate strings shadow the YmdParcel fields: the emptiness
		// checks below use the displayed text, while checkDates reads the fields.
		String startDate = startDateView.getText().toString();
		String endDate = endDateView.getText().toString();
		
		// Checks run in order and stop at the first failure with a toast; the terminal id has no
		// check and may be sent empty.
		if (name.length() == 0) {
			Toast.makeText(this, "用户名称不正确", Toast.LENGTH_SHORT).show();
		} else if(license.length() == 0) {
			Toast.makeText(this, "营业执照注册号不正确", Toast.LENGTH_SHORT).show();
		} else if(startDate.length() == 0) {
			Toast.makeText(this, "注册号开始日期不正确", Toast.LENGTH_SHORT).show();
		} else if(endDate.length() == 0) {
			Toast.makeText(this, "注册号结束日期不正确", Toast.LENGTH_SHORT).show();
		} else if(checkDates()) {
			// Dates go out as the displayed zero-padded text; for example a pick of 2021, 3, 7 is
			// sent as "2021-03-07".
			Map<String, Object> params = new HashMap<String, Object>();
			//商户标识
			params.put("USRMP", AppContext.instance.getUserMp());
			//商户名称
			params.put("MERNAME", name);
			//营业执照注册号
			params.put("MERLICENSE", license);
			//注册号开始日期
			params.put("LICENBEGIN", startDate);
			//注册号结束日期
			params.put("LICENEND", endDate);
			//终端标识
			params.put("MERDEVID", deviceId);
			
			Intent callerIntent = getIntent();
			// With the apply-status extra present, the map is posted at once. Without it, the map
			// is passed as a Serializable extra (HashMap implements Serializable), and this screen
			// finishes so that Back does not return to it.
			if (callerIntent != null && callerIntent.hasExtra("KEY_MER_APPLY_STATUS")) 
			{
				SubmitLicenseTask task = new SubmitLicenseTask();
				task.setParams(params);
				task.execute();
			} 
			else 
			{
				Intent intent = new Intent(this, VendorPictureActivity.class);
				intent.putExtra("KEY_VENDOR_LICENSE", (Serializable)params);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both date views share one picker; the view passed in decides which field the callback
		// updates.
		if (v == endDateView) {
			showDatePicker((TextView) v);
		} else if (v == startDateView) {
			showDatePicker((TextView) v);
		} else if (v == nextButton) {
			submit();
		}

	}

	private void showDatePicker(final TextView v) {
		SlideDatePickDialog dialog = new SlideDatePickDialog(this);
		String dateSource = v.getText().toString();
		// The dialog is prefilled only when the text splits into exactly three parts, as the
		// yyyy-MM-dd text written by onSelected does; empty text splits into one token, so the
		// dialog keeps its default.
		String[] tokens = dateSource.split("-");
		if (tokens != null && tokens.length == 3) {
			YmdParcel source = new YmdParcel();
			source.setYear(tokens[0]);
			source.setMonth(tokens[1]);
			source.setDay(tokens[2]);
			dialog.setInitialYmd(source);
		}
		dialog.setOnDatePickListener(new SlideDatePickDialog.OnDatePickListener() {

			@Override
			public void onSelected(String year, String month, String day) {
				int tmpYear = Integer.parseInt(year);
				int tmpMonth = Integer.parseInt(month);
				int tmpDay = Integer.parseInt(day);
				// Parsing and then formatting pads the values, e.g. year "2021", month "3", day
				// "7" become "2021-03-07"; the parcel below keeps the unpadded strings.
				v.setText(String.format("%04d-%02d-%02d", tmpYear, tmpMonth,
						tmpDay));
				YmdParcel pickYmd = new YmdParcel();
				pickYmd.setMonth(month);
				pickYmd.setYear(year);
				pickYmd.setDay(day);
				if (v == startDateView) {
					startDate = pickYmd;
				} else if (v == endDateView) {
					endDate = pickYmd;
				}
			}
		});
		dialog.show();
	}

	/**
	 * 检查注册号起始,结束日期
	 * 
	 * @return 通过OK
	 */
	private boolean checkDates() {
		// Compares the year, then the month, then the day, and equal dates fail, so the end must
		// be strictly later. Example: 2020-05-10 to 2020-05-10 gives false, while 2019-12-31 to
		// 2020-01-01 returns true at the year step.
		boolean result = true;
		if (startDate == null) {
			Toast.makeText(this, "请选择注册号起始日期", Toast.LENGTH_SHORT).show();
			result = false;
		} else if (endDate == null) {
			Toast.makeText(this, "请选择注册号结束日期", Toast.LENGTH_SHORT).show();
			result = false;
		} else {
			int startYear = Integer.parseInt(startDate.getYear());
			int startMonth = Integer.parseInt(startDate.getMonth());
			int startDay = Integer.parseInt(startDate.getDay());
			int endYear = Integer.parseInt(endDate.getYear());
			int endMonth = Integer.parseInt(endDate.getMonth());
			int endDay = Integer.parseInt(endDate.getDay());
			if (startYear > endYear) {
				result = false;
			} else if(startYear < endYear) {
				result = true ;
			} else {
				if (startMonth > endMonth) {
					result = false;
				} else if (startMonth < endMonth) {
					result = true;
				} else {
					if (startDay > endDay) {
						result = false;
					} else if (startDay < endDay) {
						result = true;
					} else {
						result = false;
					}
				}
			}
			// This toast appears only when the ordering check fails; a missing date has already
			// shown its own toast.
			if (!result) {
				Toast.makeText(this,
						"请重新选择注册号日期(结束日期不能比开始日期小)", Toast.LENGTH_SHORT).show();
				
			}
		} 
		
		return result;
	}
	
	/**
	 * 异步提交认证信息
	 */
	class SubmitLicenseTask extends AsyncTask<String, Void, HashMap<String, Object>> {
		
		/**
		 * Must be set through setParams before execute; null sends an empty request map.
		 */
		Map<String, Object> params = null;
		
		ProgressDialog progressDialog = null;
		
		public void setParams(Map<String, Object> params) 
		{
			this.params = params;
		}
		
		/**
		 * The request body is a fresh copy of params, posted to the URL built for transaction code
		 * 800227; execute is called with no arguments.
		 */
		protected HashMap<String, Object> requestSubmit(String... files) {	
			HashMap<String, Object> flatResult = new HashMap<String, Object>();
			if (params != null) {
				flatResult.putAll(params);
			}
			String url = RequestBuilder.buildUrl(VendorAuthorizeActivity.this, "800227");
			HashMap<String, Object> result = NetCommunicate.fetchMap(url, flatResult, null);
			return result;
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... filePaths) {
			return requestSubmit(filePaths);
		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			// Created and shown on the UI thread before doInBackground runs; showResult dismisses
			// it.
			progressDialog = new ProgressDialog(VendorAuthorizeActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
		}

		protected void showResult(HashMap<String, Object> result) 
		{
			super.onPostExecute(result);
			// If the activity is already finishing when the response arrives, the dialog handling
			// and the toasts are skipped entirely.
			if(!isFinishing()) {	
				progressDialog.dismiss();
				// An RSPCOD of "000000" is the only success case: its RSPMSG is toasted and the
				// screen closes. Any other code, or a null result, toasts RSPMSG when present and
				// a generic service error text otherwise, and the form stays open.
				if (result != null && "000000".equals(result.get("RSPCOD"))) {
					Context context = VendorAuthorizeActivity.this.getBaseContext();
					String message = result.get("RSPMSG").toString();
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Context context = VendorAuthorizeActivity.this.getBaseContext();
					String message = null;
					if(result==null){
						message = "服务异常";
					}else{
						message = result.containsKey("RSPMSG")?result.get("RSPMSG").toString():"服务异常";
					}
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
