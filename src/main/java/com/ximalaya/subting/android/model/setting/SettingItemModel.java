package com.ximalaya.subting.android.model.setting;

public class SettingItemModel {
	public int icon;
	public boolean isRecommend;
	public String text;

	/**
	 * Defaults to true, so the three-argument constructor always shows the arrow; only the
	 * four-argument constructor can turn it off.
	 */
	public boolean hasArray = true;
	
	/**
	 * 会带上向右的箭头,表示进入一个新的activity
	 * @param icon
	 * @param isRecommend
	 * @param text
	 */
	public SettingItemModel(int icon, boolean isRecommend, String text) {
		this.icon = icon;
		this.isRecommend = isRecommend;
		this.text = text;
	}
	
	/**
	 * 用来设置，本身就是一个view,没有箭头图标的item
	 * @param icon
	 * @param isRecommend
	 * @param text
	 * @param hasArray
	 */
	public SettingItemModel(int icon, boolean isRecommend, String text,
			boolean hasArray) {
		super();
		this.icon = icon;
		this.isRecommend = isRecommend;
		this.text = text;
		this.hasArray = hasArray;
	}
	
	

}
