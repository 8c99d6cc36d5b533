/*
 * Shows a dialog listing the name/value pairs that ConfigReflector.getFieldValues returns for a
 * given object, one editable row each. Each toggle or keystroke is handed at once to
 * ConfigReflector.setField with that same object. A value equal to the string "true" or "false"
 * gets a check box, and any other value gets a number field. Pressing OK passes the object to the
 * subclass through onResult, and the dialog itself keeps no separate copy to restore.
 */
package com.landicorp.com.testconfig;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.com.log.Logger;
import com.landicorp.system.SystemInfo;

import java.util.Map;

/**
 * 配置Object参数
 */
public abstract class ObjectConfigDialog extends Dialog {
	private final static String logTag = "landi_tag_andcomlib_TestConfigDialog";
	/**
	 * Class passed to every setField call, taken from the object at construction, so that object
	 * must not be null.
	 */
	Class targetClass;
	Context context;

	ViewGroup.LayoutParams fullScreenParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	Object target = null;

	public ObjectConfigDialog(Context context, int theme,Object o) {
		super(context,theme);
		this.context = context;
		target = o;
		targetClass = o.getClass();
	}

	public ObjectConfigDialog(Context context, Object o) {
		super(context);
		this.context = context;
		this.target = o;
		targetClass = o.getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(logTag, "onCreate");
		setTitle("config param");
		buildLayout();
	}

	private void buildConfigViews(ViewGroup layout) {

		for (Map.Entry<String, Object> entry : ConfigReflector.getFieldValues(target).entrySet()) {
			final String key = entry.getKey();
			final Object value = entry.getValue();
			// Local copy captured by the listeners below; it is the same object that onResult
			// later receives.
			final Object target = this.target;
			// Comparison is against strings, so a Boolean value does not match and gets a number
			// field instead.
			if (value.equals("true") || value.equals("false")) {
				LinearLayout l = new LinearLayout(context);
				l.setOrientation(LinearLayout.HORIZONTAL);
				CheckBox cb = new CheckBox(context);
				cb.setText(key);
				cb.setChecked(value.equals("true"));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						Logger.log(logTag, "value:"+isChecked);
						ConfigReflector.setField(targetClass,target,key,isChecked);
					}
				});
				l.addView(cb,wrapParams);
				layout.addView(l,matchWidthParams);
			} else {
				Logger.log(logTag, "add configuration view");
				LinearLayout l = new LinearLayout(context);
				l.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(context);// 配置项名称
				tv.setText(key);
				final EditText et = new EditText(context);// 配置项数值
				et.setText(value.toString());
				// Limits typed input to digits, matching the Integer.parseInt call below.
				et.setInputType(InputType.TYPE_CLASS_NUMBER);
				et.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {

						Logger.log(logTag, "value:"+et.getText().toString());
						// An empty field, or digits beyond the int range, leave the last stored
						// value in place.
						if(!et.getText().toString().equals(""))
						try {
							// Runs on every keystroke, so typing 5000 stores 5, 50, 500 and then
							// 5000 in turn; the field holds the last text that parsed, as a boxed
							// Integer.
							ConfigReflector.setField(targetClass,target, key, Integer.parseInt(et.getText().toString()));
						} catch (NumberFormatException e) {
							Logger.log(logTag, "value out of int range:"+et.getText().toString());
						}
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {

					}

					@Override
					public void afterTextChanged(Editable arg0) {

					}
				});
				l.addView(tv ,wrapParams);
				l.addView(et ,matchWidthParams);
				layout.addView(l, matchWidthParams);
			}
		}
	}

	private void addOkButton(ViewGroup layout) {
		Button ok = new Button(context);
		ok.setText("OK");
		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hands over the same object the rows have been editing; the dialog stays open
				// unless the subclass closes it.
				onResult(target);
			}
		});
		layout.addView(ok,matchWidthParams);
	}
	
	private void buildLayout() {
		// The window is sized from SystemInfo before any content is set.
		getWindow().setLayout(SystemInfo.getScreenWidth(context),
				SystemInfo.getScreenHeight(context));
		LinearLayout mainLayout = new LinearLayout(context);// 主布局
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setKeepScreenOn(true);// 保持屏幕常亮
		// Rows are added before the OK button, so it always sits last.
		buildConfigViews(mainLayout);
		addOkButton(mainLayout);
		setContentView(mainLayout,fullScreenParams);
	}

	public abstract void onResult(Object result);
}
