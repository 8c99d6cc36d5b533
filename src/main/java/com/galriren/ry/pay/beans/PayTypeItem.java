/*
 * Bundles four public values that are not final and that the constructor fills in argument order.
 * backgroundResId is an Android resource id, and the other three are plain strings.
 */
package com.galriren.ry.pay.beans;

/**
 * One page of the recharge screen's payment-type pager: background, the type's text, the button
 * text and the code the screen switches on ("shuakaqi", "weixin").
 */
public class PayTypeItem {

    public int backgroundResId;
    public String payText;
    public String moreText;
    public String code;

    public PayTypeItem(int backgroundResId, String payText, String moreText, String code) {
        this.backgroundResId = backgroundResId;
        this.payText = payText;
        this.moreText = moreText;
        this.code = code;
    }
}
