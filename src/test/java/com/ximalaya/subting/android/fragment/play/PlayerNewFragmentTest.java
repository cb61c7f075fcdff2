package com.ximalaya.subting.android.fragment.play;

import static com.ximalaya.subting.android.AppUser.list;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** Playing a sound: a sound tapped on an album page plays through the stream proxy and the player shows it with its
 * details; after a while "next" plays the following sound, and the listening record tells the server of the change
 * with the record key it handed out for the first sound. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNewFragmentTest {

	/** An earlier test's app may have left its player, play list, history and listening record: a new process has none. */
	@Before
	@After
	public void freshProcess() {
		// Both before and after each test, so a test neither inherits nor leaves behind the static
		// player, play list and listening record.
		AppHost.newProcess();
	}

	@Test
	public void aTappedSoundPlaysAndNextPlaysTheFollowingOne() throws Exception {
		// The server must be up before the app starts, since the home page loads from it at once.
		ContentServer.start();
		try {
			AppHost host = new AppHost();
			Activity main = start(host);
			ListView sounds = list(openRecommended(host, main, 0)); // 有声小说精选
			sounds.performItemClick(null, sounds.getHeaderViewsCount(), 0);

			// A loopback data source shows the sound goes through the stream proxy rather than
			// straight to the sound's own URL. Both conditions are polled for up to 20 s of host
			// time.
			assertTrue(host.runUntil(() -> playing().startsWith("http://127.0.0.1:") && text(main, R.id.soundsdetail).equals("雨夜里回到老城的人。"), 20000));
			assertTrue(text(main, R.id.sound_title).startsWith("第一集 雨夜归人"));
			assertEquals("03:00", text(main, R.id.alltime_count));
			assertEquals("1.38M", text(main, R.id.size_count));
			// Six seconds of playback, so the second "played" record reports listenedTime of at
			// least 5 (checked below).
			host.run(6000);
			main.findViewById(R.id.pnext_btn).performClick();
			// Each sound posts one "played" record, so two records means the change to the second
			// sound has been reported.
			assertTrue(host.runUntil(() -> text(main, R.id.soundsdetail).equals("巷口的旧书店藏着一封信。") && ContentServer.received("played").size() == 2, 20000));
			assertTrue(text(main, R.id.sound_title).startsWith("第二集 旧书店"));
			assertTrue(playing().startsWith("http://127.0.0.1:"));

			List<Map<String, String>> played = ContentServer.received("played");
			assertEquals("1001", played.get(0).get("currentTrackId"));
			assertEquals("1002", played.get(1).get("currentTrackId"));
			assertEquals("1001", played.get(1).get("lastTrackId"));
			// The rk the server returned with the first record must come back as lastRk when the
			// sound changes.
			assertEquals(played.get(0).get("rk"), played.get(1).get("lastRk"));
			assertTrue(Float.parseFloat(played.get(1).get("listenedTime")) >= 5);
		} finally {
			ContentServer.stop();
		}
	}

	/** What the media player is playing (its data source), or "" when it is not playing. */
	private static String playing() {
		TingMediaPlayer player = TingMediaPlayer.getTingMediaPlayer(null);
		ShadowMediaPlayer media = shadowOf(player.mediaplayer);
		// Only STARTED counts as playing; prepared, paused or stopped read as "". The data source
		// is an object, so its URL string is read from its "dataSource" field.
		return media.getState() == ShadowMediaPlayer.State.STARTED ? ReflectionHelpers.getField(media.getDataSource(), "dataSource") : "";
	}

	/** The text of a view of the player, which is on screen. */
	private static String text(Activity main, int id) {
		View view = main.findViewById(R.id.fragment_play).findViewById(id);
		// An absent or hidden view reads as "", so a polled condition stays false until the player
		// is on screen.
		return view != null && view.isShown() ? ((TextView) view).getText().toString() : "";
	}
}
