package com.ximalaya.subting.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.communication.AlbumHeaderInfo;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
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
		PlayListControl.releaseOnExit();
	}

	/** "下载全集": the albums/{id}/download/new answer becomes download tasks that carry the url, album and sequence. */
	@Test
	public void albumDownloadAnswerBecomesDownloadTasks() {
		String json = "{\"ret\":0,\"sequenceId\":\"seq-9\",\"album\":{\"albumId\":7,\"title\":\"\",\"coverSmall\":\"http://img/a.jpg\"},"
				+ "\"data\":[{\"trackId\":101,\"title\":\"第一集\",\"coverSmall\":\"http://img/101.jpg\",\"duration\":125,\"playtimes\":3,"
				+ "\"downloadUrl\":\"http://dl/101.mp3\",\"albumId\":7,\"orderNum\":1,\"createdAt\":1400000000000},"
				+ "{\"trackId\":102,\"title\":\"第二集\",\"duration\":60,\"downloadUrl\":\"http://dl/102.mp3\",\"albumId\":7,\"orderNum\":2}]}";
		AlbumModel album = new AlbumModel();
		album.albumId = 7;
		album.title = "三国演义";
		List<DownloadTask> tasks = ModelHelper.toDownloadList(JSON.parseObject(json, AlbumHeaderInfo.class), album);
		assertEquals(2, tasks.size());
		DownloadTask first = tasks.get(0);
		assertEquals(101, first.trackId);
		assertEquals("第一集", first.title);
		assertEquals("http://dl/101.mp3", first.downLoadUrl);
		assertEquals("http://dl/101.mp3", first.playUrl64);
		assertEquals(125, first.duration, 0);
		assertEquals(1400000000000L, first.create_at);
		assertEquals(1, first.orderNum);
		assertEquals(7, first.albumId);
		assertEquals("三国演义", first.albumName);
		assertEquals("http://img/a.jpg", first.albumCoverPath);
		assertEquals("seq-9", first.sequnceId);
		assertEquals("http://dl/102.mp3", tasks.get(1).downLoadUrl);
	}

	/** Album sounds are played and downloaded with the album owner's uid: without it no download address can be asked. */
	@Test
	public void albumSoundsCarryTheAlbumIntoPlayListAndDownload() {
		AlbumSoundModel asm = new AlbumSoundModel();
		asm.trackId = 5;
		asm.title = "第五回";
		asm.playUrl32 = "http://s/5-32.mp3";
		asm.playUrl64 = "http://s/5-64.mp3";
		asm.duration = 61.5;
		asm.albumId = 7;
		asm.coverSmall = "http://img/5.jpg";
		AlbumModel album = new AlbumModel();
		album.uid = 42;
		album.nickname = "主播";
		album.title = "三国演义";
		List<SoundInfo> list = ModelHelper.albumSoundlistToSoundInfoList(Arrays.asList(asm), album);
		SoundInfo sound = list.get(0);
		assertEquals(42, sound.uid);
		assertEquals("三国演义", sound.albumName);
		assertEquals("http://s/5-64.mp3", sound.playUrl64);
		assertEquals(61.5, sound.duration, 0);
		DownloadTask task = new DownloadTask(sound);
		assertEquals(5, task.trackId);
		assertEquals(42, task.uid);
		assertEquals("主播", task.nickname);
		assertEquals("http://s/5-32.mp3", task.playUrl32);
		assertEquals("http://img/5.jpg", task.albumCoverPath);
	}

	/** Player from a push or a focus image: the tracks/{id} answer becomes a SoundInfo that can be played. */
	@Test
	public void soundDetailAnswerBecomesAPlayableSound() {
		String json = "{\"ret\":0,\"trackId\":9,\"title\":\"晚安故事\",\"uid\":42,\"nickname\":\"主播\",\"smallLogo\":\"http://img/u.jpg\","
				+ "\"albumId\":7,\"albumTitle\":\"故事集\",\"playUrl32\":\"http://s/9-32.mp3\",\"playUrl64\":\"http://s/9-64.mp3\","
				+ "\"duration\":300.5,\"createdAt\":1400000000000,\"playtimes\":12,\"likes\":3,\"comments\":4,\"shares\":5,"
				+ "\"isLike\":true,\"coverLarge\":\"http://img/9l.jpg\",\"intro\":\"简介\",\"trackBlocks\":[10,20]}";
		SoundDetails details = ModelHelper.toSoundDetail(JSON.parseObject(json, SoundDetailModel.class));
		assertEquals("简介", details.intro);
		assertEquals(Arrays.asList(10, 20), details.trackBlocks);
		SoundInfo sound = new SoundInfo(details);
		assertEquals(9, sound.trackId);
		assertEquals("晚安故事", sound.title);
		assertEquals("http://s/9-32.mp3", sound.playUrl32);
		assertEquals("http://s/9-64.mp3", sound.playUrl64);
		assertEquals(300.5, sound.duration, 0);
		assertEquals("故事集", sound.albumName);
		assertEquals("http://img/u.jpg", sound.userCoverPath);
		assertEquals(12, sound.plays_counts);
		assertEquals(3, sound.favorites_counts);
		assertTrue(sound.is_favorited);
	}

	/** Finished downloads are played as a local list; deleting downloads takes them out of that list, keeping the current sound. */
	@Test
	public void downloadsPlayAsALocalListThatDeletingShortens() {
		DownloadTask a = task(1, 4), unfinished = task(2, 1), c = task(3, 4);
		PlaylistFromDownload pfd = ModelHelper.downloadlistToPlayList(c, Arrays.asList(a, unfinished, c));
		assertEquals(2, pfd.soundsList.size());
		assertEquals(1, pfd.index);
		assertEquals(3000, pfd.soundsList.get(1).filesize);
		PlayListControl plc = PlayListControl.getPlayListManager();
		plc.playlist = new ArrayList<SoundInfo>(pfd.soundsList);
		plc.listType = 2;
		plc.curIndex = pfd.index;
		plc.doBeforeDelete(Arrays.asList(a));
		assertEquals(1, plc.playlist.size());
		assertEquals(0, plc.curIndex);
		assertEquals(3, plc.getCurSound().trackId);
	}

	private static DownloadTask task(long trackId, int status) {
		DownloadTask task = new DownloadTask();
		task.trackId = trackId;
		task.title = "声音" + trackId;
		task.downloadStatus = status;
		task.filesize = trackId * 1000;
		return task;
	}
}
