/*
 * Lists SettingInfo rows for the wake-up settings. The rows shown come from tempList, which holds
 * the whole list when the first entry's isSetting is true and only the first entry otherwise. Row
 * 0 shows a switch. Toggling it updates entry 0, rebuilds tempList by the same rule and has the
 * activity save the new state. The activity passed in must be a WakeUpSettingActivity for that
 * save call's cast to succeed.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.model.setting.SettingInfo;
import com.ximalaya.ting.android.library.view.switchbtn.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 唤醒设置界面适配器
 */
public class WakeAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Activity activity;
    private List<SettingInfo> list;
    /**
     * Either the very same list object as list, not a copy, or a new one-entry list. For example,
     * four entries whose first has isSetting false give getCount() 1.
     */
    private List<SettingInfo> tempList;

    public WakeAdapter(Activity activity, List<SettingInfo> list) {
        this.layoutInflater = LayoutInflater.from(activity);
        this.list = list;
        // Index 0 is read unconditionally, so an empty list throws here.
        if (list.get(0).isSetting()) {
            tempList = list;
        } else {
            tempList = new ArrayList<>();
            tempList.add(list.get(0));
        }
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return tempList.size();
    }

    @Override
    public Object getItem(int position) {
        return tempList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        mViewHolder = new ViewHolder();

        // A fresh row is inflated on every call, and convertView is not reused.
        convertView = layoutInflater.inflate(R.layout.wakeup_list, null);
        mViewHolder.wakegnameTextView = (TextView) convertView.findViewById(R.id.wakeup_name);
        mViewHolder.wakeTextView = (TextView) convertView.findViewById(R.id.wakeup_text);
        mViewHolder.radioSwitch = (SwitchButton) convertView.findViewById(R.id.wakeupswitch);
        mViewHolder.nextvImageView = (ImageView) convertView.findViewById(R.id.next);
        SettingInfo wake = (SettingInfo) getItem(position);
        if (wake.getNameWake() != null) {
            mViewHolder.wakegnameTextView.setText(wake.getNameWake());
            mViewHolder.wakeTextView.setText(wake.getTextWake());
            // Only row 0 changes the switch and arrow visibility; other rows keep the layout's
            // defaults.
            if (position == 0) {
                mViewHolder.radioSwitch.setVisibility(View.VISIBLE);
                mViewHolder.radioSwitch.initCheckedState(wake.isSetting());
                mViewHolder.nextvImageView.setVisibility(View.GONE);
            }

        }

        // The listener is attached on every row, but the code above makes the switch visible only
        // in row 0.
        mViewHolder.radioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rebuilding tempList changes what getCount and getItem return from the next
                // layout pass on.
                list.get(0).setSetting(isChecked);
                if (isChecked) {
                    tempList = list;
                } else {
                    tempList = new ArrayList<>();
                    tempList.add(list.get(0));
                }
                ((WakeUpSettingActivity)activity).saveWakeupSwitch(isChecked);
            }
        });
        convertView.setTag(mViewHolder);
        return convertView;
    }

    private static class ViewHolder {
        TextView wakegnameTextView;
        TextView wakeTextView;
        SwitchButton radioSwitch;
        ImageView nextvImageView;
    }
}
