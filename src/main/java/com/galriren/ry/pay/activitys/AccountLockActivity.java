/*
 * Shows the user's locked-account principal and earnings, and lets the user move money in or out
 * through one shared dialog. On start, AccountInfoTask fetches the account details and stores
 * principal and interest in fields that the transfer-out check later parses. The dialog's confirm
 * handler copies the amount and password into activity fields and validates them, then starts
 * either TransferInTask or LockFundsTask. A successful transfer-in chains into AuthStatusTask,
 * which reads the same amountInput field to prefill the recharge screen. Each task treats RSPCOD
 * "000000" as success and "099990" as an expired session.
 */
package com.galriren.ry.pay.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 账户锁定
 * 
 */
public class AccountLockActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * User key from AppContext, sent as USRMP by all four tasks in this activity.
     */
    private String userId;

    // 输入的金额和密码
    private String amountInput;

    /**
     * Set together with amountInput on every confirm tap, before validation runs, and sent as
     * PAYPWD by both transfer tasks.
     */
    private String password;

    // 锁定中的收益和本金
    private String interest;

    /**
     * Both are filled only when the account-info response succeeds and may contain comma
     * separators. Until then they are null, so a transfer-out tried earlier fails parsing and
     * shows the amount-error toast.
     */
    private String principal;

    // 本金
    private TextView txAmountView;

    // 收益
    private TextView incomeView;

    // 提示信息
    private TextView msgView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_lock);

        // Must be read before AccountInfoTask is started, because that task sends it as its only
        // parameter.
        this.userId = ((AppContext) getApplication()).getUserMp();

        // 请求账户信息
        new AccountInfoTask().execute(new String[] { userId });//User_mp

        // 初始化组件
        initViews();

    }

    /**
     * Runs after AccountInfoTask is started, which still works because onPostExecute is delivered
     * on the main thread only after onCreate returns, by which time these views are bound.
     */
    private void initViews()
    {

        txAmountView = (TextView) this.findViewById(R.id.tv_lock_txamt);

        incomeView = (TextView) this.findViewById(R.id.al_tv_income);

        msgView = (TextView) this.findViewById(R.id.tv_msg);

        this.findViewById(R.id.al_back).setOnClickListener(this);

        this.findViewById(R.id.lock_in).setOnClickListener(this);

        this.findViewById(R.id.lock_out).setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {

        // The number passed to showLockDialog picks the request sent on confirm: 1 sends a
        // transfer in, 2 sends a transfer out.
        switch (v.getId())
        {
        case R.id.al_back:
            // 返回
            finish();
            break;
        case R.id.lock_in:
            // 转入
            showLockDialog(1);
            break;
        case R.id.lock_out:
            // 转出
            showLockDialog(2);
        default:
            break;
        }

    }

    /**
     * 弹出锁定对话框
     */
    private void showLockDialog(final int type)
    {

        // One custom, non-cancelable dialog serves both directions, and the final type parameter
        // is captured by the confirm listener to choose the request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        final View createView = inflater.inflate(R.layout.lock_account, null);

        final EditText amountEdit = (EditText) createView
                .findViewById(R.id.la_et_txamt);

        final EditText passwordEdit = (EditText) createView
                .findViewById(R.id.la_et_pwd);

        builder.setView(createView);

        final Dialog dialog = builder.create();

        // 点击空白不能取消dialog
        dialog.setCancelable(false);

        // 确定按钮
        createView.findViewById(R.id.la_tv_confirm).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {

                        // The inputs go into activity fields rather than locals because
                        // AuthStatusTask reads amountInput after the transfer-in round trip
                        // completes.
                        AccountLockActivity.this.amountInput = amountEdit
                                .getText().toString();

                        AccountLockActivity.this.password = passwordEdit
                                .getText().toString();

                        // Checks run in order: empty amount, empty password, then
                        // AmountValidator's format rule, whose message asks for at least 1 yuan.
                        // The first failure shows a toast and leaves the dialog open for
                        // correction.
                        if (amountInput == null || "".equals(amountInput))
                        {
                            Toast.makeText(AccountLockActivity.this, "请输入金额",
                                    Toast.LENGTH_SHORT).show();
                        } else if (password == null || "".equals(password))
                        {
                            Toast.makeText(AccountLockActivity.this, "请输入密码",
                                    Toast.LENGTH_SHORT).show();
                        } else if (!AmountValidator.isValidAmount(amountInput))
                        {
                            Toast.makeText(AccountLockActivity.this,
                                    "请输入正确的金额,至少1元", Toast.LENGTH_SHORT)
                                    .show();
                        } else
                        {
                        	//1:转入 2：转出
                            if (type == 1)//转入
                            {
                                // 请求转入
                                new TransferInTask()
                                        .execute(new String[] { userId,
                                                "AC00001", password,
                                                amountInput });
                            } else if (type == 2) // 转出
                            {
                                // Any parse failure lands in the catch below, including a null
                                // principal or interest before account info has loaded. It shows
                                // the amount-error toast and still reaches dialog.cancel().
                                try
                                {
                                	//实际金额
                                    BigDecimal gAmount = BigDecimal.valueOf(Double
                                            .parseDouble(amountInput));
                                    //本金
                                    BigDecimal mAmount = BigDecimal.valueOf(Double
                                            .parseDouble(principal
                                                    .replace(",", "")));
                                    //利息
                                    BigDecimal iAmount = BigDecimal.valueOf(Double
                                            .parseDouble(interest
                                                    .replace(",", "")));
                                    // The transfer-out is allowed only while amount ≤ principal +
                                    // interest. Example: amount 1100, principal "1,000.00",
                                    // interest "5.50" gives 1100 − 1000 − 5.5 = 94.5 > 0, so the
                                    // toast shows. Amount 1000 gives −5.5, and the request is
                                    // sent.
                                    if (gAmount.subtract(mAmount).subtract(iAmount).signum() > 0)
                                    {
                                        Toast.makeText(
                                                AccountLockActivity.this, "账户总额不足",
                                                Toast.LENGTH_SHORT).show();
                                        // Returning here skips dialog.cancel(), so the dialog
                                        // stays open and the user can lower the amount.
                                        return;
                                    }
                                    // 请求转出
                                    new LockFundsTask()
                                            .execute(new String[] {
                                                    userId,
                                                    password,
                                                    amountInput });
                                } catch (Exception e)
                                {
                                    Toast.makeText(AccountLockActivity.this,
                                            "金额错误", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            // Closes the dialog once a request has started or the transfer-out
                            // parse failed. Validation failures above never reach this line.
                            dialog.cancel();
                        }
                    }
                });

        // 取消
        createView.findViewById(R.id.la_tv_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });

        dialog.show();
    }

    /**
     * 转入
     */
    class TransferInTask extends AsyncTask
    {
        /**
         * Created in onPreExecute on the UI thread and cancelled at the start of
         * handleTransferResult.
         */
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params)
        {

            // The cast works because callers pass a String[] as the whole varargs array, so params
            // keeps that runtime type. Passing separate strings to execute would create an
            // Object[] and fail here.
            return this.requestTransferIn((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {

            this.handleTransferResult((Map) result);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(AccountLockActivity.this);
            progressDialog.setMessage("请稍后...");
            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Parameter order is fixed by the caller: user key, account number, payment password,
         * amount.
         */
        protected Map requestTransferIn(String... params)
        {
            Map<String, Object> transferInParams = new HashMap<String, Object>();
            transferInParams.put("USRMP", params[0]);
            transferInParams.put("ACTACCNO", params[1]);
            transferInParams.put("PAYPWD", params[2]);
            transferInParams.put("TXAMT", params[3]);

            String url = RequestBuilder.buildUrl(AccountLockActivity.this, "800803"); // 账户转入

            return NetCommunicate.fetchDocumentMap(url, transferInParams);
        }

        protected void handleTransferResult(Map result)
        {
            // Cancelled before any branch, so the spinner is dismissed on every path, including a
            // null result from a network failure.
            progressDialog.cancel();

            if (result != null)
            {

                // Success does not end the flow here. A follow-up auth-status query decides
                // whether the user goes on to the recharge screen with the entered amount.
                if ("000000".equals(result.get("RSPCOD")))
                {
                	 new AuthStatusTask().execute(new String[] { userId });
                	
                } else if ("099990".equals(result.get("RSPCOD")))
                {
                    showSessionExpiredDialog();
                } else
                {
                    Toast.makeText(AccountLockActivity.this,
                            result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else
            {
                Toast.makeText(AccountLockActivity.this, "网络信号差",
                        Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * 用户认证状态查询
     */
    class AuthStatusTask extends AsyncTask
    {
        ProgressDialog progressDialog;

        public AuthStatusTask()
        {
            // Unlike the other tasks, the dialog is built in the constructor, so the task must be
            // created on the UI thread. Its only creation site, handleTransferResult, runs there.
            progressDialog = new ProgressDialog(AccountLockActivity.this);
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Same cast rule as TransferInTask: the caller passes a one-element String[] holding
            // the user key.
            return requestAuthStatus((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {

            handleAuthStatus((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute()
        {

            progressDialog.setMessage("请稍后...");

            progressDialog.show();

            super.onPreExecute();
        }

        protected Map<String, Object> requestAuthStatus(String... params)
        {
            Map<String, Object> queryParams = new HashMap<String, Object>();

            queryParams.put("USRMP", params[0]);

            String url = RequestBuilder.buildUrl(AccountLockActivity.this,
                    "800003");

            return NetCommunicate.fetchDocumentMap(url, queryParams);
        }

        protected void handleAuthStatus(Map<String, Object> result)
        {
            progressDialog.cancel();

            if (result != null)
            {
                if ("000000".equals(result.get("RSPCOD")))
                {

                    // A missing USR_STATUS, or a null or empty TERMTYPE, is treated as setup not
                    // done. The user is sent to AuthenticationActivity without the status value
                    // being checked.
                    if (result.get("USR_STATUS") != null
                            && result.get("TERMTYPE") != null
                            && !"".equals(result.get("TERMTYPE")))
                    {
                        String authStatus = result.get("USR_STATUS").toString();
                        
                        // When the status is authenticated, BANK_FLAG "0" sends the user to change
                        // the bank card. Any other flag value proceeds to the recharge screen.
                        String bank_flag = StringUtil.toStr(result.get("BANK_FLAG"));

                        // USR_STATUS codes handled are "2" authenticated, "0" not authenticated,
                        // "1" under review and "3" rejected. Any other value gets a generic
                        // status-error toast.
                        if ("2".equals(authStatus))//已认证
                        {
                            if ("0".equals(bank_flag))
                            {
                            	//跳转到银行卡变更
                    			Intent i = new Intent(AccountLockActivity.this,
                    					BankInfoSearchActivity.class);
                    			i.putExtra("change", true);
                    			startActivity(i);
                            	
                                Toast.makeText(AccountLockActivity.this,
                                        "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG)
                                        .show();
                            } else
                            {
                                // 保存商户信息及channelcode
                                ((AppContext) getApplicationContext())
                                        .setMerchantId(StringUtil.toStr(result
                                                .get("USERNAME")));
                                ((AppContext) getApplicationContext())
                                        .setChannelCode(StringUtil.toStr(result
                                                .get("USERNO")));

                                // 进入充值界面
                                Intent intent = new Intent(
                                        AccountLockActivity.this,
                                        AccountRechargeActivity.class);
                                // The terminal type and name come from this auth response, while
                                // txamt is the amount typed at the last confirm tap. That field is
                                // not cleared between the transfer-in request and this handler.
                                intent.putExtra("POSTYPE",
                                        StringUtil.toStr(result.get("TERMTYPE")));
                                intent.putExtra("txamt", amountInput);
                                
                                intent.putExtra("POSNAME",StringUtil.toStr(result.get("TERMNAME")));

                                startActivity(intent);
                            }

                        } else if ("0".equals(authStatus))//未认证
                        {
                            Toast.makeText(AccountLockActivity.this, "用户未认证",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else if ("1".equals(authStatus))// 认证中
                        {
                            Toast.makeText(AccountLockActivity.this, "用户认证审核中",
                                    Toast.LENGTH_SHORT).show();
                        } else if ("3".equals(authStatus))// 失败、
                        {
                            Toast.makeText(AccountLockActivity.this, "用户认证未通过",
                                    Toast.LENGTH_SHORT).show();
                        } else // 其他状态
                        {
                            Toast.makeText(AccountLockActivity.this, "用户认证状态异常",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {

                        // 请先进行实名认证
                        Intent intent = new Intent(AccountLockActivity.this,
                                AuthenticationActivity.class);
                        startActivity(intent);
                        Toast.makeText(AccountLockActivity.this,
                                "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if ("099990".equals(result.get("RSPCOD")))
                {
                    showSessionExpiredDialog();
                } else
                {
                    // Any other response code shows the server's RSPMSG text directly.
                    Toast.makeText(AccountLockActivity.this,
                            result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else
            {
                Toast.makeText(AccountLockActivity.this, "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * 转出
     */
    class LockFundsTask extends AsyncTask
    {
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params)
        {

            // Same cast rule as the other tasks; the caller passes a String[] of user key,
            // password and amount.
            return requestLock((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {

            handleLockResult((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(AccountLockActivity.this);

            progressDialog.setMessage("请稍后...");

            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Unlike transfer-in, no account number is sent, only the user key, the payment password
         * and the amount.
         */
        protected Map<String, Object> requestLock(String... params)
        {
            Map<String, Object> lockParams = new HashMap<String, Object>();

            lockParams.put("USRMP", params[0]);
            lockParams.put("PAYPWD", params[1]);
            lockParams.put("TXAMT", params[2]);

            String url = RequestBuilder.buildUrl(AccountLockActivity.this, "800804"); // 账户转出

            return NetCommunicate.fetchDocumentMap(url, lockParams);
        }

        protected void handleLockResult(Map<String, Object> result)
        {
            progressDialog.cancel();

            if (result != null)
            {
                // Every result except an expired session, success or failure, goes to
                // ShowMsgActivity with the raw RSPCOD and RSPMSG.
                if ("099990".equals(result.get("RSPCOD")))
                {
                    showSessionExpiredDialog();
                } else
                {
                    Intent intent = new Intent(AccountLockActivity.this,
                            ShowMsgActivity.class);

                    intent.putExtra("code", result.get("RSPCOD").toString());
                    intent.putExtra("msg", result.get("RSPMSG").toString());

                    startActivity(intent);

                }
            } else
            {
                Toast.makeText(AccountLockActivity.this, "网络信号差",
                        Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * 获取账户信息
     */
    class AccountInfoTask extends AsyncTask
    {
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params)
        {

            // The caller in onCreate passes a one-element String[] holding the user key, which
            // keeps this cast valid.
            return requestAccountInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {

            handleAccountInfo((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute()
        {

            progressDialog = new ProgressDialog(AccountLockActivity.this);

            progressDialog.setMessage("请稍后...");

            progressDialog.show();

            super.onPreExecute();
        }

        protected Map<String, Object> requestAccountInfo(String... params)
        {
            Map<String, Object> accountParams = new HashMap<String, Object>();

            accountParams.put("USRMP", params[0]);

            String url = RequestBuilder.buildUrl(AccountLockActivity.this, "800801"); // 查询锁定账户信息

            return NetCommunicate.fetchDocumentMap(url, accountParams);
        }

        protected void handleAccountInfo(Map<String, Object> result)
        {
            if (progressDialog != null)
            {
                progressDialog.cancel();
            }

            if (result != null)
            {

                if ("000000".equals(result.get("RSPCOD")))
                {

                    // The display and the transfer-out check share these exact strings, which is
                    // why that check strips commas before parsing instead of reading the
                    // TextViews.
                    AccountLockActivity.this.principal = StringUtil
                            .toStr(result.get("PRINCIPAL"));

                    AccountLockActivity.this.interest = StringUtil
                            .toStr(result.get("INTEREST"));

                    AccountLockActivity.this.txAmountView
                            .setText("￥" + principal);

                    incomeView.setText("￥" + interest);

                    // TXT from the response is shown as the screen's hint message.
                    msgView.setText(StringUtil.toStr(result.get("TXT")));

                } else if ("099990".equals(result.get("RSPCOD")))
                {
                    showSessionExpiredDialog();
                } else
                {
                    Toast.makeText(AccountLockActivity.this,
                            result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else
            {
                Toast.makeText(AccountLockActivity.this, "网络信号差",
                        Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }

    }
}
