package com.ximalaya.subting.android.model.broadcast;

/**
 * 电台主model层
 * 
 * 要用到Track类
 * 
 */
public class Broadcaster {

	// 音频用户id
	public long uid;
	// 音频用户名
	public String nickname;
	// 电台小logo的url
	public String smallLogo;
	// 是否认证账号
	public boolean isVerified;
	// 是否已关注
	public boolean is_follow;
	// 粉丝数
	public int followers_counts;
	// 最新上传的声音
	public Track lastest_track;
	// 我的关注数
	public int followings_counts;
	// 个人说明
	public String personDescribe;
	// 大logo的url
	public String largeLogo;
	// 中logo的url
	public String middleLogo;
	// 专属logo
	public String logoPic;
	public String avatar_path;
	public String user_cover_path_290;
	// 个人说明
	public String personalSignature;
	public int tracks_counts;
	/**
	 * Separate from is_follow, so setting one flag leaves the other unchanged.
	 */
	public boolean be_followed;

}
