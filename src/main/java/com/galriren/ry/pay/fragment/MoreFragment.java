/*
 * Builds the menu activity's "more" screen. It has four product tiles that open a purchase page,
 * and entries for account, help, switching account and clearing the cache. onClick checks a
 * feature switch and the login number kept on AppContext, then packs fixed product details into a
 * RecordBean for BuyActivity. Switching account runs SwitchAccountTask after a confirmation
 * dialog. The task posts the user's number in the background and, on a matching response code,
 * clears the stored number and has MenuActivity show the login fragment.
 */
package com.galriren.ry.pay.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AboutHelpActivity;
import com.galriren.ry.pay.AboutMessageActivity;
import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.MenuActivity;
import com.galriren.ry.pay.PwdManageActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.UserInfoActivity;
import com.galriren.ry.pay.VersionInfoActivity;
import com.galriren.ry.pay.activitys.BuyActivity;
import com.galriren.ry.pay.beans.FeatureSwitch;
import com.galriren.ry.pay.beans.RecordBean;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.File;
import java.util.HashMap;

/**
 * 更多信息
 * 
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener {

	private TextView btnVersion;
	/**
	 * Refreshed on every onResume. Used as the feedback mail subject and as the number
	 * SwitchAccountTask sends.
	 */
	private String userName;

	/**
	 * Kept so onResume can look up the unread badge after onCreateView has returned.
	 */
	private View layoutView;

	/**
	 * Static, so every instance shares it. The value passed to newInstance only lasts until the
	 * next onResume overwrites it from the database.
	 */
	private static int count = 0; // 未读消息总数

	/**
	 * Stores unreadCount in the shared static field rather than in fragment arguments.
	 */
	public static BaseFragment newInstance(int index,int unreadCount) {
		count = unreadCount;
		BaseFragment fragment = new MoreFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.more_fragment, container, false);

		layoutView = rootView;

		// All four tiles share this fragment's onClick, which tells them apart by view id.
		rootView.findViewById(R.id.buy1).setOnClickListener(this);
		rootView.findViewById(R.id.buy2).setOnClickListener(this);
		rootView.findViewById(R.id.buy3).setOnClickListener(this);
		rootView.findViewById(R.id.buy4).setOnClickListener(this);

		// Calls straight into the host, so this fragment must sit inside MenuActivity or the cast
		// throws.
		rootView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MenuActivity) getActivity()).test();
			}
		});
		rootView.findViewById(R.id.tv7).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchingAccount();
			}
		});
		rootView.findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aboutHelp();
			}
		});
		rootView.findViewById(R.id.tv_clear_cache).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearCache();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read here rather than in onCreateView so a login or logout made while the fragment was
		// paused is picked up.
		userName = ((AppContext) getActivity().getApplicationContext()).getUserMp();
		MessageDao dao = new MessageDao(getActivity());
		// If the query throws, count keeps its earlier value and the badge shows that instead.
		try{
			count = dao.getUnreadCount();
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			// The DAO is closed on both the success and the failure path.
			dao.close();
		}
		TextView tv_num_message = (TextView)layoutView.findViewById(R.id.tv_num_message);
		// Concatenating with an empty string turns the int into text, so 3 shows as "3".
		tv_num_message.setText(count + "");
		// A count of zero hides the badge. INVISIBLE keeps its layout space, so neighbouring views
		// don't shift.
		if(count == 0){
			tv_num_message.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// While the switch reports enabled, tile taps do nothing at all, not even the login toast.
		if(FeatureSwitch.isFeatureEnabled()){
			return;
		}
		String userMp = ((AppContext)getActivity().getApplicationContext()).getUserMp();
		// A null or empty number counts as logged out. gotoLogin stores "", so after switching
		// account the tiles fall into this branch.
		if(userMp==null||"".equals(userMp)){
			Toast.makeText(getActivity(),"请先登录",Toast.LENGTH_SHORT).show();
			return;
		}
		int id = v.getId();
		// Built before the id checks. A view id other than the four tiles starts nothing.
		Intent intent = new Intent(getActivity(), BuyActivity.class);
		if(id == R.id.buy1){
			// RecordBean's fields are reused to carry the product. orderId is the tile number and
			// status is the price; the rest are label-prefixed text lines. BuyActivity reads them
			// from the "info" extra.
			RecordBean bean = new RecordBean();
			bean.setOrderId("1");
			bean.setPayer("品牌： 苹果（APPLE）");
			bean.setOrderTime("商品名称：苹果iMac");
			bean.setStatus("16988.00");
			bean.setPayee("显示器尺寸：27英寸");
			bean.setChannel("平台：Intel平台");
			bean.setRemark("上架时间：2015-06-30 11:05:09");
			bean.setReason("显卡：独立显卡");
			intent.putExtra("info",bean);
			startActivity(intent);
		}else if(id == R.id.buy2){
			RecordBean bean = new RecordBean();
			bean.setOrderId("2");
			bean.setPayer("商品编号：1580814170");
			bean.setOrderTime("商品名称：MacBook Air");
			bean.setStatus("7788.00");
			bean.setPayee("尺寸：11.6英寸");
			bean.setChannel("处理器：Intel i5");
			bean.setRemark("上架时间：2015-06-01 00:00:54");
			bean.setReason("显卡：集成显卡");
			intent.putExtra("info",bean);
			startActivity(intent);
		}
		else if(id == R.id.buy3){
			RecordBean bean = new RecordBean();
			bean.setOrderId("3");
			bean.setPayer("品牌： 苹果（APPLE）");
			bean.setOrderTime("商品名称：苹果iPad Air");
			bean.setStatus("3488.00");
			bean.setPayee("尺寸：9英寸-9.7英寸");
			bean.setChannel("系统：ios系统");
			bean.setRemark("上架时间：2014-10-20 01:13:09");
			bean.setReason("硬盘：16G");
			intent.putExtra("info",bean);
			startActivity(intent);
		}
		else if(id == R.id.buy4){
			// Same field mapping as the other three tiles; only the values differ.
			RecordBean bean = new RecordBean();
			bean.setOrderId("4");
			bean.setPayer("品牌： 苹果（APPLE）");
			bean.setOrderTime("商品名称：苹果iPhone 6");
			bean.setStatus("5499.00");
			bean.setPayee("屏幕尺寸：4.7英寸");
			bean.setChannel("系统：ios系统");
			bean.setRemark("上架时间：2014-10-20 01:13:09");
			bean.setReason("分辨率：1334×750");
			intent.putExtra("info",bean);
			startActivity(intent);
		}
	}

	/**
	 * 去实名认证页
	 */
	private void goRealNameAuthentication() {
		startActivity(new Intent(getActivity(), AuthenticationActivity.class));
	}

	/**
	 * 去更换密码页
	 */
	private void goPwdManage() {
		startActivity(new Intent(getActivity(), PwdManageActivity.class));
	}
	/**
	 * 去用户信息页
	 */
	private void goUserInfo() {
		startActivity(new Intent(getActivity(), UserInfoActivity.class));
	}

	/**
	 * 帮助
	 */
	private void aboutHelp() {
		startActivity(new Intent(getActivity(), AboutHelpActivity.class));
	}

	/**
	 * 客户端公告
	 */
	private void aboutMessage() {
		startActivity(new Intent(getActivity(), AboutMessageActivity.class));
	}

	/**
	 * 问题反馈
	 */
	private void feedback() {
		// SENDTO with a mailto URI limits the chooser to mail apps. If no user number is set yet,
		// concatenation writes "null" into the subject.
		Intent email = new Intent(Intent.ACTION_SENDTO);
		// 设置邮件格式
		email.setType("text/plain");
		// 设置邮件地址
		email.setData(Uri.parse("mailto:feedback@mail.example"));
		// 邮件主题
		email.putExtra(Intent.EXTRA_SUBJECT, "用户：" + userName + "意见反馈");
		// 邮件内容
		email.putExtra(Intent.EXTRA_TEXT, "请输入反馈意见内容");
		// NEW_TASK lets the mail app start in its own task.
		email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// startActivity throws when no installed app handles the intent; the catch turns that into
		// a toast.
		try {
			startActivity(email);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "客户端没有安装邮件", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 切换账户
	 */
	private void switchingAccount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("您确定要切换账号吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Passes the number held in the field at click time, as last refreshed by
				// onResume.
				new SwitchAccountTask().execute(userName);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// 使用builder创建出对话框对象
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 清空缓存
	 */
	private void clearCache() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("是否清除掉缓存图片信息？");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The cache folder path is rootPath followed directly by cacheName, so any
				// separator has to be part of one of them.
				PhotoDirectory.deleteFile(new File(PhotoDirectory.rootPath + PhotoDirectory.cacheName));
				Toast.makeText(MoreFragment.this.getActivity(), "清除完毕", Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 去版本信息页
	 */
	private void gotVersionPage() {
		startActivity(new Intent(getActivity(), VersionInfoActivity.class));
	}

	/**
	 * 分享
	 */
	private void share() {
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, "嗨，我正在使用" + getResources().getString(R.string.app_name) + "客户端，你也来一起玩哈！");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getActivity().getTitle()));
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	private String getVersion() {
		// Returns an empty string when the package lookup fails.
		PackageInfo packInfo;
		String version = "";
		try {
			packInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Its input is the user's number and its result is the server's response map. Progress is
	 * never published.
	 */
	class SwitchAccountTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
		/**
		 * Created on the UI thread in onPreExecute and cancelled in handleSwitchResult.
		 */
		private LoadingDialog progressDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return fetchSwitchResult(params);
		}

		/**
		 * Overrides AsyncTask's callback even without the annotation, and hands the result to
		 * handleSwitchResult on the UI thread.
		 */
		protected void onPostExecute(HashMap<String, Object> result) {
			handleSwitchResult(result);
		}

		protected void onPreExecute() {
			progressDialog = new LoadingDialog(getActivity());
			progressDialog.show();
			// The dialog is shown before the background work begins, so taps are covered while the
			// request runs.
			super.onPreExecute();
		}

		protected HashMap<String, Object> fetchSwitchResult(String... params) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			// Builds the request address for the given transaction code from the activity's
			// context.
			String api = RequestBuilder.buildRequest(MoreFragment.this.getActivity(), "800012");
			// Runs on the worker thread. A null result is shown later as a network error.
			HashMap<String, Object> result = NetCommunicate.fetchMap(api, data, null);
			return result;
		}

		protected void handleSwitchResult(HashMap<String, Object> dataMap) {
			// Closed before the activity check, so the dialog also goes away when the fragment has
			// been detached.
			progressDialog.cancel();
			// Stops here if the fragment left its activity during the request, because the toasts
			// and gotoLogin need it.
			if (getActivity() == null) {
				return;
			}
			if (dataMap != null) {
				// Putting the literal first makes equals tolerate a missing RSPCOD key, which then
				// counts as a failure.
				if ("000000".equals(dataMap.get("RSPCOD"))) {
					// 清除登录信息
					gotoLogin();
				} else {
					// On a non-matching code, RSPMSG must be present or toString throws.
					Toast.makeText(getActivity(), dataMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(dataMap);
		}
	}

	/**
	 * 注销成功跳转到登录页
	 */
	private void gotoLogin() {
		((AppContext) getActivity().getApplicationContext()).setUserMp("");
		((MenuActivity) getActivity()).replaceLoginFragment();
	}
}
