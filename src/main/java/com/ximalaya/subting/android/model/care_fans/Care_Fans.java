/*
 * Describes a user in a follow list; every field uses a boxed type, so any may be null and
 * unboxing needs a check.
 */
package com.ximalaya.subting.android.model.care_fans;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 收听人数，关注
 * 
 * 
 */
public class Care_Fans extends BaseModel {
	public String nickname;
	public Long uid;
	public Boolean isVerified;
	public Integer followers;
	public String smallLogo;
	public String personDescribe;
	public Integer tracks;
	public Boolean isFollowed;
	/** 关注时间 */
	public Long followedTime;

	public String ptitle;

}
