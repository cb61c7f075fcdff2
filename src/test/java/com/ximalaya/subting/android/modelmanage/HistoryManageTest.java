package com.ximalaya.subting.android.modelmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play history is a SoundInfo list kept as JSON in the preferences: newest first, read back with the listened position. */
@RunWith(RobolectricTestRunner.class)
public class HistoryManageTest {

	@Test
	public void historyIsStoredNewestFirstAndResumesWhereListeningStopped() {
		Context context = RuntimeEnvironment.getApplication();
		HistoryManage history = HistoryManage.getInstance();
		history.getSoundInfoList(context);
		history.deleteAllSound();

		// the player's tracks/{id} answer, as PlayerNewFragment parses it
		SoundDetails detail = JSON.parseObject("{\"ret\":0,\"trackId\":9,\"title\":\"晚安故事\",\"playUrl64\":\"http://s/9-64.mp3\","
				+ "\"plays_counts\":12,\"duration\":100.5,\"albumName\":\"故事集\",\"isRelay\":true,\"is_favorited\":true}", SoundDetails.class);
		SoundInfo story = new SoundInfo(detail);
		story.history_listener = 30f;
		story.history_duration = 100;
		SoundInfo finished = new SoundInfo();
		finished.trackId = 8;
		finished.history_listener = 60f;
		finished.history_duration = 60;
		history.putSound(story);
		history.putSound(finished);
		story.history_listener = 42.5f;
		history.putSound(story);

		history.updateHistoryList(context);
		List<SoundInfo> read = history.getSoundInfoList(context);
		assertEquals(2, read.size());
		SoundInfo first = read.get(0);
		assertNotSame(story, first);
		assertEquals(9, first.trackId);
		assertEquals("晚安故事", first.title);
		assertEquals("http://s/9-64.mp3", first.playUrl64);
		assertEquals(12, first.plays_counts);
		assertEquals(100.5, first.duration, 0);
		assertEquals("故事集", first.albumName);
		assertEquals(true, first.isRelay);
		assertEquals(true, first.is_favorited);
		assertEquals(8, read.get(1).trackId);
		assertEquals(42, history.getHistoryPlayedPosition(9));
		assertEquals(0, history.getHistoryPlayedPosition(8));
	}
}
