/*
 * Wraps a seven-bit weekday mask, builds it from a selection list, and counts the days left until
 * the next set day.
 */
package com.ximalaya.subting.android.model.setting;

import java.util.Calendar;
import java.util.List;

/**
 * 闹钟的重复日期，按位保存：第0位为星期一，……，第6位为星期日
 * （31为工作日，96为周末，127为每天）
 */
public class DaysOfWeek {
	private int days;

	public DaysOfWeek(int days) {
		this.days = days;
	}

	/**
	 * dayIndex：0为星期一，……，6为星期日
	 */
	public static boolean isSet(int days, int dayIndex) {
		return (days & (1 << dayIndex)) != 0;
	}

	/**
	 * 由选择列表（依次为星期一至星期日）得到重复日期
	 */
	public static int getRepeatDays(List<WeekDay> list) {
		int days = 0;
		if (list != null) {
			for (int i = 0; i < list.size() && i < 7; i++) {
				if (list.get(i).isSelected()) {
					days |= 1 << i;
				}
			}
		}
		return days;
	}

	/**
	 * 从给定日期起到下一个重复日还需的天数；不重复时返回-1
	 */
	public int getNextAlarm(Calendar c) {
		// An empty mask would make the loop below never end, so it returns -1; bits above 6 are
		// ignored.
		if ((days & 127) == 0) {
			return -1;
		}
		// Calendar.SUNDAY为1，Calendar.MONDAY为2，换算成星期一为0
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int add = 0;
		// Gives 0 if today is set; with only Monday set and today Wednesday, it gives 5.
		while (!isSet(days, (today + add) % 7)) {
			add++;
		}
		return add;
	}
}
