/*
 * Wraps a serializable list of HotAlbum entries; CategoryChlidModel holds it as its albums field.
 */
package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.BaseModel;

import java.io.Serializable;
import java.util.List;

/**
 * 热点专辑model 此对象为热点专辑
 * 
 * 
 */
public class HotAlbumMode extends BaseModel implements Serializable {
	public List<HotAlbum> list;
}
