package com.ximalaya.subting.android.fragment.download;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.list;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.serveFirstSoundLasting;
import static com.ximalaya.subting.android.AppUser.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The download job: from Discover a user opens an album, taps a sound's download button, and finds the sound,
 * downloaded whole, under its album in the 下载听 tab; the server hears the download start and finish. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() {
		// The server is started again for each test, since tearDown stops it.
		AppHost.newProcess(); // an earlier test's app may have left its download handler
		ContentServer.start();
	}

	@After
	public void tearDown() {
		// This lets go of the handler so getCurrentInstance in the next test does not return this
		// one.
		DownloadHandler.releaseOnExit();
		System.clearProperty("content.server.data");
		FileUtils.deleteQuietly(new File(AppConstants.DOWNLOAD_DIR)); // the folder outlives the test's app
		ContentServer.stop();
	}

	/** The album page's first row that has a download button. */
	private static View firstSoundRow(Activity main) {
		ListView sounds = list(current(main).getView());
		// If no row has the button, getChildAt gives null past the last child and the loop ends in
		// a NullPointerException.
		for (int i = 0;; i++) {
			if (sounds.getChildAt(i).findViewById(R.id.down_btn) != null) {
				return sounds.getChildAt(i);
			}
		}
	}

	/** From the album page back to the tabs, then the 下载听 tab. */
	private static void backToDownloadTab(AppHost host, Activity main) {
		main.onBackPressed();
		host.runUntilQuiet(1000, 5000);
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		host.runUntilQuiet(1000, 10000);
	}

	@Test
	public void aSoundDownloadedFromItsAlbumIsListedUnderTheAlbum() throws Exception {
		AppHost host = new AppHost();
		Activity main = start(host);
		openRecommended(host, main, 0);
		View row = firstSoundRow(main);
		assertTrue(AppHost.visibleTexts(row).contains("第一集 雨夜归人"));
		row.findViewById(R.id.down_btn).performClick();

		final DownloadHandler dh = DownloadHandler.getCurrentInstance();
		// The sound must finish within 20 s.
		assertTrue(host.runUntil(() -> dh.getFinishedTasks().size() == 1, 20000));
		DownloadTask task = dh.getFinishedTasks().get(0);
		assertEquals(1001, task.trackId);
		// The file is named by the md5 of its URL, and its bytes must equal a fresh fetch of the
		// URL, so the download is whole.
		File file = new File(task.downloadLocation, ToolUtil.md5(task.downLoadUrl));
		assertArrayEquals(IOUtils.toByteArray(new URL(task.downLoadUrl)), Files.readAllBytes(file.toPath()));
		// The finish record may reach the server after the task finishes, so both lists are read
		// only once it has come.
		assertTrue(host.runUntil(() -> ContentServer.received("download/record").size() == 1, 5000));
		List<Map<String, String>> started = ContentServer.received("download/record/start");
		List<Map<String, String>> finished = ContentServer.received("download/record");
		assertEquals(1, started.size());
		assertEquals("1001", started.get(0).get("track_id"));
		// Start and finish share one sequence id, though under the keys sequence_id and
		// sequenceId.
		assertEquals(started.get(0).get("sequence_id"), finished.get(0).get("sequenceId"));

		backToDownloadTab(host, main);
		List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("已下载", "下载中", "有声小说精选", "已下载1个声音")));
	}

	/** 退出 with a download paused: the download pages let go without calling up a new handler, which would start
	 * the paused sound again; its row and file stay as they were. */
	@Test
	public void exitLeavesAPausedDownloadPaused() throws Throwable {
		serveFirstSoundLasting(30000); // 240 MB, so that the pause comes before its end
		// Restarting lets the server answer with the lasting sound set just above.
		ContentServer.stop();
		ContentServer.start();
		AppHost host = new AppHost();
		Activity main = start(host);
		openRecommended(host, main, 0);
		firstSoundRow(main).findViewById(R.id.down_btn).performClick();
		DownloadHandler dh = DownloadHandler.getCurrentInstance();
		// The task must be listed as unfinished before it can be paused.
		assertTrue(host.runUntil(() -> dh.getUnfinishedTasks().size() == 1, 10000));
		DownloadTask task = dh.getUnfinishedTasks().get(0);
		dh.pauseDownload(task); // as a tap on its 下载中 row does; the stand-in sends too fast for a tap to come first
		// Status 2 is what the paused task must reach; the table row is checked for the same value
		// after exit.
		assertTrue(host.runUntil(() -> task.downloadStatus == 2, 10000));

		backToDownloadTab(host, main);
		main.findViewById(R.id.downing).performClick();
		host.runUntilQuiet(500, 5000);
		List<String> shown = AppHost.visibleTexts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("第一集 雨夜归人", "暂停")));
		File saved = new File(task.downloadLocation, ToolUtil.md5(task.downLoadUrl));
		// The length at pause must not change after exit.
		long length = saved.length();

		main.onBackPressed();
		host.runUntilQuiet(500, 5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running 3 s gives a restarted download time to grow the file, which the length check
		// would catch.
		host.run(3000);
		assertTrue(main.isDestroyed());
		// Exit must leave no handler behind.
		assertNull(DownloadHandler.getCurrentInstance());
		assertEquals(length, saved.length());
		Cursor row = DataBaseHelper.dbRawQuery(main, "SELECT status, downloaded FROM t_download", null);
		assertTrue(row.moveToFirst());
		assertEquals(2, row.getInt(0));
		// The stored downloaded count matches the file as it was left at pause.
		assertEquals(length, row.getLong(1));
		row.close();
	}
}
