/*
 * Describes one album with the core fields of AlbumModel, but without equals, ordering, selection
 * or paging fields.
 */
package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 专辑model 此对象为专辑下面的 单条 数据信息
 * 
 * 
 */
public class BaseAlbumModel extends BaseModel {
	public long albumId;
	public String title;
	public String intro;
	public String tags;
	public String coverLarge;
	public String coverWebLarge;
	public String coverSmall;
	public int shares;
	public int tracks;
	public long uid;
	public String nickname;
	public String avatarPath;
	public long createdAt;
	public long updatedAt;
	/**
	 * Declared int here, while AlbumModel uses long for categoryId.
	 */
	public int categoryId;
	// 认证标示
	public boolean isVerified;
	public boolean hasNew;
	// 是否订阅
	public boolean isFavorite;
}
