/*
 * Fills in the recharge defaults before AppExplain's onCreate runs. A caller that passes "arg"
 * keeps its own extras, while one that passes only "title" has it replaced.
 */
package com.galriren.ry.pay.bank;

import android.os.Bundle;

import com.galriren.ry.pay.AppExplain;

/**
 * 充值说明: the recharge explanation that the recharge screens offer. It is the explanation screen
 * AppExplain with the recharge entry (800807, APPFUNID FC00002) when the caller names none.
 */
public class ExplainActivity extends AppExplain {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getStringExtra("arg") == null) {
            getIntent().putExtra("title", "充值说明");
            getIntent().putExtra("arg", "FC00002");
        }
        super.onCreate(savedInstanceState);
    }
}
