/*
 * Shows the user's identity, card-reader and merchant verification states, and sends each button
 * to the next screen those states allow. Each onResume starts AccountInfoTask, which posts the
 * phone value and app version to the server off the UI thread. On a success reply,
 * handleAccountInfo copies the reply into the status strings and the static authInfo map, then
 * updateStatusViews binds the listeners and texts. onClick routes on those same fields, and for
 * one registration state it runs BankCardTask to open the bank info screen prefilled for a card
 * change. Both tasks share the static progress dialog through showProgress and hideProgress.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.activitys.RealnameAuthorizeActivity;
import com.galriren.ry.pay.activitys.vendor.VendorAuthorizeActivity;
import com.galriren.ry.pay.activitys.vendor.VendorPictureActivity;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Holds the whole last success reply of the account query; it is static, so it outlives this
     * activity instance, and it stays null until a success reply arrives, which is why every
     * reader checks it for null first.
     */
    private static Map<String, Object> authInfo = null;

    /**
     * Shared by both tasks: each onPreExecute puts a new dialog here before showProgress, and
     * hideProgress cancels it and sets the field back to null.
     */
    private static ProgressDialog progressDialog;
    private TextView messageView;
    private Button realNameButton;
    private Button boundPosButton;
    private Button vendorButton;
    /**
     * Set from USR_STATUS ("0" to "3" are handled), or "-1" when the reply lacks that field.
     */
    private String userStatus;
    /**
     * "-1" when TER_ACTION is absent, otherwise "1" whatever value the server sent.
     */
    private String posStatus;
    /**
     * CUST_REG_STATUS from the reply or "-1" when absent; onClick routes on "-1" and "01" to "04".
     */
    private String custRegStatus;
    private String certFailCause;
    private String bankId;//银行id
    private String provinceId; //省份id
    private String cityId;
    private String provinceName;//省份
    private String cityName;   //城市
    private String bankName;//银行名称
    private String bankBranch; //支行名称
    /**
     * These card fields are written only by handleBankCardResult from the first card of the reply
     * and are read only to build the change-bank intent.
     */
    private String bankNum;
    private String reservedPhone;
    private final String readerTypes[] = {
            "艾创蓝牙刷卡器",
            "BBPOS音频刷卡器",
            "新大陆音频刷卡器",
            "艾创音频刷卡器",
            "联迪音频刷卡器",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the title lookup finds no view.
        setContentView(R.layout.authentication);
        ((TextView)findViewById(R.id.title)).setText("信息认证");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from any screen opened here reloads all statuses;
        // the version code is sent as a decimal string because the task takes only String
        // parameters.
        String userMp = ((AppContext)getApplicationContext()).getUP();
        int currentVersion = this.getVersionCode();
        new AccountInfoTask().execute(userMp,currentVersion+"");
    }

    /**
     * Called only after a success reply, and the click listeners are bound here rather than in
     * onCreate, so the buttons do nothing until the first reply has arrived.
     */
    private void updateStatusViews(){
        realNameButton = (Button) this.findViewById(R.id.btn_real_name_authentication);
        boundPosButton = (Button) this.findViewById(R.id.btn_bound_pos);
        vendorButton = (Button) this.findViewById(R.id.btn_vendor_authorize);

        TextView realNameMsgView = (TextView) this.findViewById(R.id.authentication_name);
        messageView = (TextView) this.findViewById(R.id.authentication_message);

        realNameButton.setOnClickListener(this);
        boundPosButton.setOnClickListener(this);
        vendorButton.setOnClickListener(this);

        String cause = "";
        // The failure cause is appended only when it has non-blank text, e.g. userStatus "3" with
        // cause "X" shows the not-passed text followed by ",失败原因：X"; the passed state "2" never
        // shows it.
        if(certFailCause != null && certFailCause.trim().length() > 0)
            cause = ",失败原因："+certFailCause;
        if("0".equals(userStatus)){
            realNameMsgView.setText("用户身份资料未认证"+cause);
        } else if("1".equals(userStatus)){
            realNameMsgView.setText("用户资料审核处理中"+cause);
        } else if("2".equals(userStatus)){
            realNameMsgView.setText("用户身份资料审核已通过");
        } else if("3".equals(userStatus)){
            realNameMsgView.setText("用户身份资料审核未通过"+cause);
        } else {
            realNameMsgView.setText("");
        }

        TextView posMsgView = (TextView) this.findViewById(R.id.tv_bound_pos);
        // handleAccountInfo only ever sets "-1" or "1", so one of these two texts is always
        // applied after a success reply.
        if("-1".equals(posStatus)){
            posMsgView.setText("刷卡器未绑定");
        }else if("1".equals(posStatus)){
            posMsgView.setText("刷卡器已绑定");
        }

        TextView vendorMsgView = (TextView) this.findViewById(R.id.btn_vendor_authorize_msg);
        // A missing map, a missing MER_STATUS, "0" and any unknown value all show the same
        // not-verified merchant text.
        if(authInfo == null || !authInfo.containsKey("MER_STATUS")){
            vendorMsgView.setText("商户资料未认证");
        } else {
            String status = authInfo.get("MER_STATUS").toString();
            if("2".equals(status)){
                vendorMsgView.setText("商户资料审核已通过");
            } else if("0".equals(status)){
                vendorMsgView.setText("商户资料未认证");
            } else if("1".equals(status)){
                vendorMsgView.setText("商户资料审核处理中");
            } else if("3".equals(status)){
                vendorMsgView.setText("商户资料审核未通过");
            } else {
                vendorMsgView.setText("商户资料未认证");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // For the identity button FOUR_FACTOR_STATUS "0" wins over userStatus; otherwise states
        // "1" and "2" are locked, and "0" or "3" route on custRegStatus, e.g. userStatus "3" with
        // custRegStatus "03" starts BankCardTask instead of opening a screen directly. Other
        // custRegStatus values do nothing.
        int id = v.getId();
        if(R.id.btn_real_name_authentication == id){
            String status = null;
            if(authInfo != null && authInfo.containsKey("FOUR_FACTOR_STATUS")){
                status = authInfo.get("FOUR_FACTOR_STATUS").toString();
            }
            if("0".equals(status)){
                openRealnameAuthorize();
            } else if("1".equals(userStatus) || "2".equals(userStatus)){
                Toast.makeText(this,"该状态不支持修改",Toast.LENGTH_SHORT).show();
            } else if("0".equals(userStatus) || "3".equals(userStatus)){
                // "-1" means the reply had no CUST_REG_STATUS, so the bank info screen opens in
                // uploadAll mode.
                if("-1".equals(custRegStatus)){
                    Intent itent = new Intent(AuthenticationActivity.this,BankInforActivity.class);
                    itent.putExtra("parentName","Authentication");
                    itent.putExtra("message", "uploadAll");
                    startActivity(itent);
                } else if("01".equals(custRegStatus)){
                    Intent intent = new Intent(getBaseContext(), RealNameAuthenticationActivity.class);
                    intent.putExtra("message", "uploadPic");
                    startActivity(intent);
                } else if("02".equals(custRegStatus)){
                    Intent intent = new Intent(getBaseContext(), RealNameAuthenticationActivity.class);
                    intent.putExtra("message", "uploadPic");
                    startActivity(intent);
                } else if("03".equals(custRegStatus)){
                    // The screen is opened later by handleBankCardResult, once the card query
                    // returns.
                    String userMp = ((AppContext)getApplicationContext()).getUP();
                    new BankCardTask().execute(userMp);
                } else if("04".equals(custRegStatus)){
                    Intent intent = new Intent(this,ChangeUserInfoActivity.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this,"该状态不支持修改",Toast.LENGTH_SHORT).show();
            }
        } else if(R.id.btn_bound_pos == id){
            if("-1".equals(posStatus))
                openPosBinding();
            else {
                Toast.makeText(this,"刷卡器已经绑定",Toast.LENGTH_SHORT).show();
            }
        } else if(v == vendorButton){
            openVendorAuthorize();
        }
    }

    private void showProgress(String message){
        // Does nothing while the activity is finishing, so no dialog is attached to a closing
        // window; an existing dialog is reused with the new message.
        if(!isFinishing()) {
            if (progressDialog == null) {
                //加载数据
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }
    private void hideProgress(){
        // The field is nulled after cancel so the next showProgress builds a fresh dialog; while
        // finishing the dialog is left as is.
        if(!isFinishing() && progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //连接POS机
    private void openPosBinding(){
        Intent intent = new Intent(this,MobilePosType.class);
        startActivity(intent);
    }

    private void openRealnameAuthorize(){
        // Both USERNAME and USERNO must be in the reply; they are passed on as the name and
        // identity extras.
        if(authInfo != null && authInfo.containsKey("USERNAME") && authInfo.containsKey("USERNO")){
            Intent intent = new Intent(this, RealnameAuthorizeActivity.class);
            intent.putExtra("KEY_USER_NAME", authInfo.get("USERNAME").toString());
            intent.putExtra("KEY_USER_IDENTITY", authInfo.get("USERNO").toString());
            startActivity(intent);
        } else {
            Toast.makeText(this,"用户名或身份证不正确,请返回重试",Toast.LENGTH_SHORT).show();
        }
    }
    //商户认证
    private void openVendorAuthorize(){
        // The merchant step requires identity status "2"; status "3" goes to openVendorStatus,
        // while "0", a missing or an unknown status opens the form.
        if(!"2".equals(userStatus)){
            Toast.makeText(this,"请先进行实名认证",Toast.LENGTH_SHORT).show();
        } else if(authInfo != null){
            String status = null;
            if(authInfo.get("MER_STATUS") != null)
                status = authInfo.get("MER_STATUS").toString();
            if("2".equals(status)|| "1".equals(status)){
                Toast.makeText(this,"该状态不支持修改",Toast.LENGTH_SHORT).show();
            } else if("3".equals(status)) {
                openVendorStatus();
            } else {
                Intent intent = new Intent(this, VendorAuthorizeActivity.class);
                startActivity(intent);
            }
        }
    }
    private void openVendorStatus(){
        if(authInfo != null && authInfo.containsKey("USERNAME") && authInfo.containsKey("USERNO")){
            // equals on the raw Object matches only a String "07" or "08": "07" opens the form
            // with the apply status extra, "08" opens the picture screen, anything else opens the
            // form without it.
            Object applyStatus = authInfo.get("MER_APPLY_STATUS");
            Intent intent = new Intent();
            Class<?> clazz;
            if("07".equals(applyStatus)){
                intent.putExtra("KEY_MER_APPLY_STATUS", applyStatus.toString());
                clazz = VendorAuthorizeActivity.class;
            } else if("08".equals(applyStatus)){
                clazz = VendorPictureActivity.class;
            } else {
                clazz = VendorAuthorizeActivity.class;
            }

            intent.setClass(this, clazz);
            intent.putExtra("KEY_USER_NAME", authInfo.get("USERNAME").toString());
            intent.putExtra("KEY_USER_IDENTITY", authInfo.get("USERNO").toString());

            startActivity(intent);
        } else {
            Toast.makeText(this,"用户名或身份证不正确,请返回重试",Toast.LENGTH_SHORT).show();
        }
    }

    //查询用户信息
    class AccountInfoTask extends AsyncTask<String, Void, Map<String,Object>>{

        @Override
        protected void onPreExecute() {
            // Replaces whatever dialog the static field held, so showProgress always shows one
            // built for this activity.
            progressDialog = new ProgressDialog(AuthenticationActivity.this);
            showProgress("加载中，请稍后...");
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            // Runs on a worker thread, as Android requires for network calls; the result goes to
            // onPostExecute on the main thread.
            return queryAccountInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> stringObjectMap) {
            handleAccountInfo(stringObjectMap);
        }

        protected Map<String, Object> queryAccountInfo(String... args){
            // args[0] is the phone value and args[1] the version string, in the order onResume
            // passes them.
            Map<String,Object> requestMap = new HashMap<String, Object>();
            requestMap.put("USRMP", args[0]);
            requestMap.put("VERSION", args[1]);

            // The fields named here are the ones later read by handleAccountInfo,
            // updateStatusViews and onClick.
            String[] hiddenFiles = new String[] { "USR_STATUS", "TER_ACTION","CUST_REG_STATUS","CERT_FAILCAUSE","USERNAME","USERNO", "FOUR_FACTOR_STATUS","MER_STATUS","MER_APPLY_STATUS"};
            String url = RequestBuilder.buildUrl(AuthenticationActivity.this, "800003");
            return NetCommunicate.fetchMap(url,requestMap,hiddenFiles);
        }

        protected void handleAccountInfo(Map<String, Object> map) {
            // A null map means the request failed: a network toast is shown and the activity
            // finishes. A success code stores the fields, e.g. a reply with USR_STATUS "2" and no
            // TER_ACTION gives userStatus "2" and posStatus "-1"; "099990" shows the session
            // expired dialog; other codes show RSPMSG.
            hideProgress();
            if (map != null){
                Object rspcod = map.get("RSPCOD");
                if("000000".equals(rspcod)){
                    certFailCause = StringUtil.asString(map.get("CERT_FAILCAUSE"));

                    if(map.get("CUST_REG_STATUS") == null){
                        custRegStatus = "-1";
                    }else{
                        custRegStatus = map.get("CUST_REG_STATUS").toString();
                    }
                    if(map.get("USR_STATUS") == null){
                        userStatus = "-1";
                    }else{
                        userStatus = map.get("USR_STATUS").toString();
                    }
                    if(map.get("TER_ACTION") == null){
                        posStatus = "-1";
                    }else{
                        posStatus = "1";
                    }
                    // authInfo must be set before updateStatusViews, which reads MER_STATUS from
                    // it.
                    authInfo = map;
                    updateStatusViews();
                } else if ("099990".equals(rspcod)){
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(AuthenticationActivity.this,map.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AuthenticationActivity.this,"网络异常，请确认网络连接",Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onPostExecute(map);
        }
    }

    class BankCardTask extends AsyncTask<String,Void,Map<String,Object>>{
        List cards = new ArrayList();
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(AuthenticationActivity.this);
            showProgress("请稍后...");
        }
        @Override
        protected Map<String,Object> doInBackground(String... params){
            return queryBankCard(params);
        }
        protected void onPostExecute(Map<String,Object> map){
            handleBankCardResult(map);
        }
        protected Map<String,Object> queryBankCard(String... params){
            Map<String,Object> requestMap = new HashMap<String, Object>();
            requestMap.put("USRMP",params[0]);
            String url = RequestBuilder.buildUrl(AuthenticationActivity.this, "800025");
            // Sends only the phone value; the reply is read through fetchDocumentMap rather than
            // fetchMap.
            return NetCommunicate.fetchDocumentMap(url, requestMap);
        }
        protected void handleBankCardResult(Map<String,Object> map){
            // GRP may be a list of cards or a single card map; either way the same fields are
            // copied and the bank info screen opens, with "uploadBankInfo", "changeBank" and
            // "authBank" marking the change-bank flow.
            hideProgress();
            if(map != null){
                if("000000".equals(map.get("RSPCOD"))){
                    cards.clear();
                    Object obj = map.get("GRP");
                    if(map.get("AUTHSTAT") != null){
                    }

                    //校验是grp列表还是单张银行卡
                    if(obj instanceof List){
                        ArrayList cardList = (ArrayList) obj;
                        Map<String ,Object>cardMap = new HashMap<String, Object>();
                        // The loop runs once, for i = 0, so only the first card of the list is
                        // used.
                        for(int i = 0; i < 1; i ++){
                            cardMap = (Map<String, Object>) cardList.get(i);
                            bankNum = cardMap.get("BANKCARDNO").toString();
                            bankName = StringUtil.asString(cardMap.get("BANKNAME"));
                            provinceName = StringUtil.asString(cardMap.get("PROVINCE"));
                            cityName = StringUtil.asString(cardMap.get("CITY"));
                            bankBranch = StringUtil.asString(cardMap.get("BRANCHNAME"));
                            reservedPhone =  StringUtil.asString(cardMap.get("RESERVED_PHONE"));
                            provinceId =  StringUtil.asString(cardMap.get("PROVINCEID"));
                            cityId =  StringUtil.asString(cardMap.get("CITYID"));
                            bankId  =   StringUtil.asString(cardMap.get("BANKCODE"));
                        }
                    }else{
                        // Any non-list GRP is cast to a single card map.
                        Map<String,Object>cardMap = (Map<String, Object>) obj;
                        bankNum = cardMap.get("BANKCARDNO").toString();
                        bankName = StringUtil.asString(cardMap.get("BANKNAME"));
                        provinceName = StringUtil.asString(cardMap.get("PROVINCE"));
                        cityName = StringUtil.asString(cardMap.get("CITY"));
                        bankBranch = StringUtil.asString(cardMap.get("BRANCHNAME"));
                        reservedPhone =  StringUtil.asString(cardMap.get("RESERVED_PHONE"));
                        provinceId =  StringUtil.asString(cardMap.get("PROVINCEID"));
                        cityId =  StringUtil.asString(cardMap.get("CITYID"));
                        bankId  =   StringUtil.asString(cardMap.get("BANKCODE"));
                    }
                    Intent intent = new Intent(AuthenticationActivity.this,BankInforActivity.class);
                    intent.putExtra("message","uploadBankInfo");
                    intent.putExtra("type","changeBank");
                    //为修改银行卡传值
                    intent.putExtra("bankName",bankName);
                    intent.putExtra("bankId",bankId);
                    intent.putExtra("provinceName",provinceName);
                    intent.putExtra("provinceId",provinceId);
                    intent.putExtra("cityName",cityName);
                    intent.putExtra("cityId",cityId);
                    intent.putExtra("bankBranch",bankBranch);
                    intent.putExtra("bankNum",bankNum);
                    intent.putExtra("RESERVED_PHONE",reservedPhone);
                    //标识在信息认证 修改银行卡
                    intent.putExtra("changeType","authBank");
                    startActivity(intent);
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    // Error replies keep the activity open, unlike a null reply, which finishes
                    // it.
                    Toast.makeText(AuthenticationActivity.this,map.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(AuthenticationActivity.this,"网络异常,请重新再试一次。",Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onPostExecute(map);
        }
    }
}
