/*
 * Collects six camera photos of an ID card and a bank card, stores each as base64 text, and
 * uploads them together with optional bank details for real-name verification. onCreate reads the
 * intent extras and wires the click listeners. It then starts two background requests: one fetches
 * the help-page URL and one fetches the caption text shown beside each photo slot. Tapping a slot
 * starts the camera with that slot's request code. onActivityResult passes the code to
 * loadCapturedPhoto, which fills the matching field and returns a preview. The upload button runs
 * submitUpload, which requires all six fields before UploadTask sends them and opens a result
 * page.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.umeng.CrashEvents;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 实名认证
 */
public class RealNameAuthenticationActivity extends BaseActivity implements OnClickListener{

    /**
     * These six image views are both the tap targets that start a capture and the previews that
     * show the captured photo.
     */
    private ImageView  idFrontView;
    private ImageView  idSideView;
    private ImageView  bankFrontView;
    private ImageView  bankSideView;
    private ImageView  idBackView;
    private ImageView  bankBackView;
    private Button uploadButton;
    
    /**
     * Despite their names, these fields hold the base64 text that ImageUtils.encodeFile produced
     * for each captured photo, and submitUpload treats null as not yet captured.
     */
    private String idFrontPath;
    private String handHeldIdPath;
    private String bankFrontPath;
    private String handHeldBankPath;
    private String idBackPath;
    private String bankBackPath;
    
    /**
     * Every capture writes to this one file name in PhotoDirectory, so each photo has to be read
     * back in onActivityResult before the next capture overwrites it.
     */
    private String  photoFileName = "pic.jpg";
    /**
     * Request codes passed to startActivityForResult; onActivityResult and loadCapturedPhoto
     * compare against them to choose which preview and which field receive the photo.
     */
    private final int       requestIdFront      = 101;
    private final int       requestIdSide       = 102;
    private final int       requestBankFront    = 103;
    private final int       requestBankSide     = 104;
    private final int       requestIdBack       = 105;
    private final int       requestBankBack     = 106;
    private String          userId;
    /**
     * Created by UploadTask.onPreExecute and cancelled by handleUploadResult or by the timeout
     * handler.
     */
    private ProgressDialog progressDialog;
    private TextView helpText;    //帮助
    /**
     * Stays null until GuideUrlTask returns a response, so a help tap before then passes a null
     * URL to WebViewActivity.
     */
    private String helpUrl;
    /**
     * loadIntentExtras sets this to "uploadAll" or "uploadPic"; for any other message extra, this
     * field and the five bank fields stay null and go into the request map as null values.
     */
    private String uploadType;
    private String bankName;
    private String provinceId;
    private String cityId;
    private String bankBranch;
    private String bankNum;

