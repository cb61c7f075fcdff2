package com.ximalaya.subting.android.pm;

import static com.ximalaya.subting.android.AppUser.current;
import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** The score gate of 下载全集 (sub-app type 7): with too few points nothing is downloaded; with enough, the album
 * costs 100 points once, and downloading it again is free. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadScoreTest {

	@Before
	public void setUp() {
		// each test has a new app: forget the points manager and the download handler an earlier one kept
		AppHost.newProcess();
		ContentServer.start();
	}

	@After
	public void tearDown() {
		// Stops the download handler, so its work does not carry over into the next test's app.
		DownloadHandler.releaseOnExit();
		// Each test's downloads start from an empty folder.
		FileUtils.deleteQuietly(new File(AppConstants.DOWNLOAD_DIR)); // the folder outlives the test's app
		ContentServer.stop();
	}

	private static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one, so only a showing dialog is returned.
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void theAlbumCostsAHundredPointsOnce() throws Exception {
		AppHost host = new AppHost();
		Activity main = start(host);
		openRecommended(host, main, 0);
		View downloadAll = current(main).getView().findViewById(R.id.album_download_text);
		ScoreManage score = ScoreManage.getInstance(main);
		final DownloadHandler dh = DownloadHandler.getCurrentInstance();

		downloadAll.performClick();
		host.runUntilQuiet(500, 5000);
		Dialog lack = shownDialog();
		// With 0 points the offer is to earn points; nothing is charged or queued.
		assertNotNull(lack.findViewById(R.id.dialog_mianfei_earn_btn));
		lack.dismiss();
		host.run(500);
		assertTrue(dh.downloadList.isEmpty());
		assertEquals(0, score.getScore());

		score.addScore(150); // points earned meanwhile, e.g. by sharing
		downloadAll.performClick();
		host.runUntilQuiet(500, 5000);
		shownDialog().findViewById(R.id.dialog_yuanjia_download).performClick();
		// All four sounds are queued, and the album costs 100: 150 - 100 = 50.
		assertTrue(host.runUntil(() -> dh.downloadList.size() == 4, 10000));
		assertEquals(50, score.getScore());
		assertTrue(host.runUntil(() -> ContentServer.received("download/record/start").size() == 1, 5000));
		// The server hears of the download start for the first track, id 1.
		assertEquals("1", ContentServer.received("download/record/start").get(0).get("track_id"));
		shownDialog().dismiss(); // the offer to share for points back

		downloadAll.performClick();
		host.runUntilQuiet(500, 5000);
		Dialog last = ShadowDialog.getLatestDialog();
		// A third tap shows neither the buy nor the earn option, only the toast, and the score
		// stays at 50.
		assertNull(last.findViewById(R.id.dialog_yuanjia_download));
		assertNull(last.findViewById(R.id.dialog_mianfei_earn_btn));
		assertTrue(ShadowToast.showedToast("亲，您已购买该专辑，可免费下载~"));
		assertEquals(50, score.getScore());
	}
}
