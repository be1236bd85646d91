/*
 * Holds a record uid with two nullable Short flags, hintFlag and hintShow, each with plain getters
 * and setters. Nothing here relates the two flags or checks their values, and all three fields
 * start as null.
 */
package com.quaroren.zima.data.entity;

public class WorkSheelTemp {

    /**
     * uid : id
     * hintFlag : 有新审核结果提醒
     * hintShow : 已查看审核结果提醒
     */

    private String uid;
    private Short hintFlag;
    private Short hintShow;

    public Short getHintFlag() {
        return hintFlag;
    }

    public Short getHintShow() {
        return hintShow;
    }

    public String getUid() {
        return uid;
    }

    public void setHintFlag(Short hintFlag) {
        this.hintFlag = hintFlag;
    }

    public void setHintShow(Short hintShow) {
        this.hintShow = hintShow;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
