/*
 * Serializable holder for one third-party account entry: public fields plus bean-style accessors
 * that read and write them directly, with no checks or derived values. The three-argument
 * constructor fills only thirdpartyId, nickname and header, and every other field keeps its
 * default. thirdpartyNickname, smallLogo and isRealData have no accessor and are reached only
 * through their public fields.
 */
package com.ximalaya.subting.android.model.personal_setting;

import java.io.Serializable;

public class ThirdPartyUserInfo  implements Serializable{
	/**
	 * Fixed serial version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public String thirdpartyId;
	public String nickname;
	public String header;
	public String thirdpartyName;
	public String thirdpartyNickname;
	public boolean isExpired;	
	public String homePage;
	public String thirdpartyUid;
	/**
	 * The explicit false matches the boolean default; isRealData below is the only field that
	 * starts true.
	 */
	public boolean isInvite = false;
	public String name;
	public boolean mobileAll;
	public boolean webComment;
	public boolean webTrack;
	public boolean webAlbum;
	public boolean relay;
	public boolean webFavorite;
	public String smallLogo;
	/**
	 * Starts true under both constructors, because field initializers run before each constructor
	 * body.
	 */
	public boolean isRealData = true;
	public ThirdPartyUserInfo(){
		
	}
	/**
	 * The identity argument is stored in thirdpartyId; there is no separate identity field.
	 */
	public ThirdPartyUserInfo(String identity, String nickname, String header) {
		super();
		this.thirdpartyId = identity;
		this.nickname = nickname;
		this.header = header;
	}
	/**
	 * getIdentity and setIdentity read and write thirdpartyId under another name.
	 */
	public String getIdentity() {
		return thirdpartyId;
	}
	public void setIdentity(String identity) {
		this.thirdpartyId = identity;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getThirdpartyName() {
		return thirdpartyName;
	}
	public void setThirdpartyName(String thirdpartyName) {
		this.thirdpartyName = thirdpartyName;
	}
	public boolean isExpired() {
		return isExpired;
	}
	/**
	 * The setter drops the is prefix, so setExpired writes isExpired; setInvite and isInvite
	 * follow the same pattern.
	 */
	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}
	public String getHomePage() {
		return homePage;
	}
	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}
	public String getThirdpartyUid() {
		return thirdpartyUid;
	}
	public void setThirdpartyUid(String thirdpartyUid) {
		this.thirdpartyUid = thirdpartyUid;
	}
	public boolean isInvite() {
		return isInvite;
	}
	public void setInvite(boolean isInvite) {
		this.isInvite = isInvite;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isMobileAll() {
		return mobileAll;
	}
	public void setMobileAll(boolean mobileAll) {
		this.mobileAll = mobileAll;
	}
	public boolean isWebComment() {
		return webComment;
	}
	public void setWebComment(boolean webComment) {
		this.webComment = webComment;
	}
	public boolean isWebTrack() {
		return webTrack;
	}
	public void setWebTrack(boolean webTrack) {
		this.webTrack = webTrack;
	}
	public boolean isWebAlbum() {
		return webAlbum;
	}
	public void setWebAlbum(boolean webAlbum) {
		this.webAlbum = webAlbum;
	}
	public boolean isRelay() {
		return relay;
	}
	public void setRelay(boolean relay) {
		this.relay = relay;
	}
	public boolean isWebFavorite() {
		return webFavorite;
	}
	public void setWebFavorite(boolean webFavorite) {
		this.webFavorite = webFavorite;
	}
	
		
	
}
