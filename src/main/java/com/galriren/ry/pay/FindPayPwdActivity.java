/*
 * Resets the payment password after checking an ID-card number and a new password typed twice. The
 * phone number comes from the launching intent. submitForm validates the fields in order and then
 * starts ResetPwdTask with the phone number, the password and the ID number. The task shows a
 * loading dialog and sends the request in the background. Back on the UI thread, RSPCOD "000000"
 * shows a success dialog whose OK button ends every activity. "099990" opens the session-expired
 * dialog, and any other code toasts RSPMSG.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;

/**
 * 用户找回交易密码
 */
public class FindPayPwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText etUserId;// 身份证号码
    private EditText etPayPwdFindNewPwd;// 新密码
    private EditText etPayPwdFindNewPwdAgain;// 再次输入新密码
    private String usrMp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_pay_pwd);

        // 获取上一步的手机号
        usrMp = getIntent().getExtras().getString("userName");

        initViews();
    }

    private void initViews() {
        etUserId = (EditText) findViewById(R.id.et_pay_pwd_user_id);
        etPayPwdFindNewPwd = (EditText) findViewById(R.id.et_pay_pwd_find_new_pwd);
        etPayPwdFindNewPwdAgain = (EditText) findViewById(R.id.et_pay_pwd_find_new_pwd_again);
        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this);
        // 重设按钮
        findViewById(R.id.btn_pay_pwd_find_submit).setOnClickListener(this);

        // 校验类型为3时，修改提示文本
        if (3 == getIntent().getIntExtra("verifyType", 0)) {
            ((TextView) findViewById(R.id.message)).setText("密码由数字、字母或其组合而成，至少6位。");
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.btn_back) {
            finish();
        }

        if (vId == R.id.btn_pay_pwd_find_submit) {
            submitForm();
        }
    }

    private void submitForm() {
        // 验证身份证号码
        String userId = etUserId.getText().toString();
        // Each check returns after its toast, so one tap shows at most one message and sends
        // nothing until every check passes.
        if ("".equals(userId)) {
            Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证新的支付密码
        String newPayPwd = etPayPwdFindNewPwd.getText().toString();
        if (newPayPwd.equals("")) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (!newPayPwd.matches("^[0-9A-Za-z]{6,}$")) {
            Toast.makeText(this, "密码由数字、字母或其组合而成，至少6位。", Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证再次输入的支付密码
        String newPayPwdAgain = etPayPwdFindNewPwdAgain.getText().toString();
        // The confirmation is compared only after the first entry passed the format check.
        if (!newPayPwd.equals(newPayPwdAgain)) {
            Toast.makeText(this, "支付密码二次输入不一致", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The argument order must match params[0], params[1] and params[2] as read in
            // requestReset: phone number, new password, ID number.
            new ResetPwdTask().execute(usrMp, newPayPwd, userId);
        }
    }

    private void showSuccessDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        builder.setIcon(R.drawable.msp_success);
        // The dialog cannot be dismissed by back or an outside tap, so OK is the only way out. OK
        // calls finishAllActivities, not just finish.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FindPayPwdActivity.this.finishAllActivities();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 执行重设用户交易密码
     */
    class ResetPwdTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
        /**
         * Created in onPreExecute and cancelled in handleResponse, both on the UI thread, so it is
         * set whenever a response is handled.
         */
        private LoadingDialog loadingDialog;

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            return requestReset(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(FindPayPwdActivity.this);
            loadingDialog.show();
            super.onPreExecute();
        }

        protected HashMap<String, Object> requestReset(String... params) {
            HashMap<String, Object> json = new HashMap<String, Object>();
            json.put("USRMP", params[0]);
            json.put("NUSRPWD", params[1]);
            json.put("USERNO", params[2]);
            String urlString = RequestBuilder.buildUrl(FindPayPwdActivity.this, "800008");
            // Unlike the user-info request in LoginActivity, no field list is passed here; the
            // third argument is null.
            HashMap<String, Object> result = NetCommunicate.fetchMap(urlString, json, null);
            return result;
        }

        protected void handleResponse(HashMap<String, Object> result) {
            loadingDialog.cancel();
            // A null result only dismisses the loading dialog, with no message. The non-null
            // branches call toString on RSPMSG, so a reply without that key would throw in the
            // success and error paths.
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    showSuccessDialog(result.get("RSPMSG").toString());
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(FindPayPwdActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
            }

            super.onPostExecute(result);
        }
    }
}
