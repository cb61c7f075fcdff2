/*
 * Private-field bean with plain getters and setters holding a name, a text, a boolean flag and an
 * int time.
 */
package com.ximalaya.subting.android.model.setting;

public class SettingInfo {

	private String nameWake;

	private String textWake;

	private boolean isSetting;
	
	private int time;
	
	public SettingInfo(){
		
	}

	/**
	 * Sets only nameWake and isSetting; textWake stays null and time stays 0.
	 */
	public SettingInfo(String nameWake,boolean isSetting){
		this.nameWake = nameWake;
		this.isSetting = isSetting;
	}
	
	public String getNameWake() {
		return nameWake;
	}

	public void setNameWake(String nameWake) {
		this.nameWake = nameWake;
	}

	public String getTextWake() {
		return textWake;
	}

	public void setTextWake(String textWake) {
		this.textWake = textWake;
	}

	public boolean isSetting() {
		return isSetting;
	}

	/**
	 * The setter is named setSetting and the getter isSetting; both work on the isSetting field.
	 */
	public void setSetting(boolean isSetting) {
		this.isSetting = isSetting;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
	
}
