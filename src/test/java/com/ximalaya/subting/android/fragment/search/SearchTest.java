/*
 * Drives the app the way a user would, through helpers inherited from AppUser, to search albums
 * from Discover's search box against the content the tests serve. Each test starts the app, taps
 * the search box to reach the word-association screen, types a word and waits on the visible texts
 * or the results list. The three tests cover a single result that opens its album, the search
 * history that keeps words until it is cleared, and results that load page by page with an empty
 * search saying so. The small helpers at the end wrap text entry and read the history footer and
 * the result titles.
 */
package com.ximalaya.subting.android.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.search.SearchAlbum;

/** Searching albums from Discover's search box, with word association and a search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppUser {


	@Test
	public void aWordTypedInDiscoversSearchBoxFindsTheAlbumAndOpensIt() throws Exception {
		start();
		tap(host.top().findViewById(R.id.search_tv));
		assertTrue(screen() instanceof WordAssociatedFragment);
		// type() lets the host settle after setting the text, so the suggestion awaited next has
		// had time to load.
		type("评书");
		await(() -> texts().contains("经典评书"));
		tap(screen().getView().findViewById(R.id.search_button));
		assertTrue(screen() instanceof SearchAlbumFragment);
		await(() -> results().size() == 1);
		assertEquals(List.of("经典评书"), results());
		// The results page also shows a "搜索  评书" line naming the word, with two spaces between the
		// parts.
		assertTrue(texts().contains("搜索  评书"));
		// The first data row sits just after the list's header views, so its position is
		// getHeaderViewsCount().
		tapItem(list(), list().getHeaderViewsCount());
		assertTrue(screen() instanceof AlbumNewFragment);
		await(() -> texts().contains("下载全集(3)"));
		assertTrue(texts().contains("经典评书"));
	}

	@Test
	public void aSuggestionOpensItsAlbumAndTheHistoryKeepsTheWordsUntilCleared() throws Exception {
		start();
		tap(host.top().findViewById(R.id.search_tv));
		// Before anything is searched, the history shows only the "无历史记录" placeholder.
		assertTrue(texts().contains("无历史记录"));
		type("小说");
		await(() -> texts().contains("有声小说精选"));
		tap(screen().getView().findViewById(R.id.search_button));
		// Going back from the results returns to the word-association screen, where the next word
		// is typed.
		back();
		type("午夜");
		await(() -> texts().contains("午夜悬疑档"));
		ListView suggestions = (ListView) screen().getView().findViewById(R.id.list);
		// Row 0 of the suggestion list is the suggested album, which opens its page directly
		// without going through the results.
		tapItem(suggestions, 0);
		assertTrue(screen() instanceof AlbumNewFragment);
		await(() -> texts().contains("下载全集(3)"));
		assertTrue(texts().contains("午夜悬疑档"));
		back();
		back();
		tap(host.top().findViewById(R.id.search_tv));
		// Newest first: the tapped suggestion's title "午夜悬疑档" sits above the searched word "小说",
		// and the clear row comes last.
		assertEquals(List.of("搜索", "午夜悬疑档", "小说", "清除历史记录"), texts());
		tap(footer());
		assertEquals(List.of("搜索", "无历史记录"), texts());
		back();
		tap(host.top().findViewById(R.id.search_tv));
		// Reopening the search box after clearing still shows no history, so the clearing outlasts
		// the screen.
		assertEquals(List.of("搜索", "无历史记录"), texts());
	}

	@Test
	public void theResultsPageOnAsTheListEndsAndNoResultSaysSo() throws Exception {
		// Serves 35 extra albums whose titles are numbered "都市故事1" to "都市故事35", enough for three
		// pages at 15, 30 and 35 results.
		serveMoreAlbumsTagged("都市", 35);
		start();
		tap(host.top().findViewById(R.id.search_tv));
		type("都市故事");
		tap(screen().getView().findViewById(R.id.search_button));
		await(() -> results().size() == 15);
		// Reaching the end of the list loads the next page, so 15 results become 30, then 35.
		scrollToEnd();
		await(() -> results().size() == 30);
		scrollToEnd();
		await(() -> results().size() == 35);
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 35; i++) {
			expected.add("都市故事" + i);
		}
		assertEquals(expected, results());
		scrollToEnd();
		// Gives a fourth page request time to arrive before the count is checked, so the assertion
		// that follows shows that nothing more was loaded.
		host.runUntilQuiet(1500, 10000);
		assertEquals(35, results().size());
		back();
		type("没有这本书");
		tap(screen().getView().findViewById(R.id.search_button));
		await(() -> texts().contains("没有搜索到相关数据"));
		assertEquals(0, results().size());
	}

	// ------------------------------------------------------------------------------------------ the user's hand

	private void type(String text) {
		((EditText) screen().getView().findViewById(R.id.search_et)).setText(text);
		// Waits until the main thread has been quiet for 800 ms, up to 15 s, so whatever the text
		// change set off has finished before the caller reads the screen.
		host.runUntilQuiet(800, 15000);
	}

	/** The history list's last row, "清除历史记录". */
	private View footer() {
		ListView list = (ListView) screen().getView().findViewById(R.id.list);
		// getChildAt covers only the rows that are laid out, so this finds the footer only while
		// the whole history fits on screen.
		return list.getChildAt(list.getChildCount() - 1);
	}

	/** The titles of the results found so far, in order. */
	private List<String> results() {
		List<String> titles = new ArrayList<String>();
		// rows() comes from AppUser; every row is cast to SearchAlbum, so a row of another type
		// would throw.
		for (Object row : rows()) {
			titles.add(((SearchAlbum) row).title);
		}
		return titles;
	}

}
