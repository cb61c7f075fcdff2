/*
 * Flat sound holder: ids, play URLs, covers, counters, album and uploader fields, playing, like
 * and relay flags, processing state and audio length; every field is public and starts at zero,
 * false or null.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 声音model（本地录音RecordingModel的父类）
 */
public class SoundModel {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	public double duration;
	public long createdAt;
	public int playtimes;
	public int likes;
	public int comments;
	public String nickname;
	public int orderNum;
	public long albumId;
	public String albumTitle;
	public long uid;
	public boolean isPlaying;
	public boolean isLike;
	public boolean isRelay;
	/** 处理状态，2为可播放 */
	public int processState;
	/** 音频文件长度（字节） */
	public long audioFileLen;
}
