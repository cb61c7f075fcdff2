/*
 * User info plus login results: a token, the third-party source name and id, a new-user flag, a
 * password, and a list of per-platform binding statuses.
 */
package com.ximalaya.subting.android.model.personal_info;

import com.ximalaya.subting.android.model.personal_setting.ThirdPartyUserInfo;

import java.util.List;

public class LoginInfoModel extends UserInfoModel {
	
	public String token;	//授权码
	
	public String loginFrom;	//第三方登陆，登陆来源
	
	public int loginFromId; //第三方登陆，登陆来源唯一ID
	
	public boolean isFirst; //标识是否是第三方登陆的新用户，true的情况下要填写手机号，密码等信息
	
	public String password; //密码
	
	public List<ThirdPartyUserInfo> bindStatus;
}
