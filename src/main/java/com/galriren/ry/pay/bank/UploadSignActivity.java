/*
 * Takes the cardholder's signature for a card payment and sends it with the card data to create
 * the order. onCreate keeps the incoming "CardPayData" bundle, which must be present, along with
 * its TXAMT. initSignView puts the signature pad and the notice on screen. The OK button starts
 * SignUploadTask with sixteen values in a fixed order, and doInBackground maps them to request
 * keys by index. On success, goToUploadPhoto adds the reply's values to the same bundle and passes
 * it, with the "value" extra, to UploadPhotoActivity.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.activitys.UploadPhotoActivity;
import com.galriren.ry.pay.service.PayByCardActivity;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.widget.SignView;

import java.util.HashMap;
import java.util.Map;

/**
 * 上传签名 of a card payment (account recharge or phone top-up): every reader screen hands it the
 * card in the "CardPayData" bundle (tratyp, TXAMT, trmmodno, cardNo, randomNum, encTrackData,
 * RATE_TYPE, ..., and a top-up's number and face value) and the settlement type in "value". The
 * cardholder signs; like SignUploadActivity beside it, the signature goes up with the card and
 * creates the order (800220). The reply's ORD_ID, the amount
 * and ZMKDEKEY (and BANKPAYACNO, the card number, when the reader gave none) join the bundle as
 * orderNo, orderMoney, ZMKDEKEY and cardNo, and UploadPhotoActivity follows.
 */
public class UploadSignActivity extends BaseActivity {

    private Bundle cardPayData;
    private String amount;
    private SignView signView;
    private Button okButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_sign);
        cardPayData = getIntent().getBundleExtra("CardPayData");
        // Read once here; the same amount is shown on the pad, sent as TXAMT and later stored as
        // orderMoney.
        amount = cardPayData.getString("TXAMT");
        initSignView();
    }

    private void initSignView() {
        signView = new SignView(this);
        FrameLayout parent = (FrameLayout) findViewById(R.id.tablet_view);
        parent.addView(signView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView notice = new TextView(this);
        notice.setText("刷卡交易时必须有持卡人的真实有效签名，否则您将可能无\n法收到清算资金，本公司不承担因此所产生的交易风险。 ");
        TextView money = new TextView(this);
        money.setText("支付金额：" + amount + " 元");
        notice.setGravity(Gravity.RIGHT);
        money.setGravity(Gravity.RIGHT);
        layout.addView(notice);
        layout.addView(money);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added after the signature pad, so in the FrameLayout the notice and amount draw on top
        // of it.
        parent.addView(layout);
        signView.requestFocus();

        findViewById(R.id.btn_upload_sign_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signView.clear();
            }
        });
        okButton = (Button) findViewById(R.id.btn_upload_sign_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty pad is refused before any encoding or network work.
                if (!signView.hasSignature()) {
                    Toast.makeText(UploadSignActivity.this, "未签名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pad's bitmap is encoded here and sent as SIGN_PIC.
                String signPic = ImageUtils.encodeBitmap(signView.getCachebBitmap());
                // Enabled again when the reply has come.
                okButton.setEnabled(false);
                AppContext appContext = (AppContext) getApplication();
                // USRMP comes from the username in the "config" preferences, with "" when none was
                // ever saved, and not from AppContext.
                String usrmp = getSharedPreferences("config", MODE_PRIVATE).getString("username", "");
                // The order of these sixteen values must match params[0] to params[15] in
                // doInBackground. The six AppContext values are the location fields, read through
                // their setter names.
                new SignUploadTask().execute(usrmp, amount, signPic, cardPayData.getString("encTrackData"),
                        cardPayData.getString("randomNum"), cardPayData.getString("trmmodno"),
                        cardPayData.getString("tratyp"), cardPayData.getString("RATE_TYPE"),
                        getIntent().getStringExtra("value"), String.valueOf(getVersionCode()),
                        appContext.getDeviceKey(), appContext.getRegionCode(), appContext.getAppVersion(),
                        appContext.getTradeSeq(), appContext.getOrderNo(), appContext.getSessionToken());
            }
        });
    }

    class SignUploadTask extends AsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(UploadSignActivity.this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", params[0]);
            request.put("TXAMT", params[1]);
            request.put("SIGN_PIC", params[2]);
            request.put("TracKInf", params[3]);
            request.put("RANDOM", params[4]);
            request.put("TERMID", params[5]);
            request.put("TRATYP", params[6]);
            request.put("RATE_TYPE", params[7]);
            request.put("TXNTYPE", params[8]);
            request.put("VERSION", params[9]);
            // getDeviceKey() through getSessionToken() arrive as params[10] to params[15], so
            // LATITUDE gets the deviceKey field and FULLADDRESS gets the sessionToken field.
            request.put("LATITUDE", params[10]);
            request.put("LONGITUDE", params[11]);
            request.put("PROVINCE", params[12]);
            request.put("CITY", params[13]);
            request.put("DISTRICT", params[14]);
            request.put("FULLADDRESS", params[15]);
            // A phone top-up paid by card names its number and face value, as 800237 takes them.
            for (String key : PayByCardActivity.PHONE_TOP_UP_KEYS) {
                // Keys absent from the bundle are left out rather than sent empty, so a bundle
                // without them sends none.
                if (cardPayData.containsKey(key)) {
                    request.put(key, cardPayData.getString(key));
                }
            }
            return NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(UploadSignActivity.this, "800220"), request);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // Dismissed first, so each outcome leaves no dialog behind.
            loadingDialog.dismiss();
            // Re-enabled for every outcome, so after a null or error reply the same signature can
            // be sent again.
            okButton.setEnabled(true);
            if (result == null) {
                Toast.makeText(UploadSignActivity.this, "网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
            } else if ("000000".equals(result.get("RSPCOD"))) {
                goToUploadPhoto(result);
            } else if ("099990".equals(result.get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                Toast.makeText(UploadSignActivity.this, StringUtil.asString(result.get("RSPMSG")),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes into the incoming bundle itself, so every value the reader screens put there travels
     * on unchanged beside the new keys.
     */
    private void goToUploadPhoto(Map<String, Object> result) {
        cardPayData.putString("orderNo", StringUtil.asString(result.get("ORD_ID")));
        cardPayData.putString("orderMoney", amount);
        cardPayData.putString("ZMKDEKEY", StringUtil.asString(result.get("ZMKDEKEY")));
        String cardNo = cardPayData.getString("cardNo");
        // The reply's BANKPAYACNO is used only when the bundle has no card number or an empty one;
        // a number supplied by the reader is kept.
        if (cardNo == null || cardNo.length() == 0) {
            cardPayData.putString("cardNo", StringUtil.asString(result.get("BANKPAYACNO")));
        }
        Intent intent = new Intent(this, UploadPhotoActivity.class);
        intent.putExtra("CardPayData", cardPayData);
        // "value" is passed on unchanged, so the settlement type reaches the photo step.
        intent.putExtra("value", getIntent().getStringExtra("value"));
        intent.putExtra("photoName", getString(R.string.upload_sign_photo_name));
        startActivity(intent);
        // Finishing here means Back from the photo step cannot return to sign and upload the same
        // card data again.
        finish();
    }
}
