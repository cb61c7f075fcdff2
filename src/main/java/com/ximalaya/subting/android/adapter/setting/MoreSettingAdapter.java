/*
 * Adapter for a settings list: each SettingItemModel supplies the text, the icon and two
 * visibility switches for a setting_list_item row. Rows are recycled through a ViewHolder stored
 * as the view's tag.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.setting.SettingItemModel;

public class MoreSettingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private SettingItemModel[] settings;
	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView settingImageView;
		TextView settingnameTextView;
		ImageView flagImageView;
		ImageView arrayImageView;
	}
	public MoreSettingAdapter(Context context, SettingItemModel[] settings) {
		layoutInflater = LayoutInflater.from(context);
		this.settings = settings;
	}
	public int getCount() {
		return settings.length;
	}
	public Object getItem(int position) {
		return settings[position];
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		// A recycled row must have come from this adapter, because its tag is cast to this
		// ViewHolder.
		if(convertView != null){
			mViewHolder = (ViewHolder)convertView.getTag() ;
		}else{
			convertView = layoutInflater.inflate(R.layout.setting_list_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.settingImageView = (ImageView) convertView.findViewById(R.id.setting_image);
			mViewHolder.settingnameTextView = (TextView) convertView.findViewById(R.id.setting_name);
			mViewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.settingflag_image);
			mViewHolder.arrayImageView = (ImageView) convertView.findViewById(R.id.img_menext);
			convertView.setTag(mViewHolder) ;
		}
		// A null entry skips binding, so a recycled row keeps whatever the previous item showed.
		if (settings[position] != null) {
			mViewHolder.settingnameTextView.setText(settings[position].text);
			// Both branches of each visibility switch are needed, because a recycled row may still
			// carry the other state.
			if (settings[position].isRecommend) {
				mViewHolder.flagImageView.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.flagImageView.setVisibility(View.GONE);
			}
			// hasArray toggles img_menext the same way isRecommend toggles the flag.
			if (settings[position].hasArray) {
				mViewHolder.arrayImageView.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.arrayImageView.setVisibility(View.GONE);
			}
			// icon holds a drawable resource id.
			mViewHolder.settingImageView.setImageResource(settings[position].icon);
		}
		return convertView;
	}

}
