/*
 * One category entry with a title, a cover, an id and two selection flags.
 */
package com.ximalaya.subting.android.model.category;

/**
 * 分类信息界面
 * 
 * 分类数据model层 首页专辑顶栏
 * 
 * 
 */
public class Category {
	public String title;
	public String cover;
	public int category_id;
	public boolean seleted_switch;
	public boolean is_checked;
}
