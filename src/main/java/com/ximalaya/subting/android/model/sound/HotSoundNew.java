/*
 * Carries one track's data as public fields: two play paths, covers, intro, owner uid, album link,
 * creation time, and play and share counts.
 */
package com.ximalaya.subting.android.model.sound;

public class HotSoundNew {
	public long id;
	public String title;
	public String playPath32;
	public String playPath64;
	public String coverSmall;
	public String coverLarge;
	public String intro;
	public long uid;
	public double duration;
	public long albumId;
	public String albumTitle;
	public long createdAt;
	public int playsCounts;
	public int sharesCounts;

}
