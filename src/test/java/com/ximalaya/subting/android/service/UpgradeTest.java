/*
 * Exercises the app's self-upgrade flows under Robolectric by launching it through AppHost against
 * a content server stub and then checking the install intent the app hands outside. The first
 * three tests edit release 0 of the shipped data before starting the server, so the version check
 * offers 1.1.0, either optionally or as a forced update. Each of them stops the server in a
 * finally block. The last test serves the shipped data unchanged, reaches the update button
 * through the last tab, and clicks it twice to show that the second click installs the file
 * already on disk.
 */
package com.ximalaya.subting.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabWidget;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;
import com.ximalaya.subting.stub.MediaBytes;

/** The app's upgrade: a newer release of this app offered at start (optional or forced) and downloaded, and the
 * upgrade to the main app from 更多. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * MIME type the install intent must carry for an APK file.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	/**
	 * Download address put into the edited release; its last path segment, subting_1.1.0.apk, is
	 * the file name the install checks expect in the update directory.
	 */
	private static final String APK_URL = "http://fdfs.cdn.example/group1/subting_1.1.0.apk";

	/**
	 * Created fresh by each test before launching, and read by the helpers below.
	 */
	private AppHost host;

	/** Starts the content server with app 1's release at 1.1.0, downloaded from {@code download}, in its data (the
	 * shipped data has none newer). */
	private void serveRelease(boolean forced, String download) throws Exception {
		JSONObject data = AppUser.shippedData();
		JSONObject release = data.getJSONArray("releases").getJSONObject(0);
		// Guards that release 0 belongs to app 1, so the edits below change the release the class
		// comment refers to.
		assertEquals(1, release.getIntValue("appid"));
		release.put("version", "1.1.0");
		release.put("msg", "新版本：修复了已知问题。");
		release.put("download", download);
		// Selects the dialog's buttons: false gives 升级新版/下次再说, true gives 升级/退出, as the tests
		// assert.
		release.put("forceUpdate", forced);
		// The edited data is handed over before the server starts, so the server answers with the
		// 1.1.0 release.
		AppUser.serve(data);
		ContentServer.start();
	}

	private void stopServer() {
		ContentServer.stop();
		// Also clears content.server.data, so the next test does not run with the edited release.
		System.clearProperty("content.server.data");
	}

	/** Launches the app and waits for the version check's dialog. */
	private Dialog launchToUpgradeDialog() {
		// Without the reset, a dialog from an earlier launch would satisfy the wait below at once;
		// the forced test launches twice.
		ShadowDialog.reset();
		host.launch(WelcomeActivity.class);
		// Fails the test if no dialog appears within 20 seconds of simulated running.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
		return ShadowDialog.getLatestDialog();
	}

	private List<String> texts(Dialog dialog) {
		// The dialog's visible texts in view order: title, message, then the buttons.
		return AppHost.visibleTexts(dialog.getWindow().getDecorView());
	}

	/** The installer was asked to install {@code apk} from the update directory, which holds the whole file the
	 * server sent as {@code served}. */
	private void assertInstalls(String apk, String served, Intent install) {
		// The APK is expected in the update directory under the name taken from the download URL.
		File file = new File(AppConstants.UPDATE_DIR, apk);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK_TYPE, install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
		// Comparing the file's length with the served length catches a download that stopped
		// partway.
		assertEquals(MediaBytes.apkLength(served), file.length());
	}

	@Test
	public void newerReleaseIsOfferedAtStartDownloadedAndInstalled() throws Exception {
		serveRelease(false, APK_URL);
		try {
			host = new AppHost();
			Dialog dialog = launchToUpgradeDialog();
			assertEquals(List.of("软件升级", "新版本：修复了已知问题。", "升级新版", "下次再说"), texts(dialog));
			// button1 is the positive button, 升级新版.
			dialog.findViewById(android.R.id.button1).performClick();
			// An optional update lets the app go on to its main screen while the download runs, so
			// the wait covers both the main screen and an outgoing intent.
			assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity && !host.outside.isEmpty(), 20000));
			// Exactly one intent went out: the install, and nothing else.
			assertEquals(1, host.outside.size());
			assertInstalls("subting_1.1.0.apk", "subting_1.1.0", host.outside.get(0));
		} finally {
			stopServer();
		}
	}

	@Test
	public void forcedUpdateLetsTheUserOnlyUpgradeOrQuit() throws Exception {
		serveRelease(true, APK_URL);
		try {
			host = new AppHost();
			Dialog dialog = launchToUpgradeDialog();
			assertEquals(List.of("软件升级", "新版本：修复了已知问题。", "升级", "退出"), texts(dialog));
			// button2 is 退出; after a second of running, no activity is left on top.
			dialog.findViewById(android.R.id.button2).performClick();
			host.run(1000);
			assertNull("quit: the app closes without its main screen", host.top());

			// A second launch; launchToUpgradeDialog resets the shadow dialogs, so this waits for
			// the new dialog.
			dialog = launchToUpgradeDialog();
			dialog.findViewById(android.R.id.button1).performClick();
			assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
			// Gives the progress dialog time to close after the intent is sent, before its state
			// is checked.
			host.run(500);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("软件升级", shadowOf(progress).getTitle());
			// The progress dialog reached 100 and then closed, which shows the whole file arrived.
			assertEquals(100, progress.getProgress());
			assertFalse(progress.isShowing());
			assertInstalls("subting_1.1.0.apk", "subting_1.1.0", host.outside.get(0));
			// With a forced update the app stays on the welcome screen rather than opening the
			// main screen.
			assertTrue("upgrading: the app waits for the install", host.top() instanceof WelcomeActivity);
		} finally {
			stopServer();
		}
	}

	@Test
	public void aForcedUpdateWhoseDownloadFailsIsOfferedAgain() throws Exception {
		serveRelease(true, "http://fdfs.cdn.example/group1/subting_1.1.0.missing"); // the server has no such file
		try {
			host = new AppHost();
			Dialog dialog = launchToUpgradeDialog();
			dialog.findViewById(android.R.id.button1).performClick();
			// First waits for the download's progress dialog to appear, then waits up to 20
			// seconds for another dialog to replace it.
			assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000));
			assertTrue(host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000));
			// After the failure the same forced dialog, with 升级 and 退出, is shown again.
			assertEquals(List.of("软件升级", "新版本：修复了已知问题。", "升级", "退出"), texts(ShadowDialog.getLatestDialog()));
			// No install intent was sent for the missing file.
			assertTrue(host.outside.isEmpty());
		} finally {
			stopServer();
		}
	}

	@Test
	public void upgradeToTheMainAppDownloadsItOnceThenInstallsIt() throws Exception {
		// Shipped data has no newer release, so no upgrade dialog stops the app before its main
		// screen.
		ContentServer.start();
		try {
			host = new AppHost();
			host.launch(WelcomeActivity.class);
			assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
			MainTabActivity main = (MainTabActivity) host.top();
			TabWidget tabs = main.mTabHost.getTabWidget();
			// Clicks the last tab, whose screen holds the update button used below.
			tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
			// Lets the tab's screen settle before its button is looked up.
			host.runUntilQuiet(500, 10000);

			main.findViewById(R.id.update).performClick();
			assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
			assertInstalls("ting_new.apk", "download_lordting", host.outside.get(0));
			// The app records in shared preferences that the main app's APK has been downloaded.
			assertTrue(SharedPreferencesUtil.getInstance(null).getBoolean("hasDownTingNew"));

			File apk = new File(AppConstants.UPDATE_DIR, "ting_new.apk");
			// Marks the file with an old modification time; a second download would rewrite the
			// file and change that time, which the last assertion checks.
			assertTrue(apk.setLastModified(1000));
			main.findViewById(R.id.update).performClick();
			// The second click sends a second install intent.
			assertTrue(host.runUntil(() -> host.outside.size() == 2, 10000));
			// Extra running time, so a late rewrite of the file would still show in the check
			// below.
			host.run(1000);
			assertInstalls("ting_new.apk", "download_lordting", host.outside.get(1));
			assertEquals("installed from the file already downloaded", 1000, apk.lastModified());
		} finally {
			ContentServer.stop();
		}
	}
}
