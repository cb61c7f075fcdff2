/*
 * Holds an app's settings: id, names, a content type matching the TYPE_ constants, and ad flags
 * with keys and ids for several ad networks.
 */
package com.ximalaya.subting.android.model.submodel;

/**
 * 应用的主播、专题等model
 */
public class SubAppData {
	/**
	 * The TYPE_ values run from 1 to 7 with no 0, so an unset content_type of 0 matches none of
	 * them.
	 */
	public static final int TYPE_MUTI_BOZHU=1;//多个主播
	public static final int TYPE_SINGLE_PERSON=2;//单个主播
	public static final int TYPE_SINGLE_ALBUM=3;// 单个音集
	public static final int TYPE_MUTI_CATEGORY=4;// 多个分类
	public static final int TYPE_SINGLE_CATEGORY=5;// 单个分类
	public static final int TYPE_ALL_CATEGORY=6;// 全部分类
	public static final int TYPE_RECOMMENT_CATEGORY=7;// 推荐分类
	public int id;
	public String name;
	public String title;
	public int content_type; // 取值见上面的TYPE_常量
	public boolean androidIsChaping;
	public int android_ads; // 是否有广告
	public String qq_android_key;
	public String duomeng_android_key;
	public String baidu_android_key;
	public String baidu_android_id;
	public String qq_android_id;
	public String googlead_android_key;
	public String adId;
}
