/*
 * Holds one trouble record as boxed, nullable values: an id, an itemId, a remark, a sheeluid, two
 * image index values and a Short status. UpTroubleList carries a list of these records, and the
 * setters store values unchecked.
 */
package com.quaroren.zima.data.entity;

public class TroubleDetail {
    private Integer id;
    private Integer itemId;
    private String remark;
    private String sheeluid;
    /**
     * Image slots are kept only as Integer indexes; no image data is held in this record.
     */
    private Integer img1index;
    private Integer img2index;
    private Short status;

    public Integer getId() {
        return id;
    }

    public Integer getImg1index() {
        return img1index;
    }

    public Integer getImg2index() {
        return img2index;
    }

    public Integer getItemId() {
        return itemId;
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

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImg1index(Integer img1index) {
        this.img1index = img1index;
    }

    public void setImg2index(Integer img2index) {
        this.img2index = img2index;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSheeluid(String sheeluid) {
        this.sheeluid = sheeluid;
    }

    public void setStatus(Short status) {
        this.status = status;
    }
}
