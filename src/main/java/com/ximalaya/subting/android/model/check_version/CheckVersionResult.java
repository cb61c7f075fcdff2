/*
 * Version-check result holding a version string, a download path and a force flag; errorCode is a
 * string, not a number.
 */
package com.ximalaya.subting.android.model.check_version;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 版本号
 * 
 * 
 */
public class CheckVersionResult extends BaseModel {
	/**
	 * 版本号
	 */
	public String version;
	/**
	 * 下载路径
	 */
	public String download;
	/**
	 * 是否强制更新
	 */
	public boolean forceUpdate;

   public String errorCode;
}
