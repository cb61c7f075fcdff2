/*
 * Flat holder for one hot sound: two play paths, cover sizes, counters, album and uploader fields,
 * and playing, favourite and relay flags that default to false.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 热门声音model
 */
public class HotSoundModel {
	public long id;
	public String title;
	public String play_path_32;
	public String play_path_64;
	public String coverSmall;
	public String coverLarge;
	public double duration;
	public long createdAt;
	public int plays_counts;
	public int favorites_counts;
	public int comments_counts;
	public String nickname;
	public int order_num;
	public long album_id;
	public String album_title;
	public String album_cover_path_86;
	public long uid;
	public String avatar_path;
	public boolean is_playing;
	public boolean is_favorited;
	public boolean isRelay;
}
