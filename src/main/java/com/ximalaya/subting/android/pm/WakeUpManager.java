/*
 * Schedules a local reminder broadcast to AlarmReceiver whenever the app resumes, but only when
 * IS_KUAI_YA is false. Each resume cancels the pending alarm, advances a saved stage, sets a new
 * alarm from that stage, and saves the stage. The stage moves from TYPE_BEFORE_ZERO to
 * TYPE_ZERO_TO_ONE to TYPE_AFTER_TWO and then stays there. This moves the reminder from 21:00 the
 * next day to 21:00 seven days later, each time with up to an hour of random delay. The stage
 * survives restarts through shared preferences.
 */
package com.ximalaya.subting.android.pm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.activity.setting.AlarmReceiver;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 唤醒提醒管理类
 */
public class WakeUpManager {
    private static final String TAG = WakeUpManager.class.getSimpleName();
    private static WakeUpManager mWakeUpManager = null;
    private Context mContext;
    /**
     * setAlarm and cancelWakeAlarm both use this request code with the same receiver intent, so
     * the cancel finds the alarm that was set.
     */
    private static final int WAKE_UP_ALARM_ID = 101;

    private static final String P_ALARM_TYPE = "ALARM_TYPE";
    private static final String P_ALARM_TIME = "P_ALARM_TIME";

    private int mNowType;
    private static final int TYPE_BEFORE_ZERO = 0;
    private static final int TYPE_ZERO_TO_ONE = 1;
    private static final int TYPE_ONE_TO_TWO = 2;
    private static final int TYPE_AFTER_TWO = 3;

    private static final long T_ONE_DAY = 1000L * 60 * 60 * 24;
    private static final long T_ONE_HOUR = 1000L * 60 * 60;

    private SharedPreferencesUtil mSharedPreferencesUtil;

    public static WakeUpManager getInstance(Context context){
        if(mWakeUpManager == null){
            synchronized (WakeUpManager.class){
                mWakeUpManager = new WakeUpManager(context);
            }
        }

        return mWakeUpManager;
    }

    private WakeUpManager(Context context){
        mContext = context.getApplicationContext();
        mSharedPreferencesUtil = SharedPreferencesUtil.getInstance(mContext);
        // On first run no stage is stored, so the stage starts at TYPE_BEFORE_ZERO.
        mNowType = mSharedPreferencesUtil.getInt(P_ALARM_TYPE, TYPE_BEFORE_ZERO);
    }

    /**
     * 当app被调用的时候，取消之前设置的闹钟，新设一个
     */
    public void onResumeApp(boolean isEnterNotify){
        if(!AppConstants.IS_KUAI_YA) {
            cancelWakeAlarm();
            doWakeAlarm(isEnterNotify);
        }
    }

    private void doWakeAlarm(boolean isEnterNotify){
        // Each call moves one step along the stages. A user who keeps returning reaches
        // TYPE_AFTER_TWO by the second resume, and the weekly reminder follows from then on.
        switch (mNowType){
            case TYPE_BEFORE_ZERO:
                mNowType = TYPE_ZERO_TO_ONE;
                break;
            case TYPE_ZERO_TO_ONE:
                mNowType = TYPE_AFTER_TWO;
                break;
            case TYPE_ONE_TO_TWO:
                if(isEnterNotify){
                    mNowType = TYPE_AFTER_TWO;
                }else{
                    mNowType = TYPE_AFTER_TWO;
                }

                break;
            case TYPE_AFTER_TWO:
                mNowType = TYPE_AFTER_TWO;
                break;
        }

        // The time is taken from the new stage before it is saved, so the stored stage always
        // matches the alarm that is pending.
        setAlarm(getTime(mNowType));
        saveNowStatus();
    }

    private long getTime(int type){
        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        int month = nowCalendar.get(Calendar.MONTH);
        int day = nowCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar alarmCalendar = Calendar.getInstance();

        // The switch reads mNowType, which doWakeAlarm has just set to the same value as type.
        switch (mNowType){
            case TYPE_BEFORE_ZERO:
                // Calendar is lenient by default, so a day past the month's end rolls over: on 31
                // January, day + 1 becomes 1 February at 21:00. Seconds and milliseconds are kept
                // from the current time.
                alarmCalendar.set(year, month, day + 1, 21, 00);
                break;
            case TYPE_ZERO_TO_ONE:
                alarmCalendar.set(year, month, day + 1, 21, 00);
                break;
            case TYPE_ONE_TO_TWO:
                alarmCalendar.set(year, month, day + 1, 21, 00);
                break;
            case TYPE_AFTER_TWO:
                // From the last stage on, the reminder lands a week ahead, at 21:00.
                alarmCalendar.set(year, month, day + 7, 21, 00);
                break;
        }

        return getRanTimeInOneHour(alarmCalendar);
    }

    private void setAlarm(long time){
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("intent_type", "local_notify");
        intent.putExtra("I_APP_ID", AppDataModelManage.getInstance().getId());

        // Extras are not used to match PendingIntents, so this one and the one in cancelWakeAlarm
        // refer to the same alarm.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, WAKE_UP_ALARM_ID, intent, 0);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes an absolute wall-clock time and wakes the device to deliver the
        // broadcast.
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
        Logger.e(TAG, "设置闹钟时间：" + new Date(time));
    }

    private void saveNowStatus(){
        mSharedPreferencesUtil.saveInt(P_ALARM_TYPE, mNowType);
        // Records when the alarm was scheduled, not when it will fire.
        mSharedPreferencesUtil.saveLong(P_ALARM_TIME, Calendar.getInstance().getTimeInMillis());
    }

    private long getRanTimeInOneHour(Calendar calendar){
        // Math.random is in [0, 1), so a 21:00 base with a draw of 0.5 gives 21:30, and no result
        // reaches 22:00.
        return (long) (calendar.getTimeInMillis() + Math.random() * T_ONE_HOUR);
    }

    private void cancelWakeAlarm(){
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra("intent_type", "local_notify");
        intent.putExtra("I_APP_ID", AppDataModelManage.getInstance().getId());

        PendingIntent pendingIntent =  PendingIntent.getBroadcast(mContext, WAKE_UP_ALARM_ID, intent, 0);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling when no alarm is pending has no effect, so onResumeApp can always call this
        // first.
        am.cancel(pendingIntent);
        Logger.e(TAG, "取消闹钟");
    }




}
