/*
 * Runs the account recharge screen. The user enters an amount and picks a trade type and a rate
 * channel, then is sent to the payment screen for the bound card reader or to WeixinPayActivity.
 * onCreate starts PayTypeTask; only when it succeeds does initRateView build the trade-type
 * buttons and start RateChannelTask. That task fills the parallel rateNames, rateCodes and
 * rateValues arrays and picks a default through selectDefaultRate. The shared fields tradeType and
 * rateCode are set by those steps and copied by startPay into the intent extras, so the rate views
 * are usable only after both calls finish in that order.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AppExplain;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BluetoothActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.PayViewAdapter;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.beans.PayTypeItem;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.I21BluetoothActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.ry.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.ry.pay.mobilepos.Pos06Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosL02Activity;
import com.galriren.ry.pay.mobilepos.PosL09Activity;
import com.galriren.ry.pay.mobilepos.PosX07Activity;
import com.galriren.ry.pay.mobilepos.PosX0A;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.ry.pay.mobilepos.dc.DCTransSwiperActivity;
import com.galriren.ry.pay.mobilepos.weixin.WeixinPayActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.widget.DropdownDialog;
import com.galriren.ry.pay.widget.DropdownDialogListItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountRechargeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so every instance of this activity shares one reference. RateChannelTask creates a
	 * new dialog on each run, and onDestroy cancels and clears it.
	 */
	private static LoadingDialog progressDialog;
	private TextView typeText;
	private TextView rateText;
	/**
	 * Taken from the POSTYPE extra, it selects the branch in startPay. A null, empty or unknown
	 * value falls through to the final else, which only shows a toast.
	 */
	private String posType;
	private String userPhone;
	private Button confirmButton;
	private EditText moneyEdit;
	private String amount;
	private String posName;
	/**
	 * Holds the TTYPE of the checked trade-type button and is set only by the checked-change
	 * listener in initRateView. It stays null until some button has been checked.
	 */
	private String tradeType;
	/**
	 * Assigned in initRateView, so it is null until PayTypeTask has succeeded. handleRateChannels
	 * passes it to selectDefaultRate.
	 */
	ArrayList<RadioButton> rateButtons;
	/**
	 * Null until handlePayTypes gets a success response. initRateView and both rate-selection
	 * paths loop over it, so they must not run before then.
	 */
	private List<Map<String, Object>> tradeTypes;
	/**
	 * "-1" means no channel chosen. checkInput refuses to start a payment while it holds that
	 * value.
	 */
	private String rateCode = "-1";
	/**
	 * Parallel arrays with the same index across all three, for example rateNames[i] pairs with
	 * rateCodes[i]. They are empty until RateChannelTask fills them.
	 */
	private String[] rateNames = new String[]{};
	private String[] rateCodes = new String[]{};
	private String[] rateValues = new String[]{};
	private final String settleCycle = "t+1";
	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_recharge);
		// Sent as USRMP in the requests of both tasks.
		userPhone = ((AppContext) getApplication()).getUserMp();
		initAmountView();
	}

	private void initAmountView() {
		posType = getIntent().getStringExtra("POSTYPE");
		posName = getIntent().getStringExtra("POSNAME");
		// Only the label shown in typeText is replaced. posType stays null or empty, so startPay
		// later reaches its final else and refuses to pay.
		if (posType == null || "".equals(posType)) {
			posName = "用户暂未绑定刷卡器";
		}
		// The task's onPostExecute runs on the main thread after onCreate has returned, so the
		// views found below are assigned before initRateView uses them.
		new PayTypeTask().execute(new String[]{userPhone});
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		initPayViewPager();
		confirmButton = (Button) findViewById(R.id.btn_account_recharge_confirm);
		confirmButton.setOnClickListener(this);
		moneyEdit = (EditText) findViewById(R.id.et_account_recharge_money);
		// The watcher is added before the prefilled amount is set. For example, a txamt of "100"
		// fires onTextChanged and enables the confirm button, even though the field is then
		// locked.
		moneyEdit.addTextChangedListener(amountWatcher);
		String temp = getIntent().getStringExtra("txamt");
		if (temp != null) {
			moneyEdit.setText(temp);
			moneyEdit.setEnabled(false);
		}
		
	}


	private void initRateView(){

		findViewById(R.id.ar_tv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    typeText = (TextView) findViewById(R.id.tv_account_recharge_type);
	    // Shows the reader name, or the placeholder from initAmountView when no reader type was
	    // passed.
	    typeText.setText(posName);

	    rateText = (TextView)findViewById(R.id.rate_type);
	    rateText.setOnClickListener(this);
	    
	    findViewById(R.id.explain).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountRechargeActivity.this, ExplainActivity.class);
				startActivity(intent);
			}
		});
	    findViewById(R.id.explain).setOnClickListener(this);
	    RadioButton t0 = (RadioButton)findViewById(R.id.rb1);
	    RadioButton t1 = (RadioButton)findViewById(R.id.rb2);
	    RadioButton d0 = (RadioButton)findViewById(R.id.rb3);
		rateButtons = new ArrayList<RadioButton>();
		rateButtons.add(t0);
		rateButtons.add(t1);
		rateButtons.add(d0);
		// Trade types map to rb1..rb3 by index. Entries beyond three are not shown, and
		// buttons beyond the list size stay as the layout defines them.
		for (int i = 0; i < tradeTypes.size() && i < rateButtons.size(); i++) {
			RadioButton button = rateButtons.get(i);
			button.setVisibility(View.VISIBLE);
			button.setText(tradeTypes.get(i).get("TNAME")+"");
		}
		((RadioGroup)findViewById(R.id.clear_method)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton)findViewById(checkedId);
				String txt = radioButton.getText().toString();
				// Buttons carry only the TNAME text, so the TTYPE is found by comparing names. The
				// loop does not break, so if two entries share a name, the last one wins.
				for (int i = 0; i < tradeTypes.size(); i++) {
					Map<String, Object> map = tradeTypes.get(i);
					if (txt.equals(map.get("TNAME"))) {
						tradeType = map.get("TTYPE").toString();
					}
				}
				// Checking a T+0 button forces the first channel whose name contains 民生类. Checking
				// any other button leaves rateCode and rateText unchanged.
				if (txt.contains("T+0")) {
					for (int i = 0; i < rateNames.length; i++) {
						if (rateNames[i].contains("民生类")) {
							rateText.setText(rateNames[i] + " —— " + rateValues[i]);
							rateCode = rateCodes[i];
							break;
						}
					}
				}
				
			}
			
		});
		// The rate channels are fetched only once the buttons exist, because handleRateChannels
		// hands rateButtons to selectDefaultRate.
		new RateChannelTask().execute(new String[]{userPhone});
	}

	/**
	 * Prefers a T+0 button together with a "民生类" channel. If no such pair is found, it checks the
	 * first button and uses channel 0. That fallback is skipped when there is no channel.
	 */
	private void selectDefaultRate(ArrayList<RadioButton> button) {
		boolean flag = false;
		for (int i = 0; i < tradeTypes.size() && i < button.size(); i++) {
			RadioButton radioButton = button.get(i);
			String txt = radioButton.getText().toString();
			// setChecked fires the checked-change listener, which sets tradeType and, for T+0,
			// also picks the 民生类 channel.
			if (txt.contains("T+0")) {
				radioButton.setChecked(true);
				for (int j = 0; j < rateNames.length; j++) {
					if (rateNames[j].contains("民生类")) {
						rateText.setText(rateNames[j] + " —— " + rateValues[j]);
						rateCode = rateCodes[j];
						flag = true;
						break;
					}
				}
			} 
		}
		// Example: buttons "T+1", "T+0" and channels ["标准类", "民生类"]. At i=1 the loop checks T+0,
		// finds 民生类 at j=1, sets rateCode to rateCodes[1] and sets flag, so this block is skipped.
		// With channels ["标准类"] alone, T+0 is still checked first, but this block then checks
		// button 0 and takes channel 0.
		if (!flag && rateNames.length > 0) {
			rateText.setText(rateNames[0] + " —— " + rateValues[0]);
			rateCode = rateCodes[0];
			button.get(0).setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_account_recharge_confirm:
			submitRecharge();
			break;
		case R.id.rate_type:
			showRateDialog();
			break;
		case R.id.explain:
			Intent intent = new Intent(AccountRechargeActivity.this, AppExplain.class);
			intent.putExtra("title", "充值说明");
			intent.putExtra("arg", "FC00002");
			startActivity(intent);
			break;
		}
		
	}

	/**
	 * With no button checked, findViewById gets no view and nothing is shown. selectDefaultRate
	 * checks one whenever channels load.
	 */
	private void showRateDialog() {
		RadioGroup rg = (RadioGroup)findViewById(R.id.clear_method);
		// getCheckedRadioButtonId returns -1 when nothing is checked, and that lookup yields no
		// view, hence the null check.
		RadioButton button = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId());
		if (button == null) {
			return;
		}
		String txt = button.getText().toString();
		// For T+0 no list is offered, because the checked-change listener has already fixed the
		// channel.
		if (txt.contains("T+0")) {
			
		} else {
			// Items are built in array order, so the index passed to onItemClick maps straight
			// back into the three parallel arrays.
			ArrayList<String> items = new ArrayList<String>();
			for (int i = 0; i < this.rateNames.length; i++) {
				items.add(rateNames[i] + " —— " + rateValues[i]);
			}
			DropdownDialog dialog = new DropdownDialog(this, "请选择费率类型", items, new DropdownDialogListItemClickListener() {
				
				@Override
				public void onItemClick(int index, String msg) {
					rateText.setText(rateNames[index] + " —— " + rateValues[index]);
					rateCode = rateCodes[index];
				}
			});
			dialog.show();
		}
	}
	
	private boolean checkInput() {
		boolean result = false;
		// The amount is checked before the rate, so at most one toast shows per press.
		if (!AmountValidator.isValid(amount)) {
			Toast.makeText(this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
		} else if ("-1".equals(rateCode)) {
			Toast.makeText(this, "请先选择费率类型", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	private void submitRecharge() {
		// The trimmed text is kept in the amount field as well as passed on, because checkInput
		// reads the field.
		amount = moneyEdit.getText().toString().trim();
		if (checkInput()) {
			startPay(amount);
		}
	}
	

	private void startPay(String amount) {
		Intent intent = new Intent();
		// Branches that do not assign tratyp send "00": L08, X08, X0A, L09, X07 and P84. Of these,
		// all but P84 put the reader type into EmvCardInfo instead.
		String tratyp = "00";
		if ("03".equals(posType)) {
			intent.setClass(this, PayByEmvCardActivity.class);
			tratyp = "04";
		} else if ("05".equals(posType)) {
			intent.setClass(this, PayByAiShuaRadioActivtiy.class);
			tratyp = "05";
		} else if ("06".equals(posType)) {
			// In OrderBean, the remark field carries rateCode and the order-date field carries
			// tradeType. Only the 06 and P84 branches set the order date.
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			orderBean.setOrderDate(tradeType);
			intent.putExtra("orderInfo", orderBean);
			intent.setClass(this, Pos06Activity.class);
			tratyp = "06";
		} else if ("07".equals(posType)) {
			intent.setClass(this, Pos07Activity.class);
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			intent.putExtra("orderInfo", orderBean);
			tratyp = "07";
		}else if ("08".equals(posType)) {
			intent.setClass(this, POS08Activity.class);
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			intent.putExtra("orderInfo", orderBean);
			tratyp = "08";
		} else if ("L01".equals(posType)) {		
			intent.setClass(this, BluetoothActivity.class);
			tratyp = "L01";
		} else if ("L02".equals(posType)) {
			intent.setClass(this, PosL02Activity.class);
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			intent.putExtra("orderInfo", orderBean);
			tratyp = "L02";
		}else if ("L03".equals(posType)) {
			// L03 is handled like an unbound reader, so nothing is started.
			Toast.makeText(this, "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
			return;
		} else if("L04".equals(posType)){
			 intent.setClass(this, BBPOSBlueToothActivity.class);
			   OrderBean orderBean = new OrderBean();
			   orderBean.setOrderType("账户充值");
			   orderBean.setAmountSum(amount);
			   orderBean.setRemark(rateCode);
			   intent.putExtra("orderInfo", orderBean);			
			   tratyp = "L04";
		}else if("X04".equals(posType)){
			 intent.setClass(this, BBPOSBlueActivity.class);
			   OrderBean orderBean = new OrderBean();
			   orderBean.setOrderType("账户充值");
			   orderBean.setAmountSum(amount);
			   orderBean.setRemark(rateCode);
			   intent.putExtra("orderInfo", orderBean);			
			   tratyp = "X04";
		}else if("L08".equals(posType)){
			//L08蓝牙刷卡器
			intent.setClass(this, QPOSBluetoothActivity.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			EmvCardInfo emvCardInfo = new EmvCardInfo();
			emvCardInfo.setTratyp("L08");
			orderBean.setEmvCardInfo(emvCardInfo);
			intent.putExtra("orderInfo", orderBean);
		}else if("X05".equals(posType)){
			intent.setClass(this, I21BluetoothActivity.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			intent.putExtra("orderInfo", orderBean);
			tratyp = "X05";
		}else if("X08".equals(posType)){
			intent.setClass(this, QPOSBluetoothActivity.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			EmvCardInfo emvCardInfo = new EmvCardInfo();
			emvCardInfo.setTratyp("X08");
			orderBean.setEmvCardInfo(emvCardInfo);
			intent.putExtra("orderInfo", orderBean);
		}else if("X0A".equals(posType)){
			
			intent.setClass(this, PosX0A.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			EmvCardInfo emvCardInfo = new EmvCardInfo();
			emvCardInfo.setTratyp("X0A");
			orderBean.setEmvCardInfo(emvCardInfo);
			intent.putExtra("orderInfo", orderBean);
		}else if("L09".equals(posType)){
			
			intent.setClass(this, PosL09Activity.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			EmvCardInfo emvCardInfo = new EmvCardInfo();
			emvCardInfo.setTratyp("L09");
			orderBean.setEmvCardInfo(emvCardInfo);
			intent.putExtra("orderInfo", orderBean);
		}else if("X07".equals(posType)){
			
			intent.setClass(this, PosX07Activity.class);		
			OrderBean orderBean = new OrderBean();
			orderBean.setOrderType("账户充值");
			orderBean.setAmountSum(amount);
			orderBean.setRemark(rateCode);
			EmvCardInfo emvCardInfo = new EmvCardInfo();
			emvCardInfo.setTratyp("X07");
			orderBean.setEmvCardInfo(emvCardInfo);
			intent.putExtra("orderInfo", orderBean);
		}else if("P84".equals(posType)){
			intent.setClass(this, DCTransSwiperActivity.class);
			   OrderBean orderBean = new OrderBean();
			   orderBean.setOrderType("账户充值");
			   orderBean.setAmountSum(amount);
			   orderBean.setRemark(rateCode);
			   orderBean.setOrderDate(tradeType);
			   orderBean.setEmvCardInfo(null);
			   intent.putExtra("orderInfo", orderBean);
		}
		else {
			// Reached for a null, empty or unlisted posType, and returns before any intent is
			// started.
			Toast.makeText(this , "该用户尚未绑定刷卡器", Toast.LENGTH_LONG).show();
			return;
		}

		// These extras are added in every branch that reaches this point. The receiving screen
		// gets tradeType, tratyp, rateCode and the amount alongside any orderInfo.
		intent.putExtra("value", tradeType);
		intent.putExtra("tratyp", tratyp);
		intent.putExtra("BRUSH_INTENT", "刷卡支付");
		intent.putExtra("RATE_TYPE",rateCode);
		intent.putExtra("TXAMT", amount);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is static, so it is cleared here so that no stale reference outlives this
		// screen.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	class RateChannelTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so it stays until handleRateChannels cancels it. It is
			// shown only while the activity is not finishing.
			progressDialog = new LoadingDialog(AccountRechargeActivity.this);
			progressDialog.setCancelable(false);
			if (!isFinishing()) {
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryRateChannels(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleRateChannels(result);
		}
		
		
		
		protected Map<String, Object> queryRateChannels(String... params) {
			
			Map<String, Object> reqMap = new HashMap<String, Object>();
			// params[0] is userPhone, the only argument initRateView passes.
			reqMap.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(AccountRechargeActivity.this, "800245"), reqMap);
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void handleRateChannels(Map<String, Object> result) {
			// The dialog is closed before the result is examined, so it also closes on a null or
			// error result.
			if (!isFinishing() && progressDialog != null) {
				progressDialog.cancel();
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// NODE arrives as either a list of channel maps or a single map, and both are
					// turned into arrays. Example: a list of two maps gives arrays of length 2,
					// with index 1 holding the second channel's name, value and code.
					if (result.get("NODE") instanceof List<?>) {
						List<Map<String, Object>> nodes = (List<Map<String, Object>>) result.get("NODE");
						rateNames = new String[nodes.size()];
						rateCodes = new String[nodes.size()];
						rateValues = new String[nodes.size()];
						for (int i = 0; i < nodes.size(); i++) {
							HashMap<String, Object> map = (HashMap<String, Object>) nodes.get(i);
							rateNames[i] = map.get("CHANNELNAME") + "";
							rateValues[i] = map.get("CHANNELVALUE") + "";
							rateCodes[i] = map.get("CHANNELCODE") + "";
						}
					} else if (result.get("NODE") instanceof Map<?, ?>) {
						HashMap<String, Object> map = (HashMap<String, Object>) result.get("NODE");
						rateNames = new String[1];
						rateCodes = new String[1];
						rateValues = new String[1];
						rateNames[0] = map.get("CHANNELNAME") + "";
						rateCodes[0] = map.get("CHANNELCODE") + "";
						rateValues[0] = map.get("CHANNELVALUE") + "";
					}
					// Runs only after the arrays are filled. If NODE is neither a list nor a map,
					// it sees whatever the arrays already held.
					selectDefaultRate(rateButtons);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					// Resetting rateCode to "-1" makes checkInput block payment until a later
					// success loads channels.
					rateNames = new String[]{};
					rateValues = new String[]{};
					rateCode = "-1";
					Toast.makeText(AccountRechargeActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AccountRechargeActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	class PayTypeTask extends AsyncTask<String, Void, Map<String, Object>> {

		/**
		 * Unlike RateChannelTask, this task shows no loading dialog.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryPayTypes(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handlePayTypes(result);
		}
		
		protected Map<String, Object> queryPayTypes(String... params) {
			
			Map<String, Object> reqMap = new HashMap<String, Object>();
			reqMap.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(AccountRechargeActivity.this, "800250"), reqMap);
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void handlePayTypes(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// TTYPES is normalised to a list the same way. If it is absent, tradeTypes
					// becomes an empty list, since initRateView needs it set.
					Object object = result.get("TTYPES");
					if (object instanceof List<?>) {
						tradeTypes = (List<Map<String, Object>>) object;
					} else if (object instanceof Map<?, ?>) {
						Map<String, Object> tMap = (Map<String, Object>) object;
						tradeTypes = new ArrayList<Map<String,Object>>();
						tradeTypes.add(tMap);
					} else {
						tradeTypes = new ArrayList<Map<String,Object>>();
					}
					// This is the only call site of initRateView. If the request fails, the back
					// button, the rate views and the trade-type buttons are never set up.
					initRateView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(AccountRechargeActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AccountRechargeActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Only onTextChanged has a body. Enabling the confirm button here is also what the pay-view
	 * click handler treats as "an amount was entered".
	 */
	TextWatcher amountWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button is enabled while the field holds any text. Example: typing "5" into an
			// empty field enables the button. Clearing the field disables it.
			if(s.length()>0) {
				confirmButton.setEnabled(true);
			} else {
				confirmButton.setEnabled(false);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	private void initPayViewPager() {
		PayViewAdapter adapter = new PayViewAdapter();
		List<View> list = new ArrayList<View>();
		final List<PayTypeItem> payTypeItems = new ArrayList<PayTypeItem>();
		// Each item's code string decides what a click does and whether the rate box shows. The
		// list order matches the page order of the ViewPager.
		payTypeItems.add(new PayTypeItem(R.drawable.weixin, "刷卡支付", "更多", "shuakaqi"));
		payTypeItems.add(new PayTypeItem(R.drawable.shuaka_a, "微信支付", "更多", "weixin"));
		for (int i = 0; i < payTypeItems.size();i++) {
			// One inflated page per pay type, so the page index and the list index stay equal.
			list.add(View.inflate(getBaseContext(), R.layout.item_shuaka, null));	
		}
		adapter.setViewList(list);
		adapter.setPayTypeItems(payTypeItems);
		viewPager.setAdapter(adapter);
		adapter.setViewPager(viewPager);
		adapter.setOnPayViewClickListener(new PayViewAdapter.OnPayViewClickListener() {
			
			@Override
			public void onPayViewClick(View v, PayTypeItem pay) {
				// The enabled state stands for a non-empty amount field, because the watcher sets
				// it from the text length.
				if (!confirmButton.isEnabled()) {
					Toast.makeText(getBaseContext(), "请输入金额", Toast.LENGTH_SHORT).show();
				} else {
					if (pay.code.equals("shuakaqi")) {
						// performClick goes through onClick to submitRecharge, so the card-reader
						// page runs the same checks and routing as the confirm button.
						confirmButton.performClick();
					} else if(pay.code.equals("weixin")) { //微信手机支付
						amount = moneyEdit.getText().toString().trim();
						// This path checks the amount itself and does not require a rate channel.
						// It passes tradeType on as TXNTYPE, and that value may still be null if
						// no trade type was checked.
						if (!AmountValidator.isValid(amount)) {
							Toast.makeText(AccountRechargeActivity.this, "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent  = new Intent(getBaseContext(), WeixinPayActivity.class);
							intent.putExtra("TXNTYPE", tradeType);
							intent.putExtra("TXAMT", amount);
							startActivity(intent);
						}
						
					}
				}
				
				
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// pos indexes payTypeItems directly, which relies on there being one page per item
				// in the same order.
				PayTypeItem payTypeItem = payTypeItems.get(pos);
				updateRateVisibility(payTypeItem);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * The rate box is hidden on the weixin page and shown for every other code, since that payment
	 * path does not use rateCode.
	 */
	public void updateRateVisibility(PayTypeItem pay) {
		//支付类型改变，改变费率显示
		if (pay.code.equals("weixin")) { //微信手机支付
			findViewById(R.id.vratetypebox).setVisibility(View.GONE);
		} else {
			findViewById(R.id.vratetypebox).setVisibility(View.VISIBLE);
		}
		
	}
}
