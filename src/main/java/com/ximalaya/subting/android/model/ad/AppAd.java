/*
 * Ad entry read from a response, with a link, cover image and text. linkType chooses between
 * opening a web page and downloading an APK, and displayType chooses between showing only the
 * picture and opening a dialog.
 */
package com.ximalaya.subting.android.model.ad;

import com.ximalaya.subting.android.model.BaseModel;

public class AppAd extends BaseModel {
	public String name;
	

	/**
	 * 跳转类型
	 *            1、网页 2、APK下载
	 */
	public int linkType;

	/**
	 * Values for linkType.
	 */
	public static final int TYPE_URL = 1;
	public static final int TYPE_APK = 2;

	/**
	 * 广告链接地址
	 */
	public String link;

	/**
	 * 图片地址
	 */
	public String cover;

	/**
	 * 广告简介
	 */
	public String intro;

	/**
	 * 描述
	 * 
	 */
	public String description;

	/**
	 * 打开方式 1：图片不唤醒对话框； 2：图片唤起对话框
	 * 
	 */
	public int displayType;

	/**
	 * Values for displayType.
	 */
	public static final int OPEN_TYPE_PIC = 1;
	public static final int OPEN_TYPE_DIALOG = 2;

	/**
	 * 是否自动打开
	 */
	public boolean auto;

	/**
	 * 是否是默认
	 */
	public boolean isMoRen;

	/**
	 * 广告位
	 */
	public Integer position;
	
	/**
	 * 是否有封锁广告
	 */
	public int androidCommontLock;
	
	public String scheme;
}
