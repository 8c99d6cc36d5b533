/*
 * Collects a handwritten signature for a card payment, uploads it with the card's track data and
 * values held by the application context, and on a success response opens the transfer
 * confirmation screen. onCreate reads a serialized OrderBean from the intent, then initSignView
 * builds the drawing surface and its buttons. Pressing OK encodes the signature, writes a JPEG
 * copy to external storage and starts SignUploadTask, which shows a loading dialog, sends the
 * request off the UI thread and passes the response map to handleResult. A successful result
 * stores the order id, card number and pin key, and navigateToConfirm forwards the updated order.
 * A 30-second delayed runnable cancels the task and reports a timeout if the dialog is still
 * showing.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.activitys.AccountTransferConfirmActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.CipherUtil;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.widget.SignView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传签名
 */
public class SignUploadActivity extends BaseActivity {

    /**
     * Same object as orderInfo's EMV card info: it supplies the track, random and terminal values
     * for the upload, and it is updated with the returned card number and pin key.
     */
    private EmvCardInfo cardInfo;

    private String cardNo;
    private String amount;
    private String signPic;
    /**
     * Filled from ORD_ID on a successful response and copied onto orderInfo in navigateToConfirm.
     */
    private String orderId;
    private String cardType;
    /**
     * Holds the raw PINKEY from the response until navigateToConfirm replaces it with the
     * decrypted upper-case value or an empty string.
     */
    private String pinKey;

    /**
     * Runs on the main thread; message what == 1 is the timeout signal, which cancels the loading
     * dialog and shows a toast.
     */
    private Handler handler;

    /**
     * 屏幕宽度
     */
    private int screenWidth;
    /**
     * 屏幕高度
     */
    private int screenHeight;

    SignView signView;

    /**
     * 订单信息
     */
    private OrderBean orderInfo;

    /**
     * Created in onPreExecute and set back to null in handleResult, so a non-null value tells the
     * timeout runnable that no response has arrived yet.
     */
    private LoadingDialog loadingDialog;

    /**
     * 原始签名图片
     */
    private Bitmap signBitmap;

