/*
 * Shows the detail page of the promotional activity named by the ACTACCNO intent extra, then
 * either starts the activity's payment flow or opens a social share panel. On creation,
 * ActiveDetailTask fetches the detail, stores it in detailMap and conditions, and builds the page.
 * For AC00002, QQ and WeChat handlers are also registered, and ShareInfoTask loads the share
 * content. Pressing next for an unjoined AC00001 runs UserStatusTask, which routes the user to
 * authentication, bank card change or recharge. Each task treats RSPCOD "000000" as success and
 * "099990" as an expired session, toasts RSPMSG for any other code, and toasts a network message
 * on a null result.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.CashRechargeActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.HashMap;
import java.util.Map;

public class ActiveDetail extends BaseActivity implements OnClickListener {

	/**
	 * actAccNo selects the AC00001 or AC00002 behaviour throughout the class; userId is the value
	 * from AppContext.getUserMp that every request sends as USRMP.
	 */
	private String actAccNo, userId;
	/**
	 * Numbered rule texts cut from the TXT field; element 0 holds whatever precedes the first
	 * number and is never displayed.
	 */
	private String[] conditions;
	/**
	 * The successful detail response; it stays null until ActiveDetailTask succeeds, and
	 * showDetail, onClick and handleUserStatus all read it.
	 */
	private Map<String, Object> detailMap;
	/**
	 * Shared share controller: shareToPlatforms fills its per-platform content and onClick opens
	 * its panel.
	 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the tasks finish, because their callbacks look up
		// views by id in it.
		this.setContentView(R.layout.active_detail);
		loadDetail();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ActiveDetail.this.finish();
			}
		});

	}

	/**
	 * 活动详情
	 */
	private void loadDetail() {
		actAccNo = this.getIntent().getStringExtra("ACTACCNO");
		userId = ((AppContext) this.getApplicationContext()).getUserMp();
		// Only AC00002 is shareable, so only it registers platforms and fetches share content;
		// both tasks run concurrently and may finish in either order.
		if ("AC00002".equals(actAccNo)) {
			setupSocialPlatforms();
			new ShareInfoTask().execute(userId);
		}
		// Arguments are positional: fetchActiveDetail reads params[0] as USRMP and params[1] as
		// ACTACCNO.
		new ActiveDetailTask().execute(userId, actAccNo);

	}

	private void setupSocialPlatforms() {

		setupQqShare();
		setupWeChatShare();
	}

	private void setupQqShare() {

		// QQ分享

		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// Registers the QQ handler and its target URL with the share SDK, so QQ can appear in the
		// panel opened by onClick.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();

		// 添加QQ空间分享
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId,
				appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	private void setupWeChatShare() {

		String appId = "YOUR_WECHAT_APP_ID";
		String appKey = "YOUR_WECHAT_APP_SECRET";

		// 微信分享
		UMWXHandler weixinHandler = new UMWXHandler(this, appId, appKey);
		weixinHandler.addToSocialSDK();

		// 添加微信朋友圈
		UMWXHandler circlrWeixinHandler = new UMWXHandler(this, appId, appKey);
		// Marks this second handler as the Moments target, while the first one shares to a chat.
		circlrWeixinHandler.setToCircle(true);
		circlrWeixinHandler.addToSocialSDK();
	}

	/**
	 * 展示活动详情
	 */
	private void showDetail() {

		LinearLayout linearLayout = (LinearLayout) this
				.findViewById(R.id.condition);
		// Starts at 1 to skip the text before the first number. For example, "1、Sign up2、Recharge"
		// splits into "", "Sign up" and "Recharge", which gives rows "1. Sign up" and "2.
		// Recharge".
		for (int i = 1; i < conditions.length; i++) {
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv0 = new TextView(this);
			tv0.setText(i + ".");
			tv0.setTextColor(getResources().getColor(R.color.new_new));
			TextView tv1 = new TextView(this);
			tv1.setText(conditions[i]);
			tv1.setTextColor(getResources().getColor(R.color.new_new_text));
			LinearLayout linearLayout1 = new LinearLayout(this);
			linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout1.addView(tv0, llp);
			linearLayout1.addView(tv1, llp);
			// Padding values are pixels, so the visual spacing varies with screen density.
			linearLayout1.setPadding(20, 20, 20, 20);
			linearLayout.addView(linearLayout1);
		}
		TextView title = (TextView) this.findViewById(R.id.title);
		TextView buyTen = (TextView) this.findViewById(R.id.tv);
		Button next = (Button) this.findViewById(R.id.next);
		next.setOnClickListener(this);
		title.setText(detailMap.get("ACTACCNAM").toString());
		// 是否参与过此活动
		if (!"0".equals(StringUtil.toText(detailMap.get("PARTICIPATION")))) {
			if ("AC00001".equals(actAccNo)) {
				next.setEnabled(false);
				next.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}
		}
		// AC00001 shows the amount from ACTACCPAR; any other code shows a link to the
		// invited-friends list and turns next into a share button.
		if ("AC00001".equals(actAccNo)) {
			buyTen.setText(detailMap.get("ACTACCPAR").toString());
			buyTen.setEnabled(false);
			next.setText("立即参与");
		} else {
			buyTen.setText("我的受邀好友+");
			next.setText("立即分享");
			buyTen.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ActiveDetail.this,
							ShareFriend.class);
					ActiveDetail.this.startActivity(intent);
				}
			});

		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.next:
			// For AC00001 the status check runs only when PARTICIPATION is "0", and a code other
			// than AC00001 or AC00002 makes the button do nothing.
			if (("0".equals(StringUtil.toText(detailMap.get("PARTICIPATION")))
					&& "AC00001".equals(actAccNo))) {
				String userMp = ((AppContext) this.getApplicationContext())
						.getUserMp();
				new UserStatusTask().execute(userMp);
			} else if ("AC00002".equals(actAccNo)) {
				mController.getConfig().setPlatforms(SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE);

				// The panel lists only the four platforms set just above, using the content that
				// shareToPlatforms stored earlier.
				mController.openShare(this, false);
			}
			break;
		}
	}

	/**
	 * Gives WeChat, Moments, QZone and QQ one content object each, all with the same title, text,
	 * image and target URL; it is called from ShareInfoTask on success.
	 */
	private void shareToPlatforms(String title, String logoUrl, String details,
			String url) {

		// 添加QQ空间分享
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId,
				appKey);
		qZoneSsoHandler.addToSocialSDK();
		// 配置分享内容
		// 微信 图文
		mController.setShareContent(details);
		UMImage localImage = new UMImage(this, logoUrl);
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(details);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareMedia(localImage);
		mController.setShareMedia(weixinContent);
		// 微信 朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(details);
		circleMedia.setTitle(title);
		circleMedia.setShareMedia(localImage);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);
		// QQ空间
		// 设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(details);
		qzone.setTargetUrl(url);
		qzone.setTitle(title);
		qzone.setShareMedia(localImage);
		mController.setShareMedia(qzone);
		// QQ分享
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(details);
		qqShareContent.setTitle(title);
		qqShareContent.setTargetUrl(url);
		qqShareContent.setShareMedia(localImage);
		mController.setShareMedia(qqShareContent);

	}

	/**
	 * 用户认证状态
	 */
	class UserStatusTask extends AsyncTask<String, Void, Map<String, Object>> {
		/**
		 * The dialog is created with the task, shown in onPreExecute and cancelled at the start of
		 * handleUserStatus, before any result branch.
		 */
		ProgressDialog progressDialog = new ProgressDialog(ActiveDetail.this);

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchUserStatus(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleUserStatus(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("请稍后...");
			progressDialog.show();

			super.onPreExecute();
		}

		protected Map<String, Object> fetchUserStatus(String... param) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", param[0]);
			// Request code "800003" carries only USRMP; the returned map holds USR_STATUS,
			// TERMTYPE, TERMNAME and BANK_FLAG.
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(ActiveDetail.this, "800003"),
					data);
		}

		protected void handleUserStatus(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// A missing status or an absent or empty terminal type sends the user to
					// authentication and ends handling there.
					if (result.get("USR_STATUS") == null
							|| result.get("TERMTYPE") == null
							|| "".equals(result.get("TERMTYPE"))) {
						Intent intent = new Intent(ActiveDetail.this,
								AuthenticationActivity.class);
						ActiveDetail.this.startActivity(intent);
						Toast.makeText(ActiveDetail.this, "请先进行实名认证、刷卡头绑定的操作",
								Toast.LENGTH_SHORT).show();
						return;
					}
					String usrstatus = result.get("USR_STATUS").toString();
					String bankFlag = StringUtil.toText(result
							.get("BANK_FLAG"));
					// Status "2" is the only one that continues: BANK_FLAG "0" opens bank card
					// change with change=true, and any other flag opens recharge.
					if ("2".equals(usrstatus)) {
						if ("0".equals(bankFlag)) {
							Intent intent = new Intent(ActiveDetail.this,
									BankInfoSearchActivity.class);
							// 判断是否是修改银行卡
							intent.putExtra("change", true);
							ActiveDetail.this.startActivity(intent);
							Toast.makeText(ActiveDetail.this, "用户银行卡信息异常，请先修改银行卡",
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(ActiveDetail.this,
									CashRechargeActivity.class);
							intent.putExtra("POSTYPE",
									StringUtil.toText(result.get("TERMTYPE")));
							intent.putExtra("POSNAME",
									StringUtil.toText(result.get("TERMNAME")));
							// Recharge receives txntype "06" and, as txamt, the ACTACCPAR amount
							// from detailMap, so a non-null detailMap is required here.
							intent.putExtra("txntype", "06");
							intent.putExtra("txamt", StringUtil
									.toText(detailMap.get("ACTACCPAR")));
							ActiveDetail.this.startActivity(intent);
						}
					} else {
						// Every other status only shows a toast describing the authentication
						// state; no screen is opened.
						if ("0".equals(usrstatus)) {
							Toast.makeText(ActiveDetail.this, "用户未认证",
									Toast.LENGTH_SHORT).show();
							return;
						} else if ("1".equals(usrstatus)) {
							Toast.makeText(ActiveDetail.this, "用户认证审核中",
									Toast.LENGTH_SHORT).show();
						} else if ("3".equals(usrstatus)) {
							Toast.makeText(ActiveDetail.this, "用户认证未通过",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActiveDetail.this, "用户认证状态异常",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// Session expiry is shown through the dialog inherited from BaseActivity,
					// instead of toasting RSPMSG.
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ActiveDetail.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ActiveDetail.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);

		}

	}

	/*
	 * 活动详情
	 */
	class ActiveDetailTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchActiveDetail(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleActiveDetail(result);
		}

		protected Map<String, Object> fetchActiveDetail(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("ACTACCNO", params[1]);
			// Request code "800802" sends USRMP and ACTACCNO in the order passed to execute.
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(
					ActiveDetail.this, "800802"), data);
		}

		protected void handleActiveDetail(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// detailMap and conditions must be assigned before showDetail, which reads
					// both fields.
					detailMap = result;
					// Splits on one or more digits followed by "、", so a number inside a rule
					// stays only when "、" does not follow it.
					conditions = StringUtil.toText(detailMap.get("TXT")).split(
							"\\d+[、]");
					showDetail();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ActiveDetail.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ActiveDetail.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 第三方分享链接地址
	 */
	class ShareInfoTask extends AsyncTask<String, Void, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchShareInfo(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			showShareInfo(result);
		}

		protected Map<String, Object> fetchShareInfo(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			// Request code "900160" sends only USRMP and returns the share fields used below.
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(
					ActiveDetail.this, "900160"), data);
		}

		protected void showShareInfo(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {

					// TITLE, LOGOURL, DETAILS and ADDRESSACCESS become the title, image, text and
					// target URL for every platform.
					shareToPlatforms(StringUtil.toText(result.get("TITLE")),
							StringUtil.toText(result.get("LOGOURL")),
							StringUtil.toText(result.get("DETAILS")),
							StringUtil.toText(result.get("ADDRESSACCESS")));

				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ActiveDetail.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ActiveDetail.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

}
