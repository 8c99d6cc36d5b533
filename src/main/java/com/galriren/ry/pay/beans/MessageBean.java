/*
 * Stores the strings of one notice, and most of them are reached through paired names. A setter
 * under one name overwrites what another name wrote, so the last call decides. title has its own
 * getter and setter and no alias, and a new bean holds null everywhere until set.
 */
package com.galriren.ry.pay.beans;

/**
 * A notice from the server, kept in MessageDao's table. The notice fetcher, the DAO and the
 * screens use two sets of names for the same values; each group is one field:
 * <ul>
 * <li>id: Id, Id2, Body (the notice id, the table's id2)</li>
 * <li>content: Content, Sender</li>
 * <li>time: Time, UpdateDate, Type (the update date, yyyyMMdd...)</li>
 * <li>flag: Flag, Status, Extra ("0" unread, "1" read)</li>
 * </ul>
 * The DAO sets the row's own id before id2, so a bean read from the table carries the notice id.
 */
public class MessageBean {

    private String id;
    private String title;
    private String content;
    private String time;
    private String flag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Shares the id field with setId, so the later of the two calls wins: setId("7") then
     * setId2("42") leaves both getId() and getBody() at "42".
     */
    public void setId2(String id2) {
        this.id = id2;
    }

    public String getBody() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Writes the same field as setTime, so getTime and getType return whichever of the two was
     * called last.
     */
    public void setUpdateDate(String updateDate) {
        this.time = updateDate;
    }

    public String getType() {
        return time;
    }

    /**
     * flag has no getter of its own name; read it back with getExtra, which also returns what
     * setStatus wrote.
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setStatus(String status) {
        this.flag = status;
    }

    public String getExtra() {
        return flag;
    }
}
