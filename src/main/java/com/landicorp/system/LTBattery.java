/*
 * Tracks battery state by listening for the system battery-changed broadcast. register() creates a
 * single receiver and registers it through the stored Context. Each matching broadcast then
 * overwrites the level, voltage, temperature, scale, status and health fields and logs them. The
 * getters return whatever the last broadcast left, which is 0 before any arrives. unregister()
 * removes the receiver and clears it so register() can run again.
 */
package com.landicorp.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.landicorp.com.log.Logger;

public class LTBattery {

    private static final String TAG = "landi_tag_andcomlib_LTBattery";

    /**
     * Raw charge count rather than a percentage; getPercent scales it against scale.
     */
    int level;//电池电量
    int voltage;//电池电压
    int temperature;//电池温度
    int scale;//电量最大值

    String statusText;//电池当前状态

    /**
     * Null whenever no receiver is registered. register and unregister test it so that repeated
     * calls neither register twice nor unregister a receiver that is absent.
     */
    BatteryReceiver receiver = null;
    int status;//电池状态
    int health;//电池健康状态
    String healthText;
    /**
     * Both register and unregister go through this one Context, since Android expects a receiver
     * to be unregistered from the Context that registered it.
     */
    Context context;


    public LTBattery(Context c) {
        this.context = c;
    }

    public void register() {
        if (receiver == null) {
            receiver = new BatteryReceiver();
            IntentFilter intentFilter = new IntentFilter();
            //注册IntentFilter
            intentFilter.setPriority(1000);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the last battery intent is normally
            // delivered soon after registering, not only at the next change.
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }

    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public int getLevel() {
        return level;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Integer percentage that truncates: level 45 with scale 50 gives 4500/50 = 90, and level 2
     * with scale 3 gives 66. It returns 0 while scale is still 0, which is the case before the
     * first broadcast.
     */
    public int getPercent() {
        if (scale == 0) return 0;
        return level * 100 / scale;
    }

    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                //判断intent的类型(全局电池改变广播)

                //获取当前电量
                level = intent.getIntExtra("level", 0);
                //获取当前电压
                voltage = intent.getIntExtra("voltage", 0);
                //获取当前温度
                temperature = intent.getIntExtra("temperature", 0);
                //获取电量最大值
                scale = intent.getIntExtra("scale", 100);

                status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A status value not listed here leaves statusText at its previous value, which is
                // null before any listed status has been seen.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusText = "未知道状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusText = "充电状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusText = "未充电";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusText = "放电状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusText = "充满电";
                        break;
                }
                health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                // As with status, a health value not listed here leaves healthText unchanged from
                // the last match, or null.
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthText = "未知错误";
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthText = "状态良好";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthText = "电池过热";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthText = "电池没有电";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthText = "电池电压过高";
                        break;
                }
                Logger.debug(TAG, "batteryN:" + level);
                Logger.debug(TAG, "batteryV:" + voltage);
                Logger.debug(TAG, "batteryT:" + temperature);
                Logger.debug(TAG, "batteryS:" + scale);
                // Uses the same percentage formula as getPercent, applied to the values just read
                // from this intent.
                Logger.debug(TAG, "电池电量百分比:" + (level * 100) / scale + "%");
                Logger.debug(TAG, "电池状态：" + statusText);
                Logger.debug(TAG, "电池健康状态：" + healthText);
            }
        }
    }


}
