/*
 * Checks ModelHelper's conversions around SoundInfo. In the first test, an album download answer
 * parsed with fastjson becomes download tasks. In the second, finished downloads become a play
 * list that is then loaded into PlayListControl and shortened by a deletion. The play list is a
 * singleton, so it is released after each test.
 */
package com.ximalaya.subting.android.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.communication.AlbumHeaderInfo;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions to and from SoundInfo that the album, player and download jobs go through. */
@RunWith(RobolectricTestRunner.class)
public class ModelHelperSoundInfoTest {

	@After
	public void clearPlayList() {
		// Releases the singleton that the second test filled.
		PlayListControl.releaseOnExit();
	}

	/** "下载全集": the albums/{id}/download/new answer becomes download tasks that carry the url, album and sequence. */
	@Test
	public void albumDownloadAnswerBecomesDownloadTasks() {
		// The answer's album title is empty; the name must come from the AlbumModel passed in,
		// while the cover comes from the answer.
		String json = "{\"ret\":0,\"sequenceId\":\"seq-9\",\"album\":{\"albumId\":7,\"title\":\"\",\"coverSmall\":\"http://img/a.jpg\"},"
				+ "\"data\":[{\"trackId\":101,\"title\":\"第一集\",\"coverSmall\":\"http://img/101.jpg\",\"duration\":125,\"playtimes\":3,"
				+ "\"downloadUrl\":\"http://dl/101.mp3\",\"albumId\":7,\"orderNum\":1,\"createdAt\":1400000000000},"
				+ "{\"trackId\":102,\"title\":\"第二集\",\"duration\":60,\"downloadUrl\":\"http://dl/102.mp3\",\"albumId\":7,\"orderNum\":2}]}";
		AlbumModel album = new AlbumModel();
		album.albumId = 7;
		album.title = "三国演义";
		// Each entry of data becomes one task, in order.
		List<DownloadTask> tasks = ModelHelper.toDownloadList(JSON.parseObject(json, AlbumHeaderInfo.class), album);
		assertEquals(2, tasks.size());
		DownloadTask first = tasks.get(0);
		assertEquals(101, first.trackId);
		assertEquals("第一集", first.title);
		assertEquals("http://dl/101.mp3", first.downLoadUrl);
		// The download address also becomes the 64 kbps play address.
		assertEquals("http://dl/101.mp3", first.playUrl64);
		// Duration is compared as a number with zero tolerance.
		assertEquals(125, first.duration, 0);
		assertEquals(1400000000000L, first.create_at);
		assertEquals(1, first.orderNum);
		assertEquals(7, first.albumId);
		assertEquals("三国演义", first.albumName);
		assertEquals("http://img/a.jpg", first.albumCoverPath);
		// The answer's sequenceId is copied into every task.
		assertEquals("seq-9", first.sequnceId);
		assertEquals("http://dl/102.mp3", tasks.get(1).downLoadUrl);
	}

	/** Finished downloads are played as a local list; deleting downloads takes them out of that list, keeping the current sound. */
	@Test
	public void downloadsPlayAsALocalListThatDeletingShortens() {
		// Status 4 marks finished tasks and status 1 an unfinished one.
		DownloadTask a = task(1, 4), unfinished = task(2, 1), c = task(3, 4);
		// The unfinished task is dropped, so c moves from index 2 of the downloads to index 1 of
		// the sounds.
		PlaylistFromDownload pfd = ModelHelper.downloadlistToPlayList(c, Arrays.asList(a, unfinished, c));
		assertEquals(2, pfd.soundsList.size());
		assertEquals(1, pfd.index);
		// Sizes carry over: track 3 has filesize 3 × 1000 = 3000.
		assertEquals(3000, pfd.soundsList.get(1).filesize);
		PlayListControl plc = PlayListControl.getPlayListManager();
		plc.playlist = new ArrayList<SoundInfo>(pfd.soundsList);
		// List type 2 is set together with the converted list, index and sounds before the
		// deletion.
		plc.listType = 2;
		plc.curIndex = pfd.index;
		// Deleting a, at index 0, comes before the current sound, so curIndex goes from 1 to 0.
		plc.doBeforeDelete(Arrays.asList(a));
		assertEquals(1, plc.playlist.size());
		assertEquals(0, plc.curIndex);
		// Track 3 is still the current sound.
		assertEquals(3, plc.getCurSound().trackId);
	}

	private static DownloadTask task(long trackId, int status) {
		DownloadTask task = new DownloadTask();
		task.trackId = trackId;
		task.title = "声音" + trackId;
		task.downloadStatus = status;
		// A size of trackId × 1000 makes each task's size easy to trace after conversion.
		task.filesize = trackId * 1000;
		return task;
	}
}
