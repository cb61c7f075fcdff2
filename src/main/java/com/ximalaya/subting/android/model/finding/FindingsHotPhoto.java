/*
 * An image URL with a position that stays 1 unless set.
 */
package com.ximalaya.subting.android.model.finding;

/**
 * 主播图片和其排的位置
 * 
 * 
 */
public class FindingsHotPhoto {
	public int position=1;
	public String img;
	
	
}
