/*
 * Stand-in for the Elvotro reader SDK's CardInfo (com.elvotro.protol.android): what the fixed-
 * frame parser ResponseParser reads out of a frame.
 */
package com.elvotro.protol.android;

public class CardInfo {

    public byte frameType;
    public byte[] transactionId;
    public int commandCode;
    public byte[] data;
    public byte[] frameMac;

    public int cardType;
    public byte[] inputCardNo;
    public byte[] cardNo;
    public byte[] cardNoCipher;
    public byte[] pan;
    public byte[] expiryDate;
    public byte[] trackCipher;
    public byte[] trackCipherLengths;
    public byte[] trackPlainLengths;
    public byte[] track2;
    public byte[] track3;
    public byte[] randomNumber;
    public byte[] pin;
    public byte[] icSerialNumber;
    public byte[] cvm;
    public byte[] field55;
    public byte[] psamNo;
    public byte[] terminalId;
    public byte[] version;
    public byte[] mac;
}
