/*
 * Plain holder of two strings and four int fields, with no behaviour.
 */
package com.ximalaya.subting.android.model.setting;

public class ScoreTask {
	public String title;
	public String comment;
	public int drawableImg;
	public int operatePerDay;
	public int score;
	public int restTimes;
}
