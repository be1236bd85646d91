/*
 * Pairs an integer failure type with a text detail; failType reads 0 until set, and nothing
 * validates either value.
 */
package com.quaroren.zima.data.entity;

public class OpenLockFailMsg {
    private int failType;
    private String failDetail;

    public String getFailDetail() {
        return failDetail;
    }

    public int getFailType() {
        return failType;
    }

    public void setFailDetail(String failDetail) {
        this.failDetail = failDetail;
    }

    public void setFailType(int failType) {
        this.failType = failType;
    }
}
