/*
 * Base for fragment-hosting screens. It registers with SessionManager the same way BaseActivity
 * does and also offers an expired-session dialog and a helper for the header back button. Here the
 * dialog's OK button ends the process through System.exit rather than opening a login screen.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galriren.ry.pay.util.SessionManager;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate, unlike BaseActivity, which registers after.
        SessionManager.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        SessionManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void checkLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示信息");
        builder.setMessage("超过有效时间未操作，请重新登录");
        builder.setIcon(R.drawable.msp_failed);
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                login();
            }
        });
        builder.create().show();
    }

    private void login() {
        // Ends the whole process, not just this activity.
        System.exit(0);
    }

    protected void setHeaderBackListener(View.OnClickListener onClickListener) {
        View header = findViewById(R.id.back);
        // Layouts without a back view are skipped, so no exception is thrown.
        if (header != null) {
            header.setOnClickListener(onClickListener);
        }
    }

}
