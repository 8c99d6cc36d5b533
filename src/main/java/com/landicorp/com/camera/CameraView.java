/*
 * Shows a camera preview on this SurfaceView, optionally inside a Dialog, and takes JPEG photos or
 * records MP4 video to external storage using the legacy Camera and MediaRecorder APIs. A caller
 * opens a camera, calls startPreview, then takes pictures synchronously or asynchronously;
 * pictureCallback decodes each shot and starts a PictureSaveThread, which writes the file and
 * restarts the preview. The saveThread, autoSave and picturePath fields link the take-picture
 * methods, the callback and the save thread, and takePictureSync polls saveThread.finished until
 * the save is done. Recording unlocks the open camera for a MediaRecorder, and stopRecording locks
 * it again.
 */
package com.landicorp.com.camera;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landicorp.com.storage.FileHelper;
import com.landicorp.com.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 相机操作类
 */
public class CameraView extends SurfaceView implements
        SurfaceHolder.Callback {
    private static final String TAG = "acme_tag_andcomlib_Camera";

    /**
     * Fixed to 1 and 2 by the constructor.
     */
    public final char captureMode;// 拍照模式
    public final char recordMode;// 录像模式

    private MediaRecorder recorder;// 录像
    private Bitmap bitmap;//拍照后的位图
    private Dialog dialog;//预览用的对话框
    private SurfaceHolder holder;
    private Camera camera;
    private PictureCallback pictureCallback;
    ShutterCallback shutterCallback;
    PictureCallback rawCallback;

    private String picturePath = null;// 照片path
    private String videoPath = null;// 录像path

    /**
     * When false, pictureCallback decodes the shot but never starts the save thread, so no file is
     * written.
     */
    boolean autoSave = true;

    FileHelper fileHelper;
    private PictureSaveThread saveThread;

    private int width, height;// 对话框的宽度和高度

    /**
     * Stays FLAG_OFF unless the constructor built a dialog; startPreview and stopPreview show or
     * dismiss the dialog only when it is FLAG_ON.
     */
    private char showFlag;// 显示标志
    private static final char FLAG_ON = 1;// 显示打开，即对话框已准备好了的标志
    private static final char FLAG_OFF = 0;// 显示关闭，即对话框未准备好的标志

    /**
     * 用于保存照片的线程
     */
    class PictureSaveThread extends Thread {
        /**
         * Polled by takePictureSync from another thread; it becomes true only after the preview
         * has been restarted.
         */
        private boolean finished = false;
        private boolean saved = false;
        private Bitmap bitmap;

        public PictureSaveThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // Creates the target directory on first use; picturePath ends with a separator, so the
            // file name is simply appended to it.
            if (!fileHelper.fileExists(picturePath)) {
                fileHelper.makeDirectories(picturePath);
            }
            // Names photos by timestamp down to the second, so two saves in the same second
            // produce the same name.
            String pictureName = DateFormat.format("yyyyMMddhhmmss",
                    Calendar.getInstance(Locale.CHINA)).toString()
                    + ".jpg";// 照片文件名
            String pictureFullPath = picturePath + pictureName;// 照片存放文件全路径
            File pictureFile = new File(pictureFullPath);// 照片文件
            try {
                Logger.info(TAG, "create camera " + pictureFile.getAbsolutePath() + " :" + pictureFile.createNewFile());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));
                // Stores the decoded bitmap as a JPEG again at quality 50, independent of the
                // jpeg-quality of 100 requested from the camera.
                bitmap.compress(CompressFormat.JPEG, 50, bos);// 存储压缩后的图片
                bos.flush();
                bos.close();
                saved = true;
            } catch (IOException e) {
                Logger.error("Camera Log", "Save Pic Failed" + e.getMessage());
            } finally {
                // Runs whether or not the write succeeded, because the camera stops its preview
                // after takePicture, and this call brings it back for the next shot.
                camera.startPreview();
                postInvalidate();
            }
            finished = true;
        }
    }

    /**
     * 相机操作类的构造方法
     *
     * @param context    上下文
     * @param showDialog 是否显示对话框
     * @param width      对话框的宽度
     * @param height     对话框的高度
     */
    public CameraView(Context context, Boolean showDialog, int width, int height) {
        super(context);
        this.captureMode = 1;
        this.recordMode = 2;

        pictureCallback = new PictureCallback() {

            @Override
            public void onPictureTaken(byte[] arg0, Camera arg1) {
                // 此处为拍照并保存的后操作
                bitmap = BitmapFactory.decodeByteArray(arg0, 0, arg0.length);
                // Each shot gets a new thread object, so finished and saved always describe the
                // latest picture.
                saveThread = new PictureSaveThread(bitmap);

                if (autoSave) {
                    saveThread.finished = false;
                    saveThread.start();
                } else {
                    // Marking the unstarted thread finished lets takePictureSync return at once;
                    // saved stays false, so isPictureSaved reports false.
                    saveThread.finished = true;
                }
            }
        };//照片回调
        this.shutterCallback = new ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
        this.rawCallback = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };

        this.width = width;
        this.height = height;

        fileHelper = new FileHelper();
        // Registers this view as the holder's callback and sets picturePath and videoPath only if
        // external storage is mounted; otherwise both stay null and hasStoragePaths returns false.
        setup(context);//获取句柄并确定照片、视频的存储路径

        // The dialog wraps this view, so the preview surface is shown only while the dialog is
        // showing.
        if (showDialog) {
            createDialog(context);//创建预览窗
            showFlag = FLAG_ON;
        }
    }

    /**
     * 获取句柄并确定照片、视频的存储路径。
     *
     * @param context 上下文
     */
    private void setup(Context context) {
        // 获得句柄
        holder = getHolder();
        // 添加回调
        holder.addCallback(this);
        // 设置类型
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 内存卡已挂载时才设置存储路径
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            picturePath = getStoragePath();
            videoPath = getStoragePath();
        }
    }

    /**
     * 返回内存卡路径(用于存储照片、录像)
     *
     * @return
     */
    private String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator;
    }

    /**
     * 创建预览窗
     *
     * @param context 上下文
     */
    private void createDialog(Context context) {
        dialog = new Dialog(context);// 初始化对话框
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, 1));
        // Puts this view inside the dialog's layout; it must not also be added to another parent.
        ll.addView(this);// 添加控件
        dialog.setContentView(ll);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * 打开照相机，默认打开后置摄像头
     *
     * @return true打开正常, false打开异常
     */
    public boolean openCamera() {
        // Opens camera id 0 and returns false only when Camera.open yields null.
        boolean flag = true;
        camera = Camera.open(0);
        if (camera == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * 打开照相机
     *
     * @param cameraId 摄像头ID: Camera.CameraInfo.CAMERA_FACING_BACK为后置摄像头
     *                 Camera.CameraInfo.CAMERA_FACING_FRONT为前置摄像头
     * @return
     */
    public boolean openCamera(int cameraId) {
        boolean flag = true;
        camera = Camera.open(cameraId);
        if (camera == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * 开启预览
     */
    public void startPreview() {
        if (dialog != null && this.showFlag == FLAG_ON) {
            dialog.show();// 显示对话框并预览屏幕
        }
        // Requires openCamera to have succeeded first; camera is read here before the later null
        // check.
        Parameters parameters = camera.getParameters();
        parameters.setPreviewFrameRate(5);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.set("jpeg-quality", 100);// 图片质量
        // The dialog size passed to the constructor chooses the preview size; see
        // getOptimalPreviewSize.
        Size size = getOptimalPreviewSize(width, height);//理想大小的预览

        parameters.setPreviewSize(size.width, size.height);
        parameters.setFocusMode(Camera.Parameters.FLASH_MODE_AUTO);//自动对焦
        //设置图片大小
        parameters.setPictureSize(320, 240);//和设置观察窗大小没有任何关系
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//闪光灯常亮

        camera.setParameters(parameters);

        try {
            camera.setPreviewDisplay(holder);//观察窗口,也称为预览窗
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (camera != null) {
            camera.startPreview();//进行预览拍照
        }
    }

    /**
     * 设置拍摄声音的开关，目前为空实现
     *
     * @param onlyStopOnClosed
     */
    public void setShutterMuted(boolean onlyStopOnClosed) {
    }

    /**
     * 照相，等待照片处理完成后返回
     */
    public void takePictureSync() {
        // Clearing the previous thread makes the wait loop below wait for this shot's thread
        // instead of returning on an earlier finished one.
        saveThread = null;

        //开始拍照
        if (camera != null) {
            camera.takePicture(shutterCallback, rawCallback,
                    pictureCallback);
        } else {
            return;
        }

        // Polls every 50 ms. onPictureTaken is delivered on the looper of the thread that opened
        // the camera, so this must be called from a different thread or the loop never sees
        // saveThread set.
        while (!(saveThread != null && saveThread.finished)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拍照同步方法
     *
     * @param autoSave
     */
    public void takePictureSync(boolean autoSave) {
        this.autoSave = autoSave;
        takePictureSync();
    }

    /**
     * pic是否已保存
     */
    public boolean isPictureSaved() {
        // False while a shot is pending, when autoSave was off, or when writing the file threw an
        // IOException.
        return saveThread != null && saveThread.saved;
    }

    /**
     * 照相
     */
    public void takePictureAsync() {
        // Returns right away; the file, if autoSave is on, is written later on PictureSaveThread,
        // and isPictureSaved reports when that is done.
        saveThread = null;

        if (camera != null) {
            camera.takePicture(shutterCallback, rawCallback,
                    pictureCallback);
        }
    }

    /**
     * 拍照异步方法
     *
     * @param autoSave
     */
    public void takePictureAsync(boolean autoSave) {
        this.autoSave = autoSave;

        takePictureAsync();
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if (dialog != null && this.showFlag == FLAG_ON) {
            dialog.dismiss();//关闭预览窗口
        }

        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * 释放相机
     */
    public void releaseCamera() {
        // Clearing the field makes the null checks in the other methods skip the camera
        // afterwards.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * 开始录像
     *
     * @return
     */
    public boolean startRecording() {
        boolean flag = false;
        //1、开始录像前，先判断目标文件夹是否存在
        boolean e = fileHelper.fileExists(picturePath);
        if (e || fileHelper.makeDirectories(picturePath)) {
            //2.声明媒体录像
            recorder = new MediaRecorder();
            recorder.reset();
            recorder.setPreviewDisplay(holder.getSurface());//观察窗口
            if (camera != null) {
                // The camera must be unlocked before MediaRecorder can use it; stopRecording locks
                // it again.
                camera.unlock();
                recorder.setCamera(camera);
            }
            // MediaRecorder needs sources set before the output format, and the format before the
            // encoders, video size and frame rate.
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 3设置录制视频Size大小,必须放在Format后面，否则报错
            recorder.setVideoSize(320, 240);
            recorder.setVideoFrameRate(15);

            String videoName = DateFormat.format("yyyyMMddhhmmss",
                    Calendar.getInstance(Locale.CHINA)).toString() + ".mp4";// 录像文件名称
            recorder.setOutputFile(picturePath + videoName);

            //开始录像
            try {
                // Returns false if prepare throws IOException or if the directory could neither be
                // found nor created.
                recorder.prepare();
                recorder.start();
                flag = true;
            } catch (IOException ex) {
                Logger.error("Camera.java[startRecord]", ex.getMessage());
                ex.printStackTrace();
            }
        }

        return flag;
    }


    /**
     * 停止录像 不是开启了就能停
     *
     * @return
     */
    public boolean stopRecording() {
        // Returns true when nothing is recording, so calling it twice is harmless.
        boolean flag = true;
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                if (camera != null) {
                    // Gives the camera back to this process after the recorder has released it, so
                    // preview and picture calls work again.
                    camera.lock();
                }
            } catch (IllegalStateException e) {
                Logger.error("Camera.java[stopRecord]", e.getMessage());
                e.printStackTrace();
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 当前有无图片存放目录和视频存放目录
     *
     * @return
     */
    public boolean hasStoragePaths() {
        // Both paths are set together in setup only when storage was mounted; setSavePath can
        // later fill picturePath alone.
        return picturePath != null && videoPath != null;
    }

    /**
     * 设置预览窗口状态
     *
     * @param showFlag char
     */
    public void setShowFlag(char showFlag) {
        this.showFlag = showFlag;
    }

    /**
     * 理想大小预览(用于照片),跟手机有关系，不能自己设置
     *
     * @param w 视图宽
     * @param h 视图高
     * @return
     */
    private Size getOptimalPreviewSize(int w, int h) {
        // Uses the shorter view side: for w 480 and h 640, px is 480 and py is 1, so each
        // supported width is compared with 480.
        int px = w < h ? w : h;// 短边
        int py = px == w ? 1 : 0;// 视图是否为瘦

        Size optimalSize = null;
        int minDiff = 1000;

        Parameters parameters = camera.getParameters();
        List<Size> sizes = parameters.getSupportedPreviewSizes();//视频尺寸 的集合

        // Keeps the size whose compared side is strictly below px by the smallest margin, under
        // 1000: with sizes 320x240, 640x480 and 176x144 the diffs are 160, -160 and 304, so
        // 320x240 wins.
        for (Size size : sizes) {
            if (py == 1) {
                int diff = px - size.width;
                if (diff > 0 && diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            } else {
                int diff = px - size.height;
                if (diff > 0 && diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }
        // Null when no supported size has its compared side between px minus 999 and px minus 1.
        return optimalSize;
    }

    /**
     * 设置照片存放目录
     *
     * @param path
     */
    public void setSavePath(String path) {
        this.picturePath = path;
    }

    /**
     * 根据当前相机属性，获取支持的图片格式列表
     */
    private List<Integer> getSupportedPictureFormats2() {
        // Needs an open camera; it queries the camera's current parameters each call.
        Parameters parameters = camera.getParameters();
        List<Integer> supportedPictureFormats = parameters.getSupportedPictureFormats();
        return supportedPictureFormats;
    }

    /************************************************* highAPI ***************************************************************************/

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
        // Static query that works without opening a camera; valid ids run from 0 to this count
        // minus 1.
        return Camera.getNumberOfCameras();
    }

}