    // 消息 1 表示传输超时：关闭进度框并提示
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // Relies on progressDialog having been created by UploadTask.onPreExecute before a
                // message with what == 1 arrives.
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(message);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_authentication);
        // Runs before any listener is attached, so the upload type and bank fields are set before
        // an upload can start.
        loadIntentExtras();
        
        idBackView    = (ImageView) findViewById(R.id.btn_idcard_back);
        bankBackView  = (ImageView) findViewById(R.id.btn_bank_back);
        idFrontView   = (ImageView) findViewById(R.id.btn_real_name_authentication_add_id_card_front);
        idSideView    = (ImageView) findViewById(R.id.btn_real_name_authentication_add_id_card_side);
        bankFrontView = (ImageView) findViewById(R.id.btn_bank_front);
        bankSideView  = (ImageView) findViewById(R.id.btn_bank_side);
        uploadButton  = (Button) findViewById(R.id.btn_real_name_authentication_upload);
        helpText  = (TextView) findViewById(R.id.rna_tv_help);
        helpText.setOnClickListener(this);
        
        idBackView.setOnClickListener(this);
        bankBackView.setOnClickListener(this);
        idFrontView.setOnClickListener(this);
        idSideView.setOnClickListener(this);
        bankFrontView.setOnClickListener(this);
        bankSideView.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        
        // This identifier is used only for the guide request; submitUpload later replaces the
        // AppContext value with the one from stored preferences.
        userId = ((AppContext) getApplicationContext()).getUserMp();
        // Both requests run in the background while the user is already able to tap; GuideUrlTask
        // needs userId, while CertInfoTask gets an empty array.
        new GuideUrlTask().execute(new String[]{userId});
        
        new CertInfoTask().execute(new String[0]);
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        // "addBankInfo" carries the bank details from the caller, while "uploadPic" sends photos
        // only and blanks the bank fields to empty strings.
        if ("addBankInfo".equals(message)){
          uploadType="uploadAll";
          bankName = intent.getStringExtra("bankName");
          provinceId = intent.getStringExtra("provinceId");
          cityId = intent.getStringExtra("cityId");
          bankBranch = intent.getStringExtra("bankBranch");
          bankNum = intent.getStringExtra("bankNum");
        }else if ("uploadPic".equals(message)){
          uploadType="uploadPic";
          bankName = "";
          provinceId = "";
          cityId = "";
          bankBranch = "";
          bankNum = "";
        }
        
    }

    @Override
    public void onClick(View view) {
        // The checks are independent ifs rather than else-if, but each view has one identity and
        // one id, so a single tap matches at most one branch.
        int id = view.getId();
        if (view == idBackView) {
            startCapture(requestIdBack);
        }
        if (view == bankBackView) {
            startCapture(requestBankBack);
        }
        if (id == R.id.btn_real_name_authentication_add_id_card_front) {
            startCapture(requestIdFront);
        }
        if (id == R.id.btn_real_name_authentication_add_id_card_side) {
            startCapture(requestIdSide);
        }
        if (id == R.id.btn_bank_front) {
            startCapture(requestBankFront);
        }
        if (id == R.id.btn_bank_side) {
            startCapture(requestBankSide);
        }
        if (id == R.id.btn_real_name_authentication_upload) {
            submitUpload();
        }
        if (id == R.id.rna_tv_help) {
            openHelpPage();
        }
    }

    /**
     * Checks the captures in a fixed order and shows the toast for the first missing one; for
     * example, with only the ID-card back captured, the bank-card back message appears and nothing
     * is sent.
     */
    private void submitUpload() {
        if (idBackPath == null) {
            Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (bankBackPath == null) {
            Toast.makeText(this, "请上传银行卡背面照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (idFrontPath == null) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (handHeldIdPath == null) {
            Toast.makeText(this, "请上传本人手持身份证正面照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (bankFrontPath == null) {
            Toast.makeText(this, "请上传手持银行卡正面照片", Toast.LENGTH_SHORT).show();
            return;
        } else if (handHeldBankPath == null) {
            Toast.makeText(this, "请上传手持身份证银行卡正面照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone number sent is the "username" entry of the private "config" preferences,
        // defaulting to an empty string; it is written back into AppContext and passed to
        // CrashEvents before the upload starts.
        SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
        String mp = sp.getString("username", "");
        AppContext appContext = ((AppContext) getApplicationContext());
        appContext.setUserMp(mp);
        CrashEvents.reportNullPhone(mp);
        UploadTask uploadTask = new UploadTask();
        // The two back-side images go through setters instead of the params array and end up under
        // PER_BANK and PER_CERT.
        uploadTask.setPerBank(bankBackPath);
        uploadTask.setPerCert(idBackPath);
        // The positions must match the index-to-key mapping in uploadCertificates: index 1 is
        // CERT_TYPE fixed at "0", indexes 2 to 5 are the front and hand-held images, 6 to 10 are
        // the bank details, and 11 is the upload type.
        uploadTask.execute(new String[]{mp, "0", idFrontPath, handHeldIdPath, bankFrontPath, handHeldBankPath,bankName,provinceId,cityId,bankBranch,bankNum,uploadType});
    }

    private void startCapture(int requestCode) {
        // The camera app is told to write its result into the shared photo file; only the request
        // code tells the slots apart.
        File directory = PhotoDirectory.getDirectory(this);
        
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(new File(directory, photoFileName));
        captureIntent.putExtra("orientation", 0);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(captureIntent, requestCode);
    }

    /**
     * Reads the shared file, encodes it to base64, stores the text in the field chosen by
     * requestCode and returns a preview; if encoding yields null it shows a toast and returns null
     * without touching any field, so the caller's setImageDrawable(null) clears that preview.
     */
    private Drawable loadCapturedPhoto(int requestCode) {
        File directory = PhotoDirectory.getDirectory(this);
        File file = new File(directory.getAbsoluteFile(), photoFileName);
        String base64File = ImageUtils.encodeFile(file);
        if (base64File == null) {
            String info = getResources().getString(R.string.photo_handle_exception);
            Toast.makeText(AppContext.instance, info, Toast.LENGTH_LONG).show();
            return null;
        }
        // Decoding comes after the null check, so it only runs when the file was encoded.
        Bitmap bitmap = ImageUtils.decodeBitmap(file, base64File);
        if(requestCode == requestIdFront){
          idFrontPath = base64File;
          System.out.println("idFront--------->"+idFrontPath);
        } else if(requestCode == requestIdSide){
          handHeldIdPath = base64File;
        } else if(requestCode == requestBankFront){
          bankFrontPath = base64File;
        } else if(requestCode == requestBankSide){    
          handHeldBankPath = base64File;
        }else if(requestCode == requestIdBack){
          idBackPath = base64File;
        }else if(requestCode == requestBankBack){
          bankBackPath = base64File;
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        return bitmapDrawable;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture is ignored, so the previous preview and field value stay.
        if (resultCode == Activity.RESULT_OK) {
          if(requestCode == requestIdFront){
            Drawable btnDrawable = loadCapturedPhoto(requestIdFront);
            idFrontView.setImageDrawable(btnDrawable);
          } else if(requestCode == requestIdSide){
            Drawable btnDrawable = loadCapturedPhoto(requestIdSide);
            idSideView.setImageDrawable(btnDrawable);
          } else if(requestCode == requestBankFront){
              Drawable btnDrawable = loadCapturedPhoto(requestBankFront);
              bankFrontView.setImageDrawable(btnDrawable);
          } else if(requestCode == requestBankSide){
              Drawable btnDrawable = loadCapturedPhoto(requestBankSide);
              bankSideView.setImageDrawable(btnDrawable);
          } else if(requestCode == requestIdBack){
              Drawable btnDrawable = loadCapturedPhoto(requestIdBack);
              idBackView.setImageDrawable(btnDrawable);
          } else if(requestCode == requestBankBack){
              Drawable btnDrawable = loadCapturedPhoto(requestBankBack);
              bankBackView.setImageDrawable(btnDrawable);
              // Only the bank-card back capture enables the upload button, but submitUpload still
              // checks all six photos.
              uploadButton.setEnabled(true);
          }
        }
    }

    /**
     * A raw AsyncTask: execute passes a String array, doInBackground returns the response map, and
     * onPostExecute hands it to handleUploadResult on the UI thread.
     */
    class UploadTask extends AsyncTask {
        String perBank=null;
        String perCert=null;
        @Override
        protected Object doInBackground(Object... params) {
            return uploadCertificates((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            handleUploadResult((Map<String, Object>) data);
        }

        public void setPerBank(String perBank) {
          this.perBank = perBank;
        }

        public void setPerCert(String perCert) {
          this.perCert = perCert;
        }

        @Override
        protected void onPreExecute() {
            // Built on the UI thread before the background work and made non-cancelable, so the
            // user cannot dismiss it while the upload runs.
            RealNameAuthenticationActivity.this.progressDialog = new ProgressDialog(RealNameAuthenticationActivity.this);
            RealNameAuthenticationActivity.this.progressDialog.setMessage("整个过程可能需要1分钟时间\n请耐心等待...");
            RealNameAuthenticationActivity.this.progressDialog.setCancelable(false);
            RealNameAuthenticationActivity.this.progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread; a null result from NetCommunicate reaches handleUploadResult,
         * which then only closes the dialog.
         */
        protected Map<String, Object> uploadCertificates(String... params) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("USRMP", params[0]);
            parameters.put("CERT_TYPE", params[1]);
            parameters.put("CERT_FRONT", params[2]);
            parameters.put("CERT_BACK", params[3]);
            parameters.put("BANK_FRONT", params[4]);
            parameters.put("BANK_BACK", params[5]);
            parameters.put("BANKCODE", params[6]);
            parameters.put("PROVINCE", params[7]);
            parameters.put("CITY", params[8]);
            parameters.put("BRANCHNAME", params[9]);
            parameters.put("BANKCARDNO", params[10]);
            parameters.put("uploadType", params[11]);
            parameters.put("PER_BANK", perBank);
            parameters.put("PER_CERT", perCert);
            String request = RequestBuilder.build(RealNameAuthenticationActivity.this,
                                                "800225");
            Map<String, Object> response = NetCommunicate.fetchDocumentMap(request, parameters);
            return response;
        }

        protected void handleUploadResult(Map<String, Object> data) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (data != null) {
                // Both "000000" and any other code except "099990" open ShowMsgActivity with the
                // response code and message; "099990" calls showSessionExpiredDialog instead.
                if ("000000".equals(data.get("RSPCOD"))) {
                    openMessagePage(data.get("RSPCOD").toString(),data.get("RSPMSG").toString());
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    openMessagePage(data.get("RSPCOD").toString(),data.get("RSPMSG").toString());
                }
            }
            super.onPostExecute(data);
        }
    }

    /**
     * Hands the code and message to ShowMsgActivity as the extras "code" and "msg".
     */
    private void openMessagePage(String code, String msg) {
      Intent intent = new Intent(this,ShowMsgActivity.class);
      intent.putExtra("code", code);
      intent.putExtra("msg", msg);
      startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    class CertInfoTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // Called with an empty array, so the request carries only what RequestBuilder adds.
            return fetchCertInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            showCertInfo((Map<String, Object>) data);
        }

        protected Map<String, Object> fetchCertInfo(String... params) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            String request = RequestBuilder.build(RealNameAuthenticationActivity.this,
                                                  "800335");
            Map<String, Object> response = NetCommunicate.fetchDocumentMap(request, parameters);
            return response;
        }

        protected void showCertInfo(Map<String, Object> data) {
            if (data != null) {
                // On "000000" the six captions are filled from CRETPTOA through CRETPTOF in the
                // same slot order as the views: ID front, hand-held ID, bank front, hand-held
                // bank, ID back, bank back.
                if ("000000".equals(data.get("RSPCOD"))) {
                    TextView text1 = (TextView) findViewById(R.id.btn_rnamecard_front);
                    TextView text2 = (TextView) findViewById(R.id.btn_rnamecard_side);
                    TextView text3 = (TextView) findViewById(R.id.btn_rnamebank_front);
                    TextView text4 = (TextView) findViewById(R.id.btn_rnamebank_side);
                    TextView text5 = (TextView) findViewById(R.id.btn_idcard_back_desc);
                    TextView text6 = (TextView) findViewById(R.id.btn_bank_back_desc);
                    text1.setText(StringUtil.asString(data.get("CRETPTOA")));
                    text2.setText(StringUtil.asString(data.get("CRETPTOB")));
                    text3.setText(StringUtil.asString(data.get("CRETPTOC")));
                    text4.setText(StringUtil.asString(data.get("CRETPTOD")));
                    text5.setText(StringUtil.asString(data.get("CRETPTOE")));
                    text6.setText(StringUtil.asString(data.get("CRETPTOF")));
                } else if ("099990".equals(data.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(RealNameAuthenticationActivity.this, data.get("RSPMSG").toString(),
                                   Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null response produces a generic poor-network toast, and the captions keep
                // their layout defaults.
                Toast.makeText(RealNameAuthenticationActivity.this, "网络信号差", Toast.LENGTH_SHORT)
                        .show();
            }
            super.onPostExecute(data);
        }
    }

    public void openHelpPage() {
        helpText.setTextColor(getResources().getColor(R.color.orange));
        helpText.setTextColor(getResources().getColor(R.color.blue));
        Intent intent = new Intent(RealNameAuthenticationActivity.this,
                                   WebViewActivity.class);
        intent.putExtra("URL", helpUrl);
        startActivity(intent);
    }
    
    // 获取操作说明URL
    class GuideUrlTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... param) {
            return fetchGuideUrl((String[]) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            saveGuideUrl((Map<String, Object>) result);
        }

        protected Map<String, Object> fetchGuideUrl(String... params) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("USRMP", params[0]);
            String request = RequestBuilder.build(RealNameAuthenticationActivity.this,
                                                  "800100");
            Map<String, Object> response = NetCommunicate.fetchDocumentMap(request, parameters);
            return response;
        }

        /**
         * Stores CRETGUIDEURL without checking RSPCOD; a null response leaves helpUrl unchanged.
         */
        protected void saveGuideUrl(Map<String, Object> data) {
            if (data != null) {
                helpUrl = StringUtil.asString(data.get("CRETGUIDEURL"));
            }
            super.onPostExecute(data);
        }
    }
    
}
