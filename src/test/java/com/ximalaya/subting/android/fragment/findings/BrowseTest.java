/*
 * Robolectric tests that drive the app through AppUser's helpers against the content server that
 * start() brings up, from Discover's tabs and focus images down to an album, subject or web page.
 * Each test starts the app, moves with tapTab, tapFocus, tap and tapItem, waits with await, and
 * checks the fragment on top, the visible texts, list rows read through albums(), and what the
 * server recorded through ContentServer.received. Tests that change the data call serve or
 * serveMoreAlbumsTagged before start(), because the server reads its data only when it starts.
 */
package com.ximalaya.subting.android.fragment.findings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.stub.ContentServer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Browsing the catalogue from Discover (推荐 / 分类 / 专题 and the focus images) down to an album. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppUser {


	@Test
	public void aCategoryTagListOpensTheChosenAlbum() throws Exception {
		start();
		tapTab("分类");
		// Position 0 of the category grid on the 分类 tab opens that category's tag page.
		tapItem((AdapterView<?>) host.top().findViewById(R.id.finding_category), 0);
		assertTrue(screen() instanceof CategoryTagFragment);
		// The pull-to-refresh view only wraps the grid; getRefreshableView returns the AdapterView
		// that holds the tag items.
		AdapterView<?> tags = ((PullToRefreshGridView) screen().getView().findViewById(R.id.pullToRefreshExpandableListView)).getRefreshableView();
		// Three tags are expected, 全部, 都市 and 悬疑, as the next assertion checks; tapping before
		// they load would hit an empty grid.
		await(() -> tags.getCount() == 3);
		assertTrue(texts().containsAll(List.of("有声小说", "全部", "都市", "悬疑")));
		tapItem(tags, 2);
		assertTrue(screen() instanceof FindingHotAlbumListFragment);
		await(() -> albums().size() > 0);
		assertEquals(List.of("午夜悬疑档"), albums());
		assertTrue(texts().contains("悬疑"));
		// Headers come before the data rows, so the header count is the position of the first
		// album.
		tapItem(list(), list().getHeaderViewsCount());
		assertTrue(screen() instanceof AlbumNewFragment);
		await(() -> texts().contains("午夜悬疑档"));
	}

	@Test
	public void theSortAndTheFinishedFilterReachTheServerAndReorderTheList() throws Exception {
		start();
		tap(host.top().findViewById(R.id.more));
		// The 'more' button opens the recommended-album list, which is filled asynchronously; the
		// test waits for all four rows.
		await(() -> albums().size() == 4);
		assertTrue(texts().contains("推荐专辑"));
		assertEquals(List.of("经典评书", "午夜悬疑档", "有声小说精选", "儿童故事"), albums());
		tap(screen().getView().findViewById(R.id.radio_02));
		// The new sort order reaches the server as a request parameter, so the test waits until
		// the first row changes rather than just for a count.
		await(() -> albums().size() == 4 && albums().get(0).equals("儿童故事"));
		assertEquals(List.of("儿童故事", "有声小说精选", "午夜悬疑档", "经典评书"), albums());
		Fragment list = screen();
		// getHeaderViewsCount() - 1 is the last header, the sort bar; tapping it must leave the
		// same fragment on top.
		tapItem(list(), list().getHeaderViewsCount() - 1); // the sort header is a row too: it opens nothing
		assertTrue(screen() == list);
		tap(screen().getView().findViewById(R.id.next_img));
		// Robolectric's shadow of the application gives the filter popup that next_img opened.
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(filter.isShowing());
		tap(filter.getContentView().findViewById(R.id.radio_03));
		// The finished filter is applied on the server, so only two of the four albums come back.
		await(() -> albums().size() == 2);
		assertEquals(List.of("午夜悬疑档", "经典评书"), albums());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageUntilTheLast() throws Exception {
		// This adds 35 more 都市 albums to category 1 before the server starts; with the shipped
		// one, the tag holds 36.
		serveMoreAlbumsTagged("都市", 35);
		start();
		tapTab("分类");
		tapItem((AdapterView<?>) host.top().findViewById(R.id.finding_category), 0);
		AdapterView<?> tags = ((PullToRefreshGridView) screen().getView().findViewById(R.id.pullToRefreshExpandableListView)).getRefreshableView();
		await(() -> tags.getCount() == 3);
		tapItem(tags, 1);
		// The first page holds 30 of the 36 albums, so one more page is needed.
		await(() -> albums().size() == 30);
		List<String> firstPage = albums();
		// Scrolling to the end fires the idle scroll event that loads the next page.
		scrollToEnd();
		await(() -> albums().size() == 36);
		// The second page must be appended after the first, leaving the first 30 rows unchanged.
		assertEquals(firstPage, albums().subList(0, 30));
		// The added albums have plays equal to i, so 都市故事1 has the fewest plays of them and ends a
		// list sorted by plays, highest first.
		assertEquals("都市故事1", albums().get(35));
		scrollToEnd();
		// After the last page nothing should load, so the test only lets the looper settle instead
		// of waiting for a change.
		host.runUntilQuiet(1500, 10000);
		assertEquals(36, albums().size());
		// No retry row may appear when scrolling past the last page.
		assertFalse(texts().toString(), texts().contains("无网络数据，点击重试"));
	}

	@Test
	public void aCategoryWithMoreTagsThanAPageShowsEachTagOnce() throws Exception {
		JSONObject data = shippedData();
		JSONArray more = data.getJSONArray("categories").getJSONObject(0).getJSONArray("tags");
		// Adding 43 tags gives the first category more tags than one page holds.
		for (int i = 1; i <= 43; i++) {
			more.add("标签" + i);
		}
		serve(data);
		start();
		tapTab("分类");
		tapItem((AdapterView<?>) host.top().findViewById(R.id.finding_category), 0);
		AbsListView tags = ((PullToRefreshGridView) screen().getView().findViewById(R.id.pullToRefreshExpandableListView)).getRefreshableView();
		// 41 items are expected after the first page of tags and 46 after the second.
		await(() -> tags.getCount() == 41);
		scrollToEnd(tags);
		await(() -> tags.getCount() == 46);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < tags.getCount(); i++) {
			// Views are built straight from the adapter because the grid only has child views for
			// the positions on screen.
			names.addAll(texts(tags.getAdapter().getView(i, null, tags)));
		}
		// 46 distinct names for 46 items means no tag is shown twice across the page boundary.
		assertEquals(46, names.size());
	}

	@Test
	public void offlineTheLastRecommendationsShowAgain() throws Exception {
		start();
		assertTrue(texts().contains("午夜悬疑档"));
		// With the server stopped, switching to 专题 and back to 推荐 makes the page load again from
		// what the app kept.
		ContentServer.stop();
		tapTab("专题");
		tapTab("推荐");
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("有声小说精选", "经典评书", "儿童故事", "午夜悬疑档")));
		// The focus pager still holds the five images it showed while the server was up.
		assertEquals(5, ((ViewPager) host.top().findViewById(R.id.scroll_view).findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void aSubjectListsItsAlbumsOrItsSounds() throws Exception {
		start();
		tapTab("专题");
		// The sticky-header list wraps a plain ListView, which holds the subject rows.
		ListView subjects = ((StickyListHeadersListView) host.top().findViewById(R.id.sticky_list)).getWrappedList();
		await(() -> subjects.getCount() > 2);
		assertTrue(texts().containsAll(List.of("周末听小说", "06/06/2015", "睡前十分钟", "05/07/2015")));
		tapItem(subjects, 0);
		assertTrue(screen() instanceof SubjectFragment);
		await(() -> texts().contains("午夜悬疑档"));
		assertTrue(texts().containsAll(List.of("周末听小说", "编辑挑选的两部好小说。", "有声小说精选")));
		// The server stores each subject click with the parameters the app sent, so subject_id is
		// the id the app reported.
		Map<String, String> click = ContentServer.received("subject/click").get(0);
		assertEquals("1", click.get("subject_id"));
		ListView items = (ListView) screen().getView().findViewById(R.id.list);
		// One past the header count is the second item of the first subject's list.
		tapItem(items, items.getHeaderViewsCount() + 1);
		assertTrue(screen() instanceof AlbumNewFragment);
		await(() -> texts().contains("午夜悬疑档"));
		back();
		// Two backs leave the album and then the subject, returning to the 专题 tab.
		back();
		tapItem(subjects, 1);
		// The second subject lists sounds instead of albums.
		await(() -> texts().contains("小兔子找月亮"));
		assertTrue(texts().containsAll(List.of("睡前十分钟", "会唱歌的树", "小星星")));
	}

	@Test
	public void eachRecommendationOpensItsTarget() throws Exception {
		start();
		tapItem((AdapterView<?>) host.top().findViewById(R.id.albums_gridview), 3);
		assertTrue(screen() instanceof AlbumNewFragment);
		// 下载全集(3) appears only once the album's three sounds have loaded, so waiting on it means
		// the page is filled.
		await(() -> texts().contains("下载全集(3)"));
		assertTrue(texts().contains("午夜悬疑档"));
		back();
		tapFocus(0); // the server's first focus image, not the bundled one shown before it came
		assertTrue(screen() instanceof AlbumNewFragment);
		await(() -> texts().contains("下载全集(3)"));
		assertTrue(texts().contains("中国通史讲座"));
		back();
		tapFocus(2);
		assertTrue(host.top() instanceof WebActivityNew);
		assertEquals("http://m.app.example/page/activity/1", host.top().getIntent().getStringExtra("ExtraUrl"));
		// Finishing the web activity returns to the tabs, ready for the next focus image.
		host.top().finish();
		host.runUntilQuiet(500, 5000);
		tapFocus(3);
		assertTrue(screen() instanceof FocusAlbumListFragmentNew);
		await(() -> texts().contains("儿歌精选"));
		assertTrue(texts().containsAll(List.of("完本好书", "经典评书", "午夜悬疑档")));
		ListView focusAlbums = (ListView) screen().getView().findViewById(R.id.hot_album_list);
		tapItem(focusAlbums, focusAlbums.getHeaderViewsCount() + 2);
		await(() -> texts().contains("下载全集(2)"));
		assertTrue(texts().contains("儿歌精选"));
		back();
		back();
		tapFocus(4);
		assertTrue(screen() instanceof FocusSoundListFragment);
		await(() -> texts().contains("第一集 雨夜归人"));
		assertTrue(texts().containsAll(List.of("热门单曲", "报菜名", "第一回 英雄出世", "两只老虎")));
		List<String> clicked = new ArrayList<String>();
		for (Map<String, String> click : ContentServer.received("focus/clicked")) {
			clicked.add(click.get("focusId"));
		}
		// Each focus tap is reported to the server. The recorded ids follow the order of the taps
		// at indexes 0, 2, 3 and 4.
		assertEquals(List.of("6", "3", "4", "5"), clicked);
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowserAndOneOnTheSameSiteInThePage() throws Exception {
		start();
		tapFocus(2);
		WebView page = (WebView) host.top().findViewById(R.id.web_view);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://m.app.example/page/activity/1"));
		// A link to another site must leave the page's URL unchanged and start a browser intent
		// instead.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/offer");
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://m.app.example/page/activity/1"));
		Intent browser = shadowOf(host.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/offer", browser.getDataString());
		// A link on the same site is loaded in the web view itself.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://m.app.example/page/activity/2");
		assertEquals("http://m.app.example/page/activity/2", shadowOf(page).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------------------------------ the user's hand

	private void tapTab(String title) {
		// The tabs view's first child is the strip that holds one TextView per tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.tabs)).getChildAt(0);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (((TextView) strip.getChildAt(i)).getText().toString().equals(title)) {
				strip.getChildAt(i).performClick();
				// the display draws frames while the pager scrolls to the page
				View decor = host.top().getWindow().getDecorView();
				Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				// The supplier never returns true, so this keeps drawing for the full 1000 ms, and
				// the result is ignored.
				host.runUntil(() -> {
					decor.draw(new Canvas(frame));
					return false;
				}, 1000);
				host.runUntilQuiet(800, 15000);
				return;
			}
		}
		// A title that matches no tab fails the test here instead of leaving it on the wrong page.
		throw new AssertionError("no tab " + title);
	}

	private void tapFocus(int index) {
		ViewPager focus = (ViewPager) host.top().findViewById(R.id.scroll_view).findViewById(R.id.pager);
		// Jumping without smooth scrolling sets the pager's scroll offset to the chosen page at
		// once.
		focus.setCurrentItem(index, false);
		host.runUntilQuiet(300, 5000);
		for (int i = 0; i < focus.getChildCount(); i++) {
			// Pager children are not kept in item order, so the child on screen is found as the
			// one whose left edge equals the pager's scroll offset.
			if (focus.getChildAt(i).getLeft() == focus.getScrollX()) {
				tap(focus.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no focus image " + index);
	}

	/** The titles the album list holds, in order. */
	private List<String> albums() {
		List<String> titles = new ArrayList<String>();
		for (Object row : rows()) {
			// Rows between the list's headers and footers are expected to be AlbumModelNew items;
			// any other row type fails this cast.
			titles.add(((AlbumModelNew) row).title);
		}
		return titles;
	}

}
