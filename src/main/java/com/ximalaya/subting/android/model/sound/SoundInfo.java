/*
 * Sound record that can be copied field by field and is compared by track id. Because of this, a
 * copy equals its source, and hash-based collections treat two records for the same non-zero track
 * as one.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 播放列表、收听历史和下载共用的声音model
 */
public class SoundInfo {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	/** 时长（秒） */
	public double duration;
	public long create_at;
	public int plays_counts;
	public int favorites_counts;
	public int comments_counts;
	public int shares_counts;
	public String nickname;
	/** 专辑内声音序号 */
	public int orderNum;
	public long albumId;
	public String albumName;
	public String albumCoverPath;
	public String userCoverPath;
	public long uid;
	public boolean is_playing;
	public boolean is_favorited;
	public boolean isRelay;
	public int user_source;
	/** 文件大小（字节） */
	public long filesize;
	/** 收听历史：已听到的位置（秒） */
	public float history_listener;
	/** 收听历史：总时长（秒） */
	public float history_duration;

	public SoundInfo() {
	}

	/**
	 * Copies all 26 fields one by one, so info must not be null; a field added to the class must
	 * also be added here, or copies lose it.
	 */
	public SoundInfo(SoundInfo info) {
		trackId = info.trackId;
		title = info.title;
		playUrl32 = info.playUrl32;
		playUrl64 = info.playUrl64;
		coverSmall = info.coverSmall;
		coverLarge = info.coverLarge;
		duration = info.duration;
		create_at = info.create_at;
		plays_counts = info.plays_counts;
		favorites_counts = info.favorites_counts;
		comments_counts = info.comments_counts;
		shares_counts = info.shares_counts;
		nickname = info.nickname;
		orderNum = info.orderNum;
		albumId = info.albumId;
		albumName = info.albumName;
		albumCoverPath = info.albumCoverPath;
		userCoverPath = info.userCoverPath;
		uid = info.uid;
		is_playing = info.is_playing;
		is_favorited = info.is_favorited;
		isRelay = info.isRelay;
		user_source = info.user_source;
		filesize = info.filesize;
		history_listener = info.history_listener;
		history_duration = info.history_duration;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the same way Long.hashCode does, e.g. trackId 5 hashes
		// to 5; equal ids always give equal hashes, which matches equals.
		return (int) (trackId ^ (trackId >>> 32));
	}

	/**
	 * 同一个trackId（非0）即视为同一声音，与DownloadTask的比较方式一致
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof SoundInfo) {
			SoundInfo other = (SoundInfo) obj;
			// A zero trackId never equals another object, so two records without an id stay
			// distinct, though an instance still equals itself through the check above.
			return other.trackId != 0 && other.trackId == trackId;
		}
		return false;
	}
}
