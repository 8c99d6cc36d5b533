/*
 * Stores year, month and day as separate strings with no parsing or range check. Values such as
 * "02" and "2" stay distinct, and any part that was never set is null.
 */
package com.galriren.ry.pay.beans;

/**
 * A date as the date picker's three wheels give it: year, month and day strings.
 */
public class YmdParcel {

    private String year;
    private String month;
    private String day;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
