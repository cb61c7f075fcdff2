package com.ximalaya.subting.android.fragment.album;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.stub.AppHost;

/** How the album, subscription and share tests reach the album page in the shipped app (sub-app type 7): from the
 * launcher to Discover, whose recommended albums open the album page. */
public final class AlbumPages {

	private AlbumPages() {
	}

	/** Launches the app and waits for its home tab. */
	public static MainTabActivity start(AppHost host) {
		host.launch(WelcomeActivity.class);
		assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
		host.runUntilQuiet(1500, 20000);
		return (MainTabActivity) host.top();
	}

	/** Taps the recommended album at {@code index} on Discover and waits for its page to load; returns the page. */
	public static View openRecommended(AppHost host, MainTabActivity main, int index) {
		GridView grid = (GridView) main.findViewById(R.id.albums_gridview);
		grid.performItemClick(grid.getChildAt(index), index, index);
		assertTrue(host.runUntil(() -> current(main) instanceof AlbumNewFragment && current(main).getView() != null
				&& !texts(current(main).getView()).contains("下载全集(0)"), 20000));
		host.runUntilQuiet(1000, 20000);
		return current(main).getView();
	}

	/** The page on top of the main tabs' fragment stack. */
	public static Fragment current(MainTabActivity main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ManageFragment) {
				return ((ManageFragment) fragment).getCurrentFragment();
			}
		}
		return null;
	}

	public static ListView list(View page) {
		return (ListView) page.findViewById(R.id.listview);
	}

	public static List<String> texts(View view) {
		return AppHost.visibleTexts(view);
	}

}
