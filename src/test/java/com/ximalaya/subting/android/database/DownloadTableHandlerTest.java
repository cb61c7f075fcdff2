/*
 * Saves one download task, then a batch holding the same track and a new one. It checks that the
 * batch result has one flag per task in input order, false for the track already stored, and that
 * the table ends with two rows.
 */
package com.ximalaya.subting.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ximalaya.subting.android.model.download.DownloadTask;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The t_download table that TableCreater builds, driven through the first-commit DownloadTableHandler. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTableHandlerTest {

	private static DownloadTask task(long trackId) {
		DownloadTask dt = new DownloadTask();
		dt.trackId = trackId;
		// Title and URL derive from the track id; e.g. 21 gives the title 声音21 and a URL ending in
		// 21_64.mp3.
		dt.title = "声音" + trackId;
		dt.downLoadUrl = "http://fdfs.cdn.example/" + trackId + "_64.mp3";
		dt.downloadStatus = -1;
		return dt;
	}

	@Test
	public void batchSaveSkipsTracksAlreadyInTheTable() {
		DownloadTableHandler handler = new DownloadTableHandler(RuntimeEnvironment.getApplication());
		assertTrue(handler.save(task(21)));
		List<Boolean> result = handler.save(Arrays.asList(task(21), task(22)));
		assertEquals(Arrays.asList(false, true), result);
		assertEquals(2, handler.getCount());
	}
}
