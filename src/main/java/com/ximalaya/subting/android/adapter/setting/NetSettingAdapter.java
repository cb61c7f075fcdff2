/*
 * Adapter that lists SettingInfo entries on wakeup_list rows, showing each entry's name and
 * marking entries whose isSetting is true with a flag icon.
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
import com.ximalaya.subting.android.model.setting.SettingInfo;

import java.util.List;

public class NetSettingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<SettingInfo> list;
	public NetSettingAdapter(Context context,List<SettingInfo> list) {
		layoutInflater = LayoutInflater.from(context);
		this.list = list;
	}
	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
		return list.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are never recycled: a new view is inflated on each call, so each row starts from
		// the layout's defaults.
		ViewHolder mViewHolder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.wakeup_list, null);
		mViewHolder.settingnameTextView = (TextView) view.findViewById(R.id.wakeup_name);
		mViewHolder.flagImageView = (ImageView) view.findViewById(R.id.next);
		SettingInfo settingInfo = (SettingInfo)getItem(position);
		// A null name leaves the text view as it was inflated.
		if (settingInfo.getNameWake() != null) {
			mViewHolder.settingnameTextView.setText(settingInfo.getNameWake());
		}
		if(settingInfo.isSetting()){
			mViewHolder.flagImageView.setVisibility(View.VISIBLE);
			mViewHolder.flagImageView.setImageResource(R.drawable.issetting_flag); 
		}else{
			// INVISIBLE rather than GONE keeps the flag's space reserved in the row.
			mViewHolder.flagImageView.setVisibility(View.INVISIBLE);
		}
		// The holder is only stored as a tag; nothing here reads it back.
		view.setTag(mViewHolder);
		return view;
	}
	private static class ViewHolder {
		ImageView settingImageView;
		TextView settingnameTextView;
		TextView intrTextView;
		ImageView flagImageView;
	}

}
