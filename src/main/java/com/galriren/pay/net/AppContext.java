/*
 * Keeps the session's shared values in plain fields of the single Application object, which code
 * reaches through the static instance or getApplicationContext(). The values live only in memory,
 * so they are empty again after the process restarts. Several fields are also read through a
 * second getter named for what callers store there. UploadSignActivity, for one, sends
 * getDeviceKey(), getRegionCode(), getAppVersion(), getTradeSeq(), getOrderNo() and
 * getSessionToken() as LATITUDE, LONGITUDE, PROVINCE, CITY, DISTRICT and FULLADDRESS.
 */
package com.galriren.pay.net;

import android.app.Application;

import com.galriren.ry.umeng.UmengBase;

/**
 * The application: holds the logged-in user and the values the screens share.
 * Several members carry another value than their name says (see the setters' callers);
 * where one value is read under two names, both names use the same field.
 */
public class AppContext extends Application {

    /**
     * Null until onCreate runs; from then on it points at the one Application object of the
     * process.
     */
    public static AppContext instance;

    /** Mobile number of the logged-in user (USRMP); "" or null when logged out. */
    private String userMp;
    /** Real name of the user (CUST_NAME / USERNAME). */
    private String merchantId;
    /** PINKEY from log-in: the working key for PIN blocks. */
    private String terminalId;
    /** Serial of the bound card reader (TER_ACTION / TRMMODNO). */
    private String callbackUrl;
    /** ID-card number (USERNO). */
    private String channelCode;
    /** Version name from the version check. */
    private String operatorId;
    /** Location: latitude. */
    private String deviceKey;
    /** Location: longitude. */
    private String regionCode;
    /** Location: province. */
    private String appVersion;
    /** Location: city. */
    private String tradeSeq;
    /** Location: district. */
    private String orderNo;
    /** Location: full address. */
    private String sessionToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before UmengBase.init, so the field is already set while that call runs.
        instance = this;
        UmengBase.init(this);
    }

    public String getUserMp() {
        return userMp;
    }

    public void setUserMp(String userMp) {
        this.userMp = userMp;
    }

    /**
     * getUP, getUserPhone and getUserMobile all return userMp, so a value given to setUserMp shows
     * under every one of these names.
     */
    public String getUP() {
        return userMp;
    }

    public String getUserPhone() {
        return userMp;
    }

    public String getUserMobile() {
        return userMp;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * channelCode has no getter under its own name; getIdNumber is the only way to read it back.
     */
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getIdNumber() {
        return channelCode;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /**
     * Same field as getDeviceKey: after setDeviceKey("31.2"), both getters return "31.2".
     */
    public String getLatitude() {
        return deviceKey;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Like getLatitude, this getter and getProvince, getCity, getDistrict and getFullAddress each
     * read the field of the setter just above them rather than a field of their own.
     */
    public String getLongitude() {
        return regionCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getProvince() {
        return appVersion;
    }

    public String getTradeSeq() {
        return tradeSeq;
    }

    public void setTradeSeq(String tradeSeq) {
        this.tradeSeq = tradeSeq;
    }

    public String getCity() {
        return tradeSeq;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDistrict() {
        return orderNo;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getFullAddress() {
        return sessionToken;
    }

    /**
     * getManagerId reads terminalId and getHolderName reads merchantId, so each shares its value
     * with the getter named after that field.
     */
    public String getManagerId() {
        return terminalId;
    }

    public String getHolderName() {
        return merchantId;
    }
}
