/*
 * Controls screen sleep and wake for one shared instance: the system screen-off timeout, the
 * keyguard, a screen wake lock, and a one-shot alarm that wakes the device. setRtcAlarm drives the
 * full cycle, registering a receiver, letting the screen time out, waiting for the screen-off
 * broadcast, arming the alarm and then waiting for the screen-on broadcast. When the alarm
 * broadcast arrives, the receiver takes the wake lock and disables the keyguard, which lights the
 * screen and ends the wait. The two volatile flags carry those broadcasts from the receiver to the
 * polling thread.
 */
package com.landicorp.system;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.landicorp.com.log.Logger;
import com.landicorp.com.util.Delay;

public class ScreenWakeController {

    /**
     * Used both to arm and to match the alarm; limiting the intent to this package keeps it inside
     * the app.
     */
    private static final String ACTION_ALARM_SET = "com.landicorp.andcomlib.ActionAlarmSet";
    private static final String ACTION_ALARM_CANCEL = "com.landicorp.andcomlib.ActionAlarmCancel";

    private static final String TAG = "landi_tag_andcomlib_wake";
    private static final String LIB_TAG = "andcomlib";  // 锁屏锁与唤醒锁使用的标签

    /**
     * The Context given on the first getInstance call; later calls with another context don't
     * replace it.
     */
    Context context;
    /**
     * Non-null only while this class holds the keyguard disabled, and serves as that state.
     */
    KeyguardManager.KeyguardLock keyguardLock;
    PowerManager.WakeLock wakeLock;
    /**
     * Non-null while an alarm set here may be pending; cancelAlarm clears it.
     */
    AlarmManager alarmManager;
    static ScreenWakeController instance;

    BroadcastReceiver screenReceiver = null; //屏幕唤醒广播的消息接收
    /**
     * Both start true so the waits only begin once setRtcAlarm clears them; volatile because the
     * receiver writes them on another thread than the polling loops.
     */
    volatile boolean screenOffReceived = true;   //收到屏幕关闭广播
    volatile boolean screenOnReceived = true; //收到唤出屏幕广播

