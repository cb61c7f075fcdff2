/*
 * Tests push message handling by broadcasting the push service's intents to the application, as
 * the device would, and then tapping the notification that gets posted through the host. deliver()
 * finds the single new notification by comparing the notification list before and after the
 * broadcast. Setup gives each test a new process, a started content server, a new host and the
 * app's main screen. The tests cover an album message, the same in a new process, a sound message,
 * a web page message, a plain message that opens the welcome screen, and binding, which stores the
 * ids and posts them signed.
 */
package com.ximalaya.subting.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.constants.PushMyConstants;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** Push messages (Baidu push is a stand-in): the device delivers the receiver's intents, the user taps the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * All broadcasts, preferences and lifecycle callbacks in these tests go through this one
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;

	@Before
	public void start() throws Exception {
		AppHost.newProcess();
		ContentServer.start();
		host = new AppHost();
		// The app is already running when each test begins; the new-process test finishes it on
		// purpose.
		AppUser.start(host);
	}

	@After
	public void stop() {
		// Only the server is stopped here; the next test's @Before makes a new process.
		ContentServer.stop();
	}

	/** The device delivers a message; the notification it posts is returned. */
	private Notification deliver(String message) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The copy is taken before the broadcast, so removing it from the later list leaves only
		// what this message posted.
		List<Notification> before = new ArrayList<Notification>(shadowOf(manager).getAllNotifications());
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", message));
		// One step lets the receiver handle the broadcast and post its notification before the
		// list is read again.
		host.step();
		List<Notification> posted = new ArrayList<Notification>(shadowOf(manager).getAllNotifications());
		posted.removeAll(before);
		// Exactly one new notification is required, so a message that posts none or posts two
		// fails here.
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	private List<String> screen() {
		return AppHost.visibleTexts(host.top().getWindow().getDecorView());
	}

	@Test
	public void tappedAlbumMessageOpensTheAlbum() throws Exception {
		Notification notification = deliver("{\"messageType\":13,\"albumId\":2,\"message\":\"经典评书更新了\"}");
		assertEquals("经典评书更新了", shadowOf(notification).getContentText());
		// The host sends the notification's intent as a tap would, and the quiet wait lets the
		// album page load.
		host.tapNotification(notification);
		host.runUntilQuiet(1500, 15000);
		assertTrue(screen().toString(), screen().contains("第一回 英雄出世"));
	}

	@Test
	public void albumAndSoundMessagesOpenTheAlbumAndThePlayerInANewProcess() throws Exception {
		// The main activity is finished and the process reset before delivering, so the tap has to
		// start MainTabActivity itself with the album shown.
		host.top().finish();
		host.step();
		AppHost.newProcess();
		host.tapNotification(deliver("{\"messageType\":13,\"albumId\":2,\"message\":\"经典评书更新了\"}"));
		host.runUntilQuiet(1500, 20000);
		assertTrue(host.top() instanceof MainTabActivity);
		assertTrue(screen().toString(), screen().containsAll(List.of("经典评书", "第一回 英雄出世")));

		host.top().finish();
		host.step();
		AppHost.newProcess();
		// A sound message (type 11) in a new process opens the player on track 1001.
		host.tapNotification(deliver("{\"messageType\":11,\"trackId\":1001,\"message\":\"新声音\"}"));
		assertTrue(host.runUntil(() -> screen().toString().contains("第一集 雨夜归人"), 15000));
		// The media service must be running, not just the player screen shown.
		assertTrue(LocalMediaService.getInstance().isStarted());
	}

	@Test
	public void eachOtherMessageTypeHasItsAction() throws Exception {
		host.tapNotification(deliver("{\"messageType\":11,\"trackId\":1001,\"message\":\"新声音\"}"));
		assertTrue(host.runUntil(() -> screen().toString().contains("第一集 雨夜归人"), 15000));

		// A type 14 message opens WebActivityNew with the message's url passed in the "ExtraUrl"
		// extra.
		host.tapNotification(deliver("{\"messageType\":14,\"url\":\"http://m.app.example/page/activity/1\",\"message\":\"活动\"}"));
		assertTrue(host.top() instanceof WebActivityNew);
		assertEquals("http://m.app.example/page/activity/1", host.top().getIntent().getStringExtra("ExtraUrl"));
		host.top().finish();
		host.step();

		final List<Activity> created = new ArrayList<Activity>();
		// Only onActivityCreated records anything, so created lists the activities in the order
		// they were made.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			public void onActivityDestroyed(Activity activity) { }
		});
		host.tapNotification(deliver("{\"messageType\":1,\"message\":\"回来听听\"}"));
		// A type 1 message must create WelcomeActivity first; activities it creates afterwards do
		// not change this check.
		assertTrue(created.toString(), created.size() > 0 && created.get(0) instanceof WelcomeActivity);
	}

	@Test
	public void bindStoresTheIdsAndPostsThemSigned() throws Exception {
		// A bind with a nonzero error_msg must post nothing; the 1000 ms run gives any post time
		// to arrive.
		Intent failed = new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind")
				.putExtra("error_msg", 30607);
		app.sendBroadcast(failed);
		host.run(1000);
		assertTrue(ContentServer.received("pns/bind").isEmpty());

		Intent bound = new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind")
				.putExtra("error_msg", 0)
				.putExtra("content", "{\"response_params\":{\"appid\":\"77\",\"channel_id\":\"c5\",\"user_id\":\"u9\"}}".getBytes("UTF-8"));
		app.sendBroadcast(bound);
		assertTrue(host.runUntil(() -> !ContentServer.received("pns/bind").isEmpty(), 10000));
		assertEquals("c5", PreferenceManager.getDefaultSharedPreferences(app).getString("channel_id", null));
		assertEquals("u9", PreferenceManager.getDefaultSharedPreferences(app).getString("user_id", null));
		Map<String, String> post = ContentServer.received("pns/bind").get(0);
		String token = ToolUtil.getDeviceToken(app);
		// The posted appId is "1", not the "77" from the bind content.
		assertEquals("1", post.get("appId"));
		assertEquals(token, post.get("deviceToken"));
		assertEquals("c5", post.get("baiduChannelId"));
		assertEquals("u9", post.get("baiduUserId"));
		// The expected signature is the MD5 of the UTF-8 string "1" + "android" + the version
		// string + the device token + channel id + user id + the api secret. With "c5" and "u9"
		// the middle reads token + "c5u9".
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("1android" + app.getString(R.string.version) + token + "c5u9"
				+ PushMyConstants.api_secret).getBytes("UTF-8"));
		// new BigInteger(1, md5) reads the digest as positive, and %032x pads it to 32 lowercase
		// hex digits, so a digest that starts with a zero byte keeps its leading zeros.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), post.get("signature"));
	}
}
