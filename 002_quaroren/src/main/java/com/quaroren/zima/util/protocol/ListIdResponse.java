/*
 * List query result, carrying one list id string besides the status bytes.
 */
package com.quaroren.zima.util.protocol;

//0x08返回数据
public class ListIdResponse extends CommResult{
	public String listId;

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}
}
