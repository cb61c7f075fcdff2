/*
 * Same three fields as CategoryTag, declared as a separate serializable type.
 */
package com.ximalaya.subting.android.model.category;

import java.io.Serializable;

/**
 * 分类信息界面
 * 
 * 
 * 
 */
public class Tag implements Serializable {
	public int position;
	public String name;
	public String cover;
}
