/*
 * Flat holder for one sound in a feed entry; the like flag is a String and the relay flag and
 * album id are boxed, so those three can be null.
 */
package com.ximalaya.subting.android.model.feed;

/**
 * 通知页中一条动态里的声音
 */
public class ChildFeedModel {
	public String toTid;
	public String title;
	public String mUrl;
	public String url;
	public String mtImagePath;
	public double duration;
	public long createdAt;
	public long toUid;
	public String toNickName;
	public String toImage;
	public Long albumID;
	public String albumName;
	public String albumImage;
	public int playtimes;
	public int likes;
	public int comments;
	public int shares;
	public String isLike;
	public Boolean isRelay;
	public String userSource;
}
