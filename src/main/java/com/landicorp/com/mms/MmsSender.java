/*
 * Sends SMS text directly and MMS attachments over the mobile network. sendMms picks the center,
 * proxy and APN name from the subscriber ID prefix, pushes center and proxy into MmsPoster, asks
 * the connectivity service to bring up the MMS feature, then composes and posts the PDU. When the
 * feature has to be started, a ConnectivityReceiver opens connectedSignal once the matching APN
 * reports connected, after which a host route to the proxy is requested. sendMms then unregisters
 * any receiver and stops the network feature.
 */
package com.landicorp.com.mms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landicorp.com.log.Logger;
import com.landicorp.com.util.Delay;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Mms发送功能！
 */
public class MmsSender {
    private static final String logTag = "landi_tag_andcomlib_MMS";
    private static final String sendAction = "SMS_SEND_ACTION";
    private static final String deliveredAction = "SMS_DELIVERED_ACTION";
    private static final int timeoutMillis = 30000;
    /**
     * These per-carrier values are public and non-final, so callers can replace them; configureApn
     * reads them on every sendMms call.
     */
    public static String telecomMmsc = "http://mmsc.vnet.mobi"; // 电信的彩信中心地址
    public static String telecomProxy = "10.0.0.200";           // 电信彩信的代理网关
    public static String mobileMmsc = "http://mmsc.monternet.com";  // 移动的彩信中心地址
    public static String mobileProxy = "10.0.0.172";            // 移动彩信的代理网关
    public static String unicomMmsc = "http://mmsc.vnet.mobi";      // 联通的彩信中心地址
    public static String unicomProxy = "10.0.0.172";            // 联通彩信的代理网关
    Context context;
    ConnectivityReceiver receiver;
    /**
     * Opened by the receiver when the APN connects; it stays open until closed, so
     * enableMmsNetwork closes it after a successful wait to re-arm it.
     */
    ConditionVariable connectedSignal;
    ConnectivityManager connectivityManager;
    /**
     * Set by configureApn and kept between calls; an unknown or absent subscriber ID leaves the
     * previous values, which are null before any match.
     */
    String mmscUrl;
    String proxyHost;
    String apn;

    public MmsSender(Context context) {
        this.context = context;
        connectedSignal = new ConditionVariable();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void sendSms(String phoneNum, String message) {
        SmsManager manager = SmsManager.getDefault();
        Intent intent = new Intent(sendAction);
        // Request code and flags are 0; the two intents differ by action, so they give two
        // separate PendingIntents. The send outcome is only broadcast, never returned.
        PendingIntent sentPIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent intentDelivered = new Intent(deliveredAction);
        PendingIntent deliveredPIntent = PendingIntent.getBroadcast(context, 0,
                intentDelivered, 0);

        manager.sendTextMessage(phoneNum, null, message, sentPIntent,
                deliveredPIntent);
    }

    /**
     * 使用该方法发彩信
     *
     * @param phoneNumber 手机号码
     * @param filePath    文件地址
     * @param content     发件方地址
     * @return boolean true发送成功，false发送失败
     */
    public boolean sendMms(String phoneNumber, String filePath, String content) {
        // Must run first: the poster setters and the receiver's APN check read the fields it sets.
        configureApn(context);
        MmsPoster poster = new MmsPoster();
        poster.setMmsCenter(mmscUrl);
        poster.setProxy(proxyHost);
        // If no center was matched, the network is still brought up, but sendMMS then finds a null
        // URL and returns false.
        boolean success = enableMmsNetwork();
        if (success) {
            MmsComposer composer = new MmsComposer(context, phoneNumber, content);
            composer.addAttachment(filePath);
            success = MmsPoster.sendMMS(composer.encodePdu());
        }
        // 只注销实际注册过的广播接收器
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Runs whether or not sending succeeded, releasing the feature requested in
        // enableMmsNetwork.
        connectivityManager.stopUsingNetworkFeature(
                ConnectivityManager.TYPE_MOBILE, "enableMMS");

        return success;
    }

    /**
     * 配置APN参数
     *
     * @param context context
     */
    private void configureApn(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telMgr.getSubscriberId(); // 读取IMSI号
        if (imsi != null) {
            // Matches on the first five digits of the subscriber ID; any other prefix sets
            // nothing.
            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                // 中国移动的卡
                Logger.debug(logTag, "当前SIM卡：移动网络");
                mmscUrl = mobileMmsc;
                proxyHost = mobileProxy;
                apn = "cmwap";
            } else if (imsi.startsWith("46001")) {
                // 中国联通的卡
                Logger.debug(logTag, "当前SIM卡：联通");
                mmscUrl = unicomMmsc;
                proxyHost = unicomProxy;
                apn = "3gwap";
            } else if (imsi.startsWith("46003")) {
                // 中国电信的卡
                Logger.debug(logTag, "当前SIM卡：电信");
                mmscUrl = telecomMmsc;
                proxyHost = telecomProxy;
                apn = "ctwap";
            }
        }
    }

    /**
     * Packs the four address bytes with the first byte lowest, the order requestRouteToHost takes:
     * bytes 1,2,3,4 give 0x04030201. Returns -1 when the name cannot be resolved.
     */
    private static int resolveHostToInt(String host) {
        int ip = -1;
        InetAddress inetAddr = null;
        try {
            inetAddr = InetAddress.getByName(host);
        } catch (UnknownHostException uhe) {
            return ip;
        }
        byte[] address = inetAddr.getAddress();
        ip = ((address[3] & 0xff) << 24 | (address[2] & 0xff) << 16 |
                (address[1] & 0xff) << 8 | address[0] & 0xff);
        return ip;
    }

    private boolean enableMmsNetwork() {
        boolean connected = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off and is not turned back on anywhere in this class.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        int status = connectivityManager.startUsingNetworkFeature(
                ConnectivityManager.TYPE_MOBILE, "enableMMS");
        Logger.debug(logTag, "startUsingNetworkFeature = " + status);
        // Status 0 counts as connected with no route request; status 1 waits for the broadcast;
        // any other value returns false.
        switch (status) {
            case 0:
                connected = true;
                break;
            case 1:
                // The receiver is registered before this pause, so a broadcast sent during it
                // is seen.
                receiver = new ConnectivityReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(receiver, intentFilter);
                // The fixed 5 s pause comes before the wait, so the total can reach 35 s; because
                // ConditionVariable stays open once opened, block returns at once if the connect
                // arrived during the pause.
                Delay.sleep(5 * 1000);
                boolean result = connectedSignal.block(timeoutMillis);
                if (result) {
                    connectedSignal.close();
                    int ipAddress = resolveHostToInt(proxyHost);
                    // The route targets the resolved proxy address; if resolution failed, -1 is
                    // passed.
                    connected = connectivityManager.requestRouteToHost(
                            ConnectivityManager.TYPE_MOBILE_MMS, ipAddress);
                    Logger.debug(logTag, "requestRouteToHost = " + connected);
                }
                break;
        }
        return connected;
    }

    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only broadcasts whose extra info equals the chosen APN name count; DISCONNECTED
                // is only logged and does not close the signal.
                if (TextUtils.equals(networkInfo.getExtraInfo(), apn)) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        Logger.debug(logTag, "NetworkInfo.State.CONNECTED");
                        connectedSignal.open();
                    } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        Logger.debug(logTag, "NetworkInfo.State.DISCONNECTED");
                    }
                }
            }
        }
    }

}
