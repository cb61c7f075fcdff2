/*
 * Carries one album in a snake_case field layout, alongside a separate set of camelCase fields.
 * Only getTrackCounts has logic: it reconciles two near-identical count fields.
 */
package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.BaseModel;

public class AlbumModelNew extends BaseModel {
	public long album_id;
	public long uid;
	public long category_id;
	public boolean is_public;
	public String title;
	public String intro;
	public String tags;
	public String cover_path;
	public String album_cover_path_290;
	public String album_cover_path_640;
	public String album_cover_path_86;
	public String nickname;
	public String avatar_path;
	public String tracks_order;
	public String created_at;
	public String updated_at;
	public String music_category;
	public boolean is_records_desc;
	public String short_intro;
	public boolean is_deleted;
	public boolean is_publish;
	public int album_counts;
	/**
	 * tracks_counts and track_counts differ by one letter; read them through getTrackCounts
	 * instead of choosing one directly.
	 */
	public int tracks_counts;
	public long plays_counts;
	public int dig_status;
	public int track_counts;
	public String rich_intro;
	public long album_uid;
	public String album_nickname;
	public boolean is_crawler;
	public String source_url;
	public int user_source;
	public int op_type;
	public int is_finished;
	public int human_category_id;
	public int status;
	public long last_uptrack_id;
	public String last_uptrack_title;
	public String last_uptrack_at;
	public String last_uptrack_cover_path;
	/** 当前专辑总声音数量 */
	public int tracks;

	/** 当前专辑更新时间 */
	public long lastUptrackAt;

	/** 认证标示 */
	public boolean isVerified;

	/** 是否订阅 */
	public boolean isFavorite;

	/** 是否选中 */
	public boolean selected;

	public long id;

	public String coverLarge;

	public String coverSmall;

	public long createdAt;

	public long updatedAt;

	public boolean is_v;

	public int finished;

	public int playsCounts;

	public int tracksCounts;

	/**
	 * Returns the larger of tracks_counts and track_counts, so whichever was filled wins when the
	 * other stays 0; for example 0 and 12 give 12. Neither tracks nor tracksCounts is consulted.
	 */
	public int getTrackCounts() {
		return Math.max(tracks_counts, track_counts);
	}
}
