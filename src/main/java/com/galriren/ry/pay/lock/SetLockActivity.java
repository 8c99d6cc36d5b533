/*
 * Runs a two-drawing confirmation for a new gesture lock. The lock view calls onComplete once per
 * finished drawing, and firstPassword carries the first drawing between the two calls. A drawing
 * that is too short, or that differs from the first, sends the user back to the first step. When
 * the second drawing matches, it is handed to the lock view behind the getUserMp() value, and the
 * USRPWD extra is written to the preferences named after LocusPassWordView before the screen
 * closes.
 */
package com.galriren.ry.pay.lock;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

/**
 * Sets the gesture lock of the logged-in user (opened by PwdManageActivity after the login
 * password is checked): draw a gesture of at least 4 points, draw it again, and it is saved, with
 * that login password (extra USRPWD) beside it for LockActivity's login.
 */
public class SetLockActivity extends BaseActivity implements LocusPassWordView.OnCompleteListener {

    private TextView hint;
    private LocusPassWordView lockView;
    /** The first drawing, null until it is made. */
    private String firstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_lock);
        hint = (TextView) findViewById(R.id.lock_hint);
        lockView = (LocusPassWordView) findViewById(R.id.lock_view);
        lockView.setOnCompleteListener(this);
    }

    @Override
    public void onComplete(String password) {
        // A short drawing also discards an already accepted first drawing, so the user starts
        // again from the first step rather than only redoing the confirmation.
        if (password.length() < 4) {
            firstPassword = null;
            hint.setText("至少连接4个点，请重新绘制");
            lockView.markError();
        } else if (firstPassword == null) {
            firstPassword = password;
            hint.setText("请再次绘制手势密码");
            lockView.clearPassword();
        } else if (firstPassword.equals(password)) {
            String usermp = ((AppContext) getApplication()).getUserMp();
            // The drawing goes to the lock view prefixed with the getUserMp() value, e.g. user
            // value U and drawing "0125" give U + "0125".
            lockView.resetPassWord(usermp + password);
            // commit() writes synchronously before finish(), so the saved login password is
            // already on disk when the screen closes.
            getSharedPreferences(LocusPassWordView.class.getName(), MODE_PRIVATE).edit()
                    .putString(LockActivity.LOGIN_PASSWORD, getIntent().getStringExtra("USRPWD")).commit();
            Toast.makeText(this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            firstPassword = null;
            hint.setText("两次绘制不一致，请重新绘制");
            lockView.markError();
        }
    }
}
