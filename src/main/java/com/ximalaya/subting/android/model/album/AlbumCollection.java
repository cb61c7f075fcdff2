/*
 * Holds a list of AlbumModel entries on top of the BaseListModel fields.
 */
package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

/**
 * 专辑数据Collection model 此对象为专辑返回的数据Collection
 * 
 * 
 */
public class AlbumCollection extends BaseListModel {

	public List<AlbumModel> list;
}
