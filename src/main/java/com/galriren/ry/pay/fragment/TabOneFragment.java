/*
 * Home tab: builds an eight-entry shortcut grid, a banner pager filled from a server reply, and a
 * scrolling notice taken from the local message store. Taps read the logged-in phone number from
 * the application object and then run AsyncTasks against the server. The shared forward field
 * carries the chosen destination: a click sets it, ButtonActionTask's handler reads it and either
 * opens a screen or chains into AccountStatusTask, whose handler reads it again, clears it and
 * opens the final screen. Any reply with RSPCOD 099990 shows the timeout dialog, which logs the
 * user out.
 */
package com.galriren.ry.pay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galriren.ry.pay.AboutMessageActivity;
import com.galriren.ry.pay.AccountSelectActivity;
import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BluetoothActivity;
import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.MenuActivity;
import com.galriren.ry.pay.PhoneRechargeSelectActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.activitys.AboutActive;
import com.galriren.ry.pay.activitys.ChooseActivity;
import com.galriren.ry.pay.activitys.CreditAccountRechargeActivity;
import com.galriren.ry.pay.activitys.FuKuanMaActivity;
import com.galriren.ry.pay.adapter.GridItemAdapter2;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.bank.CreditPayActivity;
import com.galriren.ry.pay.bank.MobileNumPayActivity;
import com.galriren.ry.pay.bank.OrderPayActivity;
import com.galriren.ry.pay.bank.TransferRepaymentActivity;
import com.galriren.ry.pay.beans.FeatureSwitch;
import com.galriren.ry.pay.beans.MessageBean;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.SessionManager;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.NewLandPayActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByBBPOSActivity;
import com.galriren.ry.pay.mobilepos.Pos05Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosX05Activity;
import com.galriren.ry.pay.mobilepos.PosX0A;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.ry.pay.mobilepos.weixin.WeixinAmountActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.service.AlipayRechargeActivity;
import com.galriren.ry.pay.service.PublicPaymentActivity;
import com.galriren.ry.pay.service.TenantConfiguMoney;
import com.galriren.ry.pay.widget.AutoPagerView;
import com.galriren.ry.pay.widget.TextViewMarquee;
import com.galriren.ry.pay.zxing.MipcaActivityCapture;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 *
 */
public class TabOneFragment extends BaseFragment {

    private static final String PRDORDTYPE_RECHARGE = "1";//充值
    private static final String PRDORDTYPE_WITHDRAW = "3";//提现

    /**
     * Root view inflated once and reused by every later onCreateView call, so its child views and
     * their listeners are set up again on each recreation.
     */
    private View layoutView;
    /**
     * The running banner request, kept so onPause can cancel it while it is still pending or
     * running.
     */
    private BannerLoadTask task;

    private BitmapUtils bitmapUtils;
    private AutoPagerView autoPagerView;
    /**
     * Banner entries with the keys PIC, PATH and APPIMG_CLICK. BannerLoadTask.handleResult appends
     * to it and initGallery reads it. A new list is made in onCreateView before each banner
     * request, so entries from an earlier load are not shown twice.
     */
    private List<Map<String, String>> imglist;

    private float downX;
    private int[] imgIds;

    private String userMp;//用户手机号
    /**
     * Route key read by the result handlers: "saoyisao", "fukuanma", "image_6", "image_8" or
     * "query", with "" meaning the default screen. It is shared by every task, so a later click
     * overwrites the route of a request that is still running.
     */
    private String forward;//登录后的转向


    private LinearLayout linearLayout;
    private RadioGroup group;
    private RadioButton btn0, btn1, btn2, btn3;
    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private ImageSwitcher mImageSwitcher;
    private ImageView[] tips;
    private int currentPosition = 0;

