/*
 * Shows the signed-in user's account screen: fund names, yield figures and cash balances, each
 * loaded by a background request and written into the views when it returns. onCreateView starts
 * the fund-name request, and onResume reloads the balance and yield whenever a user phone value is
 * set. onPause cancels those three if they are unfinished. Button clicks either send the user to
 * the lock or login screen, or start chains of requests that end at an authorization check. That
 * check reads the shared field optioncheck to decide which screen to open. Values stored by the
 * balance and yield requests later gate withdrawal and fill the fund screen's extras.
 */
package com.galriren.ry.pay.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.FindPayPwdActivity;
import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.MenuActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.activitys.Account2BankTransferConfirm;
import com.galriren.ry.pay.activitys.FundActivity;
import com.galriren.ry.pay.activitys.LoanActivity;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.activitys.SelectBankCard;
import com.galriren.ry.pay.activitys.ShouYiDetail;
import com.galriren.ry.pay.activitys.ZhuanXianRecord;
import com.galriren.ry.pay.bank.CashRechargeActivity;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.FeatureSwitch;
import com.galriren.ry.pay.beans.RefundResultBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.SessionManager;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.ry.pay.widget.RiseNumberTextView;
import com.galriren.ry.umeng.LicaiEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A single onClick serves most buttons and tells them apart by view id. The account view and the
 * income_last view have their own listeners instead. Every inner task builds a parameter map,
 * usually holding USRMP, and sends it with NetCommunicate.fetchDocumentMap to the request
 * RequestBuilder builds for a fixed code. Each task then branches on RSPCOD in the reply.
 */
public class MyAccountFragment extends BaseFragment implements android.view.View.OnClickListener {
    private static final String TAG = MyAccountFragment.class.getSimpleName();
    private View layoutView;
    private TextView tvLogin;
    private TextView tvName1, tvName2, tvName3, tvName4;
    private RiseNumberTextView tvCash;
    private TextView tvFrozcash, tvAvailacash, tvUSRBAL, tvYESTERPROFIT, tvAnnualtseven;
    private TextView tvRecharge, tvWithDraw;
    private TextView tvAvail;
    private String userName;
    private String accountName, cardNo;

    /**
     * These three tasks are kept in fields only so that onPause can cancel them. The other tasks
     * are started without a reference and run to completion.
     */
    private YieldTask yieldTask;
    private BalanceTask balanceTask;
    private FundNamesTask queryText;
    /**
     * Real-time withdrawal flag. It stays "0" until BalanceTask copies TIFLG into it, and
     * gotoWithdraw refuses to continue while it is "0".
     */
    String flag = "0";

    /**
     * touse holds the available-cash text from the last balance reply. gotoWithdraw compares it as
     * text, so only the exact string 0.00 counts as empty. A reply of 0 would pass that check.
     */
    private String touse = "0.00", tofroozen = "0.00";
    /**
     * Filled by FundNamesTask. switchToFundActivity only needs this to be non-null, and the
     * initial empty string already satisfies that.
     */
    private String option = "";
    /**
     * Written by YieldTask on success. dfeerat and usrbal stay null until then, so
     * switchToFundActivity does nothing before the first successful yield reply.
     */
    private String dfeerat, usrbal, interest, anualiyear, yesterprofit;
    /**
     * One order object is reused across BankCardTask runs. Each run sets the message, but the bank
     * info is replaced only when a single card is returned.
     */
    private RefundResultBean order = new RefundResultBean();
    private View view;
    /**
     * Tells AuthCheckTask which screen to open after the check. onClick resets it to empty, and
     * the loan and withdraw paths set it before the check runs.
     */
    private String optioncheck;

    /**
     * Factory that creates the fragment and stores its position through BaseFragment.setIndex.
     */
    public static BaseFragment newInstance(int position) {
        BaseFragment fragment = new MyAccountFragment();
        fragment.setIndex(position);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user is read before initData, but the fund-name request is sent whether or not
        // anyone is logged in.
        layoutView = inflater.inflate(R.layout.my_account_fragment, container, false);
        userName = ((AppContext) (getActivity().getApplicationContext())).getUserMp();
        // initView still runs before that request's result can arrive. onPostExecute is posted to
        // the main thread only after onCreateView returns, so the name views are already assigned
        // when it runs.
        initData();
        initView();
        return layoutView;
    }

