/*
 * Tests subscribing to albums. Each test gets a new process, a started content server and a new
 * host from the constructor, because JUnit makes a new instance for each test, and stopServer
 * resets the process again afterwards. subscriptions() switches to the 订阅 tab and finds its list
 * by searching the window for the shown PullToRefreshListView. row() picks a laid-out row by its
 * text. The tests cover the toggle on an album page and in a list of albums, the confirmation
 * before removing one, subscriptions that outlast a restart, and the "new" mark that compares a
 * stored updatedAt with the album's sounds.
 */
package com.ximalaya.subting.android.fragment.sound;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.start;
import static com.ximalaya.subting.android.AppUser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** Subscribing albums: the album page's toggle, the list under the "订阅" tab, its "new" marks and removal. */
@RunWith(RobolectricTestRunner.class)
public class CollectFragmentTest {

	private final AppHost host;

	/**
	 * The order matters: the process state is reset before the server starts and before the host
	 * is made for this instance's test.
	 */
	public CollectFragmentTest() throws Exception {
		AppHost.newProcess();
		ContentServer.start();
		host = new AppHost();
	}

	@After
	public void stopServer() throws Exception {
		ContentServer.stop();
		// Resetting after the test as well keeps stored subscriptions from leaking into whichever
		// test class runs next.
		AppHost.newProcess(); // the next test's app starts without this one's subscriptions
	}

	/** Taps the "订阅" tab; returns its list of subscribed albums. */
	private ListView subscriptions(MainTabActivity main) {
		// Index 3 is taken to be the 订阅 tab; the quiet wait lets its list load before it is
		// searched.
		main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		host.runUntilQuiet(1000, 20000);
		return shownList(main.getWindow().getDecorView());
	}

	private static PullToRefreshListView shownList(View view) {
		// isShown() is true only when the view and all its ancestors are visible, so lists on
		// hidden tabs or pages are skipped.
		if (view instanceof PullToRefreshListView && view.isShown()) {
			return (PullToRefreshListView) view;
		}
		// Depth-first search in child order that returns the first shown match, or null when the
		// tree has none. A view that is not a ViewGroup ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			PullToRefreshListView list = shownList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The list row showing {@code title}. */
	private static View row(ListView list, String title) {
		// Only laid-out children are searched, so a row scrolled out of view gives null and the
		// caller's findViewById throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void aSubscribedAlbumIsListedOpensFromTheListAndIsRemovedAfterConfirming() {
		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 1);
		page.findViewById(R.id.album_subscribe).performClick();
		// The toggle's label is checked straight after the click, with no host run in between.
		assertTrue(texts(page).contains("已订阅"));
		main.onBackPressed();
		host.runUntilQuiet(1000, 20000);

		ListView list = subscriptions(main);
		assertTrue(texts(list).contains("经典评书"));
		// The row view is passed as the clicked view and getHeaderViewsCount() as its position.
		// This assumes the album is the first data row, as it is with only one subscription.
		list.performItemClick(row(list, "经典评书"), list.getHeaderViewsCount(), 0);
		host.runUntilQuiet(1000, 20000);
		assertTrue(current(main) instanceof AlbumNewFragment);
		assertTrue(texts(current(main).getView()).containsAll(List.of("经典评书", "已订阅", "第一回 英雄出世")));
		main.onBackPressed();
		host.runUntilQuiet(1000, 20000);

		row(list, "经典评书").findViewById(R.id.download_del_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("是否取消收藏？"));
		// In this dialog the positive button is the "不取消" choice, so the album stays listed; the
		// negative button pressed below removes it.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 不取消
		host.runUntilQuiet(500, 5000);
		assertTrue(texts(list).contains("经典评书"));
		row(list, "经典评书").findViewById(R.id.download_del_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 是的
		host.runUntilQuiet(500, 5000);
		assertFalse(texts(list).contains("经典评书"));
	}

	@Test
	public void subscriptionsFromTheAlbumPageAndARelatedListSurviveARestart() throws Exception {
		MainTabActivity main = start(host);
		View page = openRecommended(host, main, 2);
		page.findViewById(R.id.album_subscribe).performClick();
		// Switches the album page to its radio_03 page, whose listview holds the album rows with
		// their own collect buttons.
		page.findViewById(R.id.radio_03).performClick();
		host.runUntilQuiet(1000, 20000);
		ListView related = (ListView) page.findViewById(R.id.listview);
		row(related, "儿歌精选").findViewById(R.id.collect).performClick();
		assertTrue(texts(row(related, "儿歌精选")).contains("已订阅"));
		host.runUntilQuiet(1000, 20000);
		// Finishing the activity and running 500 ms lets it close before newProcess drops static
		// state, so what survives the restart must have been stored.
		main.finish();
		host.run(500);

		AppHost.newProcess();
		main = start(host);
		// Both the album subscribed on its page and the one subscribed from the list appear after
		// the restart.
		assertTrue(texts(subscriptions(main)).containsAll(List.of("儿童故事", "儿歌精选")));
		page = openRecommended(host, main, 2);
		assertTrue(texts(page).contains("已订阅"));
	}

	@Test
	public void anAlbumUpdatedSinceItWasSubscribedIsMarkedNewUntilOpened() {
		AlbumModel old = new AlbumModel(), current = new AlbumModel();
		old.albumId = 1;
		old.title = "有声小说精选";
		old.updatedAt = 1389830400000L; // before its fourth sound came out
		current.albumId = 2;
		current.title = "经典评书";
		current.updatedAt = 1358380800000L; // its last sound
		// Seeds the stored subscription list under "COLLECT_ALLBUM" as JSON before the app starts,
		// so the tab reads it at launch. Album 1's updatedAt is older than its newest sound and
		// album 2's matches its last one.
		SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).saveString("COLLECT_ALLBUM",
				com.alibaba.fastjson.JSON.toJSONString(List.of(old, current)));
		MainTabActivity main = start(host);
		ListView list = subscriptions(main);
		// The mark is VISIBLE for the album updated since it was stored and INVISIBLE, not GONE,
		// for the other one.
		assertEquals(View.VISIBLE, row(list, "有声小说精选").findViewById(R.id.album_updata).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "经典评书").findViewById(R.id.album_updata).getVisibility());

		list.performItemClick(row(list, "有声小说精选"), list.getHeaderViewsCount(), 0);
		host.runUntilQuiet(1000, 20000);
		assertTrue(texts(current(main).getView()).contains("第四集 天亮以后"));
		main.onBackPressed();
		host.runUntilQuiet(1000, 20000);
		// The row is looked up again after going back because the list may have rebound its views;
		// once the album is opened, its mark is cleared.
		assertEquals(View.INVISIBLE, row(list, "有声小说精选").findViewById(R.id.album_updata).getVisibility());
	}
}