    /**
     * Factory that stores the tab index through BaseFragment.setIndex on a new instance.
     */
    public static BaseFragment newInstance(int index) {
        TabOneFragment fragment = new TabOneFragment();
        fragment.setIndex(index);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The inflated view is kept across view recreation. Because a View can have only one
        // parent, it is detached from the old container first, if it is still in one; returning
        // it while still attached makes the new parent's addView throw IllegalStateException.
        if (layoutView == null) {
            layoutView = inflater.inflate(R.layout.activity_tab_my_one, container, false);
        } else {
            ViewGroup parent = (ViewGroup) layoutView.getParent();
            if (parent != null) {
                parent.removeView(layoutView);
            }
        }

        // Cached at creation time for the helpers that check login on the field; click handlers
        // read it again because a log-in can happen while this view stays alive.
        userMp = ((AppContext) getActivity().getApplicationContext()).getUserMp();

        // Must run after layoutView is set, because initView and initGridView look up their views
        // inside it.
        initView(inflater);
        // The list is created before the task starts, so the task's handler appends to an empty
        // list.
        imglist = new ArrayList<Map<String, String>>();
        task = new BannerLoadTask();
        task.execute();

        //加载滚动公告
        loadNotice();

        return layoutView;
    }

    /**
     * Builds the banner pages from imglist. It returns early when the fragment is detached,
     * because BitmapUtils and ImageView both need the activity as a context. Each entry becomes a
     * stretched ImageView that BitmapUtils fills from the PIC URL, with a white placeholder while
     * it loads and after a failure. RGB_565 stores 2 bytes per pixel instead of 4, so a 1080x400
     * banner takes about 864 KB instead of 1.7 MB. In the maps handed to AutoPagerView, PIC holds
     * the ImageView itself, while PATH and APPIMG_CLICK stay strings. An empty imglist produces an
     * empty page list.
     */
    private void initGallery() {
        if (getActivity() == null) {
            return;
        }
        bitmapUtils = new BitmapUtils(getActivity());
        bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < imglist.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            bitmapUtils.display(imageView, imglist.get(i).get("PIC"));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("PIC", imageView);
            map.put("PATH", imglist.get(i).get("PATH"));
            map.put("APPIMG_CLICK", imglist.get(i).get("APPIMG_CLICK"));
            list.add(map);
        }
        autoPagerView = (AutoPagerView) layoutView.findViewById(R.id.tab_one_autoPagerView);
        autoPagerView.setPageViewPics(list);

    }


    /**
     * Wires the shortcut grid and the three header buttons. Both the scan button and the
     * payment-code button send button code OP00009 through ButtonActionTask; the forward value set
     * just before the request decides which screen opens on success.
     */
    private void initView(LayoutInflater inflater) {

        initGridView();
        // The cast assumes the hosting activity is MenuActivity; under any other host this click
        // throws ClassCastException.
        layoutView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MenuActivity) getActivity()).test();
            }
        });
        layoutView.findViewById(R.id.sao_yi_sao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request so that ButtonActionTask's handler opens the capture
                // screen on success.
                forward = "saoyisao";
                // The phone number is read again, as a log-in may have come after the view was
                // created; the server's reply to "OP00009" decides whether the scanner opens.
                userMp = ((AppContext) getActivity().getApplicationContext()).getUserMp();
                new ButtonActionTask().execute(userMp, "OP00009");
            }
        });
        layoutView.findViewById(R.id.fu_kuan_ma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userMp = ((AppContext) getActivity().getApplication()).getUserMp();
                // Login is checked against, and the request sent with, the current application
                // value, not the cached field.
                if (userMp == null || "".equals(userMp)) {
                    // When logged out, this button only shows a toast; unlike the grid, it does
                    // not open a login screen.
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    forward = "fukuanma";
                    new ButtonActionTask().execute(userMp, "OP00009");
                }
            }
        });

    }


    /**
     * 初始化快捷方式网格布局
     */
    private void initGridView() {
        // The titles and icons are paired by index, and the click handler picks the action by
        // position. The two arrays must therefore stay the same length and in the same order:
        // swapping two titles without also swapping the branches in onItemClick runs the wrong
        // action.
        GridView mainGrid = (GridView) layoutView.findViewById(R.id.main_grid_view);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        String[] actioNames = new String[]{
                "刷卡充值", "微信支付", "转账汇款", "话费充值",
                "信用卡还款", "余额查询", "生活缴费", "活动"};

        int[] actionDrawables = new int[]{
                R.drawable.shuakachongzhi01,
                R.drawable.ic_weixin,
                R.drawable.zhuanzhang01,
                R.drawable.huafeichongzhi01,
                R.drawable.xingyonghuankuan01,
                R.drawable.yuechaxun01,
                R.drawable.shenghuojiaofei01,
                R.drawable.huodong01};


        for (int i = 0; i < actioNames.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("drawableid", actionDrawables[i]);
            map.put("title", actioNames[i]);
            list.add(map);
        }


        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        // Each cell gets a quarter of the screen width; a 1080 px wide screen gives cells 270 px
        // wide, so the grid shows four per row.
        int width = metric.widthPixels / 4;
        GridItemAdapter2 gridItemAdapter = new GridItemAdapter2(getActivity(), list, width);
        mainGrid.setAdapter(gridItemAdapter);
        mainGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Read again on every tap so that a log-in made after the view was built is seen.
                userMp = ((AppContext) getActivity().getApplicationContext()).getUserMp();
                // Cleared on each tap so a route left over from an earlier tap cannot send this
                // one to the wrong screen; positions that set no route fall through to each
                // handler's default screen.
                forward = "";
                if (userMp == null || "".equals(userMp)) {
                    // When logged out, the gesture password saved under the preferences named
                    // after LocusPassWordView is compared with the saved user name. If the stored
                    // value is non-empty and starts with that name, the gesture lock screen opens;
                    // otherwise the password login screen opens.
                    SharedPreferences preferences = getActivity().getSharedPreferences(LocusPassWordView.class.getName(), Activity.MODE_PRIVATE);
                    SharedPreferences preferences1 = getActivity()
                            .getSharedPreferences("config", Activity.MODE_PRIVATE);
                    String name = preferences1.getString("username", "");

                    String data = preferences.getString("password", "");  //读取保存过的手势密码
                    if (!"".equals(data) && data.startsWith(name)) {
                        //跳转到手势登录
                        startActivity(new Intent(getActivity(), LockActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                    if (id != 2131296790) {
                        Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                //开关打开时所有快捷入口都不响应
                if (FeatureSwitch.isFeatureEnabled()) {
                    return;
                }
                // The position equals the index in actioNames. For example, position 5 ("余额查询")
                // sets forward to "query" and sends OP00018; on success, ButtonActionTask calls
                // goAccountRecharge, and AccountStatusTask then routes to query(map).
                if (position == 0) {
                    goAccountRecharge();
                } else if (position == 1) {
                    WeixinCheckTask task = new WeixinCheckTask();
                    task.setUserMp(userMp);
                    task.execute();
                } else if (position == 2) {
                    new ButtonActionTask().execute(userMp, "OP00020");
                    // Assigned after execute but still seen by the handler: onPostExecute is
                    // posted to the main thread and cannot run until this click handler returns.
                    forward = "image_8";
                } else if (position == 3) {
                    goPhoneRecharge();
                } else if (position == 4) {
                    // On success, ButtonActionTask calls gotoCreditAccountRecharge, which runs
                    // AccountStatusTask; that handler matches "image_6" and opens
                    // CreditAccountRechargeActivity.
                    forward = "image_6";
                    new ButtonActionTask().execute(userMp, "OP00019");
                } else if (position == 5) {
                    forward = "query";
                    new ButtonActionTask().execute(userMp, "OP00018");
                } else if (position == 6) {
                    goPublicpayment();
                } else if (position == 7) {
                    // forward is still "" from the start of the tap, so a successful reply opens
                    // AboutActive.
                    new ButtonActionTask().execute(userMp, "OP00021");
                }

            }
        });


    }


    /**
     * Marks the indicator at selectItems as focused and every other one as unfocused; an index
     * outside the array leaves all of them unfocused.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItems) {
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }


    /**
     * Checks the cached userMp field rather than re-reading the application value, then runs
     * AccountStatusTask. That task's handler chooses the screen from forward, which the caller has
     * set to "image_6".
     */
    private void gotoCreditAccountRecharge() {
        if (userMp == null || "".equals(userMp)) {
            ((MenuActivity) getActivity()).replaceLoginFragment();
            Toast.makeText(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        new AccountStatusTask().execute(userMp);

    }


    /**
     * Same body as gotoCreditAccountRecharge; only the forward value the caller set ("image_8")
     * makes AccountStatusTask open ChooseActivity instead.
     */
    private void gotoAccountTransfer() {

        if (userMp == null || "".equals(userMp)) {
            ((MenuActivity) getActivity()).replaceLoginFragment();
            Toast.makeText(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_LONG).show();


            return;
        }

        new AccountStatusTask().execute(userMp);


    }

    /**
     * 生活缴费
     */
    private void goPublicpayment() {
        // Opens the bill payment screen only when checkLogin finds a cached phone number.
        checkLogin(new Intent(getActivity(), PublicPaymentActivity.class));
    }

    /**
     * 账户充值
     */
    private void goAccountRecharge() {
        // Makes no login check of its own; both callers have already confirmed a phone number. The
        // second argument is ignored, because request reads only strings[0]. With forward empty,
        // the result opens AccountRechargeActivity; with "query", it leads to query(map).
        new AccountStatusTask().execute(userMp, "");
    }

    /**
     * 订单支付
     */
    private void goOrderPay() {
        checkLogin(new Intent(getActivity(), OrderPayActivity.class));
    }

    /**
     * 转账汇款
     */
    private void goTransferRemit() {
        startActivity(new Intent(getActivity(), TransferRepaymentActivity.class));
    }

    /**
     * 余额查询
     */
    private void goBalanceQuery() {
        // Same guard as checkLogin(Intent): a blank cached number swaps in the login fragment and
        // stops.
        if (userMp == null || "".equals(userMp)) {
            ((MenuActivity) getActivity()).replaceLoginFragment();
            Toast.makeText(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        new BalanceQueryTask().execute(userMp);
    }

    /**
     * 立即收款
     */
    private void goImmeAccount() {
        Toast.makeText(getActivity(), "该功能已并入我要收款", Toast.LENGTH_SHORT).show();

    }

    /**
     * 额度配置
     */
    private void goTenantMoney() {
        if (userMp == null || "".equals(userMp)) {
            ((MenuActivity) getActivity()).replaceLoginFragment();
            Toast.makeText(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        // The quota request uses a different server code; its reply carries the balance passed on
        // to TenantConfiguMoney.
        new TenantMoneyTask().execute(userMp);
    }

    /**
     * 信用卡还款
     */
    private void goCreditPay() {
        startActivity(new Intent(getActivity(), CreditPayActivity.class));
    }

    /**
     * 支付宝充值
     */
    private void goAlipayRecharge() {
        checkLogin(new Intent(getActivity(), AlipayRechargeActivity.class));
    }

    /**
     * 钱包转账
     */
    private void goTransfer() {
        startActivity(new Intent(getActivity(), MobileNumPayActivity.class));
    }

    /**
     * @param prdOrderType 选择银行类型
     */
    private void goSelectBank(String prdOrderType) {
        // The product order type is passed to AccountSelectActivity as the extra "prdOrdType".
        Intent intent = new Intent(getActivity(), AccountSelectActivity.class);
        intent.putExtra("prdOrdType", prdOrderType);
        startActivity(intent);
    }

    /**
     * 话费充值
     */
    private void goPhoneRecharge() {
        checkLogin(new Intent(getActivity(), PhoneRechargeSelectActivity.class));
    }

    /**
     * 验证登录
     *
     * @param intent
     */
    private void checkLogin(Intent intent) {
        // Guards on the cached field, so a log-in after the view was created is not seen here
        // until a click handler refreshes userMp.
        if (userMp == null || "".equals(userMp)) {
            ((MenuActivity) getActivity()).replaceLoginFragment();
            Toast.makeText(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(intent);
    }

    /**
     * Opens the card-reader screen that matches TERMTYPE in the account status reply. tratyp
     * defaults to "00", and only some branches replace it. For example, "L08" gives
     * QPOSBluetoothActivity with tratyp "L08", and "08" gives POS08Activity with tratyp "X08". An
     * unknown type shows a toast and starts nothing.
     */
    private void query(Map<String, Object> map) {

        String tratyp = "00";

        Intent intent = new Intent();
        String posType = StringUtil.valueOf(map.get("TERMTYPE"));
        if (posType.equals("03")) {// BBPOS
            intent.setClass(getActivity(), PayByBBPOSActivity.class);
        } else if (posType.equals("L01")) {
            intent.setClass(getActivity(), BluetoothActivity.class);
            tratyp = "L01";

        } else if (posType.equals("06")) {
            intent.setClass(getActivity(), NewLandPayActivity.class);
        } else if (posType.equals("L04")) {
            intent.setClass(getActivity(), BBPOSBlueToothActivity.class);

        } else if (posType.equals("L08")) {
            intent.setClass(getActivity(), QPOSBluetoothActivity.class);
            tratyp = "L08";

        } else if (posType.equals("X08")) {
            intent.setClass(getActivity(), QPOSBluetoothActivity.class);
            tratyp = "X08";
        } else if ("08".equals(posType)) {
            intent.setClass(getActivity(), POS08Activity.class);
            tratyp = "X08";
        } else if ("X0A".equals(posType)) {
            intent.setClass(getActivity(), PosX0A.class);
            tratyp = "X0A";
        } else if (posType.equals("07")) {
            intent.setClass(getActivity(), Pos07Activity.class);
            tratyp = "07";

        } else if (posType.equals("05")) {
            intent.setClass(getActivity(), Pos05Activity.class);

        } else if ("X05".equals(posType)) {
            intent.setClass(getActivity(), PosX05Activity.class);
        } else if ("X04".equals(posType)) {
            intent.setClass(getActivity(), BBPOSBlueActivity.class);
        } else {

            Toast.makeText(getActivity(), "暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every reader screen gets the same balance-query order, with amount and total fixed at
        // "0.1", plus the tratyp and BRUSH_INTENT extras.
        OrderBean orderBean = new OrderBean();
        orderBean.setOrderType("账户余额查询");
        orderBean.setAmount("0.1");
        orderBean.setAmountSum("0.1");
        intent.putExtra("orderInfo", orderBean);
        intent.putExtra("tratyp", tratyp);
        intent.putExtra("BRUSH_INTENT", "余额查询");
        startActivity(intent);


    }


    /**
     * Timeout dialog shown by every task on RSPCOD 099990. Pressing OK clears SessionManager,
     * blanks the application's phone number so later checks treat the user as logged out, and
     * swaps in the login fragment.
     */
    public void checkLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示信息");
        builder.setMessage("操作超时，请重新登录");
        builder.setIcon(R.drawable.msp_failed);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SessionManager.getInstance().clear();
                ((AppContext) getActivity().getApplicationContext()).setUserMp("");
                ((MenuActivity) getActivity()).replaceLoginFragment();
            }
        });
        AlertDialog dialog = builder.create();
        // Not cancelable, so Back cannot close it; the user must press OK, which is the only path
        // that clears the session.
        dialog.setCancelable(false);
        dialog.show();

    }


    @Override
    public void onPause() {
        // Only the banner request is cancelled here. After cancel, AsyncTask calls onCancelled
        // instead of onPostExecute, so a cancelled load never builds the gallery; the next
        // onCreateView starts a new one.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the marquee with the sender field of the first stored message, falling back to "通知公告"
     * when there are no messages or the sender is null or empty. The DAO is closed before the list
     * is read, so the list must already hold its data. A run of leading spaces is added before the
     * text, and tapping the marquee opens the message list.
     */
    private void loadNotice() {

        String text;
        MessageDao messageDao = new MessageDao(AppContext.instance);
        ArrayList<MessageBean> list = messageDao.getAllMessages();
        messageDao.close();
        TextViewMarquee textViewMarquee = (TextViewMarquee) layoutView.findViewById(R.id.vnotice);
        text = list.size() > 0 ? list.get(0).getSender() : "";
        if (text == null || text.length() == 0) {
            text = "通知公告";
        }
        text = "            " + text;
        textViewMarquee.setText(text);
        textViewMarquee.requestFocus();//获取焦点,跑马灯必须获取焦点
        textViewMarquee.resumeScroll();//开始滚动
        textViewMarquee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), AboutMessageActivity.class));
            }
        });


    }


    /**
     * 商户查询指定用户的微信支付状态
     */
    private class WeixinCheckTask extends AsyncTask<String, Void, Map<String, Object>> {
        /**
         * Created when the task is constructed, so the task must be built while the fragment is
         * attached.
         */
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        /**
         * Set through setUserMp before execute; request sends this field and ignores the execute
         * arguments.
         */
        private String userMp = null;

        @Override
        protected Map<String, Object> doInBackground(String... is) {
            return request(is);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        public void setUserMp(String userMp) {
            this.userMp = userMp;
        }

        /**
         * Sends the same 800003 status request as AccountStatusTask, but reads different fields
         * from the reply.
         */
        protected Map<String, Object> request(String... is) {
            Map<String, Object> postForm = new HashMap<String, Object>();
            postForm.put("USRMP", userMp);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800003"), postForm);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
        }

        /**
         * Checks run in this order: user verification must be "2"; then, only when REQ_MER_STATUS
         * is "1", merchant status must also be "2"; then WEIXIN_STATUS "1" opens the amount
         * screen. For example, a reply of USR_STATUS "2", REQ_MER_STATUS "1" and MER_STATUS "1"
         * stops at the merchant-verification toast. A null reply only dismisses the dialog.
         */
        protected void handleResult(Map<String, Object> result) {
            super.onPostExecute(result);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            if (result != null) {

                if (!"2".equals(result.get("USR_STATUS"))) {//用户验证状态  0 未认证 2 已认证  1 审核中
                    Toast.makeText(getActivity(), "请先进行用户的实名认证", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), AuthenticationActivity.class));
                    return;
                }
                if ("1".equals(result.get("REQ_MER_STATUS"))//需要商户认证
                        && !"2".equals(result.get("MER_STATUS"))) {//商户尚未认证通过
                    Toast.makeText(getActivity(), "请先进行商户认证", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), AuthenticationActivity.class));
                    return;
                }

                if ("1".equals(result.get("WEIXIN_STATUS"))){
                    startActivity(new Intent(getActivity(), WeixinAmountActivity.class));
                }else{
                    Toast.makeText(getActivity(), "请联系客服并开通微信支付", Toast.LENGTH_SHORT).show();
                }


            }
        }

    }

    /**
     * Loads the banner list with an empty form and, on success, builds the pager through
     * initGallery.
     */
    class BannerLoadTask extends AsyncTask<String, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        protected Map<String, Object> request(String... strings) {
            Map<String, Object> postForm = new HashMap<String, Object>();


            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "900155"), postForm);

        }

        /**
         * IMGIFN may come back as a list of items or as a single item map; both shapes are copied
         * into imglist under the same three keys. A list of three items gives three pages. Any
         * other type leaves imglist empty, and initGallery still runs with it.
         */
        protected void handleResult(Map<String, Object> map) {
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {

                    Object object = map.get("IMGIFN");
                    if (object instanceof List) {
                        List<Map> list = (List<Map>) object;
                        for (int i = 0; i < list.size(); i++) {
                            Map obj = list.get(i);
                            Map<String, String> map1 = new HashMap<String, String>();
                            map1.put("PIC", StringUtil.valueOf(obj.get("APPIMG_PATH")));
                            map1.put("PATH", StringUtil.valueOf(obj.get("APPIMG_URL")));
                            map1.put("APPIMG_CLICK", StringUtil.valueOf(obj.get("APPIMG_CLICK")));
                            imglist.add(map1);
                        }
                    } else if (object instanceof Map) {
                        Map obj = (Map) object;
                        Map<String, String> map1 = new HashMap<String, String>();
                        map1.put("PIC", StringUtil.valueOf(obj.get("APPIMG_PATH")));
                        map1.put("PATH", StringUtil.valueOf(obj.get("APPIMG_URL")));
                        map1.put("APPIMG_CLICK", StringUtil.valueOf(obj.get("APPIMG_CLICK")));
                        imglist.add(map1);

                    }
                    initGallery();

                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // Any other response code shows the server's RSPMSG text.
                    Toast.makeText(getActivity(), map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pages are views already built in pageViews. instantiateItem adds the page to the pager and
     * returns that same view as its key, which is why isViewFromObject can compare by identity.
     * saveState returns null and restoreState does nothing, so the adapter keeps no state of its
     * own.
     */
    class GuidePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(pageViews.get(arg1));
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(pageViews.get(arg1));
            return pageViews.get(arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

    }

    /**
     * Fetches the user's account status and ends at one destination screen, chosen by forward and
     * by the fields in the reply.
     */
    class AccountStatusTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected Map<String, Object> doInBackground(String... strings) {

            return request(strings);

        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> request(String... strings) {
            Map<String, Object> postForm = new HashMap<String, Object>();

            // Only the first argument is sent; any extra argument, such as the "" from
            // goAccountRecharge, is ignored.
            postForm.put("USRMP", strings[0]);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800003"), postForm);

        }

        protected void handleResult(Map<String, Object> map) {
            // Cancelled before the detach check, so the dialog does not stay on screen when the
            // fragment has left.
            progressDialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    // A missing USR_STATUS, or a missing or empty TERMTYPE, sends the user to
                    // verification before any status branch. This also means the toString call
                    // below never sees null.
                    if (map.get("USR_STATUS") == null || map.get("TERMTYPE") == null
                            || "".equals(map.get("TERMTYPE"))) {
                        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                        startActivity(intent);
                        Toast.makeText(getActivity(),
                                "请先进行实名认证、刷卡头绑定的操作",
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    String USR_STATUS = map.get("USR_STATUS").toString();
                    String bankFlag = StringUtil.valueOf(map.get("BANK_FLAG"));
                    if ("2".equals(USR_STATUS)) {

                        // Even a verified user is stopped when BANK_FLAG is "0": the bank-card
                        // screen opens with change=true, and no route is taken.
                        if ("0".equals(bankFlag)) {
                            Intent intent = new Intent(getActivity(), BankInfoSearchActivity.class);
                            intent.putExtra("change", true);
                            startActivity(intent);
                            Toast.makeText(getActivity(), "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ((AppContext) getActivity().getApplicationContext()).setMerchantId(StringUtil.valueOf(map.get("USERNAME")));
                        ((AppContext) getActivity().getApplicationContext()).setChannelCode(StringUtil.valueOf(map.get("USERNO")));


                        // Each route clears forward before it starts its screen, so a later tap
                        // that sets no route reaches the default recharge screen. For example,
                        // "image_6" becomes "" and CreditAccountRechargeActivity opens.
                        if ("image_6".equals(forward)) {
                            forward = "";
                            Intent intent1 = new Intent(getActivity(), CreditAccountRechargeActivity.class);
                            startActivity(intent1);
                            return;
                        }
                        if ("image_8".equals(forward)) {
                            forward = "";
                            Intent intent1 = new Intent(getActivity(), ChooseActivity.class);
                            startActivity(intent1);
                            return;
                        }
                        if ("query".equals(forward)) {
                            forward = "";
                            query(map);
                            return;
                        }

                        // Default route: the recharge screen receives the reader type and reader
                        // name from the reply.
                        Intent intent = new Intent(getActivity(), AccountRechargeActivity.class);

                        intent.putExtra("POSTYPE", StringUtil.valueOf(map.get("TERMTYPE")));
                        intent.putExtra("POSNAME", StringUtil.valueOf(map.get("TERMNAME")));
                        startActivity(intent);
                    } else if ("0".equals(USR_STATUS)) {
                        Toast.makeText(getActivity(), "用户未认证", Toast.LENGTH_SHORT).show();
                        return;
                    } else if ("1".equals(USR_STATUS)) {
                        Toast.makeText(getActivity(), "用户认证审核中", Toast.LENGTH_SHORT).show();
                    } else if ("3".equals(USR_STATUS)) {
                        Toast.makeText(getActivity(), "用户认证未通过", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "用户认证状态异常", Toast.LENGTH_SHORT).show();
                    }

                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }

    }

    /**
     * Balance query with its own reader mapping. It accepts only "03", "L01", "06" and "L04", so a
     * type such as "L08", which query(map) accepts, gets the unsupported-reader toast here.
     */
    class BalanceQueryTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected Map<String, Object> doInBackground(String... strings) {

            return request(strings);

        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("请稍后...");
            super.onPreExecute();
        }

        protected Map<String, Object> request(String... strings) {
            Map<String, Object> postForm = new HashMap<String, Object>();

            postForm.put("USRMP", strings[0]);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800003"), postForm);

        }

        protected void handleResult(Map<String, Object> map) {
            progressDialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    // Only a null TERMTYPE sends the user to binding; an empty string goes on to
                    // the type checks and ends at the unsupported-reader toast.
                    if (map.get("TERMTYPE") == null) {
                        Toast.makeText(getActivity(),
                                "请先进行刷卡头绑定的操作", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                        startActivity(intent);
                        return;
                    }
                    String tratyp = "00";
                    Intent intent = new Intent();
                    String tempPosType = StringUtil.valueOf(map.get("TERMTYPE"));
                    if (tempPosType.equals("03")) {
                        intent.setClass(getActivity(), PayByBBPOSActivity.class);
                    } else if (tempPosType.equals("L01")) {
                        intent.setClass(getActivity(), BluetoothActivity.class);
                        tratyp = "L01";
                    } else if (tempPosType.equals("06")) {
                        intent.setClass(getActivity(), NewLandPayActivity.class);
                    } else if (tempPosType.equals("L04")) {
                        intent.setClass(getActivity(), BBPOSBlueToothActivity.class);

                    } else {
                        Toast.makeText(getActivity(), "暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    OrderBean orderBean = new OrderBean();
                    orderBean.setOrderType("账户余额查询");
                    orderBean.setAmount("0.1");
                    orderBean.setAmountSum("0.1");
                    intent.putExtra("orderInfo", orderBean);
                    intent.putExtra("tratyp", tratyp);
                    intent.putExtra("BRUSH_INTENT", "余额查询");
                    startActivity(intent);
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }

    }

    /**
     * Fetches the user's quota with server code 412224.
     */
    class TenantMoneyTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected Map<String, Object> doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> request(String... strings) {
            Map<String, Object> postForm = new HashMap<String, Object>();

            postForm.put("USRMP", strings[0]);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "412224"), postForm);

        }

        protected void handleResult(Map<String, Object> map) {
            progressDialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), TenantConfiguMoney.class);
                    // QUOTA_BAL from the reply is passed to TenantConfiguMoney as the "total"
                    // extra.
                    intent.putExtra("total", StringUtil.valueOf(map.get("QUOTA_BAL")));
                    startActivity(intent);
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }

    }

    /**
     * Asks the server whether a button may be used, sending the phone number and the button code.
     * On success, it routes by forward.
     */
    class ButtonActionTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog progressDialog;

        @Override
        protected Map<String, Object> doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            handleResult(map);
        }

        @Override
        protected void onPreExecute() {
            // Built in onPreExecute rather than at construction, so it is tied to the activity
            // present when execute is called. A touch outside does not dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("请稍后");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> request(String... strings) {
            Map<String, Object> postForm = new HashMap<String, Object>();

            postForm.put("USRMP", strings[0]);
            // strings[1] is the button code, such as "OP00009" or "OP00020"; every caller must
            // pass both arguments, or request throws ArrayIndexOutOfBoundsException.
            postForm.put("BUTNAME", strings[1]);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(getActivity(), "800090"), postForm);

        }

        protected void handleResult(Map<String, Object> map) {
            progressDialog.cancel();
            if (getActivity() == null) {
                return;
            }

            if (map != null) {

                if ("000000".equals(map.get("RSPCOD"))) {

                    // "licai" is accepted and does nothing. "image_6", "image_8" and "query" chain
                    // into AccountStatusTask, which clears forward. "saoyisao" and "fukuanma" open
                    // their screens directly and leave forward set until the next tap resets it.
                    // Any other value, including "", opens AboutActive.
                    if ("licai".equals(forward)) {

                    } else if ("image_6".equals(forward)) {
                        gotoCreditAccountRecharge();
                    } else if ("image_8".equals(forward)) {
                        gotoAccountTransfer();
                    } else if ("query".equals(forward)) {
                        goAccountRecharge();
                    } else if ("saoyisao".equals(forward)) {
                        Intent openCameraIntent = new Intent(getActivity(), MipcaActivityCapture.class);
                        startActivity(openCameraIntent);
                    } else if ("fukuanma".equals(forward)) {
                        Intent fukuanmaIntent = new Intent(getActivity(), FuKuanMaActivity.class);
                        startActivity(fukuanmaIntent);
                    } else {
                        startActivity(new Intent(getActivity(), AboutActive.class));
                    }

                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }

    }
}
