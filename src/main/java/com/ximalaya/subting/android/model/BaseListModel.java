/*
 * Paging defaults of page 1 with 30 items; these Integer fields hide the int fields of the same
 * names in BaseModel.
 */
package com.ximalaya.subting.android.model;

public class BaseListModel extends BaseModel {
	public Integer totalCount;
	public Integer pageId=1;
	public Integer pageSize=30;
	public Integer maxPageId=0;
}
