package com.ximalaya.subting.android.model.ad;

/**
 * 推荐项model
 * 
 */
public class Recommend {

	/**
	 * 名称
	 */
	public String name;

	/**
	 * 广告链接地址
	 */
	public String link;

	/**
	 * 图片地址
	 */
	public String cover;

	/**
	 * 描述
	 * 
	 */
	public String description;

	/**
	 * 广告位
	 */
	public int position;
}
