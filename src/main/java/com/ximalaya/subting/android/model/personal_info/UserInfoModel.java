/*
 * A user's profile fields on top of BaseModel; the counts and the verified flag stay zero and
 * false unless they are set.
 */
package com.ximalaya.subting.android.model.personal_info;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 用户信息
 */
public class UserInfoModel extends BaseModel {
	public long uid;
	public String nickname;
	/** 个人简介 */
	public String personDescribe;
	/** 个人主页背景图 */
	public String backgroundLogo;
	/** 声音数量 */
	public int tracks;
	/** 粉丝数量 */
	public int followers;
	/** 认证标示 */
	public boolean isVerified;
}
