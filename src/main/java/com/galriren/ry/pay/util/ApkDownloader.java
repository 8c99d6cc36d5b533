/*
 * Downloads an APK over HTTP to external storage on a worker thread, then opens the system
 * installer for it. downloadRunnable streams the response to a file and writes the percentage into
 * the shared progress field. The handler then moves progressBar on message 1; on message 2 it
 * shows a toast, dismisses progressDialog and calls installApk. progressBar and progressDialog are
 * dereferenced without null checks, so both must be set before the runnable runs.
 */
package com.galriren.ry.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApkDownloader {
    private Context context;
    private String downloadUrl;
    private ProgressBar progressBar;
    private Dialog progressDialog;

    /**
     * Latest percentage; the download thread writes it and the handler reads it.
     */
    private int progress;

    public ApkDownloader(Context context, String downloadUrl) {
        this.context = context;
        this.downloadUrl = downloadUrl;
    }

    /**
     * The no-arg Handler binds to the Looper of the thread that constructs this object, so that
     * must be the UI thread for the widget calls to work.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    Toast.makeText(context, "下载完毕", 2000).show();
                    progressDialog.dismiss();
                    installApk();
                    break;
            }
        }
    };

    private Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(downloadUrl);
            HttpResponse httpResponse;
            try {
                httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                long length = httpEntity.getContentLength();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    File file = new File(Environment.getExternalStorageDirectory(), "zft_pay.apk");
                    FileOutputStream os = new FileOutputStream(file);
                    int len = 0;
                    int readTotal = 0;
                    byte[] buf = new byte[1024];
                    while ((len = inputStream.read(buf)) != -1) {
                        os.write(buf, 0, len);
                        readTotal += len;
                        // Example: 51200 of 102400 bytes read gives 50.
                        progress = (int) (((float) readTotal / (float) length) * 100);
                        // Posts an update only when the percentage has passed what the bar shows,
                        // so not every 1024-byte read sends a message.
                        if (progressBar.getProgress() < progress) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    os.flush();
                    os.close();
                }
                // Sent even when the entity has no content stream; after an exception it is never
                // sent, so the dialog stays open.
                handler.sendEmptyMessage(2);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens zft_pay.apk under /sdcard, the file name the download writes, and hands it to the
        // package installer by its MIME type.
        intent.setDataAndType(Uri.fromFile(new File("/sdcard/zft_pay.apk")), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
