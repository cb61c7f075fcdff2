/*
 * Fills the play-list singleton with two sounds and checks that an adapter's isPlaying answers
 * true only for the current sound's track, and false for every track once playback stops.
 */
package com.ximalaya.subting.android.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A sound list row is marked as playing exactly when its track is the play list's current sound.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseListAdapterTest {

	@After
	public void tearDown() {
		// The play list is a singleton; resetting it here and at the start of the test keeps one
		// test's sounds out of the next.
		PlayListControl.getPlayListManager().reset();
	}

	@Test
	public void isPlayingFollowsTheCurrentSoundOfThePlayList() {
		PlayListControl playList = PlayListControl.getPlayListManager();
		playList.reset();
		playList.playlist.add(sound(11));
		playList.playlist.add(sound(22));
		BaseListAdapter adapter = new SoundInAlbumAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<AlbumSoundModel>());

		assertFalse(adapter.isPlaying(11));

		// Index 1 is the second sound added, track 22.
		playList.swtichTo(1);
		assertTrue(adapter.isPlaying(22));
		assertFalse(adapter.isPlaying(11));

		playList.stop();
		assertFalse(adapter.isPlaying(22));
	}

	private SoundInfo sound(long trackId) {
		SoundInfo info = new SoundInfo();
		info.trackId = trackId;
		return info;
	}
}
