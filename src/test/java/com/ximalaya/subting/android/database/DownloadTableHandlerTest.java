package com.ximalaya.subting.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The t_download table that TableCreater builds, driven through the first-commit DownloadTableHandler. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTableHandlerTest {

	private DownloadTableHandler handler;
	/** tasks readDownloadList hands to the download pool (recorded, not run) */
	private final List<Runnable> queued = new ArrayList<Runnable>();
	private final AbstractExecutorService pool = new AbstractExecutorService() {
		public void execute(Runnable command) { queued.add(command); }
		public void shutdown() { }
		public List<Runnable> shutdownNow() { return queued; }
		public boolean isShutdown() { return false; }
		public boolean isTerminated() { return false; }
		public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
	};

	@Before
	public void setUp() {
		handler = new DownloadTableHandler(RuntimeEnvironment.getApplication());
	}

	private static DownloadTask task(long trackId, int status) {
		DownloadTask dt = new DownloadTask();
		dt.trackId = trackId;
		dt.title = "声音" + trackId;
		dt.nickname = "主播";
		dt.plays_counts = 12;
		dt.favorites_counts = 3;
		dt.duration = 215;
		dt.create_at = 1400000000000L;
		dt.playUrl32 = "http://fdfs.cdn.example/" + trackId + "_32.mp3";
		dt.playUrl64 = "http://fdfs.cdn.example/" + trackId + "_64.mp3";
		dt.downLoadUrl = dt.playUrl64;
		dt.filesize = 4096;
		dt.coverSmall = "http://fdfs.cdn.example/" + trackId + ".jpg";
		dt.orderNum = 5;
		dt.albumId = 77;
		dt.albumName = "专辑";
		dt.uid = 9;
		dt.albumCoverPath = "http://fdfs.cdn.example/album.jpg";
		dt.userCoverPath = "http://fdfs.cdn.example/user.jpg";
		dt.downloadStatus = status;
		return dt;
	}

	@Test
	public void savedTaskIsFoundByTrackAndReadBackColumnByColumn() {
		assertTrue(handler.save(task(11, 4)));
		assertTrue(handler.contains(11));
		assertFalse(handler.contains(12));

		List<DownloadTask> list = handler.readDownloadList(pool);
		assertEquals(1, list.size());
		DownloadTask read = list.get(0);
		DownloadTask saved = task(11, 4);
		assertEquals(saved.trackId, read.trackId);
		assertEquals(saved.title, read.title);
		assertEquals(saved.nickname, read.nickname);
		assertEquals(saved.plays_counts, read.plays_counts);
		assertEquals(saved.favorites_counts, read.favorites_counts);
		assertEquals(saved.duration, read.duration, 0);
		assertEquals(saved.create_at, read.create_at);
		assertEquals(saved.playUrl32, read.playUrl32);
		assertEquals(saved.playUrl64, read.playUrl64);
		assertEquals(saved.downLoadUrl, read.downLoadUrl);
		assertEquals(saved.filesize, read.filesize);
		assertEquals(saved.coverSmall, read.coverSmall);
		assertEquals(saved.orderNum, read.orderNum);
		assertEquals(saved.albumId, read.albumId);
		assertEquals(saved.albumName, read.albumName);
		assertEquals(saved.uid, read.uid);
		assertEquals(saved.albumCoverPath, read.albumCoverPath);
		assertEquals(saved.userCoverPath, read.userCoverPath);
		assertEquals(4, read.downloadStatus);
		// no location stored: the default download folder
		assertEquals(AppConstants.INTERNAL_DOWNLOAD_DIR, read.downloadLocation);
		assertTrue(queued.isEmpty());
	}

	@Test
	public void batchSaveSkipsTracksAlreadyInTheTable() {
		assertTrue(handler.save(task(21, -1)));
		List<Boolean> result = handler.save(Arrays.asList(task(21, -1), task(22, -1)));
		assertEquals(Arrays.asList(false, true), result);
		assertEquals(2, handler.getCount());
	}

	@Test
	public void statusUpdateCompletesTheTaskAndReloadRequeuesOnlyUnfinished() {
		DownloadTask first = task(31, 1);
		first.downloaded = 1024;
		handler.save(first);
		handler.save(task(32, 2));
		assertFalse(handler.isDownloadCompleted(31));

		first.downloaded = first.filesize;
		first.downloadStatus = 4;
		first.downloadLocation = "/sdcard/other";
		assertTrue(handler.updateSoundRecord(first));
		assertTrue(handler.isDownloadCompleted(31));
		assertFalse(handler.isDownloadCompleted(32));

		List<DownloadTask> list = handler.readDownloadList(pool, 0);
		assertEquals(2, list.size());
		assertEquals(1, queued.size());
		DownloadTask requeued = (DownloadTask) queued.get(0);
		assertEquals(32, requeued.trackId);
		assertEquals(0, requeued.downloadStatus);
		for (DownloadTask dt : list) {
			if (dt.trackId == 31) {
				assertEquals(4, dt.downloadStatus);
				assertEquals(first.filesize, dt.downloaded);
				assertEquals("/sdcard/other", dt.downloadLocation);
			}
		}
	}

	@Test
	public void deleteRemovesOnlyTheNamedTracks() {
		handler.save(task(41, 4));
		handler.save(task(42, 4));
		handler.save(task(43, 4));
		handler.save(task(44, 4));

		assertTrue(handler.deleteRecord(41));
		assertFalse(handler.contains(41));
		assertTrue(handler.deleteRecords(Arrays.asList(task(42, 4), task(43, 4))));
		assertFalse(handler.contains(42));
		assertFalse(handler.contains(43));
		assertTrue(handler.contains(44));
		assertEquals(1, handler.getCount());

		assertTrue(handler.deleteAllRows());
		assertEquals(0, handler.getCount());
	}
}
