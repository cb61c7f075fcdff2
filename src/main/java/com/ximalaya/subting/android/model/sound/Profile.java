/*
 * Holds a user's account state as flat public fields: ban, blacklist, robot and verification
 * flags, location, contact and display details, verified tags, and guide and task flags. Ban times
 * and creation time are stored as strings, not parsed dates.
 */
package com.ximalaya.subting.android.model.sound;

public class Profile {
	public long uid;
	public boolean isCompleted;
	public boolean isGuideCompleted;
	public boolean isDeleted;
	public boolean isInBlackList;
	public boolean isLoginBan;
	public boolean isRobot;
	public boolean isVerified;
	public boolean isVMobile;
	public boolean isVEmail;
	public String loginBanStart;
	public String loginBanEnd;
	public String ThirdpartyName;
	public String registerCategory;
	public String country;
	public String province;
	public String city;
	public String town;
	public String email;
	public String mobile;
	public String account;
	public String nickname;
	public String logoPic;
	public String backgroundPic;
	public String ptitle;
	public String personalSignature;
	public String personDescribe;
	public String vTags;
	public String vCompany;
	public int vCategoryId;
	public String createdTime;
	/**
	 * The guide and task flags are plain booleans, so they stay false until something sets them.
	 */
	public boolean guideVoicePanel;
	public boolean guidePlayPanel;
	public boolean guideSharePanel;
	public boolean taskCompleteProfile;
	public boolean taskDownloadApp;
	public boolean taskEmail;
	public boolean taskFollow;
	

}
