/*
 * Shows WeekDay entries as rows, each with a name and a checkbox. Clicking a checkbox writes its
 * checked state straight into the matching entry's selected flag, so the caller's list itself
 * holds the result. Each row is matched back to its entry through the position stored in the
 * checkbox tag.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.setting.WeekDay;

import java.util.HashMap;
import java.util.List;

/**
 * 重复设置界面控件
 */
public class RepeatSettingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<WeekDay> list;
	HashMap<Integer, View> map = new HashMap<Integer, View>();

	public RepeatSettingAdapter(Context context, List<WeekDay> list) {

		layoutInflater = LayoutInflater.from(context);

		this.list = list;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;

		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.repeat_item_layout, null);
			mViewHolder.wakegnameTextView = (TextView) convertView.findViewById(R.id.repeat_setting_name);
			mViewHolder.selected = (CheckBox) convertView.findViewById(R.id.list_select);
			convertView.setTag(mViewHolder);
			// The click listener is attached only once per inflated view. It finds its entry
			// through the tag refreshed below on every bind, so a recycled checkbox updates the
			// row it now shows.
			mViewHolder.selected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// The tag is the Integer position set during binding and is unboxed here to
					// index the list.
					list.get((Integer) cb.getTag()).setSelected(cb.isChecked());
				}
			});
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// The position must be re-tagged on every bind; otherwise a recycled checkbox would write
		// to the row it showed before.
		mViewHolder.selected.setTag(position);
		WeekDay weekDay = (WeekDay) getItem(position);
		// Rows whose entry has a null name keep whatever text and check state the view last held.
		if (weekDay.getName() != null) {
			mViewHolder.wakegnameTextView.setText(weekDay.getName());
			mViewHolder.selected.setChecked(list.get(position).isSelected());
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView wakegnameTextView;
		CheckBox selected;

	}

}
