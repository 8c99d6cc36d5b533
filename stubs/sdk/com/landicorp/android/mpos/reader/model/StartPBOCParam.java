/*
 * Stand-in for the Landi mPOS reader SDK's chip (PBOC) transaction parameters: type, amounts as
 * 12 digits in fen, date YYMMDD, time HHMMSS, and which cards and paths are allowed.
 */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCParam {

    private byte transactionType;
    private String authorizedAmount;
    private String otherAmount;
    private String date;
    private String time;
    private boolean forbidContactCard;
    private boolean forceOnline;
    private boolean forbidMagicCard;
    private boolean forbidContactlessCard;

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    @Override
    public String toString() {
        return "StartPBOCParam[transactionType=" + transactionType + ", authorizedAmount=" + authorizedAmount
                + ", otherAmount=" + otherAmount + ", date=" + date + ", time=" + time
                + ", forbidContactCard=" + forbidContactCard + ", forceOnline=" + forceOnline
                + ", forbidMagicCard=" + forbidMagicCard + ", forbidContactlessCard=" + forbidContactlessCard + "]";
    }
}
