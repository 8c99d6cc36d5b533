/*
 * Handles one screen whose single click listener covers both back and submit. A submit trims the
 * text, rejects an empty remark, disables the button and starts FeedbackTask with the getUserMp()
 * value and the text. The task shows a loading dialog, sends the request on a background thread,
 * and then, on the main thread, re-enables the button and picks what to show from the response
 * code.
 */
package com.galriren.ry.pay.more.help;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈, opened from the about screen: the user writes a remark (at most 200 characters) and
 * sends it to the gateway as 800191 (USRMP, CONTENT). On success it thanks the user and closes.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentInput;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        contentInput = (EditText) findViewById(R.id.et_feedback_content);
        submitButton = (Button) findViewById(R.id.btn_feedback_submit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view is taken as the submit button, since only these two views get this
        // listener.
        if (v.getId() == R.id.back) {
            finish();
            return;
        }
        // Because of the trim, a remark made only of spaces counts as empty.
        String content = contentInput.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling before execute keeps a double tap from sending the remark twice; onPostExecute
        // turns the button back on for every outcome.
        submitButton.setEnabled(false);
        new FeedbackTask().execute(((AppContext) getApplicationContext()).getUserMp(), content);
    }

    class FeedbackTask extends AsyncTask<String, Void, Map<String, Object>> {
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(FeedBackActivity.this);
            // The dialog cannot be dismissed, so the user cannot get back to the form while the
            // request runs.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            // params[0] is the user value and params[1] the remark, in the order onClick passes
            // them.
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("USRMP", params[0]);
            request.put("CONTENT", params[1]);
            return NetCommunicate.fetchDocumentMap(RequestBuilder.build(FeedBackActivity.this, "800191"), request);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            loadingDialog.cancel();
            submitButton.setEnabled(true);
            // A null result is treated as a network failure.
            if (result == null) {
                Toast.makeText(FeedBackActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            } else if ("000000".equals(result.get("RSPCOD"))) {
                Toast.makeText(FeedBackActivity.this, R.string.feedback_done, Toast.LENGTH_SHORT).show();
                finish();
            } else if ("099990".equals(result.get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                Toast.makeText(FeedBackActivity.this, StringUtil.asString(result.get("RSPMSG")),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
