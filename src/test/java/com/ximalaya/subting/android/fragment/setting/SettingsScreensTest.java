/*
 * Walks the 更多 tab and the 设置 pages in one test, launched from the welcome screen against the
 * local content server. The helpers wrap a tap or a back press with host.runUntilQuiet, so each
 * assertion reads the screen only after the main thread has settled. texts() reads the visible
 * strings of the top activity's whole window. The host field is assigned inside the test, so the
 * helpers work only after that assignment.
 */
package com.ximalaya.subting.android.fragment.setting;

import static com.ximalaya.subting.android.AppUser.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabWidget;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.activity.setting.AboutActivity;
import com.ximalaya.subting.android.activity.setting.HelpActivity;
import com.ximalaya.subting.android.activity.setting.MyScoreActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivityNew;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.fragment.sound.HistoryFragment;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The settings screens (type 7): the 更多 tab opens each of its screens, and 设置 its switch, storage, version check
 * (none newer than the running release) and about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Stays null until the test assigns it, and every helper dereferences it.
	 */
	private AppHost host;

	/** A new process: the score keeper is made again for this application (an earlier test's is kept in a static). */
	@Before
	public void newProcess() {
		// Runs before the app is launched, so no static state left by an earlier test reaches this
		// test's application.
		AppHost.newProcess();
	}

	private List<String> texts() {
		// Settling first means that rows filled in after a tap are counted among the texts.
		host.runUntilQuiet(800, 10000);
		return AppHost.visibleTexts(host.top().getWindow().getDecorView());
	}

	/** Taps the row {@code id} of the top screen and tells which screen it opened, then goes back. */
	private Activity open(int id) {
		// Returns whatever activity is on top after the tap. A row that swaps a fragment inside
		// the same activity returns that same activity, which is why 播放历史 is checked with
		// current(main). The caller goes back with back().
		host.top().findViewById(id).performClick();
		host.runUntilQuiet(800, 10000);
		return host.top();
	}

	private void back() {
		// The back press goes to the top activity, so it closes an opened activity or, within
		// MainTabActivity, pops the shown fragment.
		host.top().onBackPressed();
		host.runUntilQuiet(500, 10000);
	}

	@Test
	public void moreTabAndSettingsOpenTheirScreens() throws Exception {
		ContentServer.start();
		try {
			host = new AppHost();
			host.launch(WelcomeActivity.class);
			assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
			MainTabActivity main = (MainTabActivity) host.top();
			TabWidget tabs = main.mTabHost.getTabWidget();
			// The 更多 tab is taken as the last tab, at index getTabCount() - 1.
			tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
			assertTrue(texts().containsAll(List.of("播放历史", "我的积分", "叫我起床", "定时关闭", "设置")));

			open(R.id.play_history);
			assertTrue(current(main) instanceof HistoryFragment);
			back();
			assertTrue(open(R.id.my_score) instanceof MyScoreActivity);
			assertTrue(texts().containsAll(List.of("我的分数:0", "+100分")));
			back();
			assertTrue(open(R.id.wake_up) instanceof WakeUpSettingActivity);
			back();
			assertTrue(open(R.id.time_to_close) instanceof PlanTerminateActivity);
			assertTrue(texts().containsAll(List.of("10分钟", "20分钟", "30分钟", "60分钟", "90分钟")));
			back();

			assertTrue(open(R.id.setting) instanceof SettingActivityNew);
			List<String> rows = texts();
			// Row 3 holds the storage size, which varies, so it is left out here and matched on
			// the next line by pattern, for example "12M".
			assertEquals(List.of("设置", "断点续听", "下载和缓存设置", "检查更新", "关于"), List.of(rows.get(0), rows.get(1), rows.get(2), rows.get(4), rows.get(5)));
			assertTrue(rows.get(3).matches("\\d+M"));
			// The switch sits inside the 断点续听 row. The 500 ms run lets the click's write land
			// before the preference is read, and the default of true means a key that was never
			// written fails the check.
			host.top().findViewById(R.id.setting_continue_ting).findViewById(R.id.switch_btn).performClick();
			host.run(500);
			assertFalse(SharedPreferencesUtil.getInstance(null).getBoolean("historySwitch", true));
			assertTrue(open(R.id.setting_download) instanceof UsedSpaceSizeAct);
			assertTrue(texts().containsAll(List.of("总占用空间", "下载占用", "缓存占用")));
			back();
			host.top().findViewById(R.id.setting_update).performClick();
			// The version check finds no newer release, so it shows a toast and no dialog; a null
			// latest dialog means no dialog was shown.
			assertTrue(host.runUntil(() -> "您当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertEquals(null, ShadowDialog.getLatestDialog());

			assertTrue(open(R.id.setting_about) instanceof AboutActivity);
			assertTrue(texts().containsAll(List.of("关于我们", "1.0.0", "使用帮助", "用户协议")));
			ListView about = (ListView) host.top().findViewById(R.id.about_list);
			// The first two rows of the about list both open HelpActivity, whose first visible
			// text is its title: 使用帮助 for i = 0 and 用户协议 for i = 1.
			for (int i = 0; i < 2; i++) {
				about.performItemClick(about.getChildAt(i), i, i);
				host.runUntilQuiet(500, 10000);
				assertTrue(host.top() instanceof HelpActivity);
				assertEquals(i == 0 ? "使用帮助" : "用户协议", texts().get(0));
				back();
			}
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running into the
			// next test.
			ContentServer.stop();
		}
	}
}
