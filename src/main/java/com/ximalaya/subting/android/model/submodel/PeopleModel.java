/*
 * Holds a user's uid, avatar, nickname, album count and self-description as public fields.
 */
package com.ximalaya.subting.android.model.submodel;

/**
 *   达人model
 */
public class PeopleModel{
	
	public long uid;
	public String mediumLogo; // 头像地址
	public String nickname;
	public int albums; //总共有多少音集
	public String personDescribe;//用户自己的介绍


}
