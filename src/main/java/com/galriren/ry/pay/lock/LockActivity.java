package com.galriren.ry.pay.lock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.R;

/**
 * Gesture login of the last logged-in user (the "config" preferences' username): the saved
 * gesture restores that user's login as LoginActivity stored it; the link opens LoginActivity.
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
            finish();
        } else {
            hint.setText("手势密码错误，请重新绘制");
            lockView.markError();
        }
    }
}
