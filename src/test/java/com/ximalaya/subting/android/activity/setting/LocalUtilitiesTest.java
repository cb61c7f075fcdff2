package com.ximalaya.subting.android.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TabWidget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The local utilities: the wake-up alarm, the sleep timer, the re-engagement reminder and cache clearing. */
@RunWith(RobolectricTestRunner.class)
public class LocalUtilitiesTest {

	private static final long MINUTE = 60 * 1000L;
	/**
	 * Monday-first, matching the day index computed in the wake-up test.
	 */
	private static final String[] WEEK_DAYS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	private AppHost host;
	private MainTabActivity main;

	/** A new process: the app's singletons that an earlier test left in statics are made again for this application. */
	@Before
	public void newProcess() {
		AppHost.newProcess();
	}

	/** 21:00 {@code days} days from today, by the clock the app reads. */
	private static long evening(int days) {
		Calendar evening = Calendar.getInstance();
		evening.add(Calendar.DAY_OF_YEAR, days);
		evening.set(Calendar.HOUR_OF_DAY, 21);
		evening.set(Calendar.MINUTE, 0);
		evening.set(Calendar.SECOND, 0);
		evening.set(Calendar.MILLISECOND, 0);
		return evening.getTimeInMillis();
	}

	private void startApp() {
		main = AppUser.start(host);
	}

	private void tab(int index) {
		TabWidget tabs = main.mTabHost.getTabWidget();
		// A negative index picks the last tab.
		tabs.getChildTabViewAt(index < 0 ? tabs.getTabCount() - 1 : index).performClick();
		host.runUntilQuiet(800, 10000);
	}

	private void tap(int id) {
		host.top().findViewById(id).performClick();
		host.runUntilQuiet(500, 10000);
	}

	private void tapRow(int listId, int position) {
		ListView list = (ListView) host.top().findViewById(listId);
		// The position is used as the child index, so the list must be unscrolled.
		list.performItemClick(list.getChildAt(position), position, position);
		host.runUntilQuiet(500, 10000);
	}

	private void back() {
		host.top().onBackPressed();
		host.runUntilQuiet(500, 10000);
	}

	private List<String> texts() {
		return AppHost.visibleTexts(host.top().getWindow().getDecorView());
	}

