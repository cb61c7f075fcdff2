/*
 * Checks TingMediaPlayer's source choice and start position by starting LocalMediaService, playing
 * a one-sound list through it, and reading the MediaPlayer's shadow. The first test triggers
 * errors through the shadow's error listener and compares the data source before and after each
 * one. The second test seeds the listening history in shared preferences and turns the history
 * switch off before the service starts, then checks the start position. A new process before and
 * after each test keeps the singletons from leaking between tests.
 */
package com.ximalaya.subting.android.service.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.stub.AppHost;

/** The player's rules under the play list: a sound streams through the caching proxy, and after an I/O error it is
 * fetched directly (other errors retry through the proxy); with the history switch off, a sound of the history starts
 * at its beginning. */
@RunWith(RobolectricTestRunner.class)
public class TingMediaPlayerTest {
	/**
	 * The Robolectric application, used for shared preferences and for starting the service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private LocalMediaService service;

	/** An earlier test's app may have left its player, play list, history and listening record: a new process has none. */
	@Before
	@After
	public void freshProcess() {
		// Annotated both @Before and @After, so each test starts from a clean process and leaves
		// one behind.
		AppHost.newProcess();
	}

	private void startService() throws Exception {
		host = new AppHost();
		app.startService(LocalMediaService.getIntent(app));
		// One step of the main looper lets the started service come up before its instance is
		// read.
		host.step();
		service = LocalMediaService.getInstance();
	}

	private static SoundInfo sound(long trackId) {
		SoundInfo sound = new SoundInfo();
		sound.trackId = trackId;
		// Both stream addresses follow the same pattern; the 64 kbps one is the address expected
		// once the proxy is bypassed.
		sound.duration = 180;
		sound.playUrl32 = "http://fdfs.cdn.example/group1/track_" + trackId + "_32.mp3";
		sound.playUrl64 = "http://fdfs.cdn.example/group1/track_" + trackId + "_64.mp3";
		return sound;
	}

	private void play(int listType, SoundInfo sound) {
		List<SoundInfo> list = new ArrayList<SoundInfo>();
		list.add(sound);
		// Replaces the play list with this single sound and starts index 0; the call must report
		// success.
		assertTrue(service.doPlayAndUpdatePlaylist(listType, list, 0));
		// Playback counts as started only when the shadow reports the STARTED state, within five
		// seconds.
		assertTrue(host.runUntil(() -> media().getState() == ShadowMediaPlayer.State.STARTED, 5000));
	}

	private static ShadowMediaPlayer media() {
		return shadowOf(TingMediaPlayer.getTingMediaPlayer(null).mediaplayer);
	}

	private static String source() {
		// The shadow keeps the source in a data-source object; its dataSource field is read
		// reflectively to get the URL string.
		return ReflectionHelpers.getField(media().getDataSource(), "dataSource");
	}

	@Test
	public void anIoErrorReplaysTheSoundWithoutTheProxy() throws Exception {
		startService();
		play(3, sound(1001));
		// The first attempt goes through the local proxy on the loopback address.
		assertTrue(source(), source().startsWith("http://127.0.0.1:"));

		// A malformed-stream error is not an I/O error, so the retry still goes through the proxy.
		media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		assertTrue(host.runUntil(() -> media().getState() == ShadowMediaPlayer.State.STARTED, 5000));
		assertTrue(source(), source().startsWith("http://127.0.0.1:"));

		// An I/O error makes the player fetch the sound directly from its 64 kbps address.
		media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(host.runUntil(() -> media().getState() == ShadowMediaPlayer.State.STARTED, 5000));
		assertEquals("http://fdfs.cdn.example/group1/track_1001_64.mp3", source());
	}

	@Test
	public void aHistorySoundStartsAtItsBeginningWhenTheSwitchIsOff() throws Exception {
		// History for track 1002: 60 seconds listened out of 150.
		SharedPreferencesUtil.getInstance(app).saveString("history_listener",
				"[{\"trackId\":1002,\"duration\":150,\"history_listener\":60,\"history_duration\":150}]");
		// Loads the saved history into the manager before the service starts.
		HistoryManage.getInstance().updateHistoryList(app);
		SharedPreferencesUtil.getInstance(app).saveBoolean("historySwitch", false);
		startService();
		play(10, sound(1002));
		// Positions are in milliseconds; staying below 60000 shows playback did not resume at the
		// 60 seconds in the history.
		assertTrue(TingMediaPlayer.getTingMediaPlayer(null).getCurrentPosition() < 60000);
	}
}
