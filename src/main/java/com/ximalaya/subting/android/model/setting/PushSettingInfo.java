/*
 * Mutable holder for a response with ret and msg status, a uid, and push preferences: a quiet
 * window given as start and end hour and minute, and four on/off flags. Every accessor reads or
 * writes its public field directly with no validation. Callers therefore get no range check on
 * hours or minutes and no check that the end time is later than the start time.
 */
package com.ximalaya.subting.android.model.setting;

public class PushSettingInfo {
	
	public int ret;
	public String msg;
	/**
	 * uid is kept as a String here rather than a number.
	 */
	public String uid;
	
	/**
	 * The four window fields default to 0, so an unset window reads as 00:00 to 00:00.
	 */
	public int noPushStartHour;
	public int noPushStartMinute;
	public int noPushEndHour;
	public int noPushEndMinute;
	
	/**
	 * The four flags default to false; their setters drop the is prefix, for example
	 * setPushNewQuan writes isPushNewQuan.
	 */
	public boolean isPushNewFollower;
	public boolean isPushNewComment;
	public boolean isPushNewMessage;
	public boolean isPushNewQuan;
	

	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getNoPushStartHour() {
		return noPushStartHour;
	}
	public void setNoPushStartHour(int noPushStartHour) {
		this.noPushStartHour = noPushStartHour;
	}
	public int getNoPushStartMinute() {
		return noPushStartMinute;
	}
	public void setNoPushStartMinute(int noPushStartMinute) {
		this.noPushStartMinute = noPushStartMinute;
	}
	public int getNoPushEndHour() {
		return noPushEndHour;
	}
	public void setNoPushEndHour(int noPushEndHour) {
		this.noPushEndHour = noPushEndHour;
	}
	public int getNoPushEndMinute() {
		return noPushEndMinute;
	}
	public void setNoPushEndMinute(int noPushEndMinute) {
		this.noPushEndMinute = noPushEndMinute;
	}
	public boolean isPushNewFollower() {
		return isPushNewFollower;
	}
	public void setPushNewFollower(boolean isPushNewFollower) {
		this.isPushNewFollower = isPushNewFollower;
	}
	public boolean isPushNewComment() {
		return isPushNewComment;
	}
	public void setPushNewComment(boolean isPushNewComment) {
		this.isPushNewComment = isPushNewComment;
	}
	public boolean isPushNewMessage() {
		return isPushNewMessage;
	}
	public void setPushNewMessage(boolean isPushNewMessage) {
		this.isPushNewMessage = isPushNewMessage;
	}
	public boolean isPushNewQuan() {
		return isPushNewQuan;
	}
	public void setPushNewQuan(boolean isPushNewQuan) {
		this.isPushNewQuan = isPushNewQuan;
	}
	
	
}
