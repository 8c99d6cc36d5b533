/*
 * Plain Serializable bean for a bank card. cardNo and holderName are protected, so subclasses such
 * as BankInfo can write them directly.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * A bank card of the user or a payee. The card number is set and read under several names
 * (bankNum, bankCardNo, cardNo, bankNo), the holder under two (holderName, accountName) and the
 * bank's code under two (bankCode, bankPayCode); each is one field.
 */
public class BankInfoBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized cards readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    protected String cardNo;
    protected String holderName;
    private String bankCode;
    private String bankName;
    private String branchName;
    private String provinceId;
    private String province;
    private String cityId;
    private String city;
    private String phone;
    private String flag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBankNum() {
        return cardNo;
    }

    public void setBankNum(String bankNum) {
        // setBankNum, setBankCardNo and BankInfo.setBankNo all overwrite this one field, so the
        // last call wins: setBankNum("1") then setBankCardNo("2") leaves getCardNo() returning
        // "2".
        this.cardNo = bankNum;
    }

    public void setBankCardNo(String bankCardNo) {
        this.cardNo = bankCardNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getBankNo() {
        return cardNo;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setAccountName(String accountName) {
        // setAccountName and setHolderName share holderName, so getHolderName returns whichever
        // was called last.
        this.holderName = accountName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * Same value as getBankCode; there is no setBankPayCode, so setBankCode is the only way to
     * change it.
     */
    public String getBankPayCode() {
        return bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    /**
     * The id fields and the name fields of province and city are independent; setting one never
     * changes the other.
     */
    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * phone and flag are written through these setters only; this class reads neither back.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
