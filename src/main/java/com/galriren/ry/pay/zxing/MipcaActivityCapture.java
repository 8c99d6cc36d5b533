/*
 * Scans QR codes from the camera. Once the preview surface exists the camera opens and asks for a
 * single frame. Each frame is decoded in a background task, and a frame with no code asks for the
 * next one. The first decoded text goes to deliver, which sets the result and finishes; onPause
 * and surfaceDestroyed release the camera.
 */
package com.galriren.ry.pay.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.galriren.ry.pay.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫: shows the camera preview and reads each frame with zxing until one holds a QR code. Its
 * text goes back to the caller as the "result" extra with RESULT_OK (OrderPayActivity reads it in
 * onActivityResult); a caller that waits for no result sees the text in a toast.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null whenever no camera is held; closeCamera and onPostExecute both test for that.
     */
    private Camera camera;
    /**
     * One reader is shared by every decode task and reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // A one-shot callback delivers a single frame, so decode tasks never pile up; the next
            // request comes from DecodeTask.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // No camera, or no permission for it.
            closeCamera();
            Toast.makeText(this, R.string.capture_no_camera, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceDestroyed and onPause both call closeCamera; the null check makes the second call
        // do nothing.
        closeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** One preview frame (NV21: its first width x height bytes are the luminance) is decoded off the main thread. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The preview size gives the luminance width and height the decoder needs.
        Camera.Size size = cam.getParameters().getPreviewSize();
        new DecodeTask(data, size.width, size.height).execute();
    }

    class DecodeTask extends AsyncTask<Void, Void, String> {
        private final byte[] frame;
        private final int width;
        private final int height;

        DecodeTask(byte[] frame, int width, int height) {
            this.frame = frame;
            this.width = width;
            this.height = height;
        }

        @Override
        protected String doInBackground(Void... params) {
            return decode(frame, width, height);
        }

        @Override
        protected void onPostExecute(String text) {
            // Runs on the main thread; if the camera was released meanwhile it is null, and no new
            // frame is requested.
            if (text != null) {
                deliver(text);
            } else if (camera != null) {
                // Nothing readable in this frame: try the next one.
                camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
            }
        }
    }

    /** The QR code's text in a luminance frame, or null when the frame holds none. */
    String decode(byte[] frame, int width, int height) {
        try {
            // The crop covers the whole frame and is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0,
                    width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting in finally clears the reader's state on success or failure, so the next
            // frame starts fresh.
            reader.reset();
        }
    }

    private void deliver(String text) {
        Intent data = new Intent();
        data.putExtra("result", text);
        setResult(RESULT_OK, data);
        // getCallingActivity is null when the screen was started with plain startActivity, so the
        // text is shown in a toast instead.
        if (getCallingActivity() == null) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
