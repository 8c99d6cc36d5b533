/*
 * Collects a user's bank card details (bank, province, city, branch, card number typed twice,
 * reserved phone) and passes them to the next step. On creation it fetches the bank list. The
 * province button fetches provinces, and picking one fetches that province's cities. Both fetches
 * go through the same RequestHandler queue and share one progress dialog. Ids picked in the
 * dialogs are kept in fields that validateInput checks when next step is pressed. With type
 * "changeBank" the form is prefilled from the intent and is then either uploaded by
 * UploadBankInfoTask (changeType "authBank") or handed to ChangeBankActivity; otherwise it goes to
 * RealNameAuthenticationActivity.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BankInforActivity extends BaseActivity implements
        View.OnClickListener {
    private Button bankNameButton, provinceButton, nextStepButton, cityButton;
    private EditText bankNumEdit, bankNumAgainEdit, branchEdit, phoneEdit;
    private ProgressDialog progressDialog;
    /**
     * Parallel arrays: entry i of each name array and entry i of its id or code array come from
     * the same element of one sorted list, so a dialog's which index selects both.
     */
    private String[] bankNames, bankCodes, provinceIds, provinceNames, cityIds,
            cityNames;
    private String type;
    /**
     * provinceId, cityId and bankId are set only by the picker dialogs or by the changeBank intent
     * extras, and they are what validateInput checks and the next screen receives.
     */
    private String userName, realName, provinceId,
            cityId, bankId, phone, branchName, bankCardNo, bankCardNoAgain,
            changeType;
    /**
     * Bank and region requests are queued here rather than run directly.
     */
    private RequestHandler requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_info);
        requestQueue = new RequestHandler(3);
        progressDialog = new ProgressDialog(this);
        // Concatenating with "" turns a missing extra into the string "null", so type is never
        // null and the later type.equals call cannot throw.
        type = "" + getIntent().getStringExtra("type");
        initViews();
        loadBankList();
    }

    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        nextStepButton = (Button) this
                .findViewById(R.id.btn_bank_info_write_next_step);
        bankNameButton = (Button) this
                .findViewById(R.id.btn_bank_info_write_bank_name);
        provinceButton = (Button) this
                .findViewById(R.id.btn_bank_info_write_bank_province);
        cityButton = (Button) this
                .findViewById(R.id.btn_bank_info_write_bank_city);
        branchEdit = (EditText) this
                .findViewById(R.id.et_bank_info_write_bank_branch);
        bankNumEdit = (EditText) this
                .findViewById(R.id.et_bank_info_write_bank_num);
        // Both card fields share this one watcher instance and so one adding flag; the watcher is
        // a field initializer, so it already exists when initViews runs.
        bankNumEdit.addTextChangedListener(spaceFormatWatcher);
        bankNumAgainEdit = (EditText) this
                .findViewById(R.id.et_bank_info_write_bank_num_again);
        bankNumAgainEdit.addTextChangedListener(spaceFormatWatcher);
        phoneEdit = (EditText) this.findViewById(R.id.et_bank_info_phone);

        if ("changeBank".equals(type)) {
            Intent intent = getIntent();
            changeType = intent.getStringExtra("changeType");
            // In the "authBank" path the screen is retitled and submits directly; only the other
            // path reads REALNAME, because only it forwards REALNAME to ChangeBankActivity.
            if (null != changeType && "authBank".equals(changeType)) {
                TextView tv_title = (TextView) this.findViewById(R.id.bi_tv_title);
                tv_title.setText("银行卡审核修改");
                nextStepButton.setText("提交审核");
            } else {
                realName = intent.getStringExtra("REALNAME");
            }
            bankNameButton.setText(intent.getStringExtra("bankName"));
            provinceButton.setText(intent.getStringExtra("provinceName"));
            cityButton.setText(intent.getStringExtra("cityName"));
            branchEdit.setText(intent.getStringExtra("bankBranch"));
            bankNumEdit.setText(intent.getStringExtra("bankNum"));
            bankNumAgainEdit.setText(intent.getStringExtra("bankNum"));
            phoneEdit.setText(intent.getStringExtra("RESERVED_PHONE"));
            // userName comes from AppContext here and is sent as USRMP by UploadBankInfoTask.
            userName = ((AppContext) getApplicationContext()).getUserMp();
            // Prefilled ids count as already picked, so validateInput passes without reopening the
            // dialogs.
            provinceId = intent.getStringExtra("provinceId");
            cityId = intent.getStringExtra("cityId");
            bankId = intent.getStringExtra("bankId");

        }

        bankNameButton.setOnClickListener(this);
        provinceButton.setOnClickListener(this);
        cityButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * TextView格式化显示银行卡号
     */
    TextWatcher spaceFormatWatcher = new TextWatcher() {

        // Set by beforeTextChanged and read by afterTextChanged within the same edit.
        boolean adding = false;// 是否正在输入，输入时每四位插入一个空格

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // A space is appended once four characters follow the last space. For example, typing
            // "1234" gives 4 - (-1) = 5, so the text becomes "1234 ". Appending re-enters the
            // watcher, but "1234 " gives 5 - 4 = 1, so no second space is added. Later, "1234
            // 5678" gives 9 - 4 = 5 and another space is appended.
            if ((str.length() - str.lastIndexOf(" ")) == 5 && adding) {
                s.append(" ");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // after > 0 means characters are being inserted. A deletion has after 0 and clears the
            // flag, so a space the user deletes is not appended again straight away.
            if (after > 0) {
                adding = true;
            } else {
                adding = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    };

    /**
     * Fetches the bank list with an empty post body. On success it fills bankNames and bankCodes,
     * which the bank-name picker in onClick reads; both arrays stay unset until a success response
     * arrives.
     */
    private void loadBankList() {
        Map<String, Object> postData = new HashMap<String, Object>();
        RequestTask requestTask = new RequestTask(RequestBuilder.buildUrl(this,
                "800244"), postData, new ResponseCallback() {
            @Override
            public void onSuccess(Map<String, Object> data, int responseCode) {
                // "000000" is the branch the code treats as success, and "099990" leads to the
                // session-expired dialog. Any other code shows the server's RSPMSG.
                if ("000000".equals(data.get("RSPCOD"))) {

                    List<Map<String, Object>> list = (List<Map<String, Object>>) data
                            .get("NODE");
                    // Sorting by BANKNAME with a Chinese-locale Collator orders the names for
                    // display. It is done before the arrays are filled so that names and codes
                    // stay index-aligned.
                    Collections.sort(list,
                            new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> lhs,
                                                   Map<String, Object> rhs) {
                                    String excursion1 = lhs.get("BANKNAME")
                                            .toString();
                                    String excursion2 = rhs.get("BANKNAME")
                                            .toString();
                                    return Collator.getInstance(Locale.CHINA)
                                            .compare(excursion1, excursion2);
                                }
                            });
                    int count = list.size();
                    bankCodes = new String[count];
                    bankNames = new String[count];
                    for (int i = 0; i < count; i++) {
                        bankNames[i] = list.get(i).get("BANKNAME").toString();
                        bankCodes[i] = list.get(i).get("BANKCODE").toString();
                    }
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(BankInforActivity.this,
                            data.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
                // The dialog is canceled on every response path, unless the activity is already
                // finishing.
                if (!isFinishing()) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Toast.makeText(BankInforActivity.this, "网络异常",
                        Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    progressDialog.cancel();
                }
            }
        });

        // The dialog is shown before enqueueing, so it is up before either callback can cancel it.
        progressDialog.setMessage("请稍后。。。");
        progressDialog.show();
        requestQueue.enqueue(requestTask);
    }

    /**
     * The parameter type, not the field, picks the mode: "1" loads provinces and shows a picker,
     * and any other value (onClick passes "2") loads the cities of provinceNo. Each mode fills its
     * own pair of parallel arrays.
     */
    private void loadRegions(final String type, String provinceNo) {
        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("USRMP", "");
        postData.put("TYPE", type);
        postData.put("PROVINCE_NO", provinceNo);
        RequestTask requestTask = new RequestTask(RequestBuilder.buildUrl(this,
                "800243"), postData, new ResponseCallback() {
            @Override
            public void onSuccess(Map<String, Object> data, int responseCode) {
                if ("000000".equals(data.get("RSPCOD"))) {

                    List<Map<String, Object>> list;
                    // NODE may be a list, a single map (wrapped here into a one-element list) or
                    // something else such as null, which gives an empty list, so count can be 0.
                    if (data.get("NODE") instanceof List) {// 如果没有省份，可能返回null；返回List
                        list = (List<Map<String, Object>>) data.get("NODE");
                    } else if (data.get("NODE") instanceof Map) {// 有可能返回Map
                        list = new ArrayList<Map<String, Object>>();
                        list.add((Map<String, Object>) data.get("NODE"));
                    } else {
                        list = new ArrayList<Map<String, Object>>();
                    }
                    int count = list.size();
                    if ("1".equals(type)) {
                        provinceIds = new String[count];
                        provinceNames = new String[count];
                        Collections.sort(list,
                                new Comparator<Map<String, Object>>() {
                                    @Override
                                    public int compare(Map<String, Object> lhs,
                                                       Map<String, Object> rhs) {
                                        String excursion1 = "";
                                        String excursion2 = "";
                                        // A missing NAME sorts as "", so the comparator does not
                                        // throw on it.
                                        if (lhs.get("NAME") != null) {
                                            excursion1 = lhs.get("NAME")
                                                    .toString();
                                        }
                                        if (rhs.get("NAME") != null) {
                                            excursion2 = rhs.get("NAME")
                                                    .toString();
                                        }
                                        return Collator.getInstance(
                                                Locale.CHINA).compare(
                                                excursion1, excursion2);
                                    }
                                });
                        // Arrays are filled after sorting, so provinceIds[i] always belongs to
                        // provinceNames[i].
                        for (int i = 0; i < count; i++) {
                            provinceIds[i] = list.get(i).get("ID").toString();
                            provinceNames[i] = list.get(i).get("NAME")
                                    .toString();
                        }

                        new AlertDialog.Builder(BankInforActivity.this)
                                .setTitle("请选择开户行省份")
                                .setItems(provinceNames,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Picking a province clears the previous city (empty
                                                // cityNames, cityId "") before the city request
                                                // returns. If that province has no cities, cityId
                                                // stays "" and validateInput rejects the form.
                                                provinceButton
                                                        .setText(provinceNames[which]);
                                                provinceId = provinceIds[which];
                                                cityButton.setText("请选择城市");
                                                cityNames = new String[]{};
                                                cityId = "";
                                                // The city request is chained from this choice, so
                                                // city ids always belong to the current province.
                                                loadRegions("2", provinceId);
                                            }
                                        }).create().show();
                    } else {
                        // Cities keep server order and are not sorted.
                        cityIds = new String[count];
                        cityNames = new String[count];
                        for (int i = 0; i < count; i++) {
                            cityIds[i] = list.get(i).get("ID").toString();
                            cityNames[i] = list.get(i).get("NAME").toString();
                        }
                        // The first city is preselected so the form can be submitted without
                        // opening the city picker; with count 0 nothing changes.
                        if (count > 0) {
                            cityButton.setText(cityNames[0]);
                            cityId = cityIds[0];
                        }
                    }
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(BankInforActivity.this,
                            data.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
                if (!isFinishing()) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Toast.makeText(BankInforActivity.this, "网络异常",
                        Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    progressDialog.cancel();
                }
            }
        });

        progressDialog.setMessage("请稍后。。。");
        progressDialog.show();
        requestQueue.enqueue(requestTask);
    }

    @Override
    public void onClick(View v) {
        // Checks run in order: branch length, then card length, then the flow-specific
        // validateInput. The first failure shows a toast and stops.
        if (v.getId() == R.id.btn_bank_info_write_next_step) {

            branchName = branchEdit.getText().toString();
            if (branchName.length() > 20) {
                Toast.makeText(BankInforActivity.this, "对不起，您输入的开户行过长",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Spaces inserted by spaceFormatWatcher are stripped before the length check, so
                // "6222 0212 3456" becomes "622202123456", 12 characters, and passes the 25 limit.
                bankCardNo = bankNumEdit.getText().toString().trim()
                        .replace(" ", "");
                if (bankCardNo.length() > 25) {
                    Toast.makeText(BankInforActivity.this, "请输入正确卡号",
                            Toast.LENGTH_SHORT).show();
                } else {
                    bankCardNoAgain = bankNumAgainEdit.getText().toString()
                            .trim().replace(" ", "");
                    phone = phoneEdit.getText().toString();
                    if (type.equals("changeBank")) {// 修改银行卡流程
                        if (validateInput()) {// 验证输入项

                            if ("authBank".equals(changeType)) {
                                // The positional arguments must match the indexes read in
                                // requestUpload: 0 user, 1 cert type, 2 to 5 image fields (empty
                                // here), 6 bank code, 7 province, 8 city, 9 branch, 10 card
                                // number, 11 upload type.
                                new UploadBankInfoTask().execute(userName, "0",
                                        "", "", "", "", bankId, provinceId,
                                        cityId, branchName, bankCardNo,
                                        "uploadBankInfo");
                            } else {

                                Intent mIntent = new Intent(BankInforActivity.this, ChangeBankActivity.class);
                                mIntent.putExtra("REALNAME", realName);
                                mIntent.putExtra("BANKCARDNO", bankCardNo);
                                mIntent.putExtra("provinceId", provinceId);
                                mIntent.putExtra("cityId", cityId);
                                mIntent.putExtra("BRANCHNAME", branchName);
                                mIntent.putExtra("RESERVED_PHONE", phone);
                                mIntent.putExtra("BANK_CODE", bankId);
                                startActivity(mIntent);
                            }
                        }
                    } else {
                        // In the add flow the user name comes from the launching intent, not from
                        // AppContext as in the changeBank flow.
                        userName = getIntent().getStringExtra("userName");
                        if (validateInput()) {
                            Intent mIntent = new Intent(BankInforActivity.this,
                                    RealNameAuthenticationActivity.class);
                            mIntent.putExtra("userName", userName);
                            // The bank code (bankId), not the display name, is sent under the key
                            // "bankName".
                            mIntent.putExtra("bankName", bankId);
                            mIntent.putExtra("provinceId", provinceId);
                            mIntent.putExtra("cityId", cityId);
                            mIntent.putExtra("bankBranch", branchName);
                            mIntent.putExtra("bankNum", bankCardNo);
                            phone = ((TextView) findViewById(R.id.et_bank_info_phone))
                                    .getText() + "";
                            mIntent.putExtra("RESERVED_PHONE", phone);
                            mIntent.putExtra("message", "addBankInfo");
                            startActivity(mIntent);
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.btn_bank_info_write_bank_province) {
            // Provinces are requested on every press, and the picker appears only after the
            // response arrives.
            loadRegions("1", "");
        } else if (v.getId() == R.id.btn_bank_info_write_bank_city) {
            // Uses whatever cityNames holds now: the last loaded list, or the empty array set when
            // a new province was picked.
            new AlertDialog.Builder(BankInforActivity.this)
                    .setTitle("请选择城市")
                    .setItems(cityNames,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    cityButton.setText(cityNames[which]);
                                    cityId = cityIds[which];
                                }
                            }).create().show();
        } else if (v.getId() == R.id.btn_bank_info_write_bank_name) {

            // Reads bankNames and bankCodes filled by loadBankList.
            new AlertDialog.Builder(BankInforActivity.this)
                    .setTitle("请选择开户行")
                    .setItems(bankNames,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    bankNameButton.setText(bankNames[which]);
                                    bankId = bankCodes[which];
                                }
                            }).create().show();
        }

    }

    /**
     * Returns true only when every required field is present and both card entries match.
     * Otherwise it toasts the first missing item, in the order bank, province, city, branch, card
     * number.
     */
    private boolean validateInput() {
        boolean flag = false;
        // bankId is checked only for null, while the province and city ids must also be non-empty.
        if (bankId == null) {
            Toast.makeText(BankInforActivity.this, "请填写银行卡名称",
                    Toast.LENGTH_SHORT).show();
        } else if (provinceId == null || "".equals(provinceId)) {
            Toast.makeText(BankInforActivity.this, "请选择省份名称",
                    Toast.LENGTH_SHORT).show();
        } else if (cityId == null || "".equals(cityId)) {
            Toast.makeText(BankInforActivity.this, "请选择城市名称",
                    Toast.LENGTH_SHORT).show();
        } else if (branchName == null || "".equals(branchName)) {
            Toast.makeText(BankInforActivity.this, "请填写开户行信息",
                    Toast.LENGTH_SHORT).show();
        } else if (bankCardNo == null || "".equals(bankCardNo)) {
            Toast.makeText(BankInforActivity.this, "请填写借记卡卡号",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Both numbers were stripped of spaces in onClick, so differing grouping alone does
            // not cause a mismatch.
            if (!bankCardNo.equals(bankCardNoAgain)) {
                Toast.makeText(BankInforActivity.this, "两次输入的借记卡号不同",
                        Toast.LENGTH_SHORT).show();
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Runs the "authBank" submission. It shows its own non-cancelable dialog in onPreExecute,
     * posts the fields in doInBackground, and handles the reply on the UI thread in onPostExecute.
     */
    class UploadBankInfoTask extends AsyncTask<String, Void, Map<String, Object>> {
        /**
         * This field hides the activity's progressDialog, so the task cancels only the dialog it
         * created.
         */
        ProgressDialog progressDialog;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestUpload(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BankInforActivity.this);
            progressDialog.setMessage("请稍后...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Maps params by position into the post body, so its indexes and the execute call in
         * onClick must stay in step. It runs on the background thread and does a blocking fetch.
         */
        protected Map<String, Object> requestUpload(String... params) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("USRMP", params[0]);
            postData.put("CERT_TYPE", params[1]);// 证件类型
            postData.put("CERT_FRONT", params[2]);
            postData.put("CERT_BACK", params[3]);
            postData.put("BANK_FRONT", params[4]);
            postData.put("BANK_BACK", params[5]);
            postData.put("BANKCODE", params[6]);// 银行卡编码
            postData.put("PROVINCE", params[7]);// 省份代码
            postData.put("CITY", params[8]);// 城市代码
            postData.put("BRANCHNAME", params[9]);// 开户行
            postData.put("BANKCARDNO", params[10]);// 银行卡号
            postData.put("uploadType", params[11]);// 审核类型
            return NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(
                    BankInforActivity.this, "800225"), postData);
        }

        /**
         * The dialog is always cleared first. A null result then does nothing more, and the
         * activity stays open.
         */
        protected void handleResponse(Map<String, Object> data) {
            if (!isFinishing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
            if (data != null) {
                if ("000000".equals(data.get("RSPCOD"))) {
                    // Success and ordinary failure codes both go to showResult; only "099990" is
                    // handled differently, with the session-expired dialog.
                    showResult(data.get("RSPCOD").toString(), data.get("RSPMSG")
                            .toString());
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    showResult(data.get("RSPCOD").toString(), data.get("RSPMSG")
                            .toString());
                }

            }

            super.onPostExecute(data);
        }

    }

    /**
     * Passes the response code and message to ShowMsgActivity and finishes this screen, so Back
     * does not return to the submitted form.
     */
    private void showResult(String RSPCOD, String RSPMSG) {
        Intent intent = new Intent(this, ShowMsgActivity.class);
        intent.putExtra("code", RSPCOD);
        intent.putExtra("msg", RSPMSG);
        this.startActivity(intent);
        this.finish();
    }

}
