/*
 * The README's start command (`mvn -q test -Dtest=StartApp`): starts the content server stand-in, launches the app's
 * launcher activity under Robolectric as Android would (AppHost does the host's part), waits until the home tab has
 * loaded, prints what the screen shows tab by tab and saves a PNG of the home screen in target/start-screen.png.
 * Not a test: surefire runs it only when asked by name.
 */
package com.ximalaya.subting.stub;

import android.app.Activity;
import android.widget.TabWidget;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		try {
			AppHost host = new AppHost();
			host.launch(WelcomeActivity.class);
			host.runUntil(() -> host.top() instanceof MainTabActivity, 30000);
			host.runUntilQuiet(2000, 30000);
			Activity main = host.top();
			File png = new File("target/start-screen.png");
			host.savePng(main.getWindow().getDecorView(), png);
			TabWidget tabs = ((MainTabActivity) main).mTabHost.getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				tabs.getChildTabViewAt(i).performClick();
				host.runUntilQuiet(1000, 15000);
				System.out.println("== tab " + (i + 1) + " of " + tabs.getTabCount() + " ==");
				for (String text : AppHost.visibleTexts(main.getWindow().getDecorView())) {
					System.out.println("  " + text.replace('\n', ' '));
				}
			}
			System.out.println("home screen saved as " + png.getAbsolutePath());
		} finally {
			ContentServer.stop();
		}
	}
}