    private ScreenWakeController(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on first use only, keeping that first context for every later caller.
     */
    public static ScreenWakeController getInstance(Context context){
        if (instance == null) {
            instance = new ScreenWakeController(context);
        }
        return instance;
    }

    /**
     * 获取休眠超时时间
     * @return int 毫秒
     */
    public int getScreenOffTimeout() {
        // Gives 0 when the setting is missing, so callers can't tell that apart from a stored 0.
        int timeOutMillis = 0;
        try {
            timeOutMillis = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return timeOutMillis;
    }

    /**
     * 设置休眠超时时间
     * @param timeOut
     *                  非负值： 休眠时间timeOut*1000毫秒
     *                  负值:   原值写入
     *
     */
    public void setScreenOffTimeout(int timeOut){
        Logger.debug(TAG,"setSrcOffTimeout:"+timeOut);
        // Seconds become milliseconds, e.g. 30 is stored as 30000; a negative value is written
        // unchanged, e.g. -1 stays -1.
        if (timeOut >= 0) {
            timeOut *= 1000;
        }

        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeOut);
    }

    /**
     * 解锁屏幕，使手机处于不进入锁屏的状态。
     */
    public void disableKeyguard() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Creates and disables one keyguard lock only; repeat calls do nothing until
        // enableKeyguard clears the field.
        if (keyguardLock == null) {
            keyguardLock = keyguardManager.newKeyguardLock(LIB_TAG);
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * 开启锁屏功能
     */
    public void enableKeyguard() {
        // Clearing the field lets the next disableKeyguard make a fresh lock.
        if (null != keyguardLock) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    /**
     * 判断屏幕是否开启
     */
    public boolean isScreenOn2(){
        PowerManager pManager;
        pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pManager.isScreenOn();
    }

    /**
     * 一次性设定某个时间后唤醒终端屏幕
     *
     * @param timeMillis 间隔秒数，非负时乘以1000换算为毫秒
     */
    public void setAlarm(int timeMillis) {
        Logger.debug(TAG, "setAlarmTime:" + timeMillis);
        // Same conversion as the timeout, e.g. 60 becomes 60000 ms; a negative value is added as
        // given, placing the trigger in the past.
        if (timeMillis >= 0) {
            timeMillis *= 1000;
        }

        if (null != alarmManager) {
            cancelAlarm();
        }

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i1 = new Intent(ACTION_ALARM_SET);
        i1.setPackage(context.getPackageName());
        // Request code 0, this action and this package make the same PendingIntent that
        // cancelAlarm rebuilds, so a new alarm replaces the old one.
        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, i1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Uses elapsed time since boot with the WAKEUP type, so the alarm fires even while the
        // device sleeps and wakes it.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeMillis, pi1);
    }

    /**
     * 取消定时唤醒
     */
    public void cancelAlarm() {
        // A matching PendingIntent is rebuilt here because AlarmManager cancels by intent
        // equality, not by object.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i1 = new Intent(ACTION_ALARM_SET);
        i1.setPackage(context.getPackageName());
        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, i1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager.cancel(pi1);
        alarmManager = null;
    }

    /**
     * Registers one receiver at most; screen on and off broadcasts are only sent to receivers
     * registered at runtime like this one.
     */
    private void registerAlarmReceiver() {

        if (screenReceiver == null) {
            Logger.debug(TAG, "registerAlarm...");
            //定义一个广播接受者
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.debug(TAG, "getAction:" + action);
                    // Taking the full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on,
                    // which in turn sends the screen-on broadcast that ends setRtcAlarm's last
                    // wait.
                    if (action.equals(ACTION_ALARM_SET)) {
                        // 定时到达：点亮屏幕并解除锁屏
                        acquireWakeLock();
                        disableKeyguard();
                    } else if (action.equals(ACTION_ALARM_CANCEL)) {
                        Logger.debug(TAG, "cancel alarm");
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        screenOnReceived = true;
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        screenOffReceived = true;
                    }
                }
            };
            //创建意图过滤器
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ACTION_ALARM_SET);
            iFilter.addAction(ACTION_ALARM_CANCEL);
            iFilter.addAction(Intent.ACTION_SCREEN_ON);
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Android 13 and above require an export flag for runtime receivers; not exported
            // suits broadcasts sent by this app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screenReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(screenReceiver, iFilter);
            }
        }

    }

    private void unregisterAlarmReceiver() {
        if (screenReceiver != null) {
            Logger.debug(TAG, "unregisteredReceiverAlarm...");
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Passes the current uptime as the event time, so the sleep request applies at once.
     */
    private void goToSleep2(long screenOffDelayMillis) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.goToSleep(SystemClock.uptimeMillis());
    }

    /**
     * 设定屏关闭时长和硬件定时唤起时间
     *
     * @param screenOffDelayMilllis int 屏幕休眠超时，单位秒
     * @param setAlarmTime          int 屏幕关闭后到定时唤醒的间隔，单位秒
     */
    public void setRtcAlarm(int screenOffDelayMilllis, int setAlarmTime) {
        // Blocks the caller until the screen goes off and comes back on; call it off the main
        // thread, since the receiver gets its broadcasts there and the loops wait on them.
        Logger.debug(TAG, "setRTCAlarm(" + screenOffDelayMilllis + "," + setAlarmTime + ")...");
        // Cleared before registering so only broadcasts from this cycle end the waits.
        screenOffReceived = false;
        screenOnReceived = false;

        registerAlarmReceiver();
        setScreenOffTimeout(screenOffDelayMilllis);
        // A held wake lock keeps the screen on, so it is kept for the full timeout, e.g. 10 s
        // gives a 10000 ms pause, then released so the screen can turn off.
        if (null != wakeLock) {
            int temp = 1000 * screenOffDelayMilllis;
            Delay.sleep(temp); // 等待休眠超时后再释放唤醒锁
            releaseWakeLock();
        }
        while (!screenOffReceived) {
            Delay.sleep(500);
        }
        // The alarm is armed only after the screen is off, so the delay counts from screen-off.
        setAlarm(setAlarmTime);
        while (!screenOnReceived) {
            Delay.sleep(500);
        }
        // Unregistered once the wake has been seen; the wake lock and keyguard lock taken by the
        // receiver stay held.
        unregisterAlarmReceiver();
    }

    /**
     * 获取屏幕唤醒锁，使终端不会进入sleep模式
     */
    public void acquireWakeLock() {
        Logger.debug(TAG, "acquireWakeLock");
        // Only one lock is made; while the field is set, further calls neither create nor acquire
        // another.
        if (null == wakeLock) {
            PowerManager powerMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerMan.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LIB_TAG);
            wakeLock.acquire();
        }
    }

    /**
     * 释放屏幕唤醒锁，使终端可以进入休眠模式
     */
    public void releaseWakeLock() {
        // Checks isHeld so release is not called on a lock no longer held; the field is cleared so
        // acquireWakeLock can take a new one.
        if (wakeLock != null && wakeLock.isHeld()) {
            Logger.debug(TAG, " release WakeLock,enable sleep");
            wakeLock.release();
            wakeLock = null;
        }
    }

}
