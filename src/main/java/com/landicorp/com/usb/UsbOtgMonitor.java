/*
 * Watches the USB OTG mount directory, chosen from the system release, and decides mount state
 * from a first-time write probe followed by media broadcasts. OtgReceiver, attached by register
 * and removed by unregister, stores the last broadcast's action and path. getMountAction reads
 * them, and isMounted and getMountedPath are built on it. Without register, only the first probe
 * result is ever returned.
 */
package com.landicorp.com.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.com.log.Logger;
import com.landicorp.system.SystemInfo;

import java.io.File;

/**
 * 监控Usb Otg 插拔
 */
public class UsbOtgMonitor {
    private static final String LOG_TAG = "landi_tag_AndComLib_UDISKOTG";
    private static final String EJECT_ACTION = Intent.ACTION_MEDIA_EJECT;

    OtgReceiver receiver = null;
    private String mountedPath = null;
    private String receivedAction= null;

    private String mountAction= null;

    Context context ;
    /**
     * This mount point is used by the probe and compared with broadcast paths. getMountedPath adds
     * a trailing separator only to the value it returns.
     */
    String otgMountDir;

    public UsbOtgMonitor(Context context) {
        this.context = context;
        if("4.2.2".equals(SystemInfo.getReleaseVersion())){
            otgMountDir = "/mnt/usbdisk";
        }else{
            otgMountDir = "/mnt/udiskotg";
        }
    }

    /**
     * 监听USB Otg广播
     */
    public void register() {
        Logger.log(LOG_TAG,"registerUDiskOtgBroadcastReceiver...");
        if (null == receiver) {
            receiver = new OtgReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addDataScheme("file");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 取消监听
     */
    public void unregister(){
        Logger.log(LOG_TAG,"unRegisterUDiskOtgBroadcastReceiver...");
        if(null != receiver){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 判断是不是已经挂载：首次通过文件判断，之后根据收到的广播更新。
     */
    private String getMountAction(){
        // Worked case: if the first probe fails, the state is MEDIA_UNMOUNTED. A later
        // MEDIA_MOUNTED broadcast whose path equals otgMountDir makes the next call return
        // MEDIA_MOUNTED, while a broadcast for any other path is ignored.
        if(null == mountAction){
            if(checkMountByFile()){
                mountAction = Intent.ACTION_MEDIA_MOUNTED;
            }else{
                mountAction = Intent.ACTION_MEDIA_UNMOUNTED;
            }
        }
        else if(null == receivedAction){
            Logger.log(LOG_TAG,"udiskOtgAction = null");
        }
        else if(mountedPath.equals(otgMountDir)){
            mountAction = receivedAction;
        }
        return mountAction;
    }

    /**
     * otg 是否已经挂载
     */
    public boolean isMounted(){
        boolean isMounted ;
        // Any action other than MEDIA_MOUNTED, including SHARED, CHECKING or EJECT, counts as not
        // mounted.
        if(getMountAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
            isMounted = true;
        }else {
            isMounted = false;
        }
        return isMounted;

    }

    /**
     * otg 路径，未挂载时为 null
     */
    public String getMountedPath(){
        String mountPath = null;
        if(isMounted()){
            mountPath = otgMountDir + File.separator;
        }
        return mountPath;
    }


    /**
     * 判断otg是不是真的插：在根路径下创建测试目录，能创建即视为已挂载
     * @return true 插入 ； false 没插入
     */
    private boolean checkMountByFile() {
        boolean isInMounted = false;
        File upanFileDir = new File(otgMountDir + File.separator);
        if(upanFileDir.exists()){ //根目录
            File testFile = new File(otgMountDir + File.separator + "landicorp_uDiskMount_test");
            if (testFile.exists()) {
                Logger.log(LOG_TAG,"delete otg file : " + testFile.delete());
            }
            // If mkdir fails, for instance when nothing writable is mounted there, the probe
            // reports no device. A successfully created test directory is deleted right away.
            if (testFile.mkdir()) {
                isInMounted = true;
                mountedPath = otgMountDir;
                Logger.log(LOG_TAG,"delete otg file : " + testFile.delete());
            }
        }
        return isInMounted;
    }

    /**
     * Registered without a handler, onReceive runs on the main thread and only records data. The
     * mount decision is left to the next getMountAction call.
     */
    class OtgReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();
            Logger.log(LOG_TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@usb broadcast action:" + action);
            Logger.log(LOG_TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@usb broadcast path:" + path);

            receivedAction = action;
            mountedPath= path;
        }
    }

}
