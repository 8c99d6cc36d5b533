package com.galriren.ry.pay.lock;

import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.HashMap;

/**
 * Gesture login of the last logged-in user (the "config" preferences' username): the saved
 * gesture restores that user's login as LoginActivity stored it, and the bound reader as
 * LoginActivity reads it (800003 TER_ACTION); the link opens LoginActivity.
 */
public class LockActivity extends BaseActivity implements LocusPassWordView.OnCompleteListener {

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
        if (lockView.verifyPassword(getUsername() + password)) {
            SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
            AppContext appContext = (AppContext) getApplication();
            appContext.setUserMp(getUsername());
            appContext.setMerchantId(config.getString("custName", ""));
            appContext.setTerminalId(config.getString("pinkey", ""));
            new BoundReaderTask().execute(getUsername());
        } else {
            hint.setText("手势密码错误，请重新绘制");
            lockView.markError();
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
            if ("000000".equals(result.get("RSPCOD")) && result.containsKey("TER_ACTION")) {
                AppContext.instance.setCallbackUrl(result.get("TER_ACTION").toString());
            }
            finish();
        }
    }
}
