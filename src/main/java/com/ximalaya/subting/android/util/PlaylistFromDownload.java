/*
 * Holds a list of sounds and the index of the one to start with; the constructor stores both as
 * given, with no range check.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

public class PlaylistFromDownload {
	public int index;//开始播放的音频在列表中的位置
	public List<SoundInfo> soundsList;//声音列表
	
	/**
	 * 播放器播放列表
	 * @param index
	 * @param soundsList
	 */
	public PlaylistFromDownload(int index ,List<SoundInfo> soundsList) {
		this.index = index;
		this.soundsList = soundsList;
	}
}