	private List<ScheduledAlarm> alarms(String type) {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Counts only alarms of this intent_type for I_APP_ID 1. An intent without that extra
			// reads -1 and is left out.
			if (type.equals(intent.getStringExtra("intent_type")) && intent.getIntExtra("I_APP_ID", -1) == 1) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** 更多 → 叫我起床, its switch turned on (the rows below it show). */
	private void openWakeUpSwitchedOn() {
		tab(-1);
		tap(R.id.wake_up);
		((ListView) host.top().findViewById(R.id.wakeup_list)).getChildAt(0).findViewById(R.id.wakeupswitch).performClick();
		host.runUntilQuiet(500, 10000);
	}

	/** On the wake-up screen: 时间, set in the time dialog. */
	private void chooseWakeUpTime(int hour, int minute) {
		// Row 2 is 时间.
		tapRow(R.id.wakeup_list, 2);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.runUntilQuiet(500, 10000);
	}

	/** Discover's first recommended album, its first sound: playing in the player that slides up. */
	private void playFirstSound() {
		tab(0);
		// No view is passed; the click goes by position 1 and id 0 only.
		AppUser.list(AppUser.openRecommended(host, main, 0)).performItemClick(null, 1, 0);
		assertTrue(host.runUntil(() -> LocalMediaService.getInstance() != null && LocalMediaService.getInstance().isStarted(), 20000));
	}

	@Test
	public void wakeUpAlarmRingsOnTheChosenDayAndTimeUntilSwitchedOff() throws Exception {
		ContentServer.start();
		try {
			host = new AppHost();
			List<MediaPlayer> players = new ArrayList<MediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			startApp();
			openWakeUpSwitchedOn();
			assertTrue(texts().containsAll(List.of("重复", "时间", "铃声")));

			// repeat on the week day three days from now only, at 07:30
			Calendar expected = Calendar.getInstance();
			expected.add(Calendar.DAY_OF_YEAR, 3);
			expected.set(Calendar.HOUR_OF_DAY, 7);
			expected.set(Calendar.MINUTE, 30);
			expected.set(Calendar.SECOND, 0);
			expected.set(Calendar.MILLISECOND, 0);
			// Wednesday is 4, so (4 + 5) % 7 = 2; Sunday is 1, giving 6.
			int day = (expected.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 ... Sunday 6
			tapRow(R.id.wakeup_list, 1);
			((ListView) host.top().findViewById(R.id.repeat_setting_list)).getChildAt(day).findViewById(R.id.list_select).performClick();
			back();
			assertTrue(host.top() instanceof WakeUpSettingActivity);
			assertTrue(texts().contains(WEEK_DAYS[day]));
			chooseWakeUpTime(7, 30);
			assertTrue(texts().contains("07:30"));
			assertEquals("闹钟设置成功", ShadowToast.getTextOfLatestToast());
			assertEquals(1, alarms("wake_up").size());
			// The trigger time must match to the millisecond.
			assertEquals(expected.getTimeInMillis(), alarms("wake_up").get(0).triggerAtTime);
			back();

			// Advances the clock to one second past the ring time.
			host.passTime(expected.getTimeInMillis() - System.currentTimeMillis() + 1000);
			assertTrue(host.top() instanceof WakeUpSettingActivity);
			Dialog ring = ShadowDialog.getLatestDialog();
			assertEquals(List.of("闹铃", "起床啦！听书神器已经为你准备了丰富的收听内容！", "确定", "取消"),
					AppHost.visibleTexts(ring.getWindow().getDecorView()));
			boolean rang = false;
			for (MediaPlayer player : players) {
				// It counts as rung only if some player loaded R.raw.ring and is started or has
				// finished.
				rang |= DataSource.toDataSource("android.resource://com.ximalaya.subting.android/" + R.raw.ring).equals(shadowOf(player).getDataSource())
						&& (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
								|| shadowOf(player).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
			}
			assertTrue("the ring played", rang);
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			boolean notified = false;
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				notified |= "闹铃".equals(notification.tickerText);
			}
			assertTrue(notified);
			assertEquals("the alarm is set again, for this app's wake-up", 1, alarms("wake_up").size());
			ring.findViewById(android.R.id.button1).performClick();
			host.runUntilQuiet(500, 10000);
			assertTrue(host.top() instanceof MainTabActivity);

			// switched off, the alarm no longer opens the wake-up screen
			tap(R.id.wake_up);
			((ListView) host.top().findViewById(R.id.wakeup_list)).getChildAt(0).findViewById(R.id.wakeupswitch).performClick();
			back();
			// With the switch off, passing the stored trigger time must leave the main tabs on
			// top.
			host.passTime(alarms("wake_up").get(0).triggerAtTime - System.currentTimeMillis() + 1000);
			assertTrue(host.top() instanceof MainTabActivity);
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	public void sleepTimerPausesPlaybackWhenDueAndLeavesTheWakeUpAlarm() throws Exception {
		// Set before start, because the server reads the data property when it starts.
		AppUser.serveFirstSoundLasting(3600); // an hour, so that it still plays when the timer is due
		ContentServer.start();
		try {
			host = new AppHost();
			startApp();
			openWakeUpSwitchedOn();
			// Twelve hours from now: at 14:xx the wake-up is 02:30, well clear of the ten-minute
			// timer.
			chooseWakeUpTime((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24, 30); // not due while the timer runs
			long wakeUp = alarms("wake_up").get(0).triggerAtTime;
			back();
			playFirstSound();

			tap(R.id.close_tv);
			assertTrue(host.top() instanceof PlanTerminateActivity);
			// Taken before the tap. The check allows 5000 ms of drift.
			long chosen = System.currentTimeMillis();
			// Row 1 is the ten-minute choice, as the trigger check shows.
			tapRow(R.id.repeat_setting_list, 1);
			assertTrue(host.top() instanceof MainTabActivity);
			List<ScheduledAlarm> timer = alarms("sleep_termination");
			assertEquals(1, timer.size());
			assertEquals(chosen + 10 * MINUTE, timer.get(0).triggerAtTime, 5000);
			assertEquals(wakeUp, alarms("wake_up").get(0).triggerAtTime);

			// Ten minutes plus five seconds, so the timer is past due.
			host.passTime(10 * MINUTE + 5000);
			assertFalse(LocalMediaService.getInstance().isStarted());
			assertTrue(LocalMediaService.getInstance().isMediaPlayerPaused());
			SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(null);
			// The defaults are the opposite of the expected values, so a missing key fails the
			// check.
			assertFalse(settings.getBoolean("isOnForPlan", true));
			assertEquals(-1, settings.getInt("delay_minutes_index", 0));
			assertTrue(host.top() instanceof MainTabActivity);
			assertEquals(1, alarms("wake_up").size());
		} finally {
			ContentServer.stop();
			System.clearProperty("content.server.data");
		}
	}

	@Test
	public void reminderNotifiesTheNextEveningInANewProcessThenWeekly() throws Exception {
		ContentServer.start();
		try {
			host = new AppHost();
			startApp();
			long due = alarms("local_notify").get(0).triggerAtTime;
			// The window is 21:00 to 22:00 tomorrow: the centre is evening(1) plus 30 minutes,
			// with 30 minutes' tolerance.
			assertEquals("within the hour after 21:00 tomorrow", evening(1) + 30 * MINUTE, due, 30 * MINUTE);

			main.onBackPressed();
			host.runUntilQuiet(500, 10000);
			// button1 is the exit dialog's positive button. After it no activity is left on top.
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			host.runUntilQuiet(500, 10000);
			assertNull(host.top());
			AppHost.newProcess(); // the app's process is gone, as Android does after the app is left

			// One second past the reminder's due time.
			host.passTime(due - System.currentTimeMillis() + 1000);
			NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			List<Notification> notifications = shadowOf(manager).getAllNotifications();
			assertEquals(1, notifications.size());
			assertEquals("亲，几天不见，又有好多新鲜内容更新了，快来听吧~~", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
			assertEquals(1, alarms("local_notify").size());
			// The reminder is rescheduled a week on, within the same one-hour window.
			assertEquals("a week on (from the app's clock)", evening(7) + 30 * MINUTE, alarms("local_notify").get(0).triggerAtTime, 30 * MINUTE);

			// Tapping the notification must open the app at its tabs.
			notifications.get(0).contentIntent.send();
			assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	public void clearingTheCacheKeepsWhatThePlayingSoundCached() throws Exception {
		ContentServer.start();
		// Declared outside the try so finally can delete them. chunk and index stay null until the
		// playing URL is known.
		File image = new File(AppConstants.CACHE_DIR, "cover.jpg");
		File other = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, ToolUtil.md5("http://other/sound.mp3") + ".chunk");
		File chunk = null, index = null;
		try {
			host = new AppHost();
			startApp();
			playFirstSound();
			// what earlier listening left: images, another sound's stream cache and the playing sound's
			String playing = ToolUtil.md5(LocalMediaService.getInstance().getCurrentUrl());
			chunk = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, playing + ".chunk");
			index = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, playing + ".index");
			for (File f : new File[] { image, other, chunk, index }) {
				f.getParentFile().mkdirs();
				// The index is 100 bytes; the image and both chunks are 1 MiB each.
				Files.write(f.toPath(), new byte[f == index ? 100 : 1024 * 1024]);
			}
			main.onBackPressed();
			host.runUntilQuiet(500, 10000);
			tab(-1);
			tap(R.id.setting);
			tap(R.id.setting_download);
			assertTrue(host.top() instanceof UsedSpaceSizeAct);
			assertTrue(texts().containsAll(List.of("缓存占用", "2.0M")));

			// Row 2 is the cache-clearing row; button1 confirms.
			tapRow(R.id.spacesize_list, 2);
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			host.runUntilQuiet(500, 10000);
			assertFalse(image.exists());
			assertFalse(other.exists());
			// The playing sound's chunk and index survive the clearing.
			assertTrue(chunk.exists());
			assertTrue(index.exists());
			assertEquals(List.of("清理占用空间", "总占用空间", "0.0M", "下载占用", "0.0M", "缓存占用", "0.0M"), texts());
		} finally {
			ContentServer.stop();
			for (File f : new File[] { image, other, chunk, index }) {
				if (f != null) {
					f.delete(); // the app's directories outlive the test (AppConstants holds them in statics)
				}
			}
		}
	}
}
