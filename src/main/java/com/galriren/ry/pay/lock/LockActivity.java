/*
 * Unlocks with a drawn gesture and then logs in again without typing. The drawn digits, prefixed
 * with the user name, must equal the saved gesture. On a match the login password stored beside
 * the gesture goes to the gateway as request 800011. A successful reply fills AppContext and the
 * "config" preferences, and then a second request, 800003, looks up the bound reader. The two
 * requests are chained, so each step starts only after the previous one succeeds. Any failure
 * before the lookup leaves the lock open for another try.
 */
package com.galriren.ry.pay.lock;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Gesture login of the last logged-in user (the "config" preferences' username): the saved
 * gesture logs that user in at the gateway again (800011, with the login password kept with the
 * gesture) and stores the login as LoginActivity does, then reads the bound reader as LoginActivity
 * does (800003 TER_ACTION); the link opens LoginActivity.
 */
public class LockActivity extends BaseActivity implements LocusPassWordView.OnCompleteListener {

    /** The key of the login password in the gesture's preferences (set by SetLockActivity). */
    public static final String LOGIN_PASSWORD = "loginPwd";

    private TextView hint;
    private LocusPassWordView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock);
        ((TextView) findViewById(R.id.lock_user)).setText(getUsername());
        hint = (TextView) findViewById(R.id.lock_hint);
        lockView = (LocusPassWordView) findViewById(R.id.lock_view);
        lockView.setOnCompleteListener(this);
        // finish() drops this screen so that Back from the login screen does not return to the
        // lock.
        findViewById(R.id.lock_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LockActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onComplete(String password) {
        // The saved value is the name followed by the digits: name "user1" drawing "0125" must
        // match the stored "user10125" exactly.
        if (lockView.verifyPassword(getUsername() + password)) {
            // Read from the gesture's own preferences file. A missing entry gives "", and that
            // empty string is sent as USRPWD.
            String loginPwd = getSharedPreferences(LocusPassWordView.class.getName(), MODE_PRIVATE)
                    .getString(LOGIN_PASSWORD, "");
            // The argument order fixes params[0] to params[2] in doInBackground: user name,
            // password, then version.
            new GestureLoginTask().execute(getUsername(), loginPwd, String.valueOf(getVersionCode()));
        } else {
            hint.setText("手势密码错误，请重新绘制");
            lockView.markError();
        }
    }

    /** Logs the user in (800011) as LoginActivity does; a refusal is shown and the lock stays. */
    class GestureLoginTask extends AsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", params[0]);
            request.put("USRPWD", params[1]);
            request.put("VERSION", params[2]);
            return NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(LockActivity.this, "800011"), request);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // A null result means there was no usable reply. Any code other than "000000" is a
            // refusal, and the server's RSPMSG is shown.
            if (result == null || !"000000".equals(result.get("RSPCOD"))) {
                hint.setText(result == null ? "网络异常" : StringUtil.toText(result.get("RSPMSG")));
                // Turns the stroke red until the next touch, whose ACTION_DOWN clears the error
                // flag.
                lockView.markError();
                return;
            }
            String custName = StringUtil.toText(result.get("CUST_NAME"));
            String pinKey = StringUtil.toText(result.get("PINKEY"));
            // CUST_NAME goes into the merchant id and PINKEY into the terminal id. The same two
            // values are saved to "config" below.
            AppContext appContext = (AppContext) getApplication();
            appContext.setUserMp(getUsername());
            appContext.setMerchantId(custName);
            appContext.setTerminalId(pinKey);
            // commit() writes synchronously, so the preferences are stored before the reader
            // lookup starts.
            getSharedPreferences("config", MODE_PRIVATE).edit().putString("custName", custName)
                    .putString("pinkey", pinKey).commit();
            // Started only here, after a successful login, so the reader lookup never runs for a
            // rejected gesture login.
            new BoundReaderTask().execute(getUsername());
        }
    }

    /** Reads the user's bound reader (800003 TER_ACTION), then closes the lock. */
    class BoundReaderTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", params[0]);
            return NetCommunicate.fetchMap(RequestBuilder.buildUrl(LockActivity.this, "800003"), request,
                    new String[] {"TER_ACTION"});
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // The callback URL is set only when the code is success and TER_ACTION is present. The
            // screen closes either way, so the lock also ends when no reader is bound.
            if ("000000".equals(result.get("RSPCOD")) && result.containsKey("TER_ACTION")) {
                AppContext.instance.setCallbackUrl(result.get("TER_ACTION").toString());
            }
            finish();
        }
    }
}
