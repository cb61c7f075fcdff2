package com.ximalaya.subting.android.model.personal_info;

/**
 * Adds home-page counters to UserInfoModel. The counts are primitive int, so an unset count reads
 * as 0, not null, unlike the Integer counts in TotalNoRead.
 */
public class HomePageModel extends UserInfoModel {

	public int followings; // 关注的主播数量
	
	public int events;
	
	public int followingTags;//关注的标签数

	public int messages; // 用户未读消息数量

	public int favorites; // 喜欢的作品数量

	public int noReadFollowers; // 未读的新皮粉数量

	public int leters; // 未读的私信数量

	public int albums; // 主播专辑总量

	public int newThirdRegisters; // 已绑定的第三方新皮粉数量

	public int newUpdatedAlbums; // 预约的主播其中有更新的专辑数量

	public boolean isFollowed;
	
	public String ptitle;
	
	public String personalSignature ;//个人签名

	/**
	 * personDescribe and backgroundLogo are not declared here; they are inherited from
	 * UserInfoModel, and these accessors read and write that state.
	 */
	public String getPersonDescribe() {
		return personDescribe;
	}

	public void setPersonDescribe(String personDescribe) {
		this.personDescribe = personDescribe;
	}

	public String getBackgroundLogo() {
		return backgroundLogo;
	}

	public void setBackgroundLogo(String backgroundLogo) {
		this.backgroundLogo = backgroundLogo;
	}

	public int getFollowings() {
		return followings;
	}

	public void setFollowings(int followings) {
		this.followings = followings;
	}
	
	public int getEvents() {
		return events;
	}

	/**
	 * @return the followingTags
	 */
	public int getFollowingTags() {
		return followingTags;
	}

	/**
	 * @param followingTags the followingTags to set
	 */
	public void setFollowingTags(int followingTags) {
		this.followingTags = followingTags;
	}

	public void setEvents(int events) {
		this.events = events;
	}
	

	/**
	 * tracks, followers and isVerified are likewise inherited fields.
	 */
	public int getTracks() {
		return tracks;
	}

	public void setTracks(int tracks) {
		this.tracks = tracks;
	}

	public int getMessages() {
		return messages;
	}

	public void setMessages(int messages) {
		this.messages = messages;
	}

	public int getFollowers() {
		return followers;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}

	public int getNoReadFollowers() {
		return noReadFollowers;
	}

	public void setNoReadFollowers(int noReadFollowers) {
		this.noReadFollowers = noReadFollowers;
	}

	public int getLeters() {
		return leters;
	}

	public void setLeters(int leters) {
		this.leters = leters;
	}

	public int getAlbums() {
		return albums;
	}

	public void setAlbums(int albums) {
		this.albums = albums;
	}

	public int getNewThirdRegisters() {
		return newThirdRegisters;
	}

	public void setNewThirdRegisters(int newThirdRegisters) {
		this.newThirdRegisters = newThirdRegisters;
	}

	public int getNewUpdatedAlbums() {
		return newUpdatedAlbums;
	}

	public void setNewUpdatedAlbums(int newUpdatedAlbums) {
		this.newUpdatedAlbums = newUpdatedAlbums;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public String getPersonalSignature() {
		return personalSignature;
	}

	public void setPersonalSignature(String personalSignature) {
		this.personalSignature = personalSignature;
	}

	public String getPtitle() {
		return ptitle;
	}

	public void setPtitle(String ptitle) {
		this.ptitle = ptitle;
	}
	

}
