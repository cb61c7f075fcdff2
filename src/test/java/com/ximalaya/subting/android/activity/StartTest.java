package com.ximalaya.subting.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ximalaya.subting.android.AppUser;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The start job: from the launcher the app reaches the main tabs, whose home tab shows Discover's recommendations. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private List<String> startAndRead(AppHost host) {
		return AppHost.visibleTexts(AppUser.start(host).getWindow().getDecorView());
	}

	private int focusImages(AppHost host) {
		// The focus pager sits inside scroll_view.
		View pager = host.top().findViewById(R.id.scroll_view).findViewById(R.id.pager);
		return ((ViewPager) pager).getAdapter().getCount();
	}

	@Test
	public void homeTabShowsTheServersRecommendations() throws Exception {
		// The server runs only for this test and is stopped in finally.
		ContentServer.start();
		try {
			AppHost host = new AppHost();
			List<String> texts = startAndRead(host);
			assertTrue(texts.toString(), texts.containsAll(List.of("发现", "下载听", "订阅", "更多", "推荐", "分类", "专题")));
			assertTrue(texts.toString(), texts.containsAll(List.of("有声小说精选", "经典评书", "儿童故事", "午夜悬疑档")));
			// The server supplies five focus images. Without it, only one bundled image shows.
			assertEquals(5, focusImages(host));
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	public void withoutTheServerTheBundledContentShows() throws Exception {
		// No server is started, so the app falls back to its bundled content. 午夜悬疑档 only comes
		// from the server.
		AppHost host = new AppHost();
		List<String> texts = startAndRead(host);
		assertTrue(texts.toString(), texts.containsAll(List.of("有声小说精选", "经典评书", "儿童故事", "有声小说", "人文历史")));
		assertFalse(texts.contains("午夜悬疑档"));
		assertEquals(1, focusImages(host));
	}
}
