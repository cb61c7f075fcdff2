/*
 * Builds the download notification's RemoteViews from the library's R ids, sets the title, percent
 * and progress, applies them to real views and reads each value back, then checks the drawable id
 * against a lookup by name.
 */
package com.ximalaya.ting.android.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download notification's layout, reached through the hand-written library R, takes what DownloadService sets. */
@RunWith(RobolectricTestRunner.class)
public class NotificationItemTest {
	@Test
	public void remoteViewsApplyToTheDownloadLayout() {
		Context context = RuntimeEnvironment.getApplication();
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, "正在下载");
		contentView.setTextViewText(R.id.notificationPercent, "42%");
		// Max 100 and progress 42 with indeterminate false, so the bar reads back 42.
		contentView.setProgressBar(R.id.notificationProgress, 100, 42, false);
		// apply inflates the layout and replays each setter on it; the FrameLayout serves only as
		// the parent.
		View view = contentView.apply(context, new FrameLayout(context));
		assertEquals("正在下载", ((TextView) view.findViewById(R.id.notificationTitle)).getText().toString());
		assertEquals("42%", ((TextView) view.findViewById(R.id.notificationPercent)).getText().toString());
		assertEquals(42, ((ProgressBar) view.findViewById(R.id.notificationProgress)).getProgress());
		// Passes only if the id written in R matches the one the resources resolve for the name
		// "ting".
		assertEquals(R.drawable.ting, context.getResources().getIdentifier("ting", "drawable", context.getPackageName()));
	}
}
