/*
 * Checks which index PlayListControl chooses for next and previous in a three-sound list under
 * play modes 0 and 1, which are written to shared preferences before the calls. The returned index
 * does not move curIndex, because each later call in a test still starts from the index last set
 * by hand. As the tests use it, the boolean argument is true for a button press and false for a
 * sound that ended.
 */
package com.ximalaya.subting.android.service.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import com.ximalaya.subting.stub.AppHost;

/** Next and previous by the player's play mode (SP play_mode, set by the player's mode button): 0 list, 1 single. */
@RunWith(RobolectricTestRunner.class)
public class PlayListControlTest {
	/**
	 * The play list singleton; a new process gives each test an empty one.
	 */
	private PlayListControl list;

	@Before
	public void threeSounds() {
		AppHost.newProcess(); // an earlier test's play list
		list = PlayListControl.getPlayListManager();
		List<SoundInfo> sounds = new ArrayList<SoundInfo>();
		for (int i = 0; i < 3; i++) {
			SoundInfo sound = new SoundInfo();
			sound.trackId = 1001 + i;
			sounds.add(sound);
		}
		// Tracks 1001 to 1003 at indexes 0 to 2.
		list.playlist.addAll(sounds);
	}

	private void mode(int playMode) {
		SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).saveInt("play_mode", playMode);
	}

	@Test
	public void listModeGoesInOrderAndStopsAtBothEnds() {
		mode(0);
		list.curIndex = 1;
		assertEquals(2, list.switchNext(true));
		// switchNext did not move curIndex, so the previous of 1 is 0, not 1.
		assertEquals(0, list.switchPrev(true));
		list.curIndex = 2;
		// In list mode the last sound has no next, so index 2 is returned again.
		assertEquals(2, list.switchNext(false));
		list.curIndex = 0;
		// In list mode the first sound has no previous, so index 0 is returned again.
		assertEquals(0, list.switchPrev(true));
	}

	@Test
	public void singleModeRepeatsTheEndedSoundButTheButtonsMoveOnRound() {
		mode(1);
		list.curIndex = 2;
		list.curPlaySrc = "http://fdfs.cdn.example/group1/track_1003_64.mp3";
		// Single mode repeats the sound that ended: the index stays at 2.
		assertEquals(2, list.switchNext(false));
		assertNull(list.curPlaySrc); // so that the same sound is played again
		// A button press in single mode wraps from the last index, 2, to the first, 0.
		assertEquals(0, list.switchNext(true));
		list.curIndex = 0;
		// Going back from index 0 wraps to the last index, 2.
		assertEquals(2, list.switchPrev(true));
	}
}
