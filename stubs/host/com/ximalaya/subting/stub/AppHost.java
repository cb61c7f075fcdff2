/*
 * The device's part for the app under Robolectric (the Android host's stand-in), used by the start command and the
 * job tests. Robolectric records what the app asks of Android and leaves some of it to the caller: this does that
 * part and no more. It launches an activity as the launcher does, starts the activities and services the app asks
 * for (an activity already running as singleTask or singleTop gets the intent as onNewIntent; the services an activity
 * asks for while created come up before the main looper runs on), hands a bound service its binder, destroys a service
 * that stopped itself and finished activities and resumes the one below, runs the main looper while the app's own
 * threads work, and tells Robolectric's media player (which plays nothing) how long each sound of the content server
 * stand-in lasts, whatever URL or file the player is given for it (the stream proxy's and the download files' names
 * are the MD5 of the sound's URL). The device is on Wi-Fi and its shared storage (the "SD card") is mounted.
 * It also hands an activity's result to the activity that started it for one, tells the media player how long the
 * app's own raw sounds (WAV) last, and sends the PendingIntent of each alarm the app set once the clock passes it;
 * passTime lets a span of time go by at once (as while the user waits), for the main looper and the alarms;
 * tapNotification sends a posted notification's content intent, as the user's tap in the notification shade does.
 */
package com.ximalaya.subting.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.ad.AdManager;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.pm.ScoreManage;
import com.ximalaya.subting.android.pm.WakeUpManager;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ToolUtil;

