/*
 * Bundles a category's tags and its hot albums under one category id; both nested types are
 * Serializable, like this class.
 */
package com.ximalaya.subting.android.model.category;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.album.HotAlbumMode;

import java.io.Serializable;
import java.util.List;

public class CategoryChlidModel extends BaseModel implements Serializable {

	public List<CategoryTag> tags;
	public HotAlbumMode albums;
	/** 分类id */
	public int category_id;

}
