/*
 * Extends BaseModel with a third-party binding's ids, nickname, service name, home page and expiry
 * flag; the uid and expiry flag are boxed types, so either may be null.
 */
package com.ximalaya.subting.android.model.thirdBind;

import com.ximalaya.subting.android.model.BaseModel;

public class BaseThirdBind extends BaseModel {
	/**
	 * 第三方ID
	 */
	public String  thirdpartyId;

	/**
	 * 第三方用户ID
	 */
	public Long    thirdpartyUid;

	/**
	 * 第三方用户名
	 */
	public String  thirdpartyNickname;

	/**
	 * 第三方名称
	 */
	public String  thirdpartyName;

	/**
	 * 第三方首页
	 */
	public String  homePage;

	/**
	 * 过期
	 */
	public Boolean isExpired;
}