public class AppHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/** the activity stack, bottom first */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** intents no activity of this app answers (browser, installer, share chooser, launcher) */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int startId;
	private long lastStep = System.currentTimeMillis();
	/** for each activity started for a result: the activity that asked and its request */
	private final Map<Activity, Object[]> resultTo = new HashMap<Activity, Object[]>();

	public AppHost() throws IOException {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Map<String, Integer> durations = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> e : ContentServer.audioDurations().entrySet()) {
			durations.put(ToolUtil.md5(e.getKey()), e.getValue());
			durations.put(e.getKey(), e.getValue());
		}
		durations.putAll(rawSounds());
		// a player given an open file (a downloaded sound) is given that file: its path, as the device's /proc shows it
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				Field number = FileDescriptor.class.getDeclaredField("fd");
				number.setAccessible(true);
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
			} catch (Exception e) {
				return fd + " " + offset;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource"); // DataSource has no toString()
			Integer duration = durations.get(name.substring(name.lastIndexOf('/') + 1));
			return new ShadowMediaPlayer.MediaInfo(duration == null ? durations.getOrDefault(name, 0) : duration, 0);
		});
	}

	/** The length in ms of each of the app's raw WAV sounds, by the URI MediaPlayer.create(context, R.raw.x) plays. */
	private Map<String, Integer> rawSounds() throws IOException {
		Map<String, Integer> sounds = new HashMap<String, Integer>();
		for (Field raw : R.raw.class.getFields()) {
			try {
				InputStream in = new BufferedInputStream(app.getResources().openRawResource(raw.getInt(null)));
				try {
					AudioInputStream audio = AudioSystem.getAudioInputStream(in);
					sounds.put("android.resource://" + app.getPackageName() + "/" + raw.getInt(null),
							(int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()));
				} finally {
					in.close();
				}
			} catch (IllegalAccessException | UnsupportedAudioFileException notASound) {
				// data, not a sound
			}
		}
		return sounds;
	}

	/** Lets {@code millis} go by at once, as while the user waits: the main looper runs what falls due meanwhile, then
	 * the alarms due by the end of that span go off. The app's own reading of the wall clock stays real time, so an
	 * alarm it sets afterwards counts from now again. */
	public void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		fireDueAlarms(System.currentTimeMillis() + millis);
		step();
	}

	/** A new process for the app: Robolectric gives each test a new Application but keeps the JVM's statics, so the
	 * app's process-wide singletons an earlier test (or this one, before) left are dropped (the download handler
	 * stopped first), then the application is created again, as a new process does. */
	public static void newProcess() {
		DownloadHandler.releaseOnExit();
		ReflectionHelpers.setStaticField(AppDataModelManage.class, "appDataModelManage", null);
		ReflectionHelpers.setStaticField(AlbumModelManage.class, "albumManage", null);
		ReflectionHelpers.setStaticField(MainTabActivity.class, "mainTabActivity", null);
		MyApplication.mTopActivity = null;
		MyApplication.hasExit = false;
		ReflectionHelpers.setStaticField(LocalMediaService.class, "service", null);
		ReflectionHelpers.setStaticField(TingMediaPlayer.class, "tingMediaPlayer", null);
		ReflectionHelpers.setStaticField(PlayListControl.class, "playlistManager", null);
		ReflectionHelpers.setStaticField(SoundListenRecord.class, "soundListenRecordManager", null);
		ReflectionHelpers.setStaticField(HistoryManage.class, "historyManage", null);
		ReflectionHelpers.setStaticField(WakeUpManager.class, "mWakeUpManager", null);
		ReflectionHelpers.setStaticField(ScoreManage.class, "scoreManage", null);
		ReflectionHelpers.setStaticField(AdManager.class, "adManager", null);
		ReflectionHelpers.setStaticField(AlbumCollectManager.class, "sManager", null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Starts the app's launcher activity as the home screen does. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Class<T> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher);
		return (T) startActivity(intent);
	}

	/** Taps a notification the app posted, as the user does in the notification shade: its content intent is sent
	 * (to the activity, service or receiver it names) and the host runs a step. */
	public void tapNotification(Notification notification) throws PendingIntent.CanceledException {
		notification.contentIntent.send();
		step();
	}

	/** The activity on top of the stack. */
	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Runs the host for about {@code millis}. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the host until {@code done} holds (true) or {@code millis} pass (false). */
	public boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs until what the screen shows has not changed for {@code quietMillis}, at most {@code millis}. */
	public void runUntilQuiet(long quietMillis, long millis) {
		final String[] last = { null };
		final long[] since = { 0 };
		runUntil(() -> {
			String now = top() == null ? "" : visibleTexts(top().getWindow().getDecorView()).toString();
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > quietMillis;
		}, millis);
	}

	/** One turn of the device: the clock moves on as real time did, the main looper runs what is due, then what the
	 * app asked of Android meanwhile is done. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		startServices();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Activity caller = top();
			int requestCode = requestCode(intent);
			Activity started = startActivity(intent);
			if (requestCode >= 0 && started != null && started != caller) {
				resultTo.put(started, new Object[] { caller, intent });
			}
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i);
				controller.pause().stop().destroy();
				Object[] to = resultTo.remove(controller.get());
				if (to != null && !((Activity) to[0]).isDestroyed()) {
					ShadowActivity finished = shadowOf(controller.get());
					shadowOf((Activity) to[0]).receiveResult((Intent) to[1], finished.getResultCode(), finished.getResultIntent());
				}
				if (wasTop && !activities.isEmpty()) {
					activities.get(activities.size() - 1).restart().resume();
				}
			}
		}
		// a service that stopped itself is destroyed
		for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> controller = i.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				i.remove();
				controller.destroy();
			}
		}
		fireDueAlarms(System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the PendingIntent of each alarm whose time the clock has passed (wall-clock types by {@code wallNow}, the
	 * others by the time since boot). */
	private void fireDueAlarms(long wallNow) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime <= (wallClock ? wallNow : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(alarm);
			}
		}
	}

	/** The request code with which the top activity asked for {@code intent} (-1: not for a result). */
	private int requestCode(Intent intent) {
		if (top() == null) {
			return -1;
		}
		ShadowActivity.IntentForResult asked;
		while ((asked = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			if (asked.intent == intent) {
				return asked.requestCode;
			}
		}
		return -1;
	}

	private Activity startActivity(Intent intent) {
		ComponentName component = intent.resolveActivity(app.getPackageManager());
		Class<? extends Activity> type = activityClass(component);
		if (type == null) {
			outside.add(intent);
			return null;
		}
		ActivityInfo info = activityInfo(component);
		for (ActivityController<? extends Activity> controller : activities) {
			boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && controller.get() == top());
			if (controller.get().getClass() == type && single) {
				controller.newIntent(intent);
				return controller.get();
			}
		}
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		startServices(); // the services it asked for while created come up before the main looper runs on
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		activities.add(controller);
		return controller.get();
	}

	private void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service " + component, e);
			}
			services.put(component.getClassName(), controller);
			// each service's own binder, for an intent naming it (one default binder would go to every service)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
					controller.get().onBind(intent));
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(ComponentName component) {
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private ActivityInfo activityInfo(ComponentName component) {
		try {
			return app.getPackageManager().getActivityInfo(component, 0);
		} catch (Exception e) {
			return new ActivityInfo();
		}
	}

	/** The texts of the visible text views under {@code root}, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws {@code root} into a PNG file (needs Robolectric's native graphics). A first frame is drawn and a second
	 * later, as a display would, so that fades started by drawing have finished. */
	public void savePng(View root, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		run(1000);
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
