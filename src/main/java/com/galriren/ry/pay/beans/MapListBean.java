/*
 * Collects a parsed reply as a response code and message, set through their setters, plus a list
 * that callers fill through the reference the getters return.
 */
package com.galriren.ry.pay.beans;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A reply read by NetCommunicate.parseBean: RSPCOD, RSPMSG and one map per GRP element.
 */
public class MapListBean {

    private String rspCod;
    private String rspMsg;
    /**
     * Starts empty and is never replaced. getList and getItems return this same live list, so
     * adding to the result of either one changes the bean.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    public String getResponseCode() {
        return rspCod;
    }

    public void setRspCod(String rspCod) {
        this.rspCod = rspCod;
    }

    public String getResponseMessage() {
        return rspMsg;
    }

    public void setRspMsg(String rspMsg) {
        this.rspMsg = rspMsg;
    }

    public ArrayList<HashMap<String, Object>> getList() {
        return list;
    }

    public ArrayList<HashMap<String, Object>> getItems() {
        return list;
    }
}
