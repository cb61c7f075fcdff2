/*
 * Holds one track of an album as plain public fields, with paired 32 and 64 play URLs and mp3
 * sizes.
 */
package com.ximalaya.subting.android.model.sound;

public class AlbumSoundModel {
	public long albumUid;
	public long trackId;
	public String title;
	public double duration;
	public String coverSmall;
	public String coverLarge;
	public String playUrl32;
	public String playUrl64;
	public long createdAt;
	public int playtimes;
	public int mp3size_32;
	public int mp3size_64;
	public long albumId;
}
