/*
 * Handles alarm broadcasts for this app, dropping any whose I_APP_ID extra does not match the
 * current app data id. The intent_type extra then picks one action: sleep_termination clears the
 * sleep-timer settings and pauses playback, wake_up opens WakeUpSettingActivity when the wake
 * alarm is enabled, and local_notify resumes through WakeUpManager and, if no activity is on top,
 * posts a reminder notification. Unknown types are ignored.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.WakeUpManager;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.Random;

/**
 * 闹钟广播接收器
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	private WakeUpManager mWakeUpManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to -1, which only matches if the app data id is itself -1.
		int appId = intent.getIntExtra("I_APP_ID", -1);
		if (appId == AppDataModelManage.getInstance().getId()) {
			String intentType = intent.getStringExtra("intent_type");
			if ("sleep_termination".equalsIgnoreCase(intentType)) {
				SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(context);
				// Turns the sleep plan off by resetting the flag, the delay index to -1 and the
				// stop time to 0.
				settings.saveBoolean("isOnForPlan", false);
				settings.saveInt("delay_minutes_index", -1);
				settings.saveLong("plan_play_stop_time", 0);
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				// The service instance may be null when it is not running, in which case there is
				// nothing to pause.
				if (localMediaService != null) {
					localMediaService.pause();
				}
			}else if("wake_up".equalsIgnoreCase(intentType)) {
				doAlarmClock(context,intent);
			}else if("local_notify".equalsIgnoreCase(intentType)) {				
				doWakeUp(context);
			}
		}
	}

	/**
	 * 唤醒
	 * @param context
	 */
	private void doWakeUp(Context context) {
		// The whole method does nothing when IS_KUAI_YA is set; the manager is created lazily and
		// cached on this receiver instance.
		if(!AppConstants.IS_KUAI_YA){
			if(mWakeUpManager == null){				
				mWakeUpManager = WakeUpManager.getInstance(context.getApplicationContext());
			}
			
			// Both branches call onResumeApp(true); only the no-activity branch also stores the
			// local_notify flag and posts a notification.
			if(MyApplication.mTopActivity != null){//app在使用中
				mWakeUpManager.onResumeApp(true);
			}else{//app已被清除
				mWakeUpManager.onResumeApp(true);
				SharedPreferencesUtil.getInstance(context).saveBoolean("local_notify", true);
				// One time-seeded Random supplies both the PendingIntent request code and the
				// notification id, so successive reminders usually get distinct ids instead of
				// replacing each other.
				Random random = new Random(System.currentTimeMillis());
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification();
				notification.icon = R.drawable.ic_launcher;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.when = System.currentTimeMillis();
				notification.tickerText = context.getString(R.string.alarm_ticker);
				
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".WelcomeActivity"));
				// setClass replaces the component set just above, so WelcomeActivity's class is
				// the launch target.
				shortcutIntent.setClass(context, WelcomeActivity.class);
				shortcutIntent.setAction(Intent.ACTION_MAIN);
				shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				notification.setLatestEventInfo(context, AppDataModelManage.getInstance().getTitle(), 
						"亲，几天不见，又有好多新鲜内容更新了，快来听吧~~",
						PendingIntent.getActivity(context, random.nextInt(), shortcutIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				notificationManager.notify(random.nextInt(), notification);
			}
		}
	}

	private void doAlarmClock(Context context,Intent intent) {
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(context);
		boolean isOn = false;
		// isOn stays false when the key was never stored; only a saved value can enable the alarm.
		if (settings.contains("isOnForWake")) {
			isOn = settings.getBoolean("isOnForWake", true);
		}
		//闹钟可用
		if(isOn){
			Bundle bundle = new Bundle();				
			bundle.putString("flag", "alarm");
			// The received intent is reused, gaining a "flag" extra of "alarm" for the settings
			// screen.
			intent.putExtras(bundle);
			
			//闹钟被调用
			if(MyApplication.mTopActivity != null){	
				intent.setClass(MyApplication.mTopActivity, WakeUpSettingActivity.class);
				MyApplication.mTopActivity.startActivity(intent);
			}else{//闹钟被清除
				// Starting from the receiver's context with no activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, WakeUpSettingActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
}
