/*
 * Runs a real-name authorization form with three server steps, each on its own AsyncTask.
 * SendSmsCodeTask requests an SMS code, and VerifyCodeTask checks the entered code. Only when that
 * check succeeds does submitAuth validate the form and start SubmitAuthTask, which on success
 * opens BankInforActivity. The tasks and click handlers share the input fields held as members,
 * and setFormEnabled locks part of the form while a code request is pending. Name and identity
 * fields can be prefilled from intent extras.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.BankInforActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class RealnameAuthorizeActivity extends BaseActivity {

    /**
     * All inputs and buttons are assigned in the overridden setContentView, not in onCreate, so
     * any later setContentView call rebinds them.
     */
    EditText cardInput;
    EditText nameInput;
    EditText idInput;
    EditText mobileInput;
    EditText smsCodeInput;

    Button sendCodeButton;
    Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.realname_authorize);
    }

    /**
     * Binding views and listeners right after inflation lets onCreate make a single call. Each
     * call replaces every field and listener with ones for the new layout.
     */
    @Override
    public void setContentView(int id) {
        super.setContentView(id);

        cardInput = (EditText) findViewById(R.id.vtradercredit);
        idInput = (EditText) findViewById(R.id.vtraderidentity);
        nameInput = (EditText) findViewById(R.id.vtradername);
        mobileInput = (EditText) findViewById(R.id.vtradermobno);
        smsCodeInput = (EditText) findViewById(R.id.vtradersmscode);
        sendCodeButton = (Button) findViewById(R.id.vtrade_getsmscode);
        confirmButton = (Button) findViewById(R.id.vconfirmnext);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileInput.getText().toString();
                String sms = smsCodeInput.getText().toString().trim();

                // Only emptiness is checked, SMS code first and then mobile. The first empty field
                // shows a toast and no request is sent.
                if (sms.length() == 0) {
                    Toast.makeText(v.getContext(), "短信验证码不正确", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mobile.length() == 0) {
                    Toast.makeText(v.getContext(), "手机号不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                VerifyCodeTask v2 = new VerifyCodeTask();
                // requestVerify reads index 0 as USRMP and index 1 as VERIFYNUM.
                v2.execute(new String[]{mobile, sms});
            }
        });

        // hasExtra guards each prefill, so a missing key leaves that field as the layout defines
        // it.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("KEY_USER_NAME")) {
            nameInput.setText(intent.getStringExtra("KEY_USER_NAME"));
        }
        if (intent != null && intent.hasExtra("KEY_USER_IDENTITY")) {
            idInput.setText(intent.getStringExtra("KEY_USER_IDENTITY"));
        }
    }

    private void sendSmsCode() {
        // Acts only while the button text equals this exact label; with any other text on the
        // button, a click does nothing.
        if ("获取验证码".equals(sendCodeButton.getText().toString())) {
            boolean valid = true;
            String mobile = this.mobileInput.getText().toString();
            if (mobile.length() == 0) {
                valid = false;
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            }
            if (valid) {
                // Locks the send button, mobile and card fields before the request starts. Only
                // the verify and submit failure handlers call setFormEnabled(true);
                // handleSmsResult does not.
                setFormEnabled(false);
                ViewUtils.startCountdown(sendCodeButton);
                SendSmsCodeTask task = new SendSmsCodeTask();
                // The empty second element becomes the RANDOM field in requestSms.
                task.execute(new String[]{mobile, ""});
            }
        }
    }

    /**
     * Touches only these three views; name, identity and SMS inputs stay editable.
     */
    private void setFormEnabled(boolean flag) {
        sendCodeButton.setEnabled(flag);
        mobileInput.setEnabled(flag);
        cardInput.setEnabled(flag);
    }

    /**
     * Reached only from handleVerifyResult after a "000000" verify response. Trimmed fields are
     * checked in the order name, identity, mobile, card, and the first empty one shows a toast and
     * returns.
     */
    private void submitAuth() {
        String name = nameInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        String card = cardInput.getText().toString().trim();
        String id = idInput.getText().toString().trim();
        String sms = smsCodeInput.getText().toString().trim();

        if (name.length() == 0) {
            Toast.makeText(this, "用户名称不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (id.length() == 0) {
            Toast.makeText(this, "身份证号码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mobile.length() == 0) {
            Toast.makeText(this, "预留手机号不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (card.length() == 0) {
            Toast.makeText(this, "信用卡号不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sms.length() == 0) {
            Toast.makeText(this, "短信验证码不正确", Toast.LENGTH_SHORT).show();
        }
        // The SMS code is not part of this request; VerifyCodeTask checked it before this method
        // ran.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", AppContext.instance.getUserMp());
        params.put("NAME", name);

        params.put("CERT", id);
        params.put("CARDNO", card);
        params.put("MOBILE", mobile);

        // The form goes in through setParams, not execute. Passing an empty String[] keeps the
        // cast in doInBackground valid, and requestSubmit ignores that argument.
        SubmitAuthTask task = new SubmitAuthTask();
        task.setParams(params);
        task.execute(new String[0]);
    }

    /**
     * Shows a LoadingDialog before the worker starts and cancels it in handleVerifyResult when the
     * activity is not finishing.
     */
    class VerifyCodeTask extends AsyncTask {

        private LoadingDialog progressDialog;

        protected Object doInBackground(Object[] params) {
            return requestVerify((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleVerifyResult((HashMap) result);
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            progressDialog = new LoadingDialog(RealnameAuthorizeActivity.this);
            progressDialog.show();
            super.onPreExecute();
        }

        protected HashMap<String, Object> requestVerify(String... param) {
            HashMap<String, Object> dataObjects = new HashMap<String, Object>();
            dataObjects.put("USRMP", param[0]);
            dataObjects.put("VERIFYNUM", param[1]);

            String builtInParams = RequestBuilder.build(
                    RealnameAuthorizeActivity.this.getBaseContext(), "800001");
            // fetchMap is called with null as its third argument, as in the other two tasks here.
            HashMap<String, Object> map = NetCommunicate.fetchMap(builtInParams,
                    dataObjects, null);
            return map;
        }

        protected void handleVerifyResult(HashMap<String, Object> data) {
            // When the activity is finishing the result is dropped; the dialog cancel, toasts and
            // follow-up steps all sit inside this check.
            if (!isFinishing()) {
                progressDialog.cancel();
                if (data != null) {
                    if ("000000".equals(data.get("RSPCOD"))) {
                        Toast.makeText(RealnameAuthorizeActivity.this.getBaseContext(),
                                data.get("RSPMSG").toString(),
                                Toast.LENGTH_SHORT).show();

                        // Chains straight into submitAuth on the UI thread, which validates the
                        // form and starts SubmitAuthTask.
                        submitAuth();
                    } else {
                        Toast.makeText(RealnameAuthorizeActivity.this.getBaseContext(),
                                data.get("RSPMSG").toString(),
                                Toast.LENGTH_SHORT).show();
                        // Unlocks the fields locked in sendSmsCode so the user can correct them or
                        // request another code.
                        setFormEnabled(true);
                    }
                }
                super.onPostExecute(data);
            }
        }

    }

    /**
     * Reports the SMS request outcome with no progress dialog. The server's RSPMSG is shown only
     * for "000000"; an error code and a null response get the same fixed toast.
     */
    class SendSmsCodeTask extends AsyncTask {

        protected Object doInBackground(Object[] params) {
            return requestSms((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleSmsResult((HashMap) result);
        }

        protected HashMap<String, Object> requestSms(String... param) {
            HashMap<String, Object> dataObjects = new HashMap<String, Object>();
            dataObjects.put("USRMP", param[0]);
            dataObjects.put("RANDOM", param[1]);

            String builtInParams = RequestBuilder.build(
                    RealnameAuthorizeActivity.this, "800000");
            HashMap<String, Object> map = NetCommunicate.fetchMap(builtInParams,
                    dataObjects, null);
            return map;
        }

        protected void handleSmsResult(HashMap<String, Object> data) {
            if (!isFinishing()) {
                if (data != null) {
                    if ("000000".equals(data.get("RSPCOD"))) {
                        Toast.makeText(RealnameAuthorizeActivity.this,
                                data.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(RealnameAuthorizeActivity.this, "获取验证码失败,请重试",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RealnameAuthorizeActivity.this, "获取验证码失败,请重试",
                            Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(data);
            }
        }
    }

    /**
     * Sends the map given to setParams; setParams must be called before execute for the form data
     * to be included.
     */
    class SubmitAuthTask extends AsyncTask {

        Map<String, Object> params = null;

        protected Object doInBackground(Object[] params) {
            return requestSubmit((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleSubmitResult((HashMap) result);
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }

        protected HashMap<String, Object> requestSubmit(String... param) {
            HashMap<String, Object> dataObjects = new HashMap<String, Object>();
            // With no params set, the request carries only what RequestBuilder builds for
            // "800225C".
            if (this.params != null) {
                dataObjects.putAll(this.params);
            }

            String builtInParams = RequestBuilder.build(
                    RealnameAuthorizeActivity.this, "800225C");
            HashMap<String, Object> map = NetCommunicate.fetchMap(builtInParams, dataObjects, null);
            return map;
        }

        protected void handleSubmitResult(HashMap<String, Object> data) {
            // Unlike the other two tasks, super.onPostExecute runs first, before the finishing
            // check.
            super.onPostExecute(data);
            if (!isFinishing()) {
                if (data != null && "000000".equals(data.get("RSPCOD"))) {
                    Toast.makeText(RealnameAuthorizeActivity.this.getBaseContext(),
                            data.get("RSPMSG").toString(),
                            Toast.LENGTH_SHORT).show();

                    Intent it = new Intent(RealnameAuthorizeActivity.this.getBaseContext(), BankInforActivity.class);
                    it.putExtra("parentName", "Authentication");
                    it.putExtra("message", "uploadAll");
                    startActivity(it);
                } else {
                    // A null response and a response without RSPMSG both fall back to the same
                    // fixed message.
                    String message = data == null ? "服务异常" :
                            (data.containsKey("RSPMSG") ? data.get("RSPMSG").toString() : "服务异常");
                    Toast.makeText(RealnameAuthorizeActivity.this.getBaseContext(),
                            message,
                            Toast.LENGTH_SHORT).show();
                    setFormEnabled(true);
                }
            }
        }
    }

}
