package com.ximalaya.subting.android.fragment.download;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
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
		AppHost.newProcess(); // an earlier test's app may have left its download handler
		ContentServer.start();
	}

	@After
	public void tearDown() {
		DownloadHandler.releaseOnExit();
		FileUtils.deleteQuietly(new File(AppConstants.DOWNLOAD_DIR)); // the folder outlives the test's app
		ContentServer.stop();
	}

	@Test
	public void aSoundDownloadedFromItsAlbumIsListedUnderTheAlbum() throws Exception {
		AppHost host = new AppHost();
		Activity main = start(host);
		openRecommended(host, main, 0);
		ListView sounds = (ListView) current(main).getView().findViewById(R.id.listview);
		View row = null;
		for (int i = 0; row == null; i++) {
			row = sounds.getChildAt(i).findViewById(R.id.down_btn) != null ? sounds.getChildAt(i) : null;
		}
		assertTrue(AppHost.visibleTexts(row).contains("第一集 雨夜归人"));
		row.findViewById(R.id.down_btn).performClick();

		final DownloadHandler dh = DownloadHandler.getCurrentInstance();
		assertTrue(host.runUntil(() -> dh.getFinishedTasks().size() == 1, 20000));
		DownloadTask task = dh.getFinishedTasks().get(0);
		assertEquals(1001, task.trackId);
		File file = new File(task.downloadLocation, ToolUtil.md5(task.downLoadUrl));
		assertArrayEquals(IOUtils.toByteArray(new URL(task.downLoadUrl)), Files.readAllBytes(file.toPath()));
		assertTrue(host.runUntil(() -> ContentServer.received("download/record").size() == 1, 5000));
		List<Map<String, String>> started = ContentServer.received("download/record/start");
		List<Map<String, String>> finished = ContentServer.received("download/record");
		assertEquals(1, started.size());
		assertEquals("1001", started.get(0).get("track_id"));
		assertEquals(started.get(0).get("sequence_id"), finished.get(0).get("sequenceId"));

		main.onBackPressed();
		host.runUntilQuiet(1000, 5000);
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		host.runUntilQuiet(1000, 10000);
		List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("已下载", "下载中", "有声小说精选", "已下载1个声音")));
	}
}
