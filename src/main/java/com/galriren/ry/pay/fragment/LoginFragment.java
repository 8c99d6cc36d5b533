/*
 * Login screen that validates the phone number and password and posts them, with the app version,
 * to request code 800011. On success it stores the user in AppContext and in preferences, then
 * tells the hosting MenuActivity to switch its menu. onAttach captures mActivity, and onCreate
 * uses it to build the progress dialog. That dialog is shown while a request is queued on channel
 * and is cancelled on every reply. Two links in the layout open the lock screen, login or mobile
 * verification activities.
 */
package com.galriren.ry.pay.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.MenuActivity;
import com.galriren.ry.pay.MobileVerifyActivity;
import com.galriren.ry.pay.PwdVerifyActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends BaseFragment implements OnClickListener {
	private Button btnLogin;
	private Button btnRegister;
	private EditText etUserMp;
	private EditText etUserPwd;
	private View layoutView;
	private ToggleButton tbRememberUserName;
	private Activity mActivity;
	private ProgressDialog dialog;
	private RequestHandler channel;
	private String userPwd;
	private String userMp;
	private int status;
	private TextView tvfindPwd;
	private Dialog singledialog = null;

	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new LoginFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One handler per fragment instance; every login request is queued on it.
		channel = new RequestHandler(3);
		// Relies on onAttach having already set mActivity, which the fragment lifecycle does
		// before onCreate.
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AppContext)getActivity().getApplication()).getUserMp();

		layoutView = inflater.inflate(R.layout.before_login, container, false);

		layoutView.findViewById(R.id.maf_tv_withdraw).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences pref1 = LoginFragment.this.getActivity().getSharedPreferences(LocusPassWordView.class.getName(), 0);
				String userMp = getActivity().getSharedPreferences("config", 0).getString("username", "");
				// The gesture value is matched by prefix against the username saved in the config
				// file at login. If no username was saved, userMp is empty and any non-empty value
				// matches.
				String s1 = pref1.getString("password","");
				// a saved gesture password for this user opens the lock screen
				if(!"".equals(s1) && s1.startsWith(userMp)){
					LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), LockActivity.class));
				}else{
					LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), LoginActivity.class));
				}
			}
		});


		layoutView.findViewById(R.id.maf_tv_recharge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), MobileVerifyActivity.class));
			}
		});

		return layoutView;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (Activity) activity;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_login_login) {
			login();
		}
		if (id == R.id.btn_login_register) {
			gotoRegister();
		}
		if (id == R.id.tv_login_to_find_pwd) {
			toFindPwd();
		}
		if (id == R.id.tb_login_remember_user_name) {
			// The toggle only animates its label here. Its checked state is read later by
			// saveUserName and by the login callback.
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.login_anim);
			getActivity().findViewById(R.id.l_tv_remember_user).startAnimation(animation);
		}
	}

	private boolean isRememberName() {
		boolean isRemember = false;
		// getPreferences reads the activity's own private file, the same one saveUserName writes.
		// When the flag is set and a password is stored, the password is put back into the field
		// and true is returned.
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		if (preferences.getBoolean("isRememberPassword", false)) {
			String password = preferences.getString("password", "");
			if (!"".equals(password)) {
				etUserPwd.setText(password);
				isRemember = true;
			}
		}
		return isRemember;
	}

	private void saveUserName() {
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Whatever the name says, what is kept is the password text, or an empty string when the
		// toggle is off, together with the toggle state. commit writes synchronously.
		if (tbRememberUserName.isChecked()) {
			editor.putString("password", etUserPwd.getText().toString());
		} else {
			editor.putString("password", "");
		}
		editor.putBoolean("isRememberPassword", tbRememberUserName.isChecked());
		editor.commit();
	}

	private void login() {
		String username = etUserMp.getText().toString();
		if (username.equals("")) {
			Toast.makeText(mActivity, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		} else {
			String password = etUserPwd.getText().toString();
			// The checks run in order: phone, empty password, then length. Only the lower bound of
			// 5 is enforced, so "1234" is rejected and "12345" passes.
			if (password.equals("")) {
				Toast.makeText(mActivity, "请输入登录密码", Toast.LENGTH_SHORT).show();
				return;
			} else if (password.length() < 5) {
				Toast.makeText(mActivity, "密码长度应为5-15位", Toast.LENGTH_SHORT).show();
				return;
			} else {
				asyLogin(username, password, getVersion() + "");
			}
		}

	}

	private int getVersion() {
		// Falls back to 0 if the package lookup fails; the value is sent as its decimal string.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void gotoRegister() {
		String mp = etUserMp.getText().toString();
		String pwd = etUserPwd.getText().toString();
		// Opens mobile verification with no extras, the same target as the recharge link.
		startActivity(new Intent(getActivity(), MobileVerifyActivity.class));// 跳转到注册的界面
	}

	private void toFindPwd() {
		Intent intent = new Intent(getActivity(), PwdVerifyActivity.class);
		intent.putExtra("verifyType", 1);
		startActivity(intent);
	}

	private void asyLogin(String userMp, String userPwd, String version) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("USRMP", userMp);
		user.put("USRPWD", userPwd);
		user.put("VERSION", version);

		// Every path through the callback (success, error code and network failure) cancels the
		// progress dialog.
		RequestTask h1 = new RequestTask(RequestBuilder.buildUrl(getActivity(), "800011"), user, new ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> result, int resultMessage) {
				if ("000000".equals(result.get("RSPCOD"))) { // RSPCODE为000000表示请求成功
					// On success the remember choice is saved first. Then the phone number goes to
					// AppContext, CUST_NAME becomes the merchant id and PINKEY becomes the
					// terminal id.
					saveUserName();
					((AppContext) mActivity.getApplicationContext()).setUserMp(etUserMp.getText() + "");
					String custName = StringUtil.safeString(result.get("CUST_NAME"));
					((AppContext) mActivity.getApplicationContext()).setMerchantId(custName);
					((AppContext) mActivity.getApplicationContext()).setTerminalId(StringUtil.safeString(result.get("PINKEY")));
					// The username written here is the one the withdraw link compares against the
					// saved gesture value.
					SharedPreferences sPer = LoginFragment.this.getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
					Editor editor = sPer.edit();
					editor.putString("username", etUserMp.getText() + "");
					editor.commit();
					// The password field is cleared unless remembering is on. After that,
					// mActivity is cast to MenuActivity, so this fragment must be hosted by one.
					if (!tbRememberUserName.isChecked()) {
						etUserPwd.setText("");
					}
					((MenuActivity) mActivity).replaceMenuOne();
					dialog.cancel();
				} else {
					// Any other RSPCOD shows the server's RSPMSG as a toast.
					Toast.makeText(mActivity, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
			}

			@Override
			public void onFailure(int resultMessage) {
				Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		});
		// The dialog is shown before the request is queued, so it is visible while the request is
		// pending.
		dialog.setMessage("正在登录...");
		dialog.show();
		channel.enqueue(h1);
	}
}
