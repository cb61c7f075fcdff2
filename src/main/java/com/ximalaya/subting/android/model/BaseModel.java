/*
 * Common response fields; ret defaults to -1, which differs from the OK value 0.
 */
package com.ximalaya.subting.android.model;

/**
 * 基类Model
 * 
 * 
 */
public class BaseModel {

	/**
	 * 请求返回状态
	 **/
	public int ret = -1;

	public String msg;
	
	public int totalCount;
	
	public int pageId;
	
	public int maxPageId;
	
}
