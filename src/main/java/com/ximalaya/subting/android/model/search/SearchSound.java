/*
 * Flat holder for one sound in search results: ids, two play paths, counters, album and uploader
 * fields, and an is_playing flag that starts false.
 */
package com.ximalaya.subting.android.model.search;

/**
 * 搜索结果中的声音
 */
public class SearchSound {
	public long id;
	public String title;
	public String play_path_32;
	public String play_path_64;
	public double duration;
	public long created_at;
	public int count_play;
	public int count_like;
	public int count_comment;
	public String nickname;
	public long album_id;
	public String album_title;
	public String album_cover_path;
	public long uid;
	public String smallLogo;
	public String avatar_path;
	public boolean is_playing;
}
