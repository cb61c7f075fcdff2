/*
 * Lets the user pick a delay after which an AlarmReceiver broadcast tagged "sleep_termination" is
 * fired, and shows a live countdown of the time left. Row 0 of the list holds the on/off switch
 * and the remaining seconds, while rows 1 to 5 map to delays through getDelayMinutes. Tapping one
 * of those rows cancels any pending alarm, stores the choice, schedules a new RTC_WAKEUP alarm and
 * closes the screen. The stop moment is kept in preferences as "plan_play_stop_time", which a
 * one-second Timer, started in onResume and stopped in onPause, reads through getTimeLeft until it
 * reaches zero and the stored choice is reset.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.PlanTerminateAdapter;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlanTerminateActivity extends BaseActivity {

	private CornerListView mListView;
	private PlanTerminateAdapter mAdapter;
	/**
	 * Row 0 is the switch and countdown row; every row also carries the selected index so the
	 * adapter can draw it.
	 */
	private List<WeekDay> list;
	/**
	 * Null whenever no countdown runs; startTimer always stops the old timer first, so at most one
	 * exists.
	 */
	private Timer mTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeatsetting_layout);

		initUI();
		initData();
	}

	private void initUI() {
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		topTextView.setText("定时停止播放");
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list = new ArrayList<WeekDay>();
		String[] resStr = getResources().getStringArray(R.array.sleep_delay_list);
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(this);
		// Stays 0 until a delay is chosen and becomes -1 after updateSelected resets it.
		int indexSelected = settings.getInt("delay_minutes_index", 0);
		boolean isOn = false;
		// The switch shows off unless the key has been written at least once.
		if (settings.contains("isOnForPlan")) {
			isOn = settings.getBoolean("isOnForPlan", true);
		}
		for (int i = 0; i < resStr.length; i++) {
			WeekDay weekDay = new WeekDay();
			// Only row 0 gets the switch state and the seconds left, read now from the stored stop
			// time.
			if (i == 0) {
				weekDay.setSwitchOn(isOn);
				weekDay.timeLeft = getTimeLeft();
			}
			weekDay.setName(resStr[i]);
			weekDay.setIndexSelected(indexSelected);
			weekDay.setSelected(indexSelected == i);
			list.add(weekDay);
		}

		mListView = (CornerListView) findViewById(R.id.repeat_setting_list);
		mAdapter = new PlanTerminateAdapter(this, list);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Position 0 is the switch row and is ignored. The old alarm is cancelled before
				// the new one is set, so only one stays pending; for example, position 3 stores
				// index 3 and sets an alarm 30 minutes ahead.
				if (list != null && position > 0) {
					cancelAlarmTask();
					updateSelected(position);
					setAlarmTask(getDelayMinutes(position));
					mAdapter.notifyDataSetChanged();
					finish();
				}
			}
		});

	}

	private void initData() {
		initAlarmPendingIntent();
	}

	/**
	 * 更新当前定时播放的状态
	 */
	public final void updateSelected(int pos) {
		// Also called from the timer thread with -1 when time runs out; any pos below 1 clears
		// every row and stores -1 and false.
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(this);
		if (pos >= 1) {
			for (int i = 0; i < list.size(); i++) {
				WeekDay wd = list.get(i);
				wd.isSwitchOn = true;
				wd.isSelected = i == pos;
				wd.indexSelected = pos;
			}
			settings.saveBoolean("isOnForPlan", true);
			settings.saveInt("delay_minutes_index", pos);
		} else {
			for (int i = 0; i < list.size(); i++) {
				WeekDay wd = list.get(i);
				wd.isSwitchOn = false;
				wd.isSelected = false;
				wd.indexSelected = -1;
				wd.timeLeft = 0;
			}
			settings.saveBoolean("isOnForPlan", false);
			settings.saveInt("delay_minutes_index", -1);
		}
	}

	private void startTimer() {
		// Stopping first keeps a second resume or setAlarmTask from leaving two timers ticking.
		stopTimer();

		mTimer = new Timer();
		// Runs at once, then every 1000 ms on the Timer's own thread, not the UI thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (isFinishing()) {
					stopTimer();
				} else {
					long timeleft = getTimeLeft();
					// Time is up, so the stored selection and the switch are reset before the view
					// refresh.
					if (timeleft <= 0) {
						updateSelected(-1);
					}
					boolean result = updateTimeLeftView(timeleft);
					// With no time left the countdown stops itself; a later onResume or
					// setAlarmTask starts it again.
					if (!result && mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
				}
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onResume() {
		startTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTimer();
	}

	/***********
	 * 获取剩余的时间
	 */
	private long getTimeLeft() {
		long timeLeft = 0;
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(PlanTerminateActivity.this);
		final long planTime = settings.getLong("plan_play_stop_time");
		long nowTime = System.currentTimeMillis();
		Logger.log("dl_alarm", "getTimeLeft:" + ToolUtil.formatTime(planTime) + ", now is "
				+ ToolUtil.formatTime(nowTime));
		// A missing key or a stop time already passed gives 0; otherwise whole seconds, e.g. 90500
		// ms ahead gives 90.
		if (settings.contains("plan_play_stop_time") && planTime > nowTime) {
			timeLeft = (planTime - nowTime) / 1000;
		}
		return timeLeft;
	}

	private boolean updateTimeLeftView(long timeLeft) {
		boolean hasLeftTimes = false;
		// Writes the seconds into row 0 and posts the adapter refresh to the UI thread, since the
		// timer thread calls this. Returns false when nothing is left.
		if (list != null && list.size() > 0 && mAdapter != null) {
			list.get(0).timeLeft = timeLeft;
			hasLeftTimes = list.get(0).timeLeft > 0;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		return hasLeftTimes;
	}

	private PendingIntent alarmIntent = null;

	/**
	 * 初始化 alarm 的intent
	 * */
	public final void initAlarmPendingIntent() {

		final Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("intent_type", "sleep_termination");
		intent.putExtra("I_APP_ID", AppDataModelManage.getInstance().getId());
		// Request code 1 and the same target class let cancelAlarmTask match an alarm set earlier,
		// even from a new instance of this screen.
		alarmIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
	}

	/**
	 * 
	 * @return 返回 alarm的 pending intent
	 * */
	public final PendingIntent getAlarmPendingIntent() {
		// Builds the intent on demand in case this runs before initData.
		if (alarmIntent == null) {
			initAlarmPendingIntent();
		}
		return alarmIntent;
	}

	/**
	 * 增加alarm 任务
	 * */
	public final void setAlarmTask(int minutesDelay) {
		// A delay of zero or less changes nothing, not even the stored stop time.
		if (minutesDelay > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, minutesDelay);
			// Saved before the alarm is set so getTimeLeft counts down to the same moment the
			// alarm uses.
			SharedPreferencesUtil.getInstance(this).saveLong("plan_play_stop_time", calendar.getTimeInMillis());
			Logger.log("dl_alarm", "setAlarmTask:" + ToolUtil.formatTime(calendar.getTimeInMillis()));
			AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarms.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getAlarmPendingIntent());
			startTimer();
		}
	}

	/**
	 * 取消alarm 任务
	 * */
	public final void cancelAlarmTask() {
		stopTimer();
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarms.cancel(getAlarmPendingIntent());
	}

	private final int getDelayMinutes(int type) {
		// Any position outside 1 to 5 falls back to 90 minutes.
		int minutes = 90;

		switch (type) {
		case 1:
			minutes = 10;
			break;
		case 2:
			minutes = 20;
			break;
		case 3:
			minutes = 30;
			break;
		case 4:
			minutes = 60;
			break;
		case 5:
			minutes = 90;
			break;
		}
		return minutes;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes the screen and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
