package com.ximalaya.subting.android.fragment.sound;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The play history: the last session's history is the play list at start and the round play button resumes its newest
 * sound where it stopped; More → 播放历史 lists the sounds with how far they were heard, a tapped one resumes where it
 * stopped, a long press deletes one and the header clears them all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
	/**
	 * %1$d is used twice, so one track id fills in both play URLs.
	 */
	private static final String SOUND = "\"playUrl32\":\"http://fdfs.cdn.example/group1/track_%1$d_32.mp3\",\"playUrl64\":\"http://fdfs.cdn.example/group1/track_%1$d_64.mp3\",\"albumId\":1,";

	/** An earlier test's app may have left its player, play list, history and listening record: a new process has none. */
	@Before
	@After
	public void freshProcess() {
		AppHost.newProcess();
	}

	@Test
	public void historyListsResumesDeletesAndClears() throws Exception {
		ContentServer.start();
		try {
			AppHost host = new AppHost();
			// Stored before the app starts, newest first. history_listener is the number of
			// seconds heard: 40.5 s should resume at 40 500 ms or later.
			SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).saveString("history_listener", "["
					+ "{\"trackId\":1002,\"title\":\"第二集 旧书店\"," + String.format(SOUND, 1002) + "\"duration\":150,\"history_listener\":40.5,\"history_duration\":150},"
					+ "{\"trackId\":1001,\"title\":\"第一集 雨夜归人\"," + String.format(SOUND, 1001) + "\"duration\":180,\"history_listener\":18,\"history_duration\":180}]");
			MainTabActivity main = start(host);
			main.findViewById(R.id.play_button_fl).findViewById(R.id.sound_cover_img).performClick();
			// position() is -1 until playback starts, so this waits for the start.
			assertTrue(host.runUntil(() -> position() >= 0, 10000));
			assertTrue(position() >= 40000);
			// The round button plays the newest history entry, 1002.
			assertEquals(1002, PlayListControl.getPlayListManager().getCurSound().trackId);

			tab(main, "更多").performClick();
			host.runUntilQuiet(1000, 10000);
			main.findViewById(R.id.play_history).performClick();
			host.runUntilQuiet(1000, 10000);
			ListView list = (ListView) current(main).getView().findViewById(R.id.listview);
			List<String> rows = AppHost.visibleTexts(list);
			// Row 1 is 第二集's progress. Playback has moved past 40.5 s, so only the tens digit is
			// fixed.
			assertTrue(rows.toString(), rows.get(1).matches("已播放到00分4\\d秒")); // 第二集, heard from 40 s on
			assertTrue(rows.toString(), rows.containsAll(List.of("第一集 雨夜归人", "已播放到00分18秒")));

			int first = list.getHeaderViewsCount();
			// 第二集 is first, so first + 1 is 第一集.
			list.performItemClick(null, first + 1, 0); // 第一集
			assertTrue(host.runUntil(() -> PlayListControl.getPlayListManager().getCurSound().trackId == 1001 && position() >= 0, 10000));
			assertTrue(position() >= 18000);

			host.runUntilQuiet(1000, 10000);
			// now 第二集, behind 第一集; the long press is consumed, so no tap follows it to play the sound
			assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, first + 1, 0));
			confirm(host);
			rows = AppHost.visibleTexts(list);
			// The row text may have a prefix, so only its end is matched.
			assertTrue(rows.toString(), rows.get(0).endsWith("第一集 雨夜归人") && !rows.contains("第二集 旧书店"));
			assertTrue(history().contains("第一集") && !history().contains("第二集"));

			// Tapping the header asks to clear the whole history.
			list.getChildAt(0).performClick(); // the header
			confirm(host);
			assertEquals(0, list.getCount() - list.getHeaderViewsCount());
			// Clearing stores an empty JSON array, not a missing key.
			assertEquals("[]", history());
		} finally {
			ContentServer.stop();
		}
	}

	/** Where the playing sound is, -1 when none is playing. */
	private static long position() {
		TingMediaPlayer player = TingMediaPlayer.getTingMediaPlayer(null);
		// getCurrentPosition is in milliseconds.
		return shadowOf(player.mediaplayer).getState() == ShadowMediaPlayer.State.STARTED ? player.getCurrentPosition() : -1;
	}

	private static String history() {
		return SharedPreferencesUtil.getInstance(null).getString("history_listener");
	}

	private static void confirm(AppHost host) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the deletion.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntilQuiet(500, 5000);
	}

	private static View tab(MainTabActivity main, String label) {
		TabWidget tabs = main.mTabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (AppHost.visibleTexts(tabs.getChildTabViewAt(i)).contains(label)) {
				return tabs.getChildTabViewAt(i);
			}
		}
		// Fails the test when no tab shows the label.
		throw new AssertionError("no tab " + label);
	}
}
