/*
 * Holds one swiper response as a state code, type and subtype characters, a length and a data
 * string, each set and read through its own accessor with no checks.
 */
package com.zaldalia.p27.lib.blue;

public class SwiperResult {

    private int state;
    private char type;
    private char subType;
    /**
     * Stored as given; nothing here keeps it in step with data.
     */
    private int length;
    private String data;

    public int getState() {
        return this.state;
    }

    public void setType(char type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setData(String data) {
        this.data = data;
    }

    public char getType() {
        return this.type;
    }

    public void setSubType(char subType) {
        this.subType = subType;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public char getSubType() {
        return this.subType;
    }

    public int getLength() {
        return this.length;
    }

    public String getData() {
        return this.data;
    }
}
