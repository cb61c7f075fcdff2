package com.ximalaya.subting.android;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The user's hand for the job tests: start the app from the launcher, read the screen on top, tap, wait. */
public abstract class AppUser {

	protected AppHost host;

	protected void start() throws Exception {
		ContentServer.start();
		host = new AppHost();
		host.launch(WelcomeActivity.class);
		assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
		host.runUntilQuiet(1500, 20000);
	}

	/** The screen pushed over the tabs last (null on the tabs themselves). */
	protected Fragment screen() {
		for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
			if (f instanceof ManageFragment) {
				return ((ManageFragment) f).getCurrentFragment();
			}
		}
		return null;
	}

	protected List<String> texts() {
		Fragment screen = screen();
		return AppHost.visibleTexts(screen == null ? host.top().getWindow().getDecorView() : screen.getView());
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
}
