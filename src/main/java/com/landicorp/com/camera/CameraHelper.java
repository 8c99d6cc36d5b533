/*
 * Keeps at most one Camera instance open through the legacy android.hardware.Camera API, and adds
 * static camera queries for the camera count and per-camera info. Opening a camera first releases
 * any instance this helper already holds.
 */
package com.landicorp.com.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import com.landicorp.com.log.Logger;

/**
 * 系统相机API类
 */
public class CameraHelper {
    private static final String TAG = "acme_tag_andcomlib_Camera";

    Camera camera = null;

    /**
     * android系统是否有相机
     *
     * @param context
     * @return
     */
    private boolean hasCamera(Context context) {
        boolean flag = false;
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            flag = true;// 系统存在摄像头
            Logger.info(TAG, "camera is exists");
        } else {
            Logger.info(TAG, "camera is not exists");
        }
        return flag;
    }

    /**
     * 摄像头的数量(针对android2.3以上版本)
     *
     * @return 摄像头的个数
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }


    /**
     * 打开指定的摄像头
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void openCamera(int position) {
        // Releasing before reopening frees the device, since a second open of an in-use camera
        // fails.
        if (camera != null) {
            camera.release();
        }
        camera = Camera.open(position);
    }

    public void openDefaultCamera() {
        if (camera != null) {
            camera.release();
        }
        // Camera.open() without an id opens the first back-facing camera, or returns null if the
        // device has none.
        camera = Camera.open();
    }

    /**
     * 获取摄像头信息（outData）
     *
     * @param i
     * @param outData 用于接收摄像头信息
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void getCameraInfo(int i, Camera.CameraInfo outData) {
        // Fills the caller-supplied CameraInfo in place for camera index i, which ranges from 0 to
        // getCameraCount() minus 1.
        Camera.getCameraInfo(i, outData);
    }
}
