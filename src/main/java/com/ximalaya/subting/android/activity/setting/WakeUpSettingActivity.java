/*
 * Settings screen for the wake-up alarm, with four rows: an on/off switch, repeat days, alarm time
 * and a fixed "默认" entry. Row text comes from SharedPreferencesUtil keys. Tapping the repeat row
 * opens RepeatSettingActivity, and tapping the time row opens a TimePickerDialog with this
 * activity as listener. Both return paths call setAlarm, which reschedules the broadcast to
 * AlarmReceiver only when the is_repeat_modified or is_time_modified flag is set, then clears
 * those flags. When launched with the extra flag "alarm", the screen also plays a ring sound,
 * posts a notification, schedules the next alarm and shows a dialog that stops the sound and
 * closes.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.WakeAdapter;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.model.setting.SettingInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.BitmapUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WakeUpSettingActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Four rows; only indices 1 (repeat) and 2 (time) have their text refreshed after they are
     * built.
     */
    private List<SettingInfo> list;
    private CornerListView wakeListView;
    private WakeAdapter wakeAdapter;
    private Context mContext;
    /**
     * Picker start values only; setAlarm reads its own local copies from preferences.
     */
    private int alarmHour, alarmMinute;
    private AlarmManager malarm;
    /**
     * Created only on the alarm launch path; the dialog buttons use it.
     */
    private MediaPlayer mp;
    /**
     * Set by getParentInfo, which must run before initUI because initUI reads it.
     */
    private boolean isAlarm = false; // 是否是闹铃启动

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wakeupsetting_layout);
        mContext = getApplicationContext();
        getParentInfo();
        initUI();
    }

    /**
     * 解析上一个界面传来的信息
     */
    private void getParentInfo() {
        Intent intent = getIntent();
        // Any launch without extras, or with a flag other than "alarm", is treated as normal
        // settings use.
        if (intent.getExtras() != null) {
            String flag = intent.getExtras().getString("flag");
            if ("alarm".equals(flag)) {
                isAlarm = true;
            }
        }
    }

    /**
     * 界面初始化
     */
    private void initUI() {
        malarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmHour = 0;
        alarmMinute = 0;
        retButton = (ImageView) findViewById(R.id.back_img);
        topTextView = (TextView) findViewById(R.id.top_tv);
        nextButton = (ImageView) findViewById(R.id.next_img);
        nextButton.setVisibility(View.INVISIBLE);
        retButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topTextView.setText(getString(R.string.wakeup_title));

        list = new ArrayList<SettingInfo>();
        String[] wakeNames = getResources().getStringArray(R.array.wake_list);
        // Only row 0 gets the stored switch state; it defaults to off.
        boolean isOn = SharedPreferencesUtil.getInstance(mContext).getBoolean("isOnForWake", false);
        // The row count is fixed at 4, so the wake_list array needs at least four entries.
        for (int i = 0; i < 4; i++) {
            SettingInfo wake = new SettingInfo();
            if (i == 0) {
                wake.setSetting(isOn);
            }
            wake.setNameWake(wakeNames[i]);
            if (i == 3) {
                wake.setTextWake("默认");
            } else if (i == 2) {
                // Empty text when no alarm time has been saved yet.
                wake.setTextWake(getTime());
            } else if (i == 1) {
                wake.setTextWake(getRepeat());
            } else {
                wake.setTextWake("");
            }
            list.add(wake);
        }
        wakeListView = (CornerListView) findViewById(R.id.wakeup_list);
        wakeAdapter = new WakeAdapter(this, list);
        wakeListView.setAdapter(wakeAdapter);
        wakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                case 1:
                    Intent intent = new Intent();
                    intent.setClass(WakeUpSettingActivity.this, RepeatSettingActivity.class);
                    // Request code 0 is what onActivityResult checks before refreshing the repeat
                    // row.
                    startActivityForResult(intent, 0);
                    break;
                case 2:
                    SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mContext);
                    // Opens the picker at the saved time if there is one, otherwise at the current
                    // clock time.
                    if (settings.contains("alarm_hour") && settings.contains("alarm_minute")) {
                        alarmHour = settings.getInt("alarm_hour", 0);
                        alarmMinute = settings.getInt("alarm_minute", 0);
                    } else {
                        Calendar currentTime = Calendar.getInstance();
                        alarmHour = currentTime.get(Calendar.HOUR_OF_DAY);
                        alarmMinute = currentTime.get(Calendar.MINUTE);
                    }
                    // The final true selects the 24-hour picker.
                    new TimePickerDialog(WakeUpSettingActivity.this, WakeUpSettingActivity.this, alarmHour, alarmMinute,
                            true).show();
                    break;
                }
            }
        });

        // 启动闹铃
        if (isAlarm) {
            mp = MediaPlayer.create(this, R.raw.ring);
            onActivityStart();
            // The message includes the title from AppDataModelManage; the IS_KUAI_YA constant
            // swaps in a fixed text.
            String message = "起床啦！" + AppDataModelManage.getInstance().getTitle() + "已经为你准备了丰富的收听内容！";
            if (AppConstants.IS_KUAI_YA) {
                message = "起床啦！快牙随声听已经为你准备了丰富的收听内容！";
            }
            new AlertDialog.Builder(this)
                    .setIcon(BitmapUtils.getDrawable(getResources(), R.drawable.ic_launcher,
                            ToolUtil.dp2px(mContext, 30), ToolUtil.dp2px(mContext, 30))).setTitle("闹铃")
                    .setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The sound stops only if it is still playing, then the screen closes.
                            if (mp.isPlaying()) {
                                mp.stop();
                            }
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mp.isPlaying()) {
                                mp.stop();
                            }
                            // The cancel button also releases the player before closing.
                            mp.release();
                            finish();
                        }
                    }).show();
        }

    }

    /**
     * 保存闹铃开关
     */
    public void saveWakeupSwitch(boolean check) {
        // Stores the switch under "isOnForWake", the key initUI reads for row 0, and redraws the
        // list.
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(mContext);
        util.saveBoolean("isOnForWake", check);
        wakeAdapter.notifyDataSetChanged();
    }

    /**
     * 闹铃响时
     */
    private void onActivityStart() {
        // Plays the ring, posts the alarm notification, then asks ToolUtil to schedule the next
        // occurrence.
        mp.start();
        ToolUtil.makeNotification(mContext, mContext.getString(R.string.alarm_ticker),
                mContext.getString(R.string.alarm_title),
                mContext.getString(R.string.alarm_content));

        // 设置下次启动
        ToolUtil.setNextAlarm(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the repeat text after RepeatSettingActivity. setAlarm runs for any request or
        // result code and relies on its flags to decide whether to reschedule.
        if (requestCode == 0) {
            list.get(1).setTextWake(getRepeat());
            wakeAdapter.notifyDataSetChanged();
        }
        setAlarm();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mContext);
        int oldHour = settings.getInt("alarm_hour", 0);
        int oldMinute = settings.getInt("alarm_minute", 0);

        // 确保时间数据有变化
        if (hourOfDay != oldHour || minute != oldMinute) {
            settings.saveInt("alarm_hour", hourOfDay);
            settings.saveInt("alarm_minute", minute);
            // Marks the time as changed so the setAlarm call below actually reschedules.
            settings.saveBoolean("is_time_modified", true);
            setAlarm();

            list.get(2).setTextWake(toTime(hourOfDay, minute));
            wakeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取重复文字
     */
    private String getRepeat() {
        // The mask DaysOfWeek.isSet tests is stored under "repeat_week_days"; the three masks 31,
        // 96 and 127 replace the day list with 工作日, 周末 or 每天. Each day label is three characters,
        // so only two fit: three days such as 星期一星期三星期五 become 星期一星期三... A mask of 0 gives "".
        int daysOfWeek = SharedPreferencesUtil.getInstance(mContext).getInt("repeat_week_days", 0);
        String repeat = "";
        for (int i = 0; i < 7; i++) {
            if (DaysOfWeek.isSet(daysOfWeek, i)) {
                switch (i) {
                case 0:
                    repeat += "星期一";
                    break;
                case 1:
                    repeat += "星期二";
                    break;
                case 2:
                    repeat += "星期三";
                    break;
                case 3:
                    repeat += "星期四";
                    break;
                case 4:
                    repeat += "星期五";
                    break;
                case 5:
                    repeat += "星期六";
                    break;
                case 6:
                    repeat += "星期日";
                    break;
                }
            }
        }
        if (daysOfWeek == 31) {
            repeat = "工作日";
        } else if (daysOfWeek == 96) {
            repeat = "周末";
        } else if (daysOfWeek == 127) {
            repeat = "每天";
        } else {
            if (repeat.length() > 6) {
                repeat = repeat.substring(0, 6) + "...";
            }
        }
        return repeat;
    }

    /**
     * 获取时间
     */
    private String getTime() {
        SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mContext);
        if (settings.contains("alarm_hour") && settings.contains("alarm_minute")) {
            int hour = settings.getInt("alarm_hour", 0);
            int minute = settings.getInt("alarm_minute", 0);
            return toTime(hour, minute);
        } else {
            return "";
        }
    }

    /**
     * 将时间转换为字符串
     */
    private String toTime(int hourOfDay, int minute) {
        // Zero-pads both parts, so 7 and 5 give "07:05".
        String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
        return time;
    }

    /**
     * 设置闹铃
     */
    public void setAlarm() {
        SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mContext);
        boolean isRepeatModified = settings.getBoolean("is_repeat_modified", false);
        boolean isTimeModified = settings.getBoolean("is_time_modified", false);

        if (isRepeatModified || isTimeModified) {

            // The extras "intent_type" and "I_APP_ID" travel to AlarmReceiver with the broadcast.
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("intent_type", "wake_up");
            intent.putExtra("I_APP_ID", AppDataModelManage.getInstance().getId());

            // Request code 0 with the same target gives a PendingIntent matching the previous one,
            // so the cancel below removes the alarm set last time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            malarm.cancel(pendingIntent); // 取消之前alarm

            // The defaults are -1, so nothing is scheduled until a time has been saved; the
            // modified flags then stay set until it is.
            int alarmHour = settings.getInt("alarm_hour", -1);
            int alarmMinute = settings.getInt("alarm_minute", -1);
            int alarmDaysOfWeek = settings.getInt("repeat_week_days", 0);

            if (alarmHour >= 0 && alarmMinute >= 0) {
                long triggerAtTime = ToolUtil.calculateAlarm(alarmHour, alarmMinute, new DaysOfWeek(alarmDaysOfWeek));

                // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
                malarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
                Toast.makeText(this, "闹钟设置成功", Toast.LENGTH_SHORT).show();

                // The flags are cleared only after scheduling, so later setAlarm calls do nothing
                // until the time or repeat days change again.
                settings.saveBoolean("is_repeat_modified", false);
                settings.saveBoolean("is_time_modified", false);
            }
        }
    }

}
