/*
 * Holds the outcome of an EMV card read as a mutable bean: card number, track 2 data, expiry, card
 * sequence number, cardholder name, credential type and number, two random-value fields, and the
 * cardholder verification method. Callers fill it through the setters and read it back through the
 * getters. No field is checked, derived or defaulted, so any getter returns null until its setter
 * has been called. The nested enum ties each verification method to a one-byte code.
 */
package com.landicorp.mpos.reader.model;

public class MPosEMVProcessResult {
    private CardHolderAuthentication authentication;//持卡人验证方式
    private String pan;//卡号
    private String credentialType;//证件类型
    private String credentialNo;//证件号码
    private String track2;//二磁道数据
    private String expireData;//卡片有效期
    private String panSerial;//卡序列号
    private String cardHolderName;//卡持有人姓名
    private String random;//随机数
    private String randomCode;//验证码

    public CardHolderAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(CardHolderAuthentication authentication) {
        this.authentication = authentication;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(String credentialType) {
        this.credentialType = credentialType;
    }

    public String getCredentialNo() {
        return credentialNo;
    }

    public void setCredentialNo(String credentialNo) {
        this.credentialNo = credentialNo;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getExpireData() {
        return expireData;
    }

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getRandomCode() {
        return randomCode;
    }

    public void setRandomCode(String randomCode) {
        this.randomCode = randomCode;
    }

    /**
     * The four constants carry byte codes 1 to 4 in declaration order, and value() returns that
     * byte. No method turns a byte back into a constant, so a caller decoding a received code must
     * compare it against each value() itself.
     */
    public enum CardHolderAuthentication {
        /**
         * 联机密码验证
         */
        ONLINE_PIN_AUTH((byte) 1),
        /**
         * 脱机密码验证
         */
        OFFLINE_PIN_AUTH((byte) 2),
        /**
         * 证件验证
         */
        CREDENTIAL_AUTH((byte) 3),
        IC_FALL_BACK((byte) 4);
        /**
         * Set only by the constructor and only read through value(), so each constant keeps the
         * byte given in its declaration.
         */
        private byte value;

        CardHolderAuthentication(byte b) {
            this.value = b;
        }

        public byte value() {
            return this.value;
        }
    }
}
