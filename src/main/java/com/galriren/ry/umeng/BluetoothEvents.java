/*
 * Reports Bluetooth card-reader steps (search, bond and connect) as analytics events, with each
 * start/success pair sharing one event ID. Every method builds a three-entry map in which each
 * value extends the one before, so "action" carries the full path of type, brand and step. The
 * brand comes from deviceBrand, which the base class computes once.
 */
package com.galriren.ry.umeng;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BluetoothEvents extends UmengBase {

    public static void reportSearchStart() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        // The map.get reads depend on the put just before them. With deviceBrand "Xiaomi",
        // deviceModel becomes "bt_bbpos/Xiaomi" and action becomes "bt_bbpos/Xiaomi/searchStart".
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/searchStart");
        MobclickAgent.onEvent(appContext, "UCE_0", map);
    }

    public static void reportSearchSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/searchSuccess");
        MobclickAgent.onEvent(appContext, "UCE_0", map);
    }
    /**
     * Bond steps go to UCE_2, connect steps to UCE_1 and search steps to UCE_0. Within one ID,
     * only the action suffix tells start from success.
     */
    public static void reportBondStart() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/searchBondStart");
        MobclickAgent.onEvent(appContext, "UCE_2", map);
    }

    public static void reportBondSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/searchBondSuccess");
        MobclickAgent.onEvent(appContext, "UCE_2", map);
    }


    public static void reportConnectStart() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/connectStart");
        MobclickAgent.onEvent(appContext, "UCE_1", map);
    }

    public static void reportConnectSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "bt_bbpos");
        map.put("deviceModel", map.get("type") + "/" + deviceBrand);
        map.put("action", map.get("deviceModel") + "/connectSuccess");
        MobclickAgent.onEvent(appContext, "UCE_1", map);
    }





}
