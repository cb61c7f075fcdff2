/*
 * Flat album summary with play, track and share counts and a favorite flag, extending no base
 * class.
 */
package com.ximalaya.subting.android.model.album;

public class HotAlbumNew {
	public long albumId;
	public String title;
	public String intro;
	public String coverSmall;
	public String coverLarge;
	public int playsCounts;
	public int tracksCounts;
	public int sharesCounts;
	public long lastUptrackAt;
	public boolean isFavorite;
	public long albumUid;
}
