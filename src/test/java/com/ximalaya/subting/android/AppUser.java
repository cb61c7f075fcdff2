package com.ximalaya.subting.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentData;
import com.ximalaya.subting.stub.ContentServer;

/** The user's hand for the job tests: start the app from the launcher, reach the pages a user reaches, read the
 * screen on top, tap, wait. The static helpers serve tests that make their own host. */
public abstract class AppUser {

	protected AppHost host;

	/** Launches the app and waits for its home tab. */
	public static MainTabActivity start(AppHost host) {
		host.launch(WelcomeActivity.class);
		assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
		host.runUntilQuiet(1500, 20000);
		return (MainTabActivity) host.top();
	}

	/** The page on top of the main tabs' fragment stack (null on the tabs themselves). */
	public static Fragment current(Activity main) {
		for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof ManageFragment) {
				return ((ManageFragment) f).getCurrentFragment();
			}
		}
		return null;
	}

	/** Taps the recommended album at {@code index} on Discover and waits for its page to load; returns the page. */
	public static View openRecommended(AppHost host, Activity main, int index) {
		GridView grid = (GridView) main.findViewById(R.id.albums_gridview);
		grid.performItemClick(grid.getChildAt(index), index, index);
		assertTrue(host.runUntil(() -> current(main) instanceof AlbumNewFragment && current(main).getView() != null
				&& !texts(current(main).getView()).contains("下载全集(0)"), 20000));
		host.runUntilQuiet(1000, 20000);
		return current(main).getView();
	}

	public static ListView list(View page) {
		return (ListView) page.findViewById(R.id.listview);
	}

	public static List<String> texts(View view) {
		return AppHost.visibleTexts(view);
	}

	/** The content server stand-in's shipped data, for a test to change and {@link #serve}. */
	public static JSONObject shippedData() throws IOException {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get(ContentData.DATA_PATH)), StandardCharsets.UTF_8));
	}

	/** The content server, when it next starts, answers from {@code data}. */
	public static void serve(JSONObject data) throws IOException {
		Path file = Files.createTempFile("content", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("content.server.data", file.toString());
	}

	/** The server's data with Discover's first album's first sound lasting {@code seconds}. */
	public static void serveFirstSoundLasting(int seconds) throws IOException {
		JSONObject data = shippedData();
		data.getJSONArray("albums").getJSONObject(0).getJSONArray("tracks").getJSONObject(0).put("duration", seconds);
		serve(data);
	}

	/** The server's data with {@code count} more albums of category 1, titled {@code tag}故事N and tagged {@code tag}. */
	public static void serveMoreAlbumsTagged(String tag, int count) throws Exception {
		JSONObject root = shippedData();
		JSONArray albums = root.getJSONArray("albums");
		for (int i = 1; i <= count; i++) {
			JSONObject track = new JSONObject();
			track.put("id", 900000 + i);
			track.put("title", tag + "故事" + i + " 第一集");
			track.put("duration", 60);
			track.put("createdAt", 1400000000000L + i * 86400000L);
			track.put("plays", i);
			track.put("intro", "");
			JSONObject album = new JSONObject();
			album.put("id", 9000 + i);
			album.put("uid", 101);
			album.put("categoryId", 1);
			album.put("tags", List.of(tag));
			album.put("title", tag + "故事" + i);
			album.put("finished", 1);
			album.put("createdAt", 1400000000000L + i * 86400000L);
			album.put("intro", "");
			album.put("tracks", List.of(track));
			albums.add(album);
		}
		serve(root);
	}

	@After
	public void stopServer() {
		ContentServer.stop();
		System.clearProperty("content.server.data");
	}

	protected void start() throws Exception {
		ContentServer.start();
		host = new AppHost();
		start(host);
	}

	/** The screen pushed over the tabs last (null on the tabs themselves). */
	protected Fragment screen() {
		return current(host.top());
	}

	protected List<String> texts() {
		Fragment screen = screen();
		return texts(screen == null ? host.top().getWindow().getDecorView() : screen.getView());
	}

	protected ListView list() {
		return list(screen().getView());
	}

	protected List<Object> rows() {
		return rows(list());
	}

	/** The list's items between its headers and footers, in order. */
	public static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		return rows;
	}

	/** A fling that stops at the end of the list. */
	protected void scrollToEnd() {
		scrollToEnd(list());
	}

	protected void scrollToEnd(AbsListView list) {
		list.setSelection(list.getCount() - 1);
		host.runUntilQuiet(300, 5000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	protected void await(BooleanSupplier done) {
		assertTrue(texts().toString(), host.runUntil(done, 15000));
		host.runUntilQuiet(300, 5000);
	}

	protected void tap(View view) {
		view.performClick();
		host.runUntilQuiet(800, 15000);
	}

	protected void tapItem(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		host.runUntilQuiet(800, 15000);
	}

	protected void back() {
		host.top().onBackPressed();
		host.runUntilQuiet(800, 10000);
	}
}
