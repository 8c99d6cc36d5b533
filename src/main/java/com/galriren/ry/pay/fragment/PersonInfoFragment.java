/*
 * Side-menu fragment that shows the merchant id and login number and routes seven entries. It
 * inflates its layout once and reattaches the same view on later onCreateView calls; init then
 * rebinds the listeners and refreshes the labels from AppContext. Without a login number, a tap
 * sends the user to the gesture lock screen or the login screen, chosen from two SharedPreferences
 * files. With one, it opens the page for the tapped entry. Switching account clears AppContext's
 * session fields and PreferenceCache before returning to login.
 */
package com.galriren.ry.pay.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.LoginActivity;
import com.galriren.ry.pay.MenuActivity;
import com.galriren.ry.pay.PwdManageActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.UserInfoActivity;
import com.galriren.ry.pay.activitys.AboutActivity;
import com.galriren.ry.pay.activitys.MyBankCards;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.widget.XCSlideMenu;

public class PersonInfoFragment extends BaseFragment implements View.OnClickListener {

    private int count = 0;
    private MessageDao sqlUtils;
    private XCSlideMenu xcSlideMenu;
    private View mContentView;
    private TextView tvLeftName,tvLeftMp;
    private String apkUrl;
    /**
     * Only the index is stored; there is no other state to pass in.
     */
    public static BaseFragment newInstance(int index){
        BaseFragment fragment = new PersonInfoFragment();
        fragment.setIndex(index);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated only on the first call and then cached for later ones.
        if(mContentView == null){
            mContentView = inflater.inflate(R.layout.left_menu, container,false);
        }
        else{
            // A view can have only one parent. Detaching it from the old container prevents an
            // IllegalStateException when the fragment returns it again.
            ViewGroup parent = (ViewGroup)mContentView.getParent();
            if(parent != null){
                parent.removeView(mContentView);
            }
        }
        // Runs on every call, so the labels always show the current AppContext values.
        init();
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        String mp = AppContext.instance.getUserMp();
        int outer = v.getId();
        if(mp==null||"".equals(mp)){//未登录，首先查看是否有手势密码
            // The gesture password lives in a preferences file named after LocusPassWordView's
            // class name; the last username lives in "config".
            SharedPreferences settings_gesture = context.getSharedPreferences(LocusPassWordView.class.getName(), Context.MODE_PRIVATE);
            SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);

            String userName = config.getString("username","");
            String pswd = settings_gesture.getString("password","");
            // The lock screen is used only when the stored gesture string starts with the saved
            // username. For example, username "u1" with "u1abc" opens LockActivity, while "u2abc"
            // opens login. An empty username matches any non-empty password, since every string
            // starts with "".
            if("".equals(pswd)||!pswd.startsWith(userName)){//该用户没有手势密码，去登录页
                startActivity(new Intent(context, LoginActivity.class));
            }else{
                startActivity(new Intent(context, LockActivity.class));
            }
            // The toast follows either screen, whichever one was started.
            Toast.makeText(context,"请先登录",Toast.LENGTH_SHORT).show();
        }else{
            // The entries are reached only with a login number, so each target page can assume a
            // session exists.
            if(outer == R.id.tv1){
                //交易明细
                startActivity(new Intent(context,RecordDetailChoose.class));
            }else if(outer == R.id.tv2){
                //实名认证
                startActivity(new Intent(context,AuthenticationActivity.class));
            }else if(outer == R.id.tv3){
                //个人信息
                startActivity(new Intent(context,UserInfoActivity.class));
            }else if(outer == R.id.tv4){
                //我的银行卡
                startActivity(new Intent(context,MyBankCards.class));
            }else if(outer == R.id.tv5){
                //密码管理
                startActivity(new Intent(context, PwdManageActivity.class));
            }else if(outer == R.id.tv6){
                //关于我们
                startActivity(new Intent(context, AboutActivity.class));
            }else if(outer == R.id.tv7){
                //切换帐号
                switchingAccount();
            }
        }
    }

    private void init(){
        xcSlideMenu = (XCSlideMenu)mContentView.findViewById(R.id.slideMenu);

        tvLeftName = (TextView)mContentView.findViewById(R.id.left_name);
        tvLeftMp = (TextView)mContentView.findViewById(R.id.left_mp);
        mContentView.findViewById(R.id.tv1).setOnClickListener(this);
        mContentView.findViewById(R.id.tv2).setOnClickListener(this);
        mContentView.findViewById(R.id.tv3).setOnClickListener(this);
        mContentView.findViewById(R.id.tv4).setOnClickListener(this);
        mContentView.findViewById(R.id.tv5).setOnClickListener(this);
        mContentView.findViewById(R.id.tv6).setOnClickListener(this);
        mContentView.findViewById(R.id.tv7).setOnClickListener(this);

        // Read when init runs, so a change after that shows only when the view is created again.
        String usp = ((AppContext)mContentView.getContext().getApplicationContext()).getUserMp();
        String merchantId = ((AppContext)mContentView.getContext().getApplicationContext()).getMerchantId();

        tvLeftName.setText(merchantId);
        tvLeftMp.setText(usp);
    }

    /**
     * 切换帐号
     */
    private void switchingAccount() {
        AppContext.instance.getUserMp();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("您确定要切换账号吗？");
        // Nulls every AppContext session field and clears PreferenceCache before navigating, so
        // the login screens see no old session.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ((AppContext)getActivity().getApplicationContext()).setMerchantId(null);
                ((AppContext)getActivity().getApplicationContext()).setTerminalId(null);
                ((AppContext)getActivity().getApplicationContext()).setUserMp(null);
                ((AppContext)getActivity().getApplicationContext()).setCallbackUrl(null);
                PreferenceCache.clearAll(getActivity());
                ((MenuActivity)getActivity()).replaceLoginFragment();
                // After MenuActivity swaps in its login fragment, a separate LoginActivity is also
                // opened on top.
                startActivity(new Intent(getActivity(), LoginActivity.class));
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
}
