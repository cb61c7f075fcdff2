/*
 * One sound's full detail on top of BaseModel: play URLs, covers, album and category, counters,
 * like, relay and public flags, the referenced user, a comment id and text, a list of integer
 * blocks and the first Comment.
 */
package com.ximalaya.subting.android.model.sound;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

/**
 * 声音详情，解析自 tracks/{trackId} 接口的返回
 */
public class SoundDetailModel extends BaseModel {
	public long trackId;
	public String title;
	public String tags;
	public long uid;
	public String nickname;
	public String smallLogo;
	public String coverSmall;
	public String coverLarge;
	public long albumId;
	public String albumTitle;
	public int categoryId;
	public String categoryName;
	public String intro;
	public String playUrl32;
	public String playUrl64;
	public long createdAt;
	public int processState;
	public double duration;
	public boolean isLike;
	public int likes;
	public int comments;
	public int playtimes;
	public int shares;
	public boolean isRelay;
	public boolean isPublic;
	public int opType;
	public long refUid;
	public String refNickname;
	public String refSmallLogo;
	public String commentContent;
	public String commentId;
	public List<Integer> trackBlocks;
	public Comment firstComment;
}
