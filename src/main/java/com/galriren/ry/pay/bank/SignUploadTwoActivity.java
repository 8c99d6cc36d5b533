/*
 * Collects a signature for an existing order named by the PRDORDNO extra, then either uploads it
 * or moves on to the risk-photo screen depending on the NUMBER extra. onCreate reads the extras
 * and builds the timeout handler, and initSignView sets up the pad and buttons. OK saves a JPEG
 * copy, encodes the bitmap and then either runs SignUploadTwoTask or starts UploadRiskPhoto with
 * NUMBER "2" and the same order number and message. The task shows a loading dialog, sends the
 * user name, order number and signature to service 800666, and on success opens ShowMsgActivity
 * with the response code and message. A 30-second delayed runnable cancels a slow upload and
 * reports a timeout.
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
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.activitys.UploadRiskPhoto;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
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
public class SignUploadTwoActivity extends BaseActivity {

    private String orderNo;
    private String signPic;
    /**
     * Compared with "1" in the OK handler to choose between uploading here and opening
     * UploadRiskPhoto.
     */
    private String number;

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

    private LoadingDialog loadingDialog;

    /**
     * 原始签名图片
     */
    private Bitmap signBitmap;
    /**
     * Not shown on this screen; it is passed unchanged to UploadRiskPhoto as the MESSAGE extra.
     */
    private String message;

    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_sign);

        orderNo = getIntent().getStringExtra("PRDORDNO");
        number = getIntent().getStringExtra("NUMBER");
        message = getIntent().getStringExtra("MESSAGE");

        // Message what == 1 is the timeout signal; it cancels the dialog, re-enables OK and
        // toasts, because the runnable below does not touch the button itself.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    loadingDialog.cancel();
                    okButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels - 50;

        initSignView();
    }

    /**
     * 初始化签名view
     */
    private void initSignView() {
        signView = new SignView(this);

        FrameLayout parent = (FrameLayout) findViewById(R.id.tablet_view);
        parent.addView(signView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // tv1 is given no text here, so only the notice in tv2 is visible above the pad.
        TextView tv1 = new TextView(this);
        TextView tv2 = new TextView(this);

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
                if (!signView.hasSignature()) {
                    Toast.makeText(SignUploadTwoActivity.this, "未签名", Toast.LENGTH_SHORT).show();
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
                    // The file is named after the order number, and saving and encoding must both
                    // run before recycleBitmap releases the bitmap.
                    saveSignBitmap(signBitmap, orderNo + ".JPEG");
                    signPic = ImageUtils.encodeBitmap(signBitmap);
                    ImageUtils.recycleBitmap(signBitmap);

                    // Only an exact "1" uploads from this screen; any other value, including a
                    // missing extra, goes to UploadRiskPhoto, and OK stays enabled in that case.
                    if ("1".equals(number)) {
                        uploadSign();
                        okButton.setEnabled(false);
                    } else {
                        Intent intent = new Intent(SignUploadTwoActivity.this, UploadRiskPhoto.class);
                        intent.putExtra("PRDORDNO", orderNo);
                        intent.putExtra("NUMBER", "2");
                        intent.putExtra("MESSAGE", message);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * http调用，上传签名图片。
     */
    private void uploadSign() {
        if (signPic != null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String usrmp = sp.getString("username", "");
            SignUploadTwoTask task = new SignUploadTwoTask();
            // The four arguments map to params[0] to params[3] in requestUpload, and the last one
            // is always sent as an empty PIC_STR.
            task.execute(usrmp, orderNo, signPic, "");
            // After 30000 ms the task is always cancelled; the timeout message is sent only while
            // loadingDialog is non-null, that is, before handleResult has run.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    task.cancel(true);
                    Message msg = new Message();
                    if (loadingDialog != null) {
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }, 30 * 1000);
        }
    }

    /**
     * http请求，上传签名
     *
     */
    class SignUploadTwoTask extends AsyncTask<String, Void, Map<String, Object>> {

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
            // This dialog is the one the timeout handler cancels and handleResult dismisses.
            loadingDialog = new LoadingDialog(SignUploadTwoActivity.this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            super.onPreExecute();
        }

        /**
         * 请求
         */
        protected Map<String, Object> requestUpload(String... params) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            // 用户名
            paramMap.put("USRMP", params[0]);
            // 流水编号
            paramMap.put("PRDORDNO", params[1]);
            // 签名图片
            paramMap.put("SIGN_PIC", params[2]);
            paramMap.put("PIC_STR", params[3]);

            String svrid = "800666";
            String uri = RequestBuilder.buildUrl(SignUploadTwoActivity.this, svrid);
            return NetCommunicate.fetchDocumentMap(uri, paramMap);
        }

        /**
         * 结果处理
         */
        protected void handleResult(Map<String, Object> result) {
            // The dialog is set to null so that the pending timeout runnable sees the request as
            // finished.
            synchronized (loadingDialog) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            okButton.setEnabled(true);
            if (result != null) {
                // "000000" opens the message screen, "099990" opens the session-expired dialog,
                // and other codes toast RSPMSG. A null result only re-enables OK.
                if ("000000".equals(result.get("RSPCOD"))) {
                    showMessage(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(SignUploadTwoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Starts ShowMsgActivity with the code and msg extras without finishing this activity.
     */
    private void showMessage(String resultCode, String msg) {
        Intent intent = new Intent(this, ShowMsgActivity.class);
        intent.putExtra("code", resultCode);
        intent.putExtra("msg", msg);
        startActivity(intent);
    }

    /**
     * 保存签名的图片
     */
    private static void saveSignBitmap(Bitmap bitmap, String filename) {
        // The copy is written only when external storage is mounted, into a "signature" folder
        // under its root.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory(), "signature");
            if (!file.exists()) {
                file.mkdirs();
            }
            File signFile = new File(file, filename);
            FileOutputStream fos;
            try {
                // Returns without writing if the file name resolves outside the folder, for
                // example through "../".
                if (!signFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    return;
                }
                fos = new FileOutputStream(signFile, false);

                // Saves a JPEG at quality 90, overwriting any earlier file for the same order; all
                // exceptions are only printed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
