/*
 * Mutable holder for one item record. The ten-argument constructor fills the descriptive fields:
 * ids, index, type, title, detail, the three Short show fields and selectItem. The remaining
 * fields are filled only through setters: status, upload and ok codes, coordinates, capTime,
 * remark, path, sheeluid, selectItem1 and the click flag. Every field has a plain getter and
 * setter with no checks, so any value, null included, is stored as given.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class InspectItem {
    /**
     * The Integer and Short fields through showRemark are boxed, so they stay null until set, and
     * unboxing one, for example comparing getShowImg() with a short, throws NullPointerException.
     */
    private Integer id;
    private Integer itemId;
    private Integer itemIndex;
    private Short itemType;
    private String itemTitle;
    private String itemDetail;
    private Short showImg;
    private Short showSel;
    private Short showRemark;
    private String selectItem;
    /**
     * status and isUpload are primitive shorts that start at 0, so an unset value reads the same
     * as a stored 0; isOk below behaves the same way.
     */
    private short status;
    private short isUpload;
    /**
     * The coordinates are primitive doubles that start at 0.0, so a record never given a position
     * cannot be told apart from one at 0.0.
     */
    private double lng;
    private double lat;
    private double alt;
    /**
     * setCapTime stores the caller's Timestamp reference, so later changes to that object show
     * through this record.
     */
    private Timestamp capTime;
    private String remark;
    private String sheeluid;
    private short isOk;
    private String  path;
    private String selectItem1;
    /**
     * Starts false; neither constructor sets it, only setClickMe does.
     */
    private boolean clickMe; // 点击情况

    /**
     * Leaves every field at its default: null for objects and boxed types, and 0, 0.0 or false for
     * primitives.
     */
    public InspectItem() {

    }

    /**
     * Assigns only the first ten declared fields; status, coordinates, capTime, remark, sheeluid,
     * isOk, path, selectItem1 and clickMe keep their defaults.
     */
    public InspectItem(Integer id, Integer itemId, Integer itemIndex, Short itemType, String itemTitle, String itemDetail, Short showImg, Short showSel, Short showRemark, String selectItem) {
        this.id = id;
        this.itemId = itemId;
        this.itemIndex = itemIndex;
        this.itemType = itemType;
        this.itemTitle = itemTitle;
        this.itemDetail = itemDetail;
        this.showImg = showImg;
        this.showSel = showSel;
        this.showRemark = showRemark;
        this.selectItem = selectItem;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public Short getItemType() {
        return itemType;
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

    public Integer getId() {
        return id;
    }

    public Short getShowImg() {
        return showImg;
    }

    public Short getShowRemark() {
        return showRemark;
    }

    public Short getShowSel() {
        return showSel;
    }

    public String getSelectItem() {
        return selectItem;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setItemIndex(Integer itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setItemTitle(String itemTitle) { this.itemTitle = itemTitle; }

    public void setItemType(Short itemType) {
        this.itemType = itemType;
    }

    public void setItemDetail(String itemDetail) {
        this.itemDetail = itemDetail;
    }

    public void setShowImg(Short showImg) {
        this.showImg = showImg;
    }

    public void setShowRemark(Short showRemark) {
        this.showRemark = showRemark;
    }

    public void setShowSel(Short showSel) {
        this.showSel = showSel;
    }

    public void setSelectItem(String selectItem) {
        this.selectItem = selectItem;
    }

    public boolean isClickMe() {
        return clickMe;
    }

    public void setClickMe(boolean clickMe) {
        this.clickMe = clickMe;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public short getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(short isUpload) {
        this.isUpload = isUpload;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public Timestamp getCapTime() {
        return capTime;
    }

    public void setCapTime(Timestamp capTime) {
        this.capTime = capTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSheeluid() {
        return sheeluid;
    }

    public void setSheeluid(String sheeluid) {
        this.sheeluid = sheeluid;
    }

    public short getIsOk() {
        return isOk;
    }

    public void setIsOk(short isOk) {
        this.isOk = isOk;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSelectItem1() {
        return selectItem1;
    }

    public void setSelectItem1(String selectItem1) {
        this.selectItem1 = selectItem1;
    }
}
