/*
 * Runs the main screen: a slide menu whose side entries open other screens, and a bottom radio bar
 * that swaps tab fragments into R.id.content, each reused through a tag made from its index.
 * onCreate shows the first tab, wires the side menu, queues a version check on channel and shows a
 * dialog for the first unread message from MessageDao. onResume refreshes the side-menu labels
 * from AppContext. Side entries need a logged-in user and otherwise route to the gesture lock or
 * the login screen. Switching account and quitting clear the session fields in AppContext, and
 * FeatureSwitch.FEATURE_ENABLED hides tabs and changes which fragment logout shows.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.activitys.AboutActivity;
import com.galriren.ry.pay.activitys.MyBankCards;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.beans.MessageBean;
import com.galriren.ry.pay.beans.FeatureSwitch;
import com.galriren.ry.pay.util.NetworkUtils;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.SessionManager;
import com.galriren.ry.pay.util.ApkDownloader;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.ry.pay.fragment.BaseFragment;
import com.galriren.ry.pay.fragment.MoreFragment;
import com.galriren.ry.pay.fragment.MyAccountFragment;
import com.galriren.ry.pay.fragment.PersonInfoFragment;
import com.galriren.ry.pay.fragment.TabOneFragment;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.service.WisePadManager;
import com.galriren.ry.pay.service.ElvotroPosManager;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.widget.XCSlideMenu;
import com.icardpay.zxbbluetooth.api.ZxbManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuActivity extends BaseFragmentActivity implements View.OnClickListener {
	private RequestHandler channel;
	private XCSlideMenu xcSlideMenu;
	/**
	 * Each tab index doubles as its fragment tag through HOME_x + "". For example, HOME_MY_ACCOUNT
	 * gives tag "4", so findFragmentByTag can return the earlier instance instead of building a
	 * new one.
	 */
	public static final int HOME_ONE = 0;
	public static final int HOME_TWO = 1;
	public static final int HOME_THREE = 2;
	public static final int HOME_FOUR = 3;
	public static final int HOME_MY_ACCOUNT = 4;
	public static final int HOME_MORE = 5;
	public static final int HOME_LOGIN = 6;
	public static final int HOME_PERSONAL_INFO = 7;

	/**
	 * Set by a successful version check and read later by the confirm button of either update
	 * dialog.
	 */
	private String apkUrl;
	/**
	 * Passed to MoreFragment.newInstance only when that fragment is first created.
	 */
	private int count;
	private String username;
	/**
	 * Opened in onCreate, used by the message dialog's cancel button, and closed in onDestroy.
	 */
	private MessageDao sqlUtils;

	/**
	 * Looked up in onCreate and filled in onResume, which relies on these lookups having run
	 * first.
	 */
	private TextView tvLeftName;
	private TextView tvLeftMp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_menu);
		// The first tab is committed before init wires the side menu and starts the version check.
		replaceMenuOne();
		init();

		sqlUtils = new MessageDao(this);
		// Only the first unread message is shown; with none, no dialog appears.
		List<MessageBean> messages = sqlUtils.getUnreadMessages();
		if (messages.size() > 0) {
			initDialog(messages);
		}
		tvLeftName = (TextView) findViewById(R.id.left_name);
		tvLeftMp = (TextView) findViewById(R.id.left_mp);
		initRadioButton();
	}
	// 功能开关关闭时切换侧滑菜单
	public void test() {
		// Toggles the menu only when the flag is off; otherwise it does nothing.
		if (!FeatureSwitch.FEATURE_ENABLED) {
			xcSlideMenu.toggleMenu();
		}
	}
	private void initRadioButton() {
		RadioButton rb1 = (RadioButton) findViewById(R.id.rb1);
		RadioButton rb2 = (RadioButton) findViewById(R.id.rb2);
		RadioButton rb3 = (RadioButton) findViewById(R.id.rb3);
		RadioButton rb4 = (RadioButton) findViewById(R.id.rb4);
		RadioGroup mainBottom = (RadioGroup) findViewById(R.id.main_bottom);
		// Each checked id maps to one replace method, and any other id is ignored.
		mainBottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb1) {
					replaceMenuOne();
				} else if (checkedId == R.id.rb2) {
					replacePersonalInfoFragment();
				} else if (checkedId == R.id.rb3) {
					replaceMyAccountFragment();
				} else if (checkedId == R.id.rb4) {
					replaceMoreFragment();
				}
			}
		});
		// With the flag on, only rb1 stays visible, so the bar offers just the first tab.
		if (FeatureSwitch.FEATURE_ENABLED) {
			rb2.setVisibility(View.GONE);
			rb3.setVisibility(View.GONE);
			rb4.setVisibility(View.GONE);
		}
	}

	private void initDialog(List<MessageBean> messages) {
		// Assumes a non-empty list; onCreate only calls this after checking size > 0.
		final MessageBean message = messages.get(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View tipDialog = LayoutInflater.from(this).inflate(R.layout.about_message_dialog, null);
		builder.setView(tipDialog);
		final Dialog dialog = builder.create();
		TextView content = (TextView) tipDialog.findViewById(R.id.content);
		TextView cancle = (TextView) tipDialog.findViewById(R.id.cancle);
		TextView go = (TextView) tipDialog.findViewById(R.id.go);
		// The dialog body shows the message's sender field.
		content.setText(message.getSender());
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel marks the message read by its body before closing. The go button opens
				// AboutMessageActivity and marks nothing read.
				sqlUtils.markAsRead(message.getBody());
				dialog.cancel();
			}
		});
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MenuActivity.this, AboutMessageActivity.class));
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		// Read on every resume so the labels follow a login or logout done on another screen: the
		// name label gets the merchant id and the mp label gets the user mp.
		username = ((AppContext) getApplicationContext()).getUserMp();
		String empCode = ((AppContext) getApplicationContext()).getMerchantId();
		tvLeftName.setText(empCode);
		tvLeftMp.setText(username);
		super.onResume();
				
		// Only prompts for network settings; the screen stays usable without a connection.
		if(!NetworkUtils.isNetworkAvailable(MenuActivity.this)){
			NetworkUtils.showNetworkSettingsDialog(MenuActivity.this);
		}
	}

	private void init() {
		xcSlideMenu = (XCSlideMenu) findViewById(R.id.slideMenu);
		// Swiping is off, so the menu opens only through toggleMenu, as in test().
		xcSlideMenu.setScrollEnabled(false);
		findViewById(R.id.tv1).setOnClickListener(this);
		findViewById(R.id.tv2).setOnClickListener(this);
		findViewById(R.id.tv3).setOnClickListener(this);
		findViewById(R.id.tv4).setOnClickListener(this);
		findViewById(R.id.tv5).setOnClickListener(this);
		findViewById(R.id.tv6).setOnClickListener(this);
		findViewById(R.id.tv7).setOnClickListener(this);

		// channel must exist before versionCheck enqueues its request on it.
		channel = new RequestHandler(3);
		versionCheck();
	}

	@Override
	public void onClick(View v) {
		AppContext appContext = ((AppContext) getApplication());
		String userMp = appContext.getUserMp();
		// A null or empty user mp counts as logged out, and no menu action runs.
		if (userMp == null || "".equals(userMp)) {
			SharedPreferences sp = getSharedPreferences(LocusPassWordView.class.getName(),
					Context.MODE_PRIVATE);
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);

			String userName = config.getString("username", "");
			String password = sp.getString("password", "");
			// Picks the gesture lock when a stored gesture password exists and begins with the
			// saved username. For example, username "abc" with password "abc1235" opens
			// LockActivity, while an empty password opens LoginActivity. An empty saved username
			// matches any non-empty password.
			if (!"".equals(password) && password.startsWith(userName)) {
				startActivity(new Intent(MenuActivity.this, LockActivity.class));
			} else {

				startActivity(new Intent(MenuActivity.this, LoginActivity.class));
			}
			// The "please log in first" toast shows on either route, and the return keeps the
			// requested screen from opening too.
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}

		int id = v.getId();
		if (id == R.id.tv1) {
			startActivity(new Intent(MenuActivity.this, RecordDetailChoose.class));
		} else if (id == R.id.tv2) {
			startActivity(new Intent(MenuActivity.this, AuthenticationActivity.class));
		} else if (id == R.id.tv3) {
			startActivity(new Intent(MenuActivity.this, UserInfoActivity.class));
		} else if (id == R.id.tv4) {
			startActivity(new Intent(MenuActivity.this, MyBankCards.class));
		} else if (id == R.id.tv5) {
			startActivity(new Intent(MenuActivity.this, PwdManageActivity.class));
		} else if (id == R.id.tv6) {
			startActivity(new Intent(MenuActivity.this, AboutActivity.class));
		} else if (id == R.id.tv7) {
			switchingAccount();
		}
	}

	/*
	 * 版本检测
	 */
	private void versionCheck() {
		// Sends the app name and the installed version code to the URL that RequestBuilder builds
		// for this request.
		String appName = getResources().getString(R.string.app_name);
		HashMap<String, Object> redata = new HashMap<String, Object>();
		redata.put("APPNAME", appName);
		redata.put("OLDVERCODE", String.valueOf(getVersion()));
		RequestTask requestTask = new RequestTask(RequestBuilder.buildUrl(MenuActivity.this, "800190"), redata, new ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> data, int callbackCode) {
				// A null response is treated as a poor signal and only shows a toast.
				if (data == null) {
					Toast.makeText(MenuActivity.this, "网络信号差，请稍后重试", Toast.LENGTH_SHORT).show();
				} else if ("000000".equals(data.get("RSPCOD"))) {
					// VERCODE must parse as an int, or parseInt throws inside the callback.
					// OLDVERNAME is stored as the operator id whether or not the versions differ.
					int newVersion = Integer.parseInt(data.get("VERCODE").toString());
					String operatorId = StringUtil.toStringValue(data.get("OLDVERNAME"));
					((AppContext) getApplication()).setOperatorId(operatorId);
					int currentVersion = getVersion();
					// Any difference prompts an update, not only a higher server version.
					// Installed 12 against server 11 also prompts.
					if (currentVersion != newVersion) {
						// When external storage isn't mounted, nothing happens and no dialog
						// appears.
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							apkUrl = data.get("APKURL").toString();
							String appMsg = data.get("APPEXPLAIN").toString();
							// The downloader instance isn't kept, so anything it does must start
							// in its constructor.
							new ApkDownloader(MenuActivity.this, apkUrl);
							// A COMPULSORY_FLAG of "1" picks the dialog with no cancel option; any
							// other or missing value picks the optional one.
							if("1".equals(StringUtil.toStringValue(data.get("COMPULSORY_FLAG")))){
								showUpdateNoticeDialog(appMsg);
							}else{
								showUpdateDialog(appMsg);
							}
						}
					}

				}
			}

			// Failures are ignored, with no retry and no message.
			@Override
			public void onFailure(int callbackCode) {

			}
		});
		channel.enqueue(requestTask);
	}

	/**
	 * Returns 0 if the package lookup throws, so any nonzero server version then counts as
	 * different.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 有版本更新的通知（强制更新版本）
	 * 
	 * @param message
	 */
	public void showUpdateNoticeDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件版本更新");
		// Puts each sentence ending in "。" on its own line. Split drops trailing empty pieces, so
		// "A。B。" becomes ["A","B"] and then "A。\nB。\n".
		String[] texts = message.split("。");
		String msg = "";
		for (int i = 0; i < texts.length; i++) {
			msg += texts[i] + "。\n";
		}
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Hands apkUrl to whatever handles ACTION_VIEW, then finishes this activity.
				Uri uri = Uri.parse(apkUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				finish();//退出当前页面 
			}
		});
		Dialog createDialog = builder.create();
		// Not cancelable and has no negative button, so confirm is the only way out.
		createDialog.setCancelable(false);
		createDialog.show();

	}
	/**
	 * 有版本更新的通知（非强制更新版本）
	 * 
	 * @param message
	 */
	public void showUpdateDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件版本更新");
		String[] texts = message.split("。");
		String msg = "";
		for (int i = 0; i < texts.length; i++) {
			msg += texts[i] + "。\n";
		}
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse(apkUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				finish();//退出当前页面 
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog createDialog = builder.create();
		// Also not cancelable, but cancel just dismisses it and keeps the user on this screen.
		createDialog.setCancelable(false);
		createDialog.show();

	}

	private void switchingAccount() {
		((AppContext) getApplication()).getUserMp();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要切换账号吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the session fields and the cached preferences, resets the content through
				// replaceLoginFragment, then opens the login screen.
				dialog.cancel();
				((AppContext) getApplicationContext()).setMerchantId(null);
				((AppContext) getApplicationContext()).setTerminalId(null);
				((AppContext) getApplicationContext()).setUserMp(null);
				((AppContext) getApplicationContext()).setCallbackUrl(null);
				PreferenceCache.clearAll(MenuActivity.this);

				replaceLoginFragment();
				startActivity(new Intent(MenuActivity.this, LoginActivity.class));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	public void replaceMenuOne() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Reuses the tagged fragment if the manager still holds it. commitAllowingStateLoss lets
		// this run after state is saved, at the cost of losing the change if the activity is
		// restored.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(HOME_ONE + "");
		if (null == fragment) {
			fragment = TabOneFragment.newInstance(HOME_ONE);
		}
		ft.replace(R.id.content, fragment, HOME_ONE + "");
		ft.commitAllowingStateLoss();
	}

	public void replaceLoginFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 注销时释放蓝牙连接
		WisePadManager.getInstance().release();
		ElvotroPosManager.getInstance().release();
		ZxbManager.getInstance(getApplicationContext()).destroy();
		if (!FeatureSwitch.FEATURE_ENABLED) {
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(HOME_MY_ACCOUNT + "");
			if (null == fragment) {
				fragment = MyAccountFragment.newInstance(HOME_MY_ACCOUNT);
			}
			ft.replace(R.id.content, fragment, HOME_MY_ACCOUNT + "");
			ft.commitAllowingStateLoss();
			RadioGroup radiogroup = (RadioGroup) findViewById(R.id.main_bottom);
			// RadioGroup.check fires the listener set in initRadioButton when the selection
			// changes.
			radiogroup.check(R.id.rb2);
		} else {
			replaceMenuOne();
		}

	}

	/**
	 * 我的
	 */
	public void replaceMyAccountFragment() {
		// Uses FeatureSwitch.isFeatureEnabled() rather than the field. With the feature on, it
		// does nothing, matching the hidden rb3 button.
		if (!FeatureSwitch.isFeatureEnabled()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(HOME_MY_ACCOUNT + "");
			if (null == fragment) {
				fragment = MyAccountFragment.newInstance(HOME_MY_ACCOUNT);
			}
			ft.replace(R.id.content, fragment, HOME_MY_ACCOUNT + "");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 个人信息
	 */
	public void replacePersonalInfoFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(HOME_PERSONAL_INFO + "");
		if (null == fragment) {
			fragment = PersonInfoFragment.newInstance(HOME_PERSONAL_INFO);
		}
		ft.replace(R.id.content, fragment, HOME_PERSONAL_INFO + "");
		ft.commitAllowingStateLoss();
	}

	/**
	 * 更多
	 */
	private void replaceMoreFragment() {
		if (!FeatureSwitch.isFeatureEnabled()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(HOME_MORE + "");
			if (null == fragment) {
				// count is passed only on first creation, so a reused fragment keeps the value it
				// was built with.
				fragment = MoreFragment.newInstance(HOME_MORE, count);
			}
			ft.replace(R.id.content, fragment, HOME_MORE + "");
			ft.commitAllowingStateLoss();
		}
	}
	// 返回键弹出退出确认框
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		// Only the first back press shows the exit dialog, and super isn't called, so the default
		// back handling never finishes the activity here. Repeats from a held key fall through to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			quit();
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	private void quit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定退出吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((AppContext) getApplicationContext()).setMerchantId(null);
				((AppContext) getApplicationContext()).setTerminalId(null);
				((AppContext) getApplicationContext()).setUserMp(null);
				// After the session is cleared, System.exit(0) ends the process, so nothing later
				// in this activity runs.
				SessionManager.getInstance().clear((Context) MenuActivity.this);
				dialog.dismiss();
				System.exit(0);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Clears the same session fields as quit but dismisses without exiting the process.
	 */
	private void quit2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要退出应用?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AppContext) getApplicationContext()).setMerchantId(null);
				((AppContext) getApplicationContext()).setTerminalId(null);
				((AppContext) getApplicationContext()).setUserMp(null);
				SessionManager.getInstance().clear((Context) MenuActivity.this);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO that onCreate opened.
		if (sqlUtils != null) {
			sqlUtils.close();
		}
	}
}
