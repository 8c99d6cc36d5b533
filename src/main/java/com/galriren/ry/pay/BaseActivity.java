/*
 * Common base for the app's activities. Each instance registers itself with SessionManager on
 * create and unregisters on destroy, so finishAllActivities can close every open screen. On create
 * it also caches the stored user name. That name is used when a session expires, to choose between
 * the pattern-lock screen and the login screen. The lock helpers read and clear the pattern stored
 * in preferences named after LocusPassWordView.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.util.SessionManager;

public class BaseActivity extends Activity {

	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Read once at creation; a later change to the stored name is not seen by this instance.
		username = sp.getString("username", "");
		SessionManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		SessionManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public void showSessionExpiredDialog() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示信息");
			builder.setMessage("超过有效时间未操作，请重新登录");
			builder.setIcon(R.drawable.msp_failed);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((AppContext) getApplicationContext()).setUserMp("");
					// The lock screen is offered only when checkLockPassword finds a stored
					// pattern that belongs to this user; otherwise the user goes to full login.
					// The user id in AppContext was cleared just before.
					if (checkLockPassword(username)) {
						startActivity(new Intent(BaseActivity.this, LockActivity.class));
					} else {
						startActivity(
								new Intent(BaseActivity.this, LoginActivity.class));
					}
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			// Not cancelable, so the user must press OK and be sent on to log in again.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	public void finishAllActivities() {
		SessionManager.getInstance().finishAllActivities();
	}

	/**
	 * 获取当前程序的版本号
	 */
	public int getVersionCode() {
		// Stays 0 if the package lookup throws.
		int version = 0;
		// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public String getUsername() {
		return username;
	}

	// 清空锁屏设置
	public void clearLockPassword() {
		SharedPreferences.Editor editor = getSharedPreferences(LocusPassWordView.class.getName(),
				Context.MODE_PRIVATE).edit();
		// Writing "" for the pattern means checkLockPassword will return false from now on.
		editor.putString("password", "");
		editor.remove(LockActivity.LOGIN_PASSWORD);
		editor.commit();
	}

	// 判断是否存在锁屏密码并且判断当前用户是否和锁屏密码相同
	public boolean checkLockPassword(String username) {
		SharedPreferences sp = getSharedPreferences(
				LocusPassWordView.class.getName(), Context.MODE_PRIVATE);
		String pwd = sp.getString("password", "");
		// The stored value counts as this user's when it begins with the user name. An empty
		// stored value means there is no lock; an empty user name matches any non-empty stored
		// value.
		if ("".equals(pwd)) {
			return false;
		} else if (pwd.startsWith(username)) {
			return true;
		} else {
			return false;
		}
	}

}
