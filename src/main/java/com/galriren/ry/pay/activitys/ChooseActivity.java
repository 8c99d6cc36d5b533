/*
 * Transfer method menu: three rows each open a different transfer screen on top of this one, and
 * the back view closes it, all through one click listener switching on the view id.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

/**
 * 转账方式选择页
 */
public class ChooseActivity extends BaseActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_activity);
        findViewById(R.id.ca_view1).setOnClickListener(this);
        findViewById(R.id.ca_view2).setOnClickListener(this);
        findViewById(R.id.ca_view3).setOnClickListener(this);
        findViewById(R.id.ca_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The started screens do not finish this one, so leaving any of them returns to this menu.
        switch (v.getId()) {
        case R.id.ca_view1:
            startActivity(new Intent(this, AccountTransferActivity.class));
            break;
        case R.id.ca_view2:
            startActivity(new Intent(this, UserTransferActivity.class));
            break;
        case R.id.ca_view3:
            startActivity(new Intent(this, ClearFormBankActivity.class));
            break;

        case R.id.ca_back:
            finish();
            break;
        }
    }
}
