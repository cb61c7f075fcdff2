/*
 * Checks DownloadHandler's rules against the content server stub, with tasks written straight into
 * the download table and files named by the MD5 of the URL. A resume test seeds a partial, marked
 * file. A duplicate test, a connectivity test driven by shadow network info and a broadcast, and a
 * deletion test follow. Each test starts in a new process and ends by releasing the handler,
 * deleting the download folder, clearing the static top activity and stopping the server, so no
 * task, file or screen carries over.
 */
package com.ximalaya.subting.android.transaction.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The rules downloads rest on: resuming after a restart, refusing a duplicate, the mobile-network rule with the
 * connectivity receiver, and deleting a download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

	/** the first sound of album 1 (host 101) on the content server, at 64 kbps */
	private static final String URL = "http://fdfs.cdn.example/group1/track_1001_64.mp3";

	/**
	 * The Robolectric application, passed to the handler and the table.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess(); // an earlier test's app may have left its download handler
		ContentServer.start();
		host = new AppHost();
		// Creates the image manager up front, as the app's screens do on the main thread before a
		// download completes.
		ImageManager2.from(app); // made on the main thread by the app's screens before a download completes
	}

	@After
	public void tearDown() {
		// Releases the handler singleton so its threads and list do not reach the next test.
		DownloadHandler.releaseOnExit();
		FileUtils.deleteQuietly(new File(AppConstants.DOWNLOAD_DIR)); // the folder outlives the test's app
		// Static; a test that set it would otherwise leave its activity for the next test.
		MyApplication.mTopActivity = null;
		ContentServer.stop();
	}

	private static DownloadTask sound() {
		// Track 1001 of album 1, the sound served at URL.
		DownloadTask dt = new DownloadTask();
		dt.trackId = 1001;
		dt.uid = 101;
		dt.albumId = 1;
		dt.title = "第一集 雨夜归人";
		return dt;
	}

	/** A task the table holds, as an earlier run of the app left it, with {@code bytes} in its file. */
	private File saved(int status, long filesize, byte[] bytes) throws Exception {
		DownloadTask dt = sound();
		dt.downLoadUrl = URL;
		dt.filesize = filesize;
		dt.downloaded = bytes.length;
		dt.downloadStatus = status;
		// The row must be saved, or the test would start without the task it describes.
		assertTrue(new DownloadTableHandler(app).save(dt));
		// The download file is named by the MD5 of its URL inside the internal download folder.
		File file = new File(AppConstants.INTERNAL_DOWNLOAD_DIR, ToolUtil.md5(URL));
		// The folder may not exist yet, since tearDown deletes the download folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private void network(int type) {
		// A connected network of the given type, made the active one so the app sees it.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void aDownloadCutOffByTheAppsEndResumesAtItsNextStartWithTheRestOnly() throws Exception {
		byte[] whole = IOUtils.toByteArray(new URL(URL));
		// Keeps a third of the file; for a 300-byte sound, bytes 0 to 99 are kept.
		byte[] kept = new byte[whole.length / 3];
		Arrays.fill(kept, (byte) 0x5a); // marked, so that fetching these bytes again would show
		// Status 1 saves the task as unfinished, with its full size and the kept byte count.
		File file = saved(1, whole.length, kept);

		// Creating the handler alone is enough to pick up the unfinished task.
		DownloadHandler.getInstance(app); // as the main screen does at start
		assertTrue(host.runUntil(() -> new DownloadTableHandler(app).isDownloadCompleted(1001), 20000));
		// Expected content is the marked prefix followed by the server's bytes from the kept
		// length on; a restart from byte 0 would overwrite the marked bytes and fail the
		// comparison.
		byte[] expected = Arrays.copyOf(kept, whole.length);
		System.arraycopy(whole, kept.length, expected, kept.length, whole.length - kept.length);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aSoundAlreadyInTheListIsRefused() throws Exception {
		// Status 4 with all 3 of its 3 bytes present: a finished task for track 1001.
		saved(4, 3, new byte[3]);
		DownloadHandler.getInstance(app);

		// Asking again for the same sound returns ENUM_DUMP_TASK instead of adding it.
		assertEquals(DownloadConstants.InsertResult.ENUM_DUMP_TASK, DownLoadTools.getInstance().goDownload(sound(), app));
		// Lets the toast posted by the refusal be shown.
		host.run(100);
		assertEquals("该声音已在下载列表中", ShadowToast.getTextOfLatestToast());
		// The table still holds only the first row.
		assertEquals(1, new DownloadTableHandler(app).getCount());
	}

	@Test
	public void onAMobileNetworkTheSoundWaitsPausedUntilWifiComesBack() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		// Gives the app an activity to show its network dialog on.
		MyApplication.mTopActivity = Robolectric.buildActivity(Activity.class).setup().get();
		final DownloadHandler dh = DownloadHandler.getInstance(app);

		// On a mobile network the request shows a dialog before anything is downloaded.
		DownLoadTools.getInstance().goDownload(sound(), app);
		AlertDialog only = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.visibleTexts(only.getWindow().getDecorView()).contains("暂不切换"));
		// Declines the switch with the negative button; the sound is still put on the list.
		only.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(() -> dh.downloadList.size() == 1, 10000));
		host.run(500);
		DownloadTask task = dh.downloadList.get(0);
		// Status 2, which the test's name calls paused.
		assertEquals(2, task.downloadStatus);
		// Nothing was fetched over the mobile network.
		assertFalse(new File(AppConstants.INTERNAL_DOWNLOAD_DIR, ToolUtil.md5(URL)).exists());

		network(ConnectivityManager.TYPE_WIFI);
		// The broadcast reaches the app's connectivity receiver, which now sees Wi-Fi.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.runUntil(() -> task.downloadStatus == 4, 20000));
		// The finished file has the full size recorded in the task.
		assertEquals(task.filesize, new File(AppConstants.INTERNAL_DOWNLOAD_DIR, ToolUtil.md5(URL)).length());
	}

	@Test
	public void deletingADownloadRemovesItsFileAndItsRow() throws Exception {
		File file = saved(4, 3, new byte[] { 1, 2, 3 });
		DownloadHandler dh = DownloadHandler.getInstance(app);

		// Deleting the only finished task returns 0 here.
		assertEquals(0, dh.delDownloadTask(dh.getFinishedTasks().get(0)));
		assertFalse(file.exists());
		// The table row and the in-memory entry are gone as well as the file.
		assertEquals(0, new DownloadTableHandler(app).getCount());
		assertTrue(dh.downloadList.isEmpty());
	}
}
