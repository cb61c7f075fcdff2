/*
 * Adapter for a settings list of titles: one setting_list_item row per title, with only the first
 * row given an icon.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;

public class AboutSettingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private String[] titles;
	/**
	 * Decoded once in the constructor and reused by every bind of row 0.
	 */
	private Bitmap bitmap03;

	public AboutSettingAdapter(Context context, String[] titles) {
		layoutInflater = LayoutInflater.from(context);
		this.titles = titles;
		bitmap03 = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_aboutour);
	}

	public int getCount() {
		return titles.length;
	}

	public Object getItem(int position) {
		return titles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on each call, so no state carries over
		// between positions.
		ViewHolder mViewHolder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.setting_list_item, null);
		mViewHolder.settingImageView = (ImageView) view.findViewById(R.id.setting_image);
		mViewHolder.settingnameTextView = (TextView) view.findViewById(R.id.setting_name);
		mViewHolder.flagImageView = (ImageView) view.findViewById(R.id.settingflag_image);
		
		// A null title leaves the row exactly as it was inflated.
		if (titles[position] != null) {
			mViewHolder.settingnameTextView.setText(titles[position]);
			switch (position) {
			// Row 0 shows the decoded icon and hides the flag; other rows keep the layout's
			// defaults.
			case 0:
				mViewHolder.settingImageView.setImageBitmap(bitmap03);
				mViewHolder.flagImageView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		// The holder is only attached as a tag; nothing here reads it back.
		view.setTag(mViewHolder);
		return view;
	}

	private static class ViewHolder {
		ImageView settingImageView;
		TextView settingnameTextView;
		ImageView flagImageView;
	}

}
