/*
 * Serializable holder for one hot album's ids, cover paths in several sizes, owner, counts and
 * flags; the fixed serialVersionUID keeps serialized forms readable while the fields stay
 * compatible.
 */
package com.ximalaya.subting.android.model.album;

import java.io.Serializable;

/**
 * 热门专辑（含精选专辑）
 */
public class HotAlbum implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public long album_id;
	public String title;
	public String intro;
	public long updatedAt;
	public long createdAt;
	public int category_id;
	public String coverSmall;
	public String coverLarge;
	public String cover_path;
	public String cover_path_86;
	public long uid;
	public String nickname;
	/** 认证标示 */
	public boolean is_v;
	/** 是否精选 */
	public boolean selected;
	public int album_counts;
}
