/*
 * Same sound fields as ChildFeedModel but with primitive types, so like, relay, album id and
 * source default to false or zero, never null.
 */
package com.ximalaya.subting.android.model.feed;

/**
 * 动态中的声音
 */
public class FeedData {
	public long toTid;
	public String title;
	public String mUrl;
	public String url;
	public String mtImagePath;
	public double duration;
	public long createdAt;
	public long albumID;
	public String albumName;
	public String albumImage;
	public int playtimes;
	public int likes;
	public int comments;
	public int shares;
	public boolean isLike;
	public boolean isRelay;
	public int userSource;
}
