/*
 * The device's part for the app under Robolectric (the Android host's stand-in), used by the start command and the
 * job tests. Robolectric records what the app asks of Android and leaves some of it to the caller: this does that
 * part and no more. It launches an activity as the launcher does, starts the activities and services the app asks
 * for (an activity already running as singleTask or singleTop gets the intent as onNewIntent), hands a bound service
 * its binder, destroys finished activities and resumes the one below, runs the main looper while the app's own
 * threads work, and tells Robolectric's media player (which plays nothing) how long each sound of the content server
 * stand-in lasts, whatever URL or file the player is given for it (the stream proxy's and the download files' names
 * are the MD5 of the sound's URL).
 */
package com.ximalaya.subting.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	public AppHost() throws IOException {
		final Map<String, Integer> durations = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> e : ContentServer.audioDurations().entrySet()) {
			durations.put(ToolUtil.md5(e.getKey()), e.getValue());
			durations.put(e.getKey(), e.getValue());
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = source.toString();
			Integer duration = durations.get(name.substring(name.lastIndexOf('/') + 1));
			return new ShadowMediaPlayer.MediaInfo(duration == null ? durations.getOrDefault(name, 0) : duration, 0);
		});
	}

	/** Starts the app's launcher activity as the home screen does. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Class<T> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher);
		return (T) startActivity(intent);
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
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(intent);
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i);
				controller.pause().stop().destroy();
				if (wasTop && !activities.isEmpty()) {
					activities.get(activities.size() - 1).restart().resume();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller.get();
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
			shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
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