    /**
     * Disabled while an upload is in flight and re-enabled either by handleResult or by the
     * timeout runnable.
     */
    private Button okButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_sign);

        // The intent must carry an OrderBean with EMV card info, because the lines below
        // dereference it without null checks.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    loadingDialog.cancel();
                    Toast.makeText(getApplicationContext(), "网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels - 50;

        cardNo = orderInfo.getEmvCardInfo().getTratyp();
        amount = orderInfo.getAmountSum();
        cardType = orderInfo.getEmvCardInfo().getMediaType();
        cardInfo = orderInfo.getEmvCardInfo();

        System.out.println("emvCard数据。。。。。。。。。。。" + cardInfo.toString());

        initSignView();
    }

    /**
     * 初始化签名view
     */
    private void initSignView() {
        // The signature view is added to the FrameLayout first, so the text layout added later is
        // drawn on top of it.
        signView = new SignView(this);

        FrameLayout parent = (FrameLayout) findViewById(R.id.tablet_view);
        parent.addView(signView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv1 = new TextView(this);
        TextView tv2 = new TextView(this);

        tv1.setText("支付金额：" + amount + " 元");
        tv2.setText("刷卡交易时必须有持卡人的真实有效签名，否则您将可能无\n法收到清算资金，本公司不承担因此所产生的交易风险。 ");
        tv1.setTextSize(16);
        tv2.setTextSize(16);
        tv1.setGravity(Gravity.RIGHT);
        tv2.setGravity(Gravity.RIGHT);
        layout.addView(tv2);
        layout.addView(tv1);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        parent.addView(layout);

        signView.requestFocus();

        Button clear = (Button) findViewById(R.id.btn_upload_sign_clear);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signView.clear();
            }
        });

        okButton = (Button) findViewById(R.id.btn_upload_sign_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hasSignature gates the upload, so an empty pad only produces a toast and sends
                // no request.
                if (!signView.hasSignature()) {
                    Toast.makeText(SignUploadActivity.this, "未签名", Toast.LENGTH_SHORT).show();
                } else {

                    /**
                     * 步骤一：取签名pic
                     *
                     * 步骤二：http调用，上传签名pic
                     *
                     * 步骤三：返回操作结果。
                     *
                     * 步骤四：根据结果，转至下一个页面。
                     */
                    signBitmap = signView.getCachebBitmap();
                    // Encoding and saving must both happen before recycleBitmap, which releases
                    // the bitmap that they read.
                    signPic = ImageUtils.encodeBitmap(signBitmap);
                    saveSignBitmap(signBitmap, orderId + ".JPEG");
                    ImageUtils.recycleBitmap(signBitmap);
                    uploadSign();

                    // 禁用该按钮，返回结果之后启用
                    okButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * http调用，上传签名图片。
     */
    private void uploadSign() {
        if (signPic != null) {
            // Concatenating with an empty string turns the version into a String, because every
            // task parameter is a String.
            String versionCode = getVersionCode() + "";

            AppContext appContext = (AppContext) getApplication();

            String id = appContext.getDeviceKey();
            String ed = appContext.getRegionCode();
            String ve = appContext.getAppVersion();
            String lg = appContext.getTradeSeq();
            String tk = appContext.getOrderNo();
            String tran_token = appContext.getSessionToken();
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String usrmp = sp.getString("username", "");
            SignUploadTask task = new SignUploadTask();
            // The arguments are positional: requestUpload reads them as params[0] to params[12],
            // so reordering them here changes the key each value is sent under.
            task.execute(usrmp, orderInfo.getAmountSum(), signPic, cardInfo.getTrack(), cardInfo.getEncTrackRandom(), cardInfo.getTrmmodno(), versionCode, id,
                    ed, ve, lg, tk,tran_token);
            // Fires after 30 * 1000 = 30000 ms and always cancels the task. The button is
            // re-enabled and message 1 is sent only while loadingDialog is non-null. Once
            // handleResult has run the dialog is null, so only the cancel call has any effect.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    task.cancel(true);
                    Message msg = new Message();
                    if (loadingDialog != null) {
                        okButton.setEnabled(true);
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }, 30 * 1000);
        }
    }

    private void navigateToConfirm() {
        Intent intent = new Intent(this, AccountTransferConfirmActivity.class);
        // A non-empty key is decrypted with CipherUtil and upper-cased. Null or empty becomes an
        // empty string, so setPinkey never receives null.
        if (pinKey != null && !"".equals(pinKey)) {
            pinKey = CipherUtil.decrypt("0123456789ABCDEF1111111111111111", pinKey).toUpperCase();
        } else {
            pinKey = "";
        }


        cardInfo.setPinkey(pinKey);
        orderInfo.setOrderNo(orderId);
        intent.putExtra("orderInfo", orderInfo);
        startActivity(intent);
        // finish removes the signature screen, so going back from the confirmation screen does not
        // return here.
        finish();
    }

    /**
     * http请求，上传签名
     *
     */
    class SignUploadTask extends AsyncTask<String, Void, Map<String, Object>> {

        /**
         * Runs on a worker thread; onPreExecute and onPostExecute run on the UI thread before and
         * after it.
         */
        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestUpload(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(SignUploadActivity.this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            super.onPreExecute();
        }
        /**
         * 请求
         */
        protected Map<String, Object> requestUpload(String... params) {
            // Each value is keyed by its position in the varargs array; fewer than 13 arguments
            // would throw ArrayIndexOutOfBoundsException.
            Map<String, Object> paramMap = new HashMap<String, Object>();
            // 用户名
            paramMap.put("USRMP", params[0]);
            // 交易金额
            paramMap.put("TXAMT", params[1]);
            // 签名图片
            paramMap.put("SIGN_PIC", params[2]);
            // 磁道信息
            paramMap.put("TracKInf", params[3]);
            // 随机数
            paramMap.put("RANDOM", params[4]);
            // 终端号
            paramMap.put("TERMID", params[5]);
            // 版本号
            paramMap.put("VERSION", params[6]);
            // 纬度
            paramMap.put("LATITUDE", params[7]);
            // 经度
            paramMap.put("LONGITUDE", params[8]);

            // 省
            paramMap.put("PROVINCE", params[9]);
            // 市
            paramMap.put("CITY", params[10]);
            // 区
            paramMap.put("DISTRICT", params[11]);
            // 详细地址
            paramMap.put("FULLADDRESS", params[12]);

            // The service id defaults to 800722 and switches to 800712 only when the order type is
            // exactly "信用卡还款".
            String svrid = "800722";
            if ("信用卡还款".equals(orderInfo.getOrderType())) {
                svrid = "800712";
            }

            String uri = RequestBuilder.buildUrl(SignUploadActivity.this, svrid);
            // The response comes back as a key/value map; a null map is handled in handleResult as
            // "no result".
            return NetCommunicate.fetchDocumentMap(uri, paramMap);
        }

        /**
         * 结果处理
         */
        protected void handleResult(Map<String, Object> result) {
            // The dialog is nulled here so that the pending timeout runnable can see the request
            // has finished.
            synchronized (loadingDialog) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            okButton.setEnabled(true);
            // For a null result only the button is re-enabled, and no message is shown.
            if (result != null) {
                // "000000" means success and leads to confirmation, "099990" opens the
                // session-expired dialog, and any other code shows RSPMSG as a toast.
                if ("000000".equals(result.get("RSPCOD"))) {

                    orderId = result.get("ORD_ID").toString();
                    cardInfo.setCardNo(StringUtil.valueOf(result.get("BANKPAYACNO")));
                    pinKey = StringUtil.valueOf(result.get("PINKEY"));

                    navigateToConfirm();
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(SignUploadActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 保存签名的图片
     */
    private static void saveSignBitmap(Bitmap bitmap, String filename) {
        // Nothing is written unless external storage is mounted, and in that case the method
        // returns silently.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), "beikePaySign");
            if (!file.exists()) {
                file.mkdirs();
            }
            File signFile = new File(file, filename);
            FileOutputStream fos;
            try {
                // Skips the write when the file name resolves outside the folder, for example a
                // name containing "../".
                if (!signFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    return;
                }
                fos = new FileOutputStream(signFile, false);

                // Writes a JPEG at quality 90; the stream was opened with append false, so an
                // existing file of the same name is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // Every failure, including runtime errors from compress, is only printed, so the
                // upload continues whether or not the copy was saved.
                e.printStackTrace();
            }
        }
    }
}
