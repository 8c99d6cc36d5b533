/*
 * Network helpers: isNetworkAvailable checks for an active, available connection, and
 * showNetworkSettingsDialog offers to open the system wireless settings. The static dialogShown
 * flag is set when the dialog is first shown and is never cleared here, so the dialog appears at
 * most once per process.
 */
package com.galriren.ry.pay.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**  
 * @Description: 关于网络的一些辅助方法  
 *
 */
public class NetworkUtils {
    
    private static boolean dialogShown = false;
    
    /** 
     * @Description: 检查当前网络是否可用
     * @param @param context
     * @param @return
     * @return boolean  
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        
        // With no active network the result is false; otherwise it is NetworkInfo.isAvailable.
        return info == null ? false : info.isAvailable();
    }

    /** 
     * @Description: 显示网络设置对话框
     * @param @param context
     * @return void  
     */
    public static void showNetworkSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShown = true;
                        // 跳转到系统的网络设置界面
                        Intent intent = null;
                        // Above API level 10 the public settings action is used; older levels
                        // target the settings app's WirelessSettings activity directly.
                        if (Build.VERSION.SDK_INT > 10) {
                            intent = new Intent(
                                    android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent();
                            ComponentName comp = new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.WirelessSettings");
                            intent.setComponent(comp);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShown = true;
                        
                        dialog.dismiss();
                    }
                });
        // Skips the dialog entirely once an earlier call has shown it, whichever button the user
        // pressed.
        if (!dialogShown) {
            builder.show();
            dialogShown = true;
        }
    }
    
}
