/*
 * Places a pay order from the TXNTYPE and TXAMT extras, shows the returned QR code, and lets the
 * user save it or query the order on the way out. requestPayment runs PayOrderTask, whose handler
 * stores the response in payResult and starts QrImageDownloadTask. The download runs in the
 * background and then posts back to the UI thread, where it shows the image and sets qrLoaded. The
 * back view and the back key both call queryOrder. It sends OrderQueryTask only once qrLoaded is
 * true and payResult is non-null, building the query mostly from the server's order response.
 * saveQrCode also requires qrLoaded and writes the displayed image into DCIM as a PNG.
 */
package com.galriren.ry.pay.mobilepos.weixin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WeixinPayActivity extends BaseActivity {
    ImageView qrImage;
    /**
     * Set to true only inside the posted runnable, after a decoded bitmap is displayed. It gates
     * both saving and order querying.
     */
    private boolean qrLoaded = false;
    /**
     * Assigned on every order response, including failures and null. That is why queryOrder also
     * requires qrLoaded.
     */
    private Map<String, Object> payResult = null;   // 此为微信支付下单接口的返回结果，查询订单者会用到相关的数据
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shuaka_intro);

        qrImage = (ImageView)findViewById(R.id.img_ewm);

        View back = findViewById(R.id.ar_tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is started before finish(), so its result arrives after the activity
                // has closed. Its toast uses the base context.
                queryOrder();
                finish();
            }
        });

        View saveButton = findViewById(R.id.explain);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrCode();
            }
        });
        requestPayment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键时同样查询订单结果
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The query is sent first; super.onKeyDown then does the default back handling.
            queryOrder();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void requestPayment() {
        Intent intent = getIntent();
        // Both extras come from WeixinAmountActivity. Without either one, no order is placed and
        // no download starts.
        if (intent == null || !intent.hasExtra("TXNTYPE") || !intent.hasExtra("TXAMT")) {
            return;
        }
        // Read from the AppContext.instance singleton. An empty or missing user key places no
        // order.
        String userMp = AppContext.instance.getUserMp();
        if (userMp == null || userMp.length() == 0) {
            return;
        }
        PayOrderTask orderTask = new PayOrderTask();
        HashMap params = new HashMap();
        params.put("USRMP", userMp);
        params.put("TXNTYPE", intent.getStringExtra("TXNTYPE"));
        params.put("TXAMT", intent.getStringExtra("TXAMT"));
        orderTask.setParams(params);
        // The argument array is empty because the request data travels through setParams, and
        // payOrder ignores its varargs.
        orderTask.execute(new String[0]);
    }

    private void queryOrder() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("TXNTYPE") || !intent.hasExtra("TXAMT")) {
            return;
        }
        String userMp = AppContext.instance.getUserMp();
        if (userMp == null || userMp.length() == 0) {
            return;
        }

        // 已经下单成功
        if (qrLoaded && payResult != null) {
            // Only an order that produced a displayed QR code is queried.
            OrderQueryTask queryTask = new OrderQueryTask();
            HashMap params = new HashMap();
            params.put("USRMP", userMp);
            params.put("TXNTYPE", intent.getStringExtra("TXNTYPE"));
            params.put("TXAMT", intent.getStringExtra("TXAMT"));
            // RATE_TYPE is copied only if the order response carried it.
            if (payResult.containsKey("RATE_TYPE")) {
                params.put("RATE_TYPE", payResult.get("RATE_TYPE"));
            }
            // 从服务器返回下来的数据中提取，而不是用客户端提交的数据
            params.put("TXAMT", payResult.get("TRAN_AMT"));
            // The TXAMT put above is overwritten with the server's TRAN_AMT on the line before
            // this one. Any of these keys missing from payResult is sent with a null value.
            params.put("MERCHANT_ID", payResult.get("MERCHANT_ID"));
            params.put("THIRD_ORDER_ID", payResult.get("THIRD_ORDER_ID"));
            params.put("ORD_ID", payResult.get("ORD_ID"));
            params.put("PAY_CHANNEL", payResult.get("PAY_CHANNEL"));
            queryTask.setParams(params);
            queryTask.execute(new String[0]);
        }
    }

    private void saveQrCode() {
        if (qrLoaded) {
            // Saves under DCIM in the external storage root, creating that folder if it is absent.
            File directory = Environment.getExternalStorageDirectory();
            File imageDir = new File(directory, "DCIM");
            if(!imageDir.exists()){
                imageDir.mkdirs();
            }
            // Timestamped name, for example rypay_ewm_<millis>.png. The new file is only created
            // on disk after the delete loop, so the loop cannot remove it.
            File image = new File(imageDir, "rypay_ewm_" + System.currentTimeMillis() + ".png");
            // 删除之前的，只保存一份
            for (File f : imageDir.listFiles()) {
                if (!f.isDirectory() && f.exists() && f.toString().contains("rypay_ewm_")) {
                    f.delete();
                }
            }

            try {
                // A failure here is only logged. Opening the FileOutputStream below creates the
                // file anyway.
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The drawing cache captures the ImageView exactly as rendered, rather than
            // re-downloading the image.
            qrImage.setDrawingCacheEnabled(true);
            qrImage.buildDrawingCache();
            Bitmap bitmap = qrImage.getDrawingCache();
            if (bitmap != null) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(image);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The bitmap is recycled once it has been written. The cache is switched off
                // afterwards in either case.
                bitmap.recycle();

                // The media-scanner broadcast with a file URI makes the saved image visible to
                // gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + image)));
                Toast.makeText(getBaseContext(), "存储成功,前往微信使用扫一扫进行支付吧", Toast.LENGTH_SHORT).show();
            }
            qrImage.setDrawingCacheEnabled(false);
        }
    }

    /**
     * The first argument is the image URL. The network work runs on the background thread, and
     * only the posted runnable touches the view.
     */
    class QrImageDownloadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadQrImage((String[]) objects);
        }

        protected Void downloadQrImage(String... urls) {
            String url = urls[0];
            try {
                HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
                // Connect and read timeouts are 30 seconds each. Redirects are followed.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                InputStream inputStream = connection.getInputStream();
                // decodeStream yields null for data it cannot decode. The runnable then shows
                // nothing and leaves qrLoaded false.
                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                qrImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            qrImage.setImageBitmap(bitmap);
                            qrLoaded = true;
                        }
                    }
                });
            } catch (IOException e) {
                // Network errors are only logged. No message is shown, and qrLoaded stays false,
                // so saving and querying stay disabled.
                e.printStackTrace();
            }
            return null;
        }
    }

    class PayOrderTask extends AsyncTask {
        HashMap<String, Object> params = null;
        LoadingDialog dialog = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return payOrder((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePayResult((Map<String, Object>)o);
        }

        public void setParams(HashMap<String, Object> p) {
            // A null map is replaced with an empty one, so payOrder always has something to send.
            this.params = p==null ? new HashMap<String, Object>() : p;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown on the UI thread before the request starts, and
            // handlePayResult cancels it.
            dialog = new LoadingDialog(WeixinPayActivity.this);
            dialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> payOrder(String... values) {
            // The URL comes from RequestBuilder for the order-placing action, with the params map
            // from setParams as the body.
            String baseUrl = RequestBuilder.getRequestUrl(WeixinPayActivity.this.getBaseContext(), "wechat_order_dopay");
            Map<String, Object> map = NetCommunicate.fetchDocumentMap(baseUrl, params);
            return map;
        }

        protected void handlePayResult(Map<String, Object> map) {
            // If the activity is closing, this returns early and payResult is not assigned.
            if (isFinishing()) {
                return;
            }

            if (dialog != null) {
                dialog.cancel();
            }

            payResult = map;
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    String imageUrl = null;
                    if (map.containsKey("QR_CODE")) {
                        imageUrl = map.get("QR_CODE").toString();
                    }
                    // A value that is not http-based is treated as a server file path. For
                    // example, "C:\srv\webapps\qr\1.png" becomes "qr\1.png" after the marker and
                    // its separator, then "qr/1.png", and finally the base URL plus "qr/1.png".
                    if (imageUrl != null && !imageUrl.startsWith("http")) {
                        imageUrl = substringAfter(imageUrl, "webapps").replaceAll("\\\\", "/");
                        imageUrl = RequestBuilder.getBaseUrl(getBaseContext()) + imageUrl;
                    }
                    QrImageDownloadTask downloadTask = new QrImageDownloadTask();
                    downloadTask.execute(new String[]{imageUrl});
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    // Falls back to a fixed failure text when RSPMSG is absent.
                    String message = map.get("RSPMSG")==null ? "交易失败" : map.get("RSPMSG").toString();
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getBaseContext(), "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }

        /**
         * Skips the marker plus one more character, assumed to be the separator. If the marker is
         * absent, indexOf gives -1, so the result drops only the first marker.length() characters.
         */
        public String substringAfter(String url, String message) {
            int index = url.indexOf(message);
            return url.substring(index + message.length() + 1);
        }
    }

    class OrderQueryTask extends AsyncTask {
        HashMap<String, Object> params = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestOrderStatus((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleQueryResult((Map<String, Object>)o);
        }

        /**
         * As in PayOrderTask, null becomes an empty map.
         */
        public void setParams(HashMap<String, Object> p) {
            this.params = p==null ? new HashMap<String, Object>() : p;
        }

        protected Map<String, Object> requestOrderStatus(String... values) {
            // Sends the order identifiers collected in queryOrder to the URL RequestBuilder builds
            // for the order-query action.
            String baseUrl = RequestBuilder.getRequestUrl(WeixinPayActivity.this.getBaseContext(), "wechat_order_doquery");
            Map<String, Object> map = NetCommunicate.fetchDocumentMap(baseUrl, params);
            return map;
        }

        protected void handleQueryResult(Map<String, Object> map) {
            // There is no isFinishing check, because this usually runs after finish(). The
            // server's RSPMSG, or the fallback text, is shown via the base context. A null
            // response shows nothing.
            super.onPostExecute(map);
            if (map != null) {
                String message = map.get("RSPMSG")==null ? "交易失败" : map.get("RSPMSG").toString();
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
