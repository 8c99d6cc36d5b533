/*
 * Tracks whether a USB disk is mounted at a fixed directory chosen from the system release, using
 * a one-time write probe and then media broadcasts. register and unregister attach UDiskReceiver,
 * which records the latest broadcast action and path in shared fields. getMountAction probes the
 * directory on its first call, and afterwards adopts the recorded action only when its path equals
 * mountDir. isMounted and getMountedPath read that state, so it changes only when they are called.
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
 * 监控Udisk 挂载：注册广播监听；首次通过在固定盘符下创建测试目录判断是否已经挂载。
 */
public class UDiskMonitor {

    private static final String LOG_TAG = "landi_tag_AndComLib_UDISK";
    String mountDir = "/mnt/udisk";
    private static final String EJECT_ACTION = Intent.ACTION_MEDIA_EJECT;

    UDiskReceiver receiver = null;
    private String mountedPath = null;
    private String receivedAction = null;
    private String mountAction = null;

    Context context ;

    /**
     * The mount directory is fixed here, and both the probe and the broadcast path comparison use
     * it.
     */
    public UDiskMonitor(Context context) {
        this.context = context;
        if("4.2.2".equals(SystemInfo.getReleaseVersion())){
            mountDir = "/mnt/usbdisk2";
        }else{
            mountDir = "/mnt/udisk";
        }
    }



    /**
     * A second call registers nothing new, because a non-null receiver marks it as registered.
     * unregister clears the field so register can run again.
     */
    public void register() {
        Logger.log(LOG_TAG,"registerUDiskBroadcastReceiver...");
        if (null == receiver) {
            receiver = new UDiskReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file: URI, and an IntentFilter with no data scheme does not
            // match intents that have data, so without this line no event would arrive.
            intentFilter.addDataScheme("file");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void unregister(){
        Logger.log(LOG_TAG,"unRegisterUDiskBroadcastReceiver...");
        if(null != receiver){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }


    private String getMountAction(){

        if(null == mountAction){
            if(checkMountByFile()){
                mountAction = Intent.ACTION_MEDIA_MOUNTED;
            }else{
                mountAction = Intent.ACTION_MEDIA_UNMOUNTED;
            }
        }
        else if(null == receivedAction){
            Logger.log(LOG_TAG,"udiskAction == null");
        }
        else if(mountedPath.equals(mountDir)){
            mountAction = receivedAction;
        }
        Logger.log(LOG_TAG,"getUdiskStatus:" + mountAction);
        return mountAction;
    }


    /**
     *判断挂载
     * */
    public boolean isMounted(){
        boolean isMounted ;
        if(getMountAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
            isMounted = true;
        }else {
            isMounted = false;
        }
        return isMounted;

    }

    /**
     *获取mount path，未挂载时为 null
     */
    public String getMountedPath(){
        String mountPath = null;
        if(isMounted()){
            mountPath = mountDir + File.separator;
        }
        return mountPath;
    }


    /**
     * 判断udisk是不是真的插：在根路径下创建测试目录，能创建即视为已挂载
     */
    private boolean checkMountByFile(){
        boolean isInMounted = false;
        Logger.log(LOG_TAG, "DEBUG...");
        // The probe counts the disk as mounted only if a test directory can be created under
        // mountDir. A leftover test directory is deleted first so mkdir can succeed, and the new
        // one is removed again afterwards.
        File upanFileDir = new File(mountDir + File.separator);
        if(upanFileDir.exists()){
            File testFile = new File(mountDir + File.separator + "landicorp_uDiskMount_test");
            if (testFile.exists()) {
                Logger.log(LOG_TAG, "delete udisk file : " + testFile.delete());
            }
            if (testFile.mkdir()) {
                isInMounted = true;
                mountedPath = mountDir;
                Logger.log(LOG_TAG, "delete udisk file : " + testFile.delete());
            }
        }
        Logger.log(LOG_TAG, "judgeUdiskMountedByFile " + isInMounted);
        return isInMounted;
    }

    /**
     *  UDisk 监听广播
     */
    class UDiskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();
            Logger.log(LOG_TAG, "usb broadcast action:" + action);
            Logger.log(LOG_TAG, "usb broadcast path:" + path);

            receivedAction = action;
            mountedPath= path;
        }
    }
}
