/*
 * Key and value setting with a nullable Integer sort order; setters assign the fields directly
 * without validation.
 */
package com.quaroren.zima.device.info;

public class ExtSettingItem {

	public String key;
	public String value;
	public Integer sortOrder;

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
