/*
 * Opens the first recommended album from Discover through the AppUser helpers and checks the album
 * page: its header texts and sound list, the sort toggle, paging, the related-albums tab, and what
 * a tapped sound leaves in the PlayListControl singleton. The content server and the AppHost are
 * created in the constructor. JUnit builds a new instance for each test, so every test gets its
 * own started server, which stopServer ends afterwards along with clearing the served-data
 * property.
 */
package com.ximalaya.subting.android.fragment.album;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.list;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.rows;
import static com.ximalaya.subting.android.AppUser.serve;
import static com.ximalaya.subting.android.AppUser.shippedData;
import static com.ximalaya.subting.android.AppUser.start;
import static com.ximalaya.subting.android.AppUser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.fragment.BaseListFragment;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The album page: its header and sound list, the sort toggle, paging, the related albums, and the hand-over of a
 * tapped sound to the player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumNewFragmentTest {

	private final AppHost host;

	public AlbumNewFragmentTest() throws Exception {
		ContentServer.start();
		host = new AppHost();
	}

	@After
	public void stopServer() {
		ContentServer.stop();
		System.clearProperty("content.server.data");
	}

	/** The titles of the sounds the page lists. */
	private static List<String> sounds(View page) {
		// Rows come back in list order, each read as an AlbumSoundModel, so the result can be
		// compared with the expected episode order.
		List<String> titles = new ArrayList<String>();
		for (Object row : rows(list(page))) {
			titles.add(((AlbumSoundModel) row).title);
		}
		return titles;
	}

	@Test
	public void anAlbumFromDiscoverShowsItsSoundsAndPlaysTheTappedOneInItsList() {
		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 0);
		assertTrue(texts(page).toString(), texts(page).containsAll(List.of("有声小说精选", "下载全集(4)")));
		assertEquals(List.of("第一集 雨夜归人", "第二集 旧书店", "第三集 末班车", "第四集 天亮以后"), sounds(page));

		// Position 2 plays the second episode: the play list holds the whole album, 1001 to 1004,
		// with curIndex 1, so one row sits before the first sound.
		list(page).performItemClick(null, 2, 0);
		host.runUntilQuiet(1000, 20000);
		PlayListControl playing = PlayListControl.getPlayListManager();
		List<Long> trackIds = new ArrayList<Long>();
		for (SoundInfo sound : playing.playlist) {
			trackIds.add(sound.trackId);
		}
		assertEquals(3, playing.listType);
		assertEquals(List.of(1001L, 1002L, 1003L, 1004L), trackIds);
		assertEquals(1, playing.curIndex);
	}

	@Test
	public void theSortToggleAsksTheServerForTheReverseOrderAndBack() {
		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 0);
		// After the toggle the list is reversed, so position 1, the first sound row, now plays
		// track 1004.
		page.findViewById(R.id.album_download_sort_tv).performClick();
		host.runUntilQuiet(1000, 20000);
		assertEquals(List.of("第四集 天亮以后", "第三集 末班车", "第二集 旧书店", "第一集 雨夜归人"), sounds(page));
		list(page).performItemClick(null, 1, 0);
		host.runUntilQuiet(1000, 20000);
		assertEquals(1004L, PlayListControl.getPlayListManager().getCurSound().trackId);

		// A second tap returns to the ascending order.
		page.findViewById(R.id.album_download_sort_tv).performClick();
		host.runUntilQuiet(1000, 20000);
		assertEquals("第一集 雨夜归人", sounds(page).get(0));
	}

	@Test
	public void aLongAlbumLoadsItsNextPageWhenAsked() throws Exception {
		// The server is stopped while the album's tracks are replaced with 18 made-up ones, ids
		// 9001 to 9018 created a day apart, and is started again once they are served.
		ContentServer.stop();
		JSONObject data = shippedData();
		JSONArray tracks = new JSONArray();
		for (int i = 1; i <= 18; i++) {
			tracks.add(JSON.parseObject("{\"id\":" + (9000 + i) + ",\"title\":\"第" + i + "集\",\"duration\":60,\"createdAt\":"
					+ (1388620800000L + i * 86400000L) + "}"));
		}
		data.getJSONArray("albums").getJSONObject(0).put("tracks", tracks);
		serve(data);
		ContentServer.start();

		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 0);
		View footer = ((BaseListFragment) current(main)).mFooterViewLoading;
		// Only 15 of the 18 come in the first page, so the footer offers more.
		assertEquals(15, sounds(page).size());
		assertEquals(List.of("点击载入更多..."), texts(footer));
		footer.performClick();
		footer.performClick(); // asked again while the page loads: the same page is not loaded twice
		host.runUntilQuiet(1000, 20000);
		// After the second page all 18 are listed, the last being 第18集, and the footer hides
		// because nothing is left.
		assertEquals(18, sounds(page).size());
		assertEquals("第18集", sounds(page).get(17));
		assertFalse(footer.isShown());
	}

	@Test
	public void aRelatedAlbumOpensItsOwnPage() {
		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 0);
		// radio_03 switches the list to the related albums; tapping row 1 opens that album as a
		// new page with its own title and a download-all count of 3.
		page.findViewById(R.id.radio_03).performClick();
		host.runUntilQuiet(1000, 20000);
		assertTrue(texts(list(page)).contains("午夜悬疑档"));
		list(page).performItemClick(list(page).getChildAt(1), 1, 0);
		host.runUntilQuiet(1500, 20000);
		View related = current(main).getView();
		assertNotSame(page, related);
		assertTrue(texts(related).toString(), texts(related).containsAll(List.of("午夜悬疑档", "下载全集(3)")));
	}
}
