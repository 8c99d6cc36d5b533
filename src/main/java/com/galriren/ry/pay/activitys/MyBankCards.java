/*
 * Lists the user's bound bank cards and sends taps to an edit or search screen, with an add button
 * when the server allows it. Each onResume starts two requests with the same token.
 * LoadUserInfoTask stores the user's name and whether the card may be changed. LoadBankCardsTask
 * shows a progress dialog, fetches the cards, converts them into BankInfoBean objects and rebuilds
 * the list. The raw maps in cardList feed BankListAdapter, while the parallel bankCards list
 * supplies the bean sent to the edit screen, so both must stay in the same order.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BankListAdapter;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改银行卡首页
 */
public class MyBankCards extends BaseActivity{

    private static String TAG = "MYBANKCARDS";
    private String token;

    /**
     * Card rows as returned in GRP, used directly as the adapter's data.
     */
    private List<Map<String,Object>> cardList;
    /**已绑定的银行卡*/
    private List<BankInfoBean> bankCards;
    private BankListAdapter bankCardAdapter;
    private Button addButton;
    /**用户姓名*/
    private String realName;
    /**添加银行卡标识*/
    private String addFlag;
    /**银行卡是否可修改*/
    private boolean change = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_bank_cards);

        addButton = (Button)findViewById(R.id.add_bank);
        token = ((AppContext)getApplication()).getUserMp();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reloading here rather than in onCreate refreshes the name, flag and cards each time the user
     * comes back from the add or edit screens.
     */
    @Override
    protected void onResume() {
        loadData();
        super.onResume();
    }

    private void loadData(){
        new LoadUserInfoTask().execute(token);
        new LoadBankCardsTask().execute(token);
    }

    /**
     * Runs after every successful card response and creates a new adapter and new listeners each
     * time.
     */
    private void showCards(){
        // ADDFLG "1" hides the add button, and no branch shows it again, so once hidden it stays
        // hidden for the life of the activity.
        if("1".equals(addFlag)){
            addButton.setVisibility(View.GONE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyBankCards.this, AddBankCardActivity.class);
                intent.putExtra("parentName", "Authentication");
                intent.putExtra("message","uploadAll");
                startActivity(intent);
            }
        });

        ListView bankCardListView = (ListView) findViewById(R.id.my_banks_lv);
        bankCardAdapter = new BankListAdapter(cardList, this);
        bankCardAdapter.notifyDataSetChanged();
        bankCardListView.setAdapter(bankCardAdapter);

        bankCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the first row opens BankInfoSearchActivity with the name and change flag
                // stored by LoadUserInfoTask; any other row opens BankEditActivity with the bean
                // at the same index.
                if (position == 0) {
                    Intent intent1 = new Intent(MyBankCards.this, BankInfoSearchActivity.class);
                    intent1.putExtra("REALNAME", realName);//姓名
                    intent1.putExtra("change", change);//状态
                    startActivity(intent1);
                } else {
                    Intent intent1 = new Intent(MyBankCards.this, BankEditActivity.class);
                    // The bean goes through the Serializable putExtra overload, so the whole card
                    // record travels to the edit screen in one extra.
                    intent1.putExtra("bankInfo", (Serializable) bankCards.get(position));//传递整个实体对象
                    startActivity(intent1);
                }
            }
        });
    }

    /**
     * Copies each card map into a BankInfoBean, one bean per map in the same order, replacing any
     * previous list; every field goes through StringUtil.asString.
     */
    private void parseBankCards(List<Map<String, Object>> cards){

        bankCards = new ArrayList<BankInfoBean>();
        for(int i=0; i<cards.size(); i++){
            BankInfoBean bean = new BankInfoBean();
            Map<String, Object> map = cards.get(i);
            bean.setId(StringUtil.asString(map.get("BAKOPENNUM")));//主键
            bean.setCityId(StringUtil.asString(map.get("CITYID")));//城市编码
            bean.setBankCode(StringUtil.asString(map.get("BANKCODE")));//银行编码
            bean.setHolderName(StringUtil.asString(map.get("ACCOUNT_NAME")));//开户姓名
            bean.setProvinceId(StringUtil.asString(map.get("PROVINCEID")));//省份编码
            bean.setBranchName(StringUtil.asString(map.get("BRANCHNAME")));//开户支行名
            bean.setBankNum(StringUtil.asString(map.get("BANKCARDNO")));//银行卡卡号
            bean.setFlag(StringUtil.asString(map.get("CARD_STATUS")));//状态
            bean.setProvince(StringUtil.asString(map.get("PROVINCE")));//省份
            bean.setBankName(StringUtil.asString(map.get("BANKNAME")));//银行名称
            bean.setCity(StringUtil.asString(map.get("CITY")));//城市
            bankCards.add(bean);
        }
    }

    /**
     * 获取用户信息
     */
    class LoadUserInfoTask extends AsyncTask<String, Void, Map<String, Object>>{

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestUserInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleUserInfo(result);
        }

        protected Map<String, Object> requestUserInfo(String... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(MyBankCards.this, "800003"), map);
            return responseMap;
        }

        protected void handleUserInfo(Map<String, Object> result){
            // With no response, the previous name and change flag are kept.
            if(result == null){
                return;
            }
            realName = StringUtil.asString(result.get("USERNAME"));

            String customerStatus = "";
            // Without USR_STATUS the status stays empty and matches none of the branches, and any
            // value outside "0" to "3" likewise leaves change at its previous value, which starts
            // as false.
            if(result.containsKey("USR_STATUS")){
                customerStatus=result.get("USR_STATUS").toString();
            }
            // only status "2" allows the bank card to be changed
            if("0".equals(customerStatus)){
                change = false;
            }else if("1".equals(customerStatus)){
                change = false;
            }else if("2".equals(customerStatus)){
                change = true;
            }else if("3".equals(customerStatus)){
                change = false;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 获取绑定的银行卡
     */
    class LoadBankCardsTask extends AsyncTask<String, Void, Map<String, Object>> {
        ProgressDialog progressDialog;
        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestBankCards(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleBankCards(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before the request starts and stays up until
            // handleBankCards cancels it.
            progressDialog = new ProgressDialog(MyBankCards.this);
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> requestBankCards(String... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            Map<String, Object> responseMap = NetCommunicate.fetchDocumentMap(
                    RequestBuilder.buildRequest(MyBankCards.this, "800025"), map);
            return responseMap;
        }

        protected void handleBankCards(Map<String, Object> result){
            // Cancelling first closes the dialog on every outcome, including a null result.
            progressDialog.cancel();
            if(result != null){
                if("000000".equals(result.get("RSPCOD"))){
                    addFlag = StringUtil.asString(result.get("ADDFLG"));//只能绑定一张银行卡
                    // Starting from an empty list means a GRP that is neither a map nor a list
                    // yields no cards rather than the previous ones.
                    cardList = new ArrayList<>();
                    Object obj = result.get("GRP");
                    // A single map is wrapped in the list, while a list is used as given.
                    if(obj instanceof Map){
                        Map<String, Object> map = (Map<String, Object>) obj;
                        cardList.add(map);
                    }else if( obj instanceof List){
                        cardList = (List<Map<String, Object>>) obj;
                    }
                    // Beans are rebuilt from the same cardList before showCards, so adapter
                    // positions and bankCards indexes line up.
                    parseBankCards(cardList);
                    showCards();
                }else if("099990".equals(result.get("RSPCOD"))){
                    showSessionExpiredDialog();
                }else{
                    Toast.makeText(MyBankCards.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(MyBankCards.this, "网络信号差", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
