/*
 * Runs the app end to end under Robolectric to check its ads: upgrade ads from the ad server,
 * shown by timer or by the download tab's top-right button, and the ad pager reached from a push
 * notification. Each test begins and ends with newProcess and may rewrite the served data through
 * serve. Then start launches WelcomeActivity through a fresh AppHost and waits for
 * MainTabActivity. A download counts as done when outsideOpened finds an intent for its file name
 * and the file on disk is non-empty.
 */
package com.ximalaya.subting.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.UpgradeNewActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;
import com.ximalaya.ting.android.library.constants.LibraryConstants;

/** The ads job: the upgrade ads of the ad server, shown after their time and by the top-right button, and the
 * player's ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * An upgrade-slot ad whose scheme is a package name. One test installs a package of that name;
	 * another expects its description in a dialog and its link's last segment, app_9.apk,
	 * downloaded into ADS_DIR.
	 */
	private static final String HELPER_AD = "{\"id\":9,\"slot\":\"upgrade\",\"name\":\"听书助手\",\"linkType\":2,\"displayType\":2,"
			+ "\"scheme\":\"com.example.helper\",\"link\":\"http://fdfs.cdn.example/group1/app_9.apk\",\"description\":\"安装听书助手？\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by start, so tapAdButton, outsideOpened and the test bodies need start to have run
	 * first.
	 */
	private AppHost host;

	/** A new process: the ad manager (a singleton) starts empty. */
	@Before
	@After
	public void newProcess() {
		// Runs both before and after each test, so a test that fails midway still leaves no
		// running server, served-data property or filled ad singleton for the next.
		AppHost.newProcess();
		ContentServer.stop();
		System.clearProperty("content.server.data");
	}

	/** The ad server answers with the shipped data, but this app's settings and upgrade ads changed as given. */
	private void serve(String appSet, String... upgradeAds) throws Exception {
		JSONObject data = AppUser.shippedData();
		data.getJSONArray("subapps").getJSONObject(0).getJSONObject("appSet").putAll(JSON.parseObject(appSet));
		JSONArray ads = data.getJSONArray("ads");
		// Taken before the upgrade ads are removed, so "main" still yields the first shipped ad
		// even if removeIf drops it from the list.
		JSONObject mainApp = ads.getJSONObject(0);
		ads.removeIf(ad -> "upgrade".equals(((JSONObject) ad).getString("slot")));
		// Ads are appended in argument order; e.g. serve(s, HELPER_AD, "main") puts the helper
		// before the main ad, and the tests rely on that order.
		for (String ad : upgradeAds) {
			ads.add(ad.equals("main") ? mainApp : JSON.parseObject(ad));
		}
		AppUser.serve(data);
	}

	private MainTabActivity start() throws Exception {
		// The server starts before the welcome screen launches so that its first requests are
		// answered; if MainTabActivity is not on top within 20000 the assertion fails.
		ContentServer.start();
		host = new AppHost();
		host.launch(WelcomeActivity.class);
		assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
		return (MainTabActivity) host.top();
	}

	/** On the download tab the user taps the top-right button. */
	private void tapAdButton(MainTabActivity main) {
		// Tab 1 is the download tab, which holds the button; step lets the click's result run
		// before the caller checks the top activity.
		main.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		main.findViewById(R.id.upgrade_button).performClick();
		host.step();
	}

	private boolean outsideOpened(String fileName) {
		for (Intent intent : host.outside) {
			// Intents without data are skipped; a data path ending in app_9.apk matches the name
			// "app_9.apk".
			if (intent.getData() != null && intent.getData().getPath().endsWith(fileName)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void upgradeAdOfAnotherTabDownloadsTheMainApp() throws Exception {
		MainTabActivity main = start();
		host.runUntilQuiet(1500, 20000);
		tapAdButton(main);
		assertTrue(host.top() instanceof UpgradeNewActivity);
		host.top().findViewById(R.id.upgrade_button).performClick();
		assertTrue(host.runUntil(() -> outsideOpened("ting_new.apk"), 20000));
		assertTrue(new File(AppConstants.UPDATE_DIR, "ting_new.apk").length() > 0);
	}

	@Test
	public void adShowsAfterItsTimeThenTheButtonShowsTheNextOne() throws Exception {
		serve("{\"isUpgraded\":true,\"androidAdTime\":3}", "main", HELPER_AD);
		MainTabActivity main = start();
		// With androidAdTime 3 the ad is not yet up 1500 after the tabs appear, but it must appear
		// within a further 10000; the first upgrade ad served is the main one.
		host.run(1500);
		assertTrue(host.top() instanceof MainTabActivity);
		assertTrue(host.runUntil(() -> host.top() instanceof UpgradeNewActivity, 10000));
		host.top().findViewById(R.id.close_upgrade_button).performClick();
		host.step();

		// Once the main ad is closed, the button moves on to the next served ad, the helper. It
		// comes as a dialog over the tabs rather than as an activity.
		tapAdButton(main);
		assertTrue(host.top() instanceof MainTabActivity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("安装听书助手？"));
		assertEquals(0, SharedPreferencesUtil.getInstance(app).getInt("P_AD_NUMBER", -1));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> outsideOpened("app_9.apk"), 20000));
		assertTrue(new File(LibraryConstants.ADS_DIR, "app_9.apk").length() > 0);
	}

	@Test
	public void adOfAnInstalledAppIsDropped() throws Exception {
		PackageInfo helper = new PackageInfo();
		helper.packageName = "com.example.helper";
		helper.applicationInfo = new ApplicationInfo();
		helper.applicationInfo.packageName = helper.packageName;
		// Installed before start, so the package is present when the ads load. Although HELPER_AD
		// is served first, the button opens the upgrade activity, and the helper's package is kept
		// out of P_APP_ADS.
		shadowOf(app.getPackageManager()).installPackage(helper);
		serve("{}", HELPER_AD, "main");
		MainTabActivity main = start();
		host.runUntilQuiet(1500, 20000);
		tapAdButton(main);
		assertTrue(host.top() instanceof UpgradeNewActivity);
		assertFalse(SharedPreferencesUtil.getInstance(app).getString("P_APP_ADS").contains("com.example.helper"));
	}

	@Test
	public void playerAdOpensItsPage() throws Exception {
		start();
		host.runUntilQuiet(1500, 20000);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push broadcast of messageType 11 posts a notification carrying the message text; the
		// loop taps the one whose content text matches.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
				.putExtra("message_string", "{\"messageType\":11,\"trackId\":1001,\"message\":\"新声音\"}"));
		host.step();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if ("新声音".equals(shadowOf(notification).getContentText())) {
				host.tapNotification(notification);
			}
		}
		// Waits up to 15000 until the player's ad pager is shown with at least one page. The test
		// then clicks the first view of its first page, which must open WebActivityNew with the
		// ad's URL in ExtraUrl.
		assertTrue(host.runUntil(() -> {
			ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager_ad);
			return pager != null && pager.isShown() && pager.getChildCount() > 0;
		}, 15000));
		ViewGroup page = (ViewGroup) ((ViewPager) host.top().findViewById(R.id.pager_ad)).getChildAt(0);
		page.getChildAt(0).performClick();
		host.step();
		assertTrue(host.top() instanceof WebActivityNew);
		assertEquals("http://m.app.example/page/activity/1", host.top().getIntent().getStringExtra("ExtraUrl"));
	}
}
