/*
 * Binds a list of WeekDay entries to the rows of the timed-stop screen. Row 0 is a master switch.
 * Toggling it updates entry 0, the isSwitchOn field and a stored "isOnForPlan" preference. Turning
 * it off also tells the activity to cancel its alarm and clear the selection. Every other row
 * shows only a tick driven by its entry's isSelected flag. The list must hold at least one entry,
 * because the constructor and row 0 both read index 0.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.ting.android.library.view.switchbtn.SwitchButton;

import java.util.List;

/**
 * 定时停止界面ListView适配器
 */
public class PlanTerminateAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<WeekDay> list;
	private PlanTerminateActivity activity;
	/**
	 * Mirrors entry 0's switch state; it is seeded in the constructor and rewritten by the switch
	 * listener.
	 */
	boolean isSwitchOn = false;

	public PlanTerminateAdapter(PlanTerminateActivity activity, List<WeekDay> list) {
		this.activity = activity;
		layoutInflater = LayoutInflater.from(activity);
		this.list = list;
		// Reading index 0 here means an empty list throws IndexOutOfBoundsException at
		// construction.
		isSwitchOn = list.get(0).isSwitchOn();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WeekDay getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.plan_terminate_list_item, null);
			mViewHolder.wakegnameTextView = (TextView) convertView.findViewById(R.id.item_name);
			mViewHolder.slipSwitch = (SwitchButton) convertView.findViewById(R.id.delay_terminate_switch);
			mViewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
			mViewHolder.timeLeftTV = (TextView) convertView.findViewById(R.id.item_text);
			// The holder is kept in the tag so that recycled rows reuse their looked-up views
			// instead of searching again.
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		WeekDay weekDay = getItem(position);
		mViewHolder.wakegnameTextView.setText(weekDay.getName());

		if (position == 0) {
			mViewHolder.slipSwitch.setVisibility(View.VISIBLE);
			mViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
			// The stored state is applied before this bind's listener is attached, replacing any
			// listener a recycled row still carries.
			mViewHolder.slipSwitch.initCheckedState(weekDay.isSwitchOn());
			mViewHolder.slipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					// The model and the field are updated before notifyDataSetChanged below, so
					// the rebind draws the new state.
					list.get(0).setSwitchOn(isChecked);
					isSwitchOn = isChecked;
					// The preference write runs on a background thread so the UI thread does not
					// wait on storage.
					new Thread() {
						public void run() {
							SharedPreferencesUtil mSettings = SharedPreferencesUtil.getInstance(activity.getApplicationContext());
							mSettings.saveBoolean("isOnForPlan", isChecked);
						}
					}.start();
					// Only switching off reaches the activity; switching on changes nothing there
					// from this listener.
					if (!isChecked) {
						activity.cancelAlarmTask();
						activity.updateSelected(-1);
					}
					notifyDataSetChanged();
				}
			});

			// Remaining time is formatted only when the switch is on, indexSelected is at least 1
			// and timeLeft is positive; for example, indexSelected 0 skips it whatever timeLeft
			// holds.
			if ((weekDay.isSwitchOn && weekDay.indexSelected >= 1) && weekDay.timeLeft > 0) {
				mViewHolder.timeLeftTV.setVisibility(View.VISIBLE);
				mViewHolder.timeLeftTV.setText(ToolUtil.toTime(weekDay.timeLeft));
				mViewHolder.timeLeftTV.setVisibility(View.GONE);
			} else {
				mViewHolder.timeLeftTV.setVisibility(View.GONE);
			}
		} else {
			// Visibilities are set on every bind because a recycled view may last have shown row
			// 0's switch.
			mViewHolder.timeLeftTV.setVisibility(View.GONE);
			mViewHolder.slipSwitch.setVisibility(View.GONE);
			if (list.get(position).isSelected()) {
				mViewHolder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView wakegnameTextView;
		public SwitchButton slipSwitch;
		public ImageView selectedIcon;
		public TextView timeLeftTV;
	}
}
