/*
 * Carries one card read as plain string fields, and the whole object travels serialized inside an
 * order. Each value is written by whichever setter the reader screen calls and read back through
 * any getter that shares its field. Setters never check or convert input, so null and empty
 * strings pass through unchanged. Because aliases share storage, the last setter called for a
 * group wins: setFinalData("A") then setCsn("B") leaves getTerminalNo() and getTrmmodno()
 * returning "B".
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * What a card reader hands on for one card: track and IC data, PIN data and the reader's serial.
 * The reader screens and the screens after them set and read several values under more than one
 * name; each such group is one field:
 * <ul>
 * <li>trmmodno: Trmmodno, TrmModNo, TerminalNo, FinalData, Csn (the reader's serial)</li>
 * <li>tratyp: Tratyp, TraType, TradeType, PosType (the reader type)</li>
 * <li>track: Track, EncTrackData (the enciphered track)</li>
 * <li>encTrackRandom: EncTrackRandom, CardRandom (the random of the track cipher)</li>
 * <li>pinRandom: PinRandom, RndCardRandom (the random of the PIN cipher)</li>
 * <li>payPwd: PayPwd, Password (the PIN data the reader gave)</li>
 * <li>pinkey: Pinkey, PinKey</li>
 * <li>encBatch: EncBatch, IcData (the IC card's field 55 data)</li>
 * <li>icNumber: IcNumber, CardSequence (the card sequence number)</li>
 * </ul>
 */
public class EmvCardInfo implements Serializable {

    /**
     * Fixed so the serialized form keeps one version id. Without it the runtime derives an id from
     * the class shape, and any member change would make copies written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String cardNo;
    private String period;
    /**
     * Backs both getTrack and getEncTrackData, so the two names always return the same string
     * whichever setter wrote it.
     */
    private String track;
    /**
     * Only setEncTrackRandom writes this, and getCardRandom reads the same value; no setter exists
     * under the CardRandom name.
     */
    private String encTrackRandom;
    private String randomNum;
    /**
     * Both setEncBatch and setIcData write here, while getEncBatch is the only reader, so IC data
     * stored under either name comes back from getEncBatch.
     */
    private String encBatch;
    private String dcData;
    /**
     * setCardSequence writes here too, so a sequence number set that way is read back with
     * getIcNumber.
     */
    private String icNumber;
    private String mediaType;
    private String payType;
    /**
     * Only setPayPwd writes this, and getPassword returns the same string.
     */
    private String payPwd;
    private String pinRandom;
    /**
     * getPinkey and getPinKey differ only in case and both return this field.
     */
    private String pinkey;
    private String pinData;
    private String pinKsn;
    /**
     * Three getters read this field (getTratyp, getTraType, getTradeType), and setTratyp and
     * setPosType both overwrite it.
     */
    private String tratyp;
    /**
     * Three setters write this field (setTrmmodno, setFinalData, setCsn), and three getters return
     * it, so the serial and the terminal number are one value.
     */
    private String trmmodno;
    private String amount;
    private String rateType;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getEncTrackData() {
        return track;
    }

    public void setEncTrackData(String encTrackData) {
        this.track = encTrackData;
    }

    public String getEncTrackRandom() {
        return encTrackRandom;
    }

    public void setEncTrackRandom(String encTrackRandom) {
        this.encTrackRandom = encTrackRandom;
    }

    public String getCardRandom() {
        return encTrackRandom;
    }

    public String getRandomNum() {
        return randomNum;
    }

    public void setRandomNum(String randomNum) {
        this.randomNum = randomNum;
    }

    public String getEncBatch() {
        return encBatch;
    }

    public void setEncBatch(String encBatch) {
        this.encBatch = encBatch;
    }

    public void setIcData(String icData) {
        this.encBatch = icData;
    }

    public String getDcData() {
        return dcData;
    }

    public void setDcData(String dcData) {
        this.dcData = dcData;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }

    public void setCardSequence(String cardSequence) {
        this.icNumber = cardSequence;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayPwd() {
        return payPwd;
    }

    public void setPayPwd(String payPwd) {
        this.payPwd = payPwd;
    }

    public String getPassword() {
        return payPwd;
    }

    public String getPinRandom() {
        return pinRandom;
    }

    public void setPinRandom(String pinRandom) {
        this.pinRandom = pinRandom;
    }

    public String getRndCardRandom() {
        return pinRandom;
    }

    public String getPinkey() {
        return pinkey;
    }

    public void setPinkey(String pinkey) {
        this.pinkey = pinkey;
    }

    public String getPinKey() {
        return pinkey;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public String getTratyp() {
        return tratyp;
    }

    public void setTratyp(String tratyp) {
        this.tratyp = tratyp;
    }

    public String getTraType() {
        return tratyp;
    }

    public String getTradeType() {
        return tratyp;
    }

    public void setPosType(String posType) {
        this.tratyp = posType;
    }

    public String getTrmmodno() {
        return trmmodno;
    }

    public void setTrmmodno(String trmmodno) {
        this.trmmodno = trmmodno;
    }

    public String getTrmModNo() {
        return trmmodno;
    }

    public String getTerminalNo() {
        return trmmodno;
    }

    public void setFinalData(String finalData) {
        this.trmmodno = finalData;
    }

    public void setCsn(String csn) {
        this.trmmodno = csn;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setRateType(String rateType) {
        this.rateType = rateType;
    }

    @Override
    public String toString() {
        // Lists only cardNo, tratyp, trmmodno, mediaType, payType, track, encTrackRandom and
        // icNumber. The PIN values, period, randomNum, dcData, encBatch, amount and rateType never
        // appear in the text.
        return "EmvCardInfo [cardNo=" + cardNo + ", tratyp=" + tratyp + ", trmmodno=" + trmmodno
                + ", mediaType=" + mediaType + ", payType=" + payType + ", track=" + track
                + ", encTrackRandom=" + encTrackRandom + ", icNumber=" + icNumber + "]";
    }
}
