/*
 * Holds one inspection result row for a sheeluid: item id, selected item, status, remark and image
 * index. It relies on the implicit constructor, so every field starts as null.
 */
package com.quaroren.zima.data.entity;

public class InspectDetail {

	private Integer id;

	private String sheeluid;

	private Integer itemId; //巡检项目ID

	private String selectItem; //选中项

	/**
	 * status and imgIndex are boxed Shorts, so they can be null, and their setters need a Short,
	 * for example an int cast to short and then autoboxed.
	 */
	private Short status; //巡检状态

	private String remark;

	private Short imgIndex; //图片索引

	public Integer getId() {
		return id;
	}

	public Short getImgIndex() {
		return imgIndex;
	}

	public Integer getItemId() {
		return itemId;
	}

	public String getRemark() {
		return remark;
	}

	public String getSelectItem() {
		return selectItem;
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

	public void setImgIndex(Short imgIndex) {
		this.imgIndex = imgIndex;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSelectItem(String selectItem) {
		this.selectItem = selectItem;
	}

	public void setSheeluid(String sheeluid) {
		this.sheeluid = sheeluid;
	}

	public void setStatus(Short status) {
		this.status = status;
	}
}
