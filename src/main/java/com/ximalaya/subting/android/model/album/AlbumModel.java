/*
 * Describes one album record whose identity is its albumId and whose natural order puts the most
 * recently updated album first.
 */
package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 专辑数据model 此对象为专辑下面的 单条 数据信息 在这里重写equals
 * 
 * 
 */
public class AlbumModel extends BaseModel implements Comparable<AlbumModel> {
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
	public long id;
	public boolean isFavorite;
	public int maxPageId;
	/** 当前第几页 */
	public int pageId;
	/** 总记录数 */
	public int totalCount;

	// 带V标示专辑
	public boolean isVerified;
	public boolean hasNew;
	/** 是否选中 */
	public boolean selected;
	/**
	 * 专辑封面 小-大 用户头像 大-小
	 */
	public String album_cover_path_86;
	public int tracks_counts;
	public int album_counts;
	public String richIntro;
	public String smallLogo;
	public long categoryId;
	public int playCount;

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (o instanceof AlbumModel) {
			AlbumModel otherObject = (AlbumModel) o;
			// An albumId of 0 matches nothing here, not even another model with id 0, so only the
			// same instance, caught by the check above, counts as equal then.
			if (this.albumId == 0 || this.albumId != otherObject.albumId) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(AlbumModel another) {
		// Orders by updatedAt descending: 200 against 100 gives -1, so the newer album sorts
		// first; equal times give 0, and a null argument gives 1.
		if (another != null) {
			if (this.updatedAt > another.updatedAt) {
				return -1;
			} else if (this.updatedAt == another.updatedAt) {
				return 0;
			} else {
				return 1;
			}
		}
		return 1;
	}

}
