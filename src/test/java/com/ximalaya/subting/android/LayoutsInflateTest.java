package com.ximalaya.subting.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An inflate failure stops a screen: every layout of the app inflates. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The app theme lets themed attributes in the layouts resolve.
		activity.setTheme(R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		// Every field of R.layout is a layout id, so a new layout is covered without touching this
		// test.
		Field[] layouts = R.layout.class.getFields();
		for (Field layout : layouts) {
			try {
				// Inflating into an attached parent makes each root's layout params resolve as
				// they would in a screen.
				inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				failed.add(layout.getName() + ": " + e);
			}
		}
		// The length check keeps the test from passing with no failures when R.layout is nearly
		// empty.
		assertTrue(failed.toString(), failed.isEmpty() && layouts.length > 100);
	}
}
