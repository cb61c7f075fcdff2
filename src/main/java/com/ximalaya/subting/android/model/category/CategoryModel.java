/*
 * Wraps a list of Category entries on top of the BaseModel fields.
 */
package com.ximalaya.subting.android.model.category;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

/**
 * 分类信息界面
 * 
 * 分类数据model层 首页专辑顶栏
 * 
 * 
 */
public class CategoryModel extends BaseModel {
	public List<Category> list;
}
