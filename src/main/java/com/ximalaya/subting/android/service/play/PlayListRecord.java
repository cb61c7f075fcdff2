/*
 * Plain JSON-mapped snapshot of the play queue, written by savePlayList and read back by
 * readPlayList.
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

public class PlayListRecord {
	
	public int listType;
	public List<SoundInfo> playlist;
	public int curIndex;
	public String curPlaySrc;
	public int lastPlayPositon;
}
