/*
 * Shows the bank card package layout, only inflating my_bank_card_package with no behaviour added
 * beyond BaseActivity.
 */
package com.galriren.ry.pay.activitys;

import android.os.Bundle;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

public class MyBankCardPackage extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_bank_card_package);
    }

}