    private void initData() {

        queryText = new FundNamesTask();
        queryText.execute();


    }

    @Override
    public void onResume() {
        // The user value is re-read on every resume, because login may have completed in
        // LoginActivity or LockActivity, which onClick starts. With no user, neither refresh is
        // sent.
        userName = ((AppContext) (getActivity().getApplicationContext())).getUserMp();
        if (userName != null && !"".equals(userName)) {
            queryBalance();
            yieldTask = new YieldTask();
            yieldTask.execute(userName);
        }
        super.onResume();
    }

    private void initView() {
    	// Casts the host to MenuActivity. The fragment therefore works only inside that activity,
    	// as checkLogin also assumes.
    	layoutView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MenuActivity)getActivity()).test();
			}
		});
        tvLogin = (TextView) layoutView.findViewById(R.id.maf_login);
        tvLogin.setOnClickListener(this);
        layoutView.findViewById(R.id.ying_li_bao).setOnClickListener(this);
        layoutView.findViewById(R.id.income_last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        layoutView.findViewById(R.id.incom_sum).setOnClickListener(this);
        layoutView.findViewById(R.id.xian_jing_record).setOnClickListener(this);
        layoutView.findViewById(R.id.maf_tv_withdraw).setOnClickListener(this);
        layoutView.findViewById(R.id.btn_my_account_fragment_deal_record).setOnClickListener(this);

        tvName1 = (TextView) layoutView.findViewById(R.id.fn00001);
        tvName2 = (TextView) layoutView.findViewById(R.id.fn00002);
        tvName3 = (TextView) layoutView.findViewById(R.id.fn00003);
        tvName4 = (TextView) layoutView.findViewById(R.id.fn00004);

        tvAnnualtseven = (TextView) layoutView.findViewById(R.id.annualtseven);
        tvUSRBAL = (TextView) layoutView.findViewById(R.id.USRBAL);
        tvYESTERPROFIT = (TextView) layoutView.findViewById(R.id.YESTERPROFIT);

        tvCash = (RiseNumberTextView) layoutView.findViewById(R.id.cash);
        tvFrozcash = (TextView) layoutView.findViewById(R.id.frozcash);
        tvAvailacash = (TextView) layoutView.findViewById(R.id.availacash);

        layoutView.findViewById(R.id.recharge).setOnClickListener(this);
        layoutView.findViewById(R.id.loan).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
    	// While FeatureSwitch.isFeatureEnabled() returns true, every button routed through this
    	// handler is ignored. The two views with their own listeners still respond.
    	if(FeatureSwitch.isFeatureEnabled()){
    		return;
    	}
        final int vId = v.getId();
        optioncheck = "";
        String userName = ((AppContext) getActivity().getApplication()).getUserMp();
        // The login button always takes this branch, even when a user is already set, so it
        // reopens the lock or login screen.
        if (userName == null || "".equals(userName)||vId==R.id.maf_login) {
            
        	// Gesture-lock check. The lock password sits in preferences named after
        	// LocusPassWordView under the key password, and the last username sits in config. The
        	// lock screen opens when the password is non-empty and starts with that username. For
        	// example, username u1 with password u1abc opens LockActivity. With an empty stored
        	// username, any non-empty password matches.
        	SharedPreferences sp = getActivity().getSharedPreferences(LocusPassWordView.class.getName(),android.content.Context.MODE_PRIVATE);
    		SharedPreferences config = getActivity().getSharedPreferences("config",android.content.Context.MODE_PRIVATE);
    		String username = config.getString("username", "");
    		String passwd = sp.getString("password", "");
    		final boolean locked = !"".equals(passwd)&&passwd.startsWith(username);
    		if(locked){
    			Intent intent = new Intent(getActivity(),LockActivity.class);
    			startActivity(intent);
    		}else{
    			Intent intent = new Intent(getActivity(), LoginActivity.class);
    			startActivity(intent);
    		}
        	// The please-log-in toast is skipped for the login button itself, since that tap was a
        	// deliberate login.
        	if(vId!=R.id.maf_login){
        		Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
        	}
        } else {
        	// These are separate if statements rather than else-if, but the ids differ, so at most
        	// one branch runs per click.
        	if(vId==R.id.btn_my_account_fragment_deal_record){
        		goDealRecord();
        	}
        	// This button opens the fund screen directly, without the authorization check.
        	if (vId == R.id.ying_li_bao) {
        		switchToFundActivity();
            }
            if (vId == R.id.recharge) {
                // optioncheck is still empty here, so AuthCheckTask takes its default branch and
                // opens CashRechargeActivity.
                new AuthCheckTask().execute(userName);
            }

            if (vId == R.id.loan) {

                // The loan flow runs LoanTask first. On success, LoanTask starts AuthCheckTask,
                // which reads this value and opens LoanActivity.
                optioncheck = "daikuan";
                new LoanTask().execute(userName, "OP00016");


            }

            if (vId == R.id.maf_tv_withdraw) {
                gotoWithdraw();
            }

            if (vId == R.id.incom_sum) {
                Intent intent = new Intent(getActivity(), ShouYiDetail.class);
                // interest comes from the last successful YieldTask reply and is null if none has
                // arrived yet.
                intent.putExtra("INTEREST", interest);
                startActivity(intent);
            }
            if (vId == R.id.xian_jing_record) {
                startActivity(new Intent(getActivity(), ZhuanXianRecord.class));
            }
        }
    }

    private void queryBalance() {
        // The user is re-read so the balance request always carries the current value. When it is
        // missing, it is normalized to an empty string.
        userName = ((AppContext) getActivity().getApplicationContext()).getUserMp();
        if (userName != null && !"".equals(userName)) {
            balanceTask = new BalanceTask();
            // Runs on a new cached pool rather than AsyncTask's default serial executor. This
            // keeps the balance request from waiting behind the yield and fund-name tasks started
            // with execute().
            balanceTask.executeOnExecutor(Executors.newCachedThreadPool(), userName);
        } else {
            ((AppContext) (getActivity().getApplicationContext())).setUserMp("");
        }
    }

    private void gotoWithdraw() {
        // The checks run in order: the real-time flag first, then the available balance. Only
        // after both pass is WithdrawTask sent.
        if ("0".equals(flag)) {
            Toast.makeText(getActivity(), "实时提现功能未开启，请联系代理商", Toast.LENGTH_SHORT).show();
        } else {
            if ("0.00".equals(touse)) {
                Toast.makeText(getActivity(), "可用余额不足", Toast.LENGTH_SHORT).show();
            } else {
                userName = ((AppContext) (getActivity().getApplication())).getUserMp();
                new WithdrawTask().execute(userName);
            }
        }
    }

    private void goDealRecord() {
        Intent intent = new Intent(getActivity(), RecordDetailChoose.class);
        startActivity(intent);
    }

    /**
     * Shown when any reply carries RSPCOD 099990. The dialog cannot be cancelled, so the user must
     * press the button. Pressing it clears the user value and the SessionManager session, then
     * asks MenuActivity to show the login fragment.
     */
    public void checkLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示信息");
        builder.setMessage("超过有效时间未操作，请重新登录");
        builder.setIcon(R.drawable.msp_failed);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((AppContext) (getActivity().getApplicationContext())).setUserMp("");
                SessionManager.getInstance().clear();
                ((MenuActivity) getActivity()).replaceLoginFragment();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * First step of withdrawal. It posts request 800270 and uses USRLIQFLG from the reply to
     * decide whether to continue to the authorization check or to the trade-password screen.
     */
    class WithdrawTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog loading;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parseData(result);
        }

        @Override
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("请稍后...");
            loading.setCanceledOnTouchOutside(false);
            loading.show();
            super.onPreExecute();
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("USRMP", args[0]);
            Map<String, Object> document = NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800270"), parms);
            return document;
        }

        protected void parseData(Map<String, Object> document) {
            // The progress dialog is cancelled before the detached-fragment check, so it closes
            // even when the result is then dropped.
            loading.cancel();
            if (getActivity() == null) {
                return;
            }
            if (document != null) {
                if ("000000".equals(document.get("RSPCOD"))) {
                    // With USRLIQFLG 02, optioncheck becomes tixian, and AuthCheckTask will then
                    // fetch the bank cards. With 01 or any other value, FindPayPwdActivity opens
                    // with verifyType 3. Only the toast text differs between those two cases: one
                    // asks for a reset and the other for a first setup.
                    if ("02".equals(StringUtil.toStr(document.get("USRLIQFLG")))) {
                        optioncheck = "tixian";
                        new AuthCheckTask().execute(userName);
                    } else if ("01".equals(StringUtil.toStr(document.get("USRLIQFLG")))) {
                        Toast.makeText(getActivity(), "请重新设置交易密码", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), FindPayPwdActivity.class);
                        intent.putExtra("verifyType", 3);
                        intent.putExtra("userName", userName);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "请先设置交易密码", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), FindPayPwdActivity.class);
                        intent.putExtra("verifyType", 3);
                        intent.putExtra("userName", userName);
                        startActivity(intent);
                    }
                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), document.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(document);
        }
    }

    /**
     * Opens the fund screen only when option, dfeerat and usrbal are all non-null; otherwise it
     * returns silently. It passes the stored yield values as extras and reports the showing event
     * after the activity is started.
     */
    private void switchToFundActivity() {
        if (option != null) {
            if (dfeerat != null) {
                if (usrbal != null) {
                    Intent intent = new Intent(getActivity(), FundActivity.class);
                    intent.putExtra("option", option);
                    intent.putExtra("DFEERAT", dfeerat);
                    intent.putExtra("USRBAL", usrbal);
                    intent.putExtra("INTEREST", interest);
                    intent.putExtra("ANNUALIYEAR", anualiyear);
                    intent.putExtra("YESTERPROFIT", yesterprofit);
                    startActivity(intent);
                    LicaiEvents.reportShowing();
                }
            }
        }
    }

    /**
     * Loan pre-check. It posts request 800090 with the user and the button name OP00016, and on
     * success hands over to AuthCheckTask. That task relies on optioncheck having been set to
     * daikuan by onClick.
     */
    class LoanTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog loading;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parseData(result);
        }

        @Override
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("请稍后");
            loading.setCanceledOnTouchOutside(false);
            loading.show();
            super.onPreExecute();
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("USRMP", args[0]);
            parms.put("BUTNAME", args[1]);
            Map<String, Object> document = NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800090"), parms);
            return document;
        }

        protected void parseData(Map<String, Object> document) {
            loading.cancel();
            if (getActivity() == null) {
                return;
            }
            if (document != null) {
                if ("000000".equals(document.get("RSPCOD"))) {
                    new AuthCheckTask().execute(userName);
                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), document.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(document);
        }
    }

    @Override
    public void onPause() {
        // Only unfinished tasks are cancelled, using cancel(true). A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no view update runs after the pause.
        if (yieldTask != null && yieldTask.getStatus() != AsyncTask.Status.FINISHED) {
            yieldTask.cancel(true);
        }
        if (queryText != null && queryText.getStatus() != AsyncTask.Status.FINISHED) {
            queryText.cancel(true);
        }
        if (balanceTask != null && balanceTask.getStatus() != AsyncTask.Status.FINISHED) {
            balanceTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Loads yield figures with request 900158. It keeps them for switchToFundActivity and
     * ShouYiDetail, and shows the annual rate, yesterday's profit and interest.
     */
    class YieldTask extends AsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parse(result);
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("USRMP", args[0]);
            Map<String, Object> document = NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "900158"), parms);
            return document;
        }

        protected void parse(Map<String, Object> document) {
            if (document != null) {
                if ("000000".equals(document.get("RSPCOD"))) {
                    // Each value is stored before the views are set, so later clicks see the same
                    // data the screen shows.
                    dfeerat = StringUtil.toStr(document.get("DFEERAT"));
                    usrbal = StringUtil.toStr(document.get("USRBAL"));
                    interest = StringUtil.toStr(document.get("INTEREST"));
                    anualiyear = StringUtil.toStr(document.get("ANNUALIYEAR"));
                    yesterprofit = StringUtil.toStr(document.get("YESTERPROFIT"));
                    // An empty annual rate is shown as 0.00%; otherwise the percent sign is
                    // appended, so 3.5 becomes 3.5%.
                    if ("".equals(StringUtil.toStr(document.get("ANNUALIYEAR")))) {
                        tvAnnualtseven.setText("0.00%");
                    } else {
                        tvAnnualtseven.setText(StringUtil.toStr(document.get("ANNUALIYEAR")) + "%");
                    }
                    //接收昨收益
                    if ("".equals(yesterprofit)) {
                        tvYESTERPROFIT.setText("0.00");
                    } else {
                        tvYESTERPROFIT.setText(yesterprofit);
                    }

                    // The view with id USRBAL is given the interest value, not usrbal.
                    tvUSRBAL.setText(interest);
                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {

                    android.widget.Toast.makeText(getActivity(), document.get("RSPMSG").toString(), android.widget.Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(document);
        }

    }

    /**
     * Loads the four fund display names with request 900156. No user parameter is sent, which is
     * why it can run before login.
     */
    class FundNamesTask extends AsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parse(result);
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> parms = new HashMap<String, Object>();
            Map<String, Object> document = NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "900156"), parms);
            return document;
        }

        protected void parse(Map<String, Object> docu) {
            if (docu != null) {
                if ("000000".equals(docu.get("RSPCOD"))) {
                    // The FN00003 value is immediately replaced by a fixed label, so both the
                    // third name view and the option extra show that label.
                    option = StringUtil.toStr(docu.get("FN00003"));
                    option = "融宜盈";
                    tvName1.setText(StringUtil.toStr(docu.get("FN00001")));
                    tvName2.setText(StringUtil.toStr(docu.get("FN00002")));
                    tvName3.setText(option);
                    tvName4.setText(StringUtil.toStr(docu.get("FN00004")));
                } else if ("099990".equals(docu.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), docu.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(docu);
        }

    }

    /**
     * Fetches the user's bank cards with request 800025. A single card comes back in GRP as a map
     * and goes straight to the transfer confirmation. Several cards come back as a list and open
     * the card picker. Any other type of GRP opens nothing.
     */
    class BankCardTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog loading;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parseData(result);
        }

        @Override
        protected void onPreExecute() {
            loading = new ProgressDialog(getActivity());
            loading.setMessage("请稍后...");
            loading.show();
            super.onPreExecute();
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("USRMP", args[0]);
            Map<String, Object> docu = NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800025"), parms);
            return docu;
        }

        protected void parseData(Map<String, Object> document) {
            loading.cancel();
            if (getActivity() == null) {
                return;
            }
            if (document != null) {
                if ("000000".equals(document.get("RSPCOD"))) {
                    Object o = document.get("GRP");
                    if (o instanceof Map) {
                        Map docu = (Map) o;
                        BankInfoBean bankInfo = new BankInfoBean();
                        bankInfo.setBankCode(StringUtil.toStr(docu.get("BANKCODE")));
                        bankInfo.setBankName(StringUtil.toStr(docu.get("BANKNAME")));
                        bankInfo.setBankCardNo(StringUtil.toStr(docu.get("BANKCARDNO")));
                        bankInfo.setAccountName(StringUtil.toStr(docu.get("ACCOUNT_NAME")));
                        // The card is attached to the shared order before it is passed as an
                        // extra, so the confirmation screen receives this card.
                        order.setInfo(bankInfo);
                        order.setMessage("1");

                        Intent intent = new Intent(getActivity(), Account2BankTransferConfirm.class);
                        intent.putExtra("order", order);
                        startActivity(intent);

                    } else if (o instanceof List) {
                        order.setMessage("1");

                        Intent intent = new Intent(getActivity(), SelectBankCard.class);
                        intent.putExtra("order", order);
                        startActivity(intent);
                    }
                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), document.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the user's authorization with request 800003 and, on success, opens the screen chosen
     * by optioncheck. Its dialog is created when the task is constructed, so the task must be
     * created on the main thread while attached. Every call site here is onClick or an
     * onPostExecute.
     */
    class AuthCheckTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog loading = new ProgressDialog(getActivity());

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            parseData(result);
        }

        @Override
        protected void onPreExecute() {
            loading.setMessage("请稍后...");
            loading.show();
            super.onPreExecute();
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("USRMP", args[0]);
            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800003"), payload);
        }

        protected void parseData(Map<String, Object> document) {
            loading.cancel();
            if (getActivity() == null) {
                return;
            }
            if (document != null) {
                if ("000000".equals(document.get("RSPCOD"))) {
                    // A missing USR_STATUS, or a missing or empty TERMTYPE, is treated as not yet
                    // set up. It opens AuthenticationActivity and stops before the status is read,
                    // so the toString call below never sees null.
                    if (document.get("USR_STATUS") == null || document.get("TERMTYPE") == null || "".equals(document.get("TERMTYPE"))) {
                        //用户未认证，请先进行实名认证、刷卡头绑定的操作。

                        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                        startActivity(intent);
                        Toast.makeText(getActivity(), "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // USR_STATUS用户状态，0未认证，1认证中，2已认证，3认证不通过
                    String USR_STATUS = document.get("USR_STATUS").toString();
                    String BANK_FLAG = StringUtil.toStr(document.get("BANK_FLAG"));

                    // Inside the authorized case, a BANK_FLAG of 0 takes priority over
                    // optioncheck. The bank-info screen opens in change mode, and neither the
                    // loan, withdraw nor recharge flow continues.
                    if ("2".equals(USR_STATUS)) {//2已认证
                        if ("0".equals(BANK_FLAG)) {
                            Intent intent = new Intent(getActivity(), BankInfoSearchActivity.class);
                            intent.putExtra("change", true);
                            startActivity(intent);
                            Toast.makeText(getActivity(), "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
                        } else if ("licai".equals(optioncheck)) {

                            switchToFundActivity();
                        } else if ("daikuan".equals(optioncheck)) {
                            Intent intent = new Intent(getActivity(), LoanActivity.class);
                            startActivity(intent);
                        } else if ("tixian".equals(optioncheck)) {
                            // The withdraw chain continues here: WithdrawTask, then this check,
                            // then BankCardTask.
                            new BankCardTask().execute(userName);
                        } else {// 已经认证
                            ((AppContext) getActivity().getApplicationContext()).setMerchantId(StringUtil.toStr(document.get("USERNAME")));
                            ((AppContext) getActivity().getApplicationContext()).setChannelCode(StringUtil.toStr(document.get("USERNO")));

                            // Default recharge path. The merchant id and channel code are stored
                            // on AppContext from USERNAME and USERNO before the recharge screen
                            // opens with the terminal type and name and txntype 04.
                            Intent intent = new Intent(getActivity(), CashRechargeActivity.class);
                            intent.putExtra("POSTYPE", StringUtil.toStr(document.get("TERMTYPE")));
                            intent.putExtra("POSNAME", StringUtil.toStr(document.get("TERMNAME")));
                            intent.putExtra("txntype", "04");
                            startActivity(intent);
                        }
                    } else if ("0".equals(USR_STATUS)) {// 0未认证
                        Toast.makeText(getActivity(), "用户未认证", Toast.LENGTH_SHORT).show();
                    } else if ("1".equals(USR_STATUS)) {// 1认证中
                        Toast.makeText(getActivity(), "用户认证审核中", Toast.LENGTH_SHORT).show();

                    } else if ("3".equals(USR_STATUS)) {// 3认证不通过
                        Toast.makeText(getActivity(), "用户认证未通过", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "用户认证状态异常", Toast.LENGTH_SHORT).show();
                    }
                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), document.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(document);
        }


    }

    /**
     * Loads balances with request 800013. It animates the total cash and shows the frozen and
     * available amounts, and it stores the available amount and the real-time withdrawal flag that
     * gotoWithdraw checks.
     */
    class BalanceTask extends AsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return getData(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            showBalance(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Map<String, Object> getData(String... args) {
            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("USRMP", args[0]);
            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800013"), payload);
        }

        protected void showBalance(Map<String, Object> document) {
            // A null reply or a detached fragment is dropped silently here, with no network toast,
            // unlike the other tasks.
            if (document != null && getActivity() != null) {
                if ("000000".equals(document.get("RSPCOD"))) {

                    // CASH is parsed as a float for the animated view. For example, 12.50 animates
                    // to 12.5 with a duration of 2000. Text that does not parse leaves the -0.0
                    // default.
                    float d = -0.0F;
                    try {
                        d = Float.parseFloat(StringUtil.toStr(document.get("CASH")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    tvCash.setNumber(d).setDuration(2000L).startAnimation();
                    tvFrozcash.setText(StringUtil.toStr(document.get("FROZCASH")));
                    tvAvailacash.setText(StringUtil.toStr(document.get("AVAILACASH")));
                    // touse keeps the raw AVAILACASH text rather than a number, and flag takes
                    // TIFLG from the same reply. Both stay at their previous values when the reply
                    // fails.
                    touse = StringUtil.toStr(document.get("AVAILACASH"));

                    // 实时提现标识
                    flag = StringUtil.toStr(document.get("TIFLG"));

                } else if ("099990".equals(document.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), document.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(document);
        }
    }

}
