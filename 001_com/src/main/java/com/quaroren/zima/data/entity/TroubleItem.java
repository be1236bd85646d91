/*
 * Holds one trouble item: descriptive values (ids, index, type, company number, title, detail,
 * remark, sheeluid, status), then two mirrored groups of In and Out values, each with a click
 * flag, lat and lng, a capture time, an upload short and a path, and finally the sel and ok flags.
 * No method reads one field to set another, so callers keep the In and Out groups and the flags
 * consistent themselves. Boxed fields start null; primitives start at 0, 0.0 or false.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class TroubleItem {
    private Integer id;
    private Integer itemId;
    private Integer itemIndex;
    private Short itemType;
    private String companyNo;
    private String itemTitle;
    private String itemDetail;
    private String remark;
    private String sheeluid;
    private Short status;
    /**
     * Primitive flags start false, so an object from the implicit constructor has nothing clicked,
     * selected or marked ok.
     */
    private boolean clickMeIn;
    private boolean clickMeOut;
    /**
     * Start of the In group; primitive doubles read 0.0 until set, so an unset position cannot be
     * told apart from a real 0.0, 0.0.
     */
    private double latIn;
    private double lngIn;
    private Timestamp capTimeIn;
    private short uploadIn;
    private String pathIn;
    /**
     * Mirrors the In group field for field; a change to one group needs the same change in the
     * other, in its accessors and in toString.
     */
    private double latOut;
    private double lngOut;
    private Timestamp capTimeOut;
    private short uploadOut;
    private String pathOut;
    // 是否选中
    private boolean sel;
    // 判断是否选择过了该项目
    private boolean ok;

    /**
     * Returns the stored Timestamp itself, so changing the returned object changes this item.
     */
    public Timestamp getCapTimeIn() {
        return capTimeIn;
    }

    public Timestamp getCapTimeOut() {
        return capTimeOut;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getItemDetail() {
        return itemDetail;
    }

    public Integer getItemId() {
        return itemId;
    }

    public Integer getItemIndex() {
        return itemIndex;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public Short getItemType() {
        return itemType;
    }

    public double getLatIn() {
        return latIn;
    }

    public double getLatOut() {
        return latOut;
    }

    public double getLngIn() {
        return lngIn;
    }

    public double getLngOut() {
        return lngOut;
    }

    public String getPathIn() {
        return pathIn;
    }

    public String getPathOut() {
        return pathOut;
    }

    public String getRemark() {
        return remark;
    }

    public String getSheeluid() {
        return sheeluid;
    }

    public Short getStatus() {
        return status;
    }

    public short getUploadIn() {
        return uploadIn;
    }

    public short getUploadOut() {
        return uploadOut;
    }

    public boolean isClickMeIn() {
        return clickMeIn;
    }

    public boolean isClickMeOut() {
        return clickMeOut;
    }

    public boolean isOk() {
        return ok;
    }

    public boolean isSel() {
        return sel;
    }

    public void setCapTimeIn(Timestamp capTimeIn) {
        this.capTimeIn = capTimeIn;
    }

    public void setCapTimeOut(Timestamp capTimeOut) {
        this.capTimeOut = capTimeOut;
    }

    public void setClickMeIn(boolean clickMeIn) {
        this.clickMeIn = clickMeIn;
    }

    public void setClickMeOut(boolean clickMeOut) {
        this.clickMeOut = clickMeOut;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItemDetail(String itemDetail) {
        this.itemDetail = itemDetail;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setItemIndex(Integer itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemType(Short itemType) {
        this.itemType = itemType;
    }

    public void setLatIn(double latIn) {
        this.latIn = latIn;
    }

    public void setLatOut(double latOut) {
        this.latOut = latOut;
    }

    public void setLngIn(double lngIn) {
        this.lngIn = lngIn;
    }

    public void setLngOut(double lngOut) {
        this.lngOut = lngOut;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setPathIn(String pathIn) {
        this.pathIn = pathIn;
    }

    public void setPathOut(String pathOut) {
        this.pathOut = pathOut;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }

    public void setSheeluid(String sheeluid) {
        this.sheeluid = sheeluid;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    /**
     * Takes a primitive short, so an int value needs a cast, e.g. setUploadIn((short) 1).
     */
    public void setUploadIn(short uploadIn) {
        this.uploadIn = uploadIn;
    }

    public void setUploadOut(short uploadOut) {
        this.uploadOut = uploadOut;
    }

    @Override
    public String toString() {
        return "TroubleItem{" +
                "id=" + id +
                ", itemId=" + itemId +
                ", itemIndex=" + itemIndex +
                ", itemType=" + itemType +
                ", companyNo='" + companyNo + '\'' +
                ", itemTitle='" + itemTitle + '\'' +
                ", itemDetail='" + itemDetail + '\'' +
                ", remark='" + remark + '\'' +
                ", sheeluid='" + sheeluid + '\'' +
                ", status=" + status +
                ", latIn=" + latIn +
                ", lngIn=" + lngIn +
                ", capTimeIn=" + capTimeIn +
                ", uploadIn=" + uploadIn +
                ", pathIn='" + pathIn + '\'' +
                ", latOut=" + latOut +
                ", lngOut=" + lngOut +
                ", capTimeOut=" + capTimeOut +
                ", uploadOut=" + uploadOut +
                ", pathOut='" + pathOut + '\'' +
                '}';
    }
}
