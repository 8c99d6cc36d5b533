/*
 * Serializable holder for three strings, exposed through get/set pairs whose names do not match
 * the fields they use.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * desc:用来包装由三个字段构成的信息类对象
 */
public class ThreeFieldBean implements Serializable {
    private String thirdValue;

    private String firstValue;

    private String secondValue;

    /**
     * The ThirdValue accessors use the secondValue field, the FirstValue accessors use thirdValue,
     * and the SecondValue accessors use firstValue; each pair still returns what it was given.
     */
    public String getThirdValue() {
        return secondValue;
    }

    public void setThirdValue(String thirdValue) {
        this.secondValue = thirdValue;
    }

    public String getFirstValue() {
        return thirdValue;
    }

    public void setFirstValue(String firstValue) {
        this.thirdValue = firstValue;
    }

    public String getSecondValue() {
        return firstValue;
    }

    public void setSecondValue(String secondValue) {
        this.firstValue = secondValue;
    }
}
