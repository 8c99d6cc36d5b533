/*
 * Runs the phone-verification step before registration. When the field reaches 11 characters,
 * PhoneCheckTask (request 800003) marks the number as existing or available and enables sending a
 * code only for the latter. Sending starts a countdown and SendCodeTask (800000); submitting runs
 * VerifyCodeTask (800001), and success opens RegisterActivity with the phone. phoneNumber is
 * captured when a code is sent and reused on submit, so the submitted number is the one the code
 * went to.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class MobileVerifyActivity extends BaseActivity implements View.OnClickListener {
    private Button sendCodeButton, nextButton;
    private EditText phoneInput, codeInput;
    private TextView backButton, existsHint;
    /**
     * Set only in sendVerifyCode and read by verifyAndNext and openRegister, so it holds the
     * field's text at the moment a code was requested.
     */
    private String phoneNumber;

    /**
     * Reacts in onTextChanged only; the other two callbacks are required by TextWatcher and do
     * nothing.
     */
    TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 输入满 11 位时查询号码是否已注册
            if (s.length() == 11) {
                // A new task starts every time the length becomes exactly 11, so each edit that
                // leaves 11 characters sends another query.
                PhoneCheckTask task = new PhoneCheckTask();
                String usrmb = phoneInput.getText().toString();
                task.execute(usrmb);
            } else {
                // Any other length clears the hint and disables next, so changing the number after
                // a code was sent blocks submitting until a code is sent again.
                existsHint.setText("");
                nextButton.setEnabled(false);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_verify);
        initViews();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.get_identify_code));
        backButton = (TextView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.btn_mobile_verify_next_step);
        nextButton.setOnClickListener(this);

        sendCodeButton = (Button) findViewById(R.id.btn_mobile_verify_getverify);
        sendCodeButton.setOnClickListener(this);

        existsHint = (TextView) findViewById(R.id.tv_mobile_verify_isexist);

        phoneInput = (EditText) findViewById(R.id.et_mobile_verify_phone);
        phoneInput.addTextChangedListener(phoneWatcher);

        codeInput = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
        findViewById(R.id.tv_my_bank_card_add_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        }

        if (id == R.id.btn_mobile_verify_getverify) {
            sendVerifyCode();
        }

        if (id == R.id.btn_mobile_verify_next_step) {
            verifyAndNext();
        }
        if (id == R.id.tv_my_bank_card_add_agree) {
            startActivity(new Intent(this, RegisterAgreementActivity.class));
        }
    }

    private void sendVerifyCode() {
        phoneNumber = phoneInput.getText().toString();
        // An empty field only shows a toast; the length is not checked here.
        if (phoneNumber.equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
        } else if ("获取验证码".equals(sendCodeButton.getText().toString())) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.btn_next_step);
            ViewUtils.startCountdown(sendCodeButton);
            SendCodeTask sendCodeTask = new SendCodeTask();
            // The second argument becomes the request's RANDOM field and is always empty here.
            sendCodeTask.execute(phoneNumber, "");
        }

    }

    /**
     * Checks run in order, first that the code is not empty and then that the agreement box is
     * ticked, and only the first failure is shown.
     */
    private void verifyAndNext() {
        String verifyCode = codeInput.getText().toString();
        boolean isAgreeAgreement = ((CheckBox) findViewById(R.id.cb_my_bank_card_add_agree)).isChecked();
        if (verifyCode.equals("")) {
            Toast.makeText(this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
        } else if (!isAgreeAgreement) {
            Toast.makeText(this, "服务协议没有勾选", Toast.LENGTH_SHORT).show();
        } else {
            VerifyCodeTask task = new VerifyCodeTask();
            task.execute(phoneNumber, verifyCode);
        }
    }

    /**
     * Passes the number under userName; this activity is not finished, so it stays on the back
     * stack.
     */
    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("userName", phoneNumber);
        startActivity(intent);
    }

    /**
     * Only the UI changes on the result. 000000 shows that the number already exists and disables
     * sending a code, while any other code enables it. A null response leaves the hint and the
     * button unchanged.
     */
    class PhoneCheckTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            return queryPhoneExists(params);
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> res) {
            showPhoneStatus(res);
        }

        protected HashMap<String, Object> queryPhoneExists(String... params) {
            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            // params[0] is the field text read when the length hit 11, not phoneNumber, which is
            // set only when a code is sent.
            reqMap.put("USRMP", params[0]);
            String reqHeads = RequestBuilder.build(MobileVerifyActivity.this, "800003");
            HashMap<String, Object> resMap = NetCommunicate.fetchMap(reqHeads, reqMap, null);

            return resMap;
        }

        protected void showPhoneStatus(HashMap<String, Object> resMap) {
            if (resMap != null) {
                if ("000000".equals(resMap.get("RSPCOD"))) {
                    existsHint.setText("已存在");
                    sendCodeButton.setEnabled(false);
                } else {
                    existsHint.setText("可用");
                    sendCodeButton.setEnabled(true);

                }

            }

            super.onPostExecute(resMap);
        }
    }

    /**
     * RSPMSG is shown on both paths. Success enables next again, which sendVerifyCode already did,
     * and failure does not disable it.
     */
    class SendCodeTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @SuppressWarnings("unchecked")
        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            return requestCode(params);
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> res) {
            handleCodeResult(res);
        }

        protected HashMap<String, Object> requestCode(String... params) {
            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            reqMap.put("USRMP", params[0]);
            // params[1] fills RANDOM; sendVerifyCode passes an empty string.
            reqMap.put("RANDOM", params[1]);
            String reqHeads = RequestBuilder.build(MobileVerifyActivity.this, "800000");
            HashMap<String, Object> resMap = NetCommunicate.fetchMap(reqHeads, reqMap, null);

            return resMap;
        }

        protected void handleCodeResult(HashMap<String, Object> resMap) {
            if (resMap != null) {
                if ("000000".equals(resMap.get("RSPCOD"))) {
                    Toast.makeText(MobileVerifyActivity.this, resMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.btn_next_step);
                } else {
                    Toast.makeText(MobileVerifyActivity.this, resMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }

            }

            super.onPostExecute(resMap);
        }
    }

    /**
     * A non-cancelable loading dialog is shown before the request and closed first thing in
     * handleVerifyResult, so every outcome, null included, dismisses it.
     */
    class VerifyCodeTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private LoadingDialog loadingDialog;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return submitVerify(params);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(MobileVerifyActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Map<String, Object> res) {
            handleVerifyResult(res);
        }

        @SuppressWarnings("unchecked")
        protected Map<String, Object> submitVerify(String... params) {
            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            // The stored phoneNumber and the typed code go out as USRMP and VERIFYNUM; unlike the
            // other two tasks, this one uses fetchDocumentMap.
            reqMap.put("USRMP", params[0]);
            reqMap.put("VERIFYNUM", params[1]);
            String reqHeads = RequestBuilder.build(MobileVerifyActivity.this, "800001");
            Map<String, Object> resMap = NetCommunicate.fetchDocumentMap(reqHeads, reqMap);

            return resMap;
        }

        protected void handleVerifyResult(Map<String, Object> resMap) {
            loadingDialog.cancel();
            if (resMap != null) {
                // Only 000000 moves on to registration. 099990 shows the session-expired dialog,
                // other codes show RSPMSG, and a null response just leaves the screen after the
                // dialog closes.
                if ("000000".equals(resMap.get("RSPCOD"))) {
                    openRegister();
                } else if ("099990".equals(resMap.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(MobileVerifyActivity.this, resMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }

            }

            super.onPostExecute(resMap);
        }
    }

}
