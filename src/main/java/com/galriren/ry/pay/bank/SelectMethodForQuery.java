/*
 * Shows the logged-in user's mobile number and lets the user pick a card-reader model from a
 * dropdown dialog. The pick is written to posTypeView and stored in selectedPosType. The confirm
 * button only shows a fixed toast.
 */
package com.galriren.ry.pay.bank;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.widget.DropdownDialog;
import com.galriren.ry.pay.widget.DropdownDialogListItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择交易查询方式
 */
public class SelectMethodForQuery extends BaseActivity {

	private TextView userMpView;
	private TextView posTypeView;

	private Button confirmButton;

	private String userMobile;
	/**
	 * The order of this array defines the dropdown positions that showPosTypeDialog maps back into
	 * it.
	 */
	private String[] posTypes = { "第二代刷卡器", "第三代刷卡器" };
	private String selectedPosType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_method_query);
		initViews();
	}

	private void initViews() {
		userMpView = (TextView) findViewById(R.id.smq_tv_user_mp);
		// The cast requires the application object to be an AppContext.
		userMobile = ((AppContext) getApplicationContext()).getUserMp();
		userMpView.setText(userMobile);
		posTypeView = (TextView) findViewById(R.id.smq_tv_pos_type);
		posTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPosTypeDialog();
			}
		});

		confirmButton = (Button) findViewById(R.id.smq_confirm);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm shows only a toast and does not read selectedPosType.
				Toast.makeText(SelectMethodForQuery.this, "该功能暂未开放", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showPosTypeDialog() {
		// The entries are copied in array order, so list positions equal array indices.
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < posTypes.length; ++i) {
			items.add(posTypes[i]);
		}
		DropdownDialog mDropdownDialog = new DropdownDialog(this, "请选择刷卡器型号", items, new DropdownDialogListItemClickListener() {

			@Override
			public void onItemClick(int position, String item) {
				posTypeView.setText(item);
				// The position indexes posTypes directly, so position 1 selects the second entry.
				selectedPosType = posTypes[position];
			}
		});
		mDropdownDialog.show();
	}
}
