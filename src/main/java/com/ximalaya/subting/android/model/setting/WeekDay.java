/*
 * Final, mutable record for one named entry with a switch flag, a selected flag, an index and a
 * remaining-time count. Its accessors are final and do no checks.
 */
package com.ximalaya.subting.android.model.setting;

public final class WeekDay {

	public boolean isSwitchOn;
	public String name;
	public int indexSelected;
	public boolean isSelected;
	public long timeLeft;

	/**
	 * The no-argument form marks the entry as unset: index -1, null name, both flags false and
	 * timeLeft 0.
	 */
	public WeekDay() {
		this.name = null;
		this.indexSelected = -1;
		this.isSelected = false;
		this.isSwitchOn = false;
		this.timeLeft = 0;
	}
	
	/**
	 * timeLeft is not assigned here, so it keeps the field default of 0.
	 */
	public WeekDay(String name,int index,boolean isSelect,boolean isSwitchOn) {
		super();
		this.name = name;
		this.indexSelected = index;
		this.isSelected = isSelect;
		this.isSwitchOn = isSwitchOn;
	}

	/**
	 * timeLeft arrives as an int and widens to the long field, while setTimeLeft accepts a full
	 * long.
	 */
	public WeekDay(String name,int index,boolean isSelect,boolean isSwitchOn,int timeLeft) {
		super();
		this.name = name;
		this.indexSelected = index;
		this.isSelected = isSelect;
		this.isSwitchOn = isSwitchOn;
		this.timeLeft = timeLeft;
	}
	
	public final boolean isSwitchOn() {
		return isSwitchOn;
	}
	
	public final void setSwitchOn(boolean isSwitchOn) {
		this.isSwitchOn = isSwitchOn;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getIndexSelected() {
		return indexSelected;
	}

	public final void setIndexSelected(int index) {
		this.indexSelected = index;
	}

	public final boolean isSelected() {
		return isSelected;
	}

	public final void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public final long getTimeLeft() {
		return timeLeft;
	}

	public final void setTimeLeft(long timeLeft) {
		this.timeLeft = timeLeft;
	}
}
