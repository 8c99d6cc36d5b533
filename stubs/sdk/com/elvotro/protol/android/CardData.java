/*
 * Stand-in for the Elvotro reader SDK's CardData (com.elvotro.protol.android): the fields of a
 * card reply as BluetoothCommunicator reads them. The reply's code byte is the card type, and
 * the track is kept as the card number, as the parser stores them.
 */
package com.elvotro.protol.android;

public class CardData {

    private byte[] rawData;
    private int resultCode;
    private byte[] flags;
    private byte code;
    private byte trackDataLength;
    private byte[] cardNumber;
    private int expiryDateLength;
    private byte[] expiryDate;
    private byte[] encryptedTrackLengths;
    private byte[] rawTrackLengths;
    private byte[] ksn;
    private byte panLength;
    private byte[] pan;
    private byte[] random;
    private byte icField55Length;
    private byte[] icField55;
    private byte[] plainTrackLengths;
    private int icDataLength;
    private byte[] icData;
    private byte trackLengthsSize;
    private byte[] trackLengths;
    private byte[] serialNumber;
    private byte[] mac;

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(byte resultCode) {
        this.resultCode = resultCode;
    }

    public byte[] getFlags() {
        return flags;
    }

    public void setFlags(byte[] flags) {
        this.flags = flags;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte getCardType() {
        return code;
    }

    public void setTrackDataLength(byte trackDataLength) {
        this.trackDataLength = trackDataLength;
    }

    public byte[] getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(byte[] cardNumber) {
        this.cardNumber = cardNumber;
    }

    public byte[] getTrackData() {
        return cardNumber;
    }

    public void setExpiryDateLength(int expiryDateLength) {
        this.expiryDateLength = expiryDateLength;
    }

    public byte[] getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(byte[] expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setEncryptedTrackLengths(byte[] encryptedTrackLengths) {
        this.encryptedTrackLengths = encryptedTrackLengths;
    }

    public void setRawTrackLengths(byte[] rawTrackLengths) {
        this.rawTrackLengths = rawTrackLengths;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }

    public void setPanLength(byte panLength) {
        this.panLength = panLength;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public void setIcField55Length(byte icField55Length) {
        this.icField55Length = icField55Length;
    }

    public byte[] getIcField55() {
        return icField55;
    }

    public void setIcField55(byte[] icField55) {
        this.icField55 = icField55;
    }

    public byte[] getPlainTrackLengths() {
        return plainTrackLengths;
    }

    public void setPlainTrackLengths(byte[] plainTrackLengths) {
        this.plainTrackLengths = plainTrackLengths;
    }

    public void setIcDataLength(int icDataLength) {
        this.icDataLength = icDataLength;
    }

    public void setIcData(byte[] icData) {
        this.icData = icData;
    }

    public void setTrackLengthsSize(byte trackLengthsSize) {
        this.trackLengthsSize = trackLengthsSize;
    }

    public byte[] getTrackLengths() {
        return trackLengths;
    }

    public void setTrackLengths(byte[] trackLengths) {
        this.trackLengths = trackLengths;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }
}
