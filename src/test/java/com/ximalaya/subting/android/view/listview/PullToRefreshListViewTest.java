/*
 * Tests the pull-to-refresh list under Robolectric: a listener counts onRefresh calls, touch
 * events stand in for a finger's pull, and explicit measure and layout passes stand in for the
 * frames a device would draw. setUp gives each test a fresh list and a zero count, so no count
 * carries over between tests.
 */
package com.ximalaya.subting.android.view.listview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screens' refresh rules: one load per refresh, only a long pull refreshes,
 * and the onScroll that screens hand back drives the float header without recursing.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private Application app;
	private PullToRefreshListView list;
	private int refreshes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		list = new PullToRefreshListView(app);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
	}

	@Test
	public void toRefreshingLoadsOnceUntilRefreshComplete() {
		list.toRefreshing();
		list.toRefreshing();
		// The second toRefreshing while a refresh is running adds no load, so the count stays at 1
		// until onRefreshComplete ends that refresh.
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		list.toRefreshing();
		assertEquals(2, refreshes);
	}

	@Test
	public void onlyALongPullRefreshes() {
		setItems();
		layout();
		// A 2 px pull moves the finger from y 10 to 11 and 12, too short to refresh; the 600 px
		// pull below goes to 310 and then 610.
		pull(2);
		assertEquals(0, refreshes);
		pull(600);
		assertEquals(1, refreshes);
	}

	@Test
	public void forwardedOnScrollShowsFloatHeadOnlyOnceTheHeaderScrolledAway() {
		TextView header = row("header");
		list.addHeaderView(header);
		View floatHead = new View(app);
		list.setFloatHeadView(floatHead);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// If list.onScroll called this listener back, this forwarding would loop; the test
				// finishing shows that it does not.
				list.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		setItems();
		layout();
		assertEquals(View.GONE, floatHead.getVisibility());
		// getHeaderViewsCount counts every header the list holds, so the first adapter row sits
		// right after them.
		assertEquals("item 0", list.getItemAtPosition(list.getHeaderViewsCount()));

		// Selecting position 10 scrolls the header above it out of the 800 px viewport.
		list.setSelection(10);
		layout();
		assertEquals(View.VISIBLE, floatHead.getVisibility());

		list.setSelection(0);
		layout();
		assertEquals(View.GONE, floatHead.getVisibility());
	}

	private void setItems() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			items.add("item " + i);
		}
		// Resource 0 is never inflated, because getView builds each row itself.
		list.setAdapter(new ArrayAdapter<String>(app, 0, items) {
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				return row(getItem(position));
			}
		});
	}

	private TextView row(String text) {
		TextView tv = new TextView(app);
		tv.setText(text);
		// A fixed 100 px height makes 40 rows 4000 px tall, far more than the 800 px the list is
		// laid out in, so the list can scroll.
		tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
		return tv;
	}

	private void layout() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * The finger goes down, moves halfway and then the full distance, and lifts, and a layout pass
	 * then applies the result.
	 */
	private void pull(int distance) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
		layout();
	}
}
