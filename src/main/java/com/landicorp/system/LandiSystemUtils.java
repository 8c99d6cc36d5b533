/*
 * Collects static helpers for a device-side library: time stamps, version and device checks, shell
 * commands with optional capture to a string or file, screen capture and PNG saving, and app
 * launch, install, uninstall and reboot. The constructor stores a Context in a static field, and
 * the instance methods that start activities, read the window or reach PowerManager all read that
 * field, so an instance must be built first. The static commandRunning flag is shared by the two
 * output-reading command methods and stopCommandOutput. Root status picks the install and reboot
 * path: a su shell or PowerManager when rooted, PowerControl otherwise.
 */
package com.landicorp.system;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;

import com.landicorp.com.device.PowerControl;
import com.landicorp.com.log.Logger;
import com.landicorp.com.root.RootChecker;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LandiSystemUtils {

    /**
     * Shared by every instance, because the constructor overwrites it; the last object built
     * decides which Context all instance methods use, and captureScreen needs it to be an
     * Activity.
     */
    private static Context appContext; //用于启动Activity及获取系统服务的Context
    private static final String TAG = "landi_tag_andcomlib_systemLib";
    /**
     * Set true when a captured command starts and cleared by stopCommandOutput; the reading loops
     * test it once per line read.
     */
    private static boolean commandRunning = false;

    /**
     * 构造函数，必须将Context传入
     */
    public LandiSystemUtils(Context mContext) {
        LandiSystemUtils.appContext = mContext;
    }

    /**
     * Builds a new formatter per call, so no formatter state is shared between threads; the result
     * uses the device's default time zone, e.g. "2000-01-31 13:05:09.042" style with milliseconds.
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String str = sdf.format(new Date(System.currentTimeMillis()));
        return str;
    }

    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String str = sdf.format(new Date(System.currentTimeMillis()));
        return str;
    }

    /**
     * Reads versionName of the calling package from PackageManager; any exception, such as a
     * missing package, gives the text "no version" instead of throwing.
     */
    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            assert pm != null;
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "no version";
        }
        return versionName;
    }

    /**
     * Uses getMethods, so only public members are listed, inherited ones included, and an
     * overloaded name appears once per overload; each name ends in CRLF and is also logged.
     */
    public static String listMethodNames(Class classs) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            Method[] methods = classs.getMethods();
            for (int i = 0; i < methods.length; i++) {
                stringBuffer.append(methods[i].getName() + "\r\n");
                Logger.info("method name", methods[i].getName());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * Takes effect only at the next line the running command prints, since the loops check the
     * flag after each readLine returns.
     */
    public static void stopCommandOutput() {
        commandRunning = false;
    }


    /**
     * 执行命令，并将输出追加存入文件。
     *
     * @param cmds shell命令 eg: “ps”
     * @param save 要存入的文件
     */
    public static boolean runCommandToFile(String cmds, File save) {
        // Makes any missing parent folders and the target file first; any failure there, or a file
        // that can't be written, returns false before the command is started.
        Logger.debug(TAG, "cmd :" + cmds);
        if (!save.exists()) {
            File parent = new File(save.getParent());
            try {
                if (!parent.exists() && !parent.mkdirs()) {
                    Logger.debug(TAG, "mkdir " + parent.getAbsolutePath() + " fail!!!");
                    return false;
                }
                if (!save.createNewFile()) {
                    Logger.debug(TAG, "createNewFile " + save.getAbsolutePath() + " fail!!!");
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(TAG, "Fail to create " + save.getName());
                return false;
            }
        }
        if (!save.canWrite()) {
            Logger.error(TAG, "Fail to write " + save.getName());
            return false;
        }

        try {
            commandRunning = true;
            // Opened in append mode, so output from repeated calls accumulates in the same file.
            FileWriter fileW = new FileWriter(save, true);

            String output = "";
            Process process = Runtime.getRuntime().exec(cmds);
            // Only standard output is read; error output of the command is not captured.
            BufferedReader berror = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reads until the stream ends; after stopCommandOutput, lines are no longer written
            // and each further line read triggers destroy, which ends the stream.
            while ((output = berror.readLine()) != null) {
                if (commandRunning == true) {
                    Logger.debug(TAG, "output:" + output + "\n");
                    fileW.write(output + "\n"); //将输出写入文件
                } else {
                    process.destroy();
                }
            }
            berror.close();

            fileW.flush();
            fileW.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "Error in writing " + save.getName());
            return false;
        }

        return true;
    }

    /**
     * 判断品牌或厂商是否包含"landi"
     *
     * @return ture/false
     */
    public static boolean isLandiDevice() {
        // Matches "landi" case-insensitively as a substring of either brand or manufacturer, so
        // one of the two is enough.
        boolean result = false;
        String brand = SystemInfo.getBrand();
        String manufacturer = SystemInfo.getManufacturer();
        Logger.debug(TAG, "checkLandiDevice:" + brand);
        if (brand.toLowerCase().contains("landi") || manufacturer.toLowerCase().contains("landi")) {
            result = true;
        } else {
            result = false;
        }
        Logger.debug(TAG, "checkLandiDevice:" + result);
        return result;
    }

    /**
     * 设定Activity的方向
     */
    public static void autoSetOrientation(Context context) {
        // The context must be an Activity; a square screen, where height equals width, falls to
        // landscape.
        if (SystemInfo.getScreenHeight(context) > SystemInfo.getScreenWidth(context)) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    //执行命令，不读取输出
    public static void execCommand(String cmds) {
        // Starts the command and returns at once without reading output or waiting for exit; a
        // failure to start is only printed.
        Logger.debug(TAG, "exc cmd:" + cmds);
        Runtime rn = Runtime.getRuntime();
        try {
            rn.exec(cmds);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据包名和类名启动APP
     *
     * @param packagename String
     */
    public void launchApp(String packagename, String classname) {
        // Starts the activity named by the explicit package and class pair through the stored
        // Context.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packagename, classname));
        Logger.debug(TAG, "launch app " + packagename);
        appContext.startActivity(intent);
    }

    /**
     * 通过su执行pm install静默安装
     *
     * @param apkPath 安装包路径
     * @return 退出码为0时返回true
     */
    private boolean installApkAsRoot(String apkPath) {
        // Returns true only when the su process exits with 0; exit 1 or any other code, an
        // IOException or an interrupt all give false.
        boolean result = false;
        Process process = null;
        OutputStream out = null;
        try {
            process = Runtime.getRuntime().exec("su");
            out = process.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(out);

            // Two commands separated by a newline are fed to the su shell: first chmod on the
            // file, then pm install with -r so an installed package is replaced.
            String command = "chmod 777 " + apkPath + "\n" + "LD_LIBRARY_PATH=/vendor/lib:/system/lib " +
                    "pm install -r " + apkPath;
            dataOutputStream.writeBytes(command);
            dataOutputStream.flush();
            // Closing the shell's input ends the su session, which lets waitFor return instead of
            // blocking.
            dataOutputStream.close();
            out.close();
            int value = process.waitFor();

            // 代表成功
            if (value == 0) {
                result = true;
            } else if (value == 1) { // 失败
                result = false;
            } else { // 未知情况
                result = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 安装应用
     *
     * @param apkPath 安装包存放的绝对路径
     * @return boolean success or fail
     */
    public boolean installApk(String apkPath) {
        // On the non-root branch the result is true whenever the PowerControl call returns, as no
        // outcome comes back from it.
        Logger.debug(TAG, "salientInstallApk...");
        boolean result;
        if (RootChecker.isRooted()) {
            result = installApkAsRoot(apkPath);
        } else {
            PowerControl pc = PowerControl.getInstance();
            pc.installApk(apkPath);
            result = true;
        }
        return result;
    }


    /**
     * Takes the decor view's drawing cache and cuts off the status bar, taken as frame.top; e.g. a
     * 720x1280 display with frame.top 50 yields a 720x1230 bitmap starting at y=50.
     */
    public Bitmap captureScreen() {
        View cv = ((Activity) appContext).getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bmp = cv.getDrawingCache();
        Rect frame = new Rect();
        ((Activity) appContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println(statusBarHeight);
        int width = ((Activity) appContext).getWindowManager().getDefaultDisplay().getWidth();
        int height = ((Activity) appContext).getWindowManager().getDefaultDisplay().getHeight();
        Bitmap bp = null;
        bp = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height - statusBarHeight);
        // The crop is created before the cache is destroyed, since the cached bitmap is its
        // source.
        cv.destroyDrawingCache();
        return bp;
    }

    /**
     * Uses mkdir, so only the last folder level is created; if a parent is missing the stream open
     * fails with FileNotFoundException, which is only printed.
     */
    public void saveBitmap(Bitmap bitmap, String destPath, String fileName) {
        File file = new File(destPath);
        if (!file.exists()) {
            file.mkdir();
        }

        try {

            FileOutputStream fos = new FileOutputStream(destPath + File.separator + fileName);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the initial retmsg value followed by every captured line plus CRLF; if the command
     * can't start, that initial value is returned alone.
     */
    public String execCommandForOutput(String cmds) {
        String retmsg = "/n";
        String output = "";
        BufferedReader berror = null;
        Process process = null;

        try {
            commandRunning = true;
            process = Runtime.getRuntime().exec(cmds);

        } catch (IOException e) {
            e.printStackTrace();
            return retmsg;
        }

        InputStream is = process != null ? process.getInputStream() : null;
        berror = new BufferedReader(new InputStreamReader(is));
        try {
            while ((output = berror.readLine()) != null) {
                if (commandRunning == true) {
                    // Lines read after stopCommandOutput are dropped and trigger destroy, so the
                    // returned text ends at the last line read while the flag was set.
                    retmsg += new String(output) + "\r\n";
                    Logger.debug(TAG, "Msg:" + output);
                } else {
                    if (process != null) {
                        process.destroy();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return retmsg;
    }


    // 重启终端
    public boolean reboot2() {
        // Always returns true, because neither branch reports an outcome back here.
        Logger.debug(TAG, "reboot...");
        if (RootChecker.isRooted()) {
            rebootDevice();
        } else {
            PowerControl pc = PowerControl.getInstance();
            pc.reboot();
        }
        return true;
    }

    /**
     * 主动重新启动手持终端
     * 该方法为私有方法，调用将导致手持终端重新启动
     */
    private void rebootDevice() {
        // Calls PowerManager.reboot through the stored Context, which needs the platform's reboot
        // permission.
        PowerManager pManager;
        pManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        pManager.reboot("readCharacteristicNotification");

    }

    /**
     * Runs ps and returns six bytes from offset 10 of the first line containing keyword, spaces
     * kept; a shorter line throws inside the try, and both that and no match leave the result
     * null.
     */
    private String findProcessPid(String keyword) {
        String ProID = null;
        try {
            Process process = null;
            process = Runtime.getRuntime().exec("ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = "";
            while ((str = in.readLine()) != null) {
                Logger.debug(TAG, "PS:" + str);
                if (str.contains(keyword)) {
                    byte[] PID = new byte[6];
                    System.arraycopy(str.getBytes(), 10, PID, 0, 6);
                    ProID = new String(PID);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, keyword + " PID :" + ProID);
        return ProID;
    }

    /**
     * Opens the system uninstall screen for the package; removal happens only if the user confirms
     * there.
     */
    public void uninstallApp(String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstall = new Intent(Intent.ACTION_DELETE, packageURI);
        appContext.startActivity(uninstall);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so a non-Activity context can start the installer, and points it
     * at the path as a file URI with the APK MIME type.
     */
    public void openApkFile(Context context, String apkfilepath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkfilepath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
