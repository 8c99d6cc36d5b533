/*
 * Loads one named case from an XML config, either a file or a class-path resource, into an ordered
 * map. It then builds an object of the class named by rootElement from that map and shows one
 * editable row per entry. Edits go to ConfigReflector.setField with that built object, and OK
 * passes it to onResult. onCreate must run loadConfig first, and only on success does buildLayout
 * build the object and rows; this class makes no call that writes the XML back.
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

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class XmlConfigDialog extends Dialog {
	private final static String logTag = "landi_tag_andcomlib_LandiTestConfigDialog";
	Context context;
	
	ViewGroup.LayoutParams fullScreenParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	XmlConfigStore xmlStore = new XmlConfigStore();
	/**
	 * Filled in document order by loadConfig and never cleared, so the rows follow the element
	 * order of the case.
	 */
	LinkedHashMap<String, Object> configValues = new LinkedHashMap<String, Object>();
	String filePath;
	/**
	 * Attribute name used to pick the case element whose value equals caseName.
	 */
	String attribute;
	String caseName;
	/**
	 * Used as a fully qualified class name for buildObject and ConfigReflector.findClass, as in
	 * showDemo.
	 */
	String rootElement;
	/**
	 * Object the rows edit and OK returns; stays null when loading fails or the class cannot be
	 * built.
	 */
	Object result = null;

	public XmlConfigDialog(Context context,
  String filePath,String rootElement,
  String attribute,String caseName) {
		super(context);
		this.context = context;
		this.caseName = caseName;
		this.filePath = filePath;
		this.attribute= attribute;
		this.rootElement = rootElement;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(logTag, "onCreate");
		setTitle("config param");
		boolean b = loadConfig(filePath, attribute, caseName);
		Logger.log(logTag, "解析是否成功:"+b);
		// On failure the dialog shows only its title, with no rows and no OK button.
		if (b) {
			buildLayout();
		}
	}

	private boolean loadConfig(String filePath,
							   String attribute,
							   String caseName) {
		// A leading slash means a file path; anything else, like the relative path in showDemo, is
		// looked up on the class path.
		if (filePath.startsWith("/")) {
			return xmlStore.updateConfigFromFile(filePath, attribute, caseName, configValues);
		} else {
			return xmlStore.updateConfig(filePath, attribute, caseName, configValues);
		}

	}

	private void buildConfigViews(ViewGroup layout) {
		// Built from the same map that drives the rows, so all map values are passed to setField
		// before any row exists.
		result = xmlStore.buildObject(rootElement	,configValues);
		final Object target = result;
		final Class targetClass = ConfigReflector.findClass(rootElement);
		for (Map.Entry<String, Object> entry : configValues.entrySet()) {
			final String key = entry.getKey();
			final Object value = entry.getValue();
			// Only values equal to the string "true" or "false" become check boxes; all others get
			// a digits-only field.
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
							// Fires on every keystroke: typing 30 first stores 3, then 30, each as
							// a boxed Integer.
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
				onResult(result);
			}
		});
		layout.addView(ok,matchWidthParams);
	}
	
	private void buildLayout() {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setKeepScreenOn(true);// 保持屏幕常亮
		setContentView(mainLayout,fullScreenParams);
		buildConfigViews(mainLayout);
		// OK is appended after the rows, so it stays at the bottom.
		addOkButton(mainLayout);
	}

	public abstract void onResult(Object result);

	/**
	 * Sample use: an anonymous subclass reading case "BtCtsSdk" by its "name" attribute from a
	 * class-path resource.
	 */
	private void showDemo(final Context context){
		XmlConfigDialog d = new XmlConfigDialog(context,
				"com/landicorp/xml/ConfigurationTestDemo.xml",
				"com.landicorp.xml.ConfigurationTestDemo",
				"name","BtCtsSdk"){

			@Override
			public void onResult(Object result) {
				// The cast needs the object built from the class name to be a BtTestConfig.
				BtTestConfig btConf = (BtTestConfig) result;
				Logger.log(logTag, "@@@@@exchangeDataTimeout:"+btConf.exchangeDataTimeout);
				Logger.log(logTag, "@@@@@exchangeDataTime:"+btConf.exchangeDataTime);
				Logger.log(logTag, "@@@@@exchangeDataLength:"+btConf.exchangeDataLength);
				Logger.log(logTag, "@@@@@isDisBond:"+btConf.isDisBond);
				Logger.log(logTag, "@@@@@openTime:"+btConf.openTime);
				Logger.log(logTag, "@@@@@scanTime:"+btConf.scanTime);
				// The subclass closes the dialog itself, since the base class never dismisses it.
				this.cancel();
			}
		};
		d.show();
	}
}
