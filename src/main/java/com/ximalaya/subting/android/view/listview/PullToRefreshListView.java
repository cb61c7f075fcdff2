package com.ximalaya.subting.android.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新列表：顶部带一个刷新头（算作列表的头部），下拉松开或调用toRefreshing()后进入刷新状态，
 * 数据加载完后由调用方调用onRefreshComplete()收起。
 * 列表自身是默认的滚动监听；调用方设置自己的监听时需把onScroll转回给本列表。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The four refresh states. changeTips is the only place that sets mState, so every state
	 * change goes through it.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与刷新头露出距离之比 */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	/**
	 * Measured once in init. The head hides behind a top padding of bottom padding minus this
	 * height, which draws it above the list's top edge.
	 */
	private int mHeadHeight;
	private int mState = DONE;
	private boolean mIsRecording;
	private int mStartY;
	private OnRefreshListener mRefreshListener;
	private View mFloatHeadView;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 10 dp in pixels; at density 2 this is 20 px.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		mHeadView = new LinearLayout(context);
		mHeadView.setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mTipsTextView = new TextView(context);
		mTipsTextView.setPadding(padding, 0, 0, 0);
		mHeadView.addView(mProgressBar);
		mHeadView.addView(mTipsTextView);
		mHeadView.setPadding(0, padding, 0, padding);
		// The tip text must be set before measuring so that the measured height includes it.
		changeTips(DONE);
		mHeadView.measure(0, 0);
		mHeadHeight = mHeadView.getMeasuredHeight();
		// This needs mHeadHeight, so it must come after the measure. It starts the head hidden.
		changeState(DONE);
		// A non-selectable header, so getHeaderViewsCount counts it and the floating head and
		// rows() skip it.
		addHeaderView(mHeadView, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * 进入刷新状态并通知监听者；已在刷新中时不重复通知
	 */
	public void toRefreshing() {
		if (mState == REFRESHING) {
			return;
		}
		changeState(REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		changeState(DONE);
	}

	/**
	 * 浮层：列表中最后一个头部滚出顶部时显示，回到顶部时隐藏
	 */
	public void setFloatHeadView(View floatHeadView) {
		mFloatHeadView = floatHeadView;
		mFloatHeadView.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mFloatHeadView == null) {
			return;
		}
		// The last header. With the refresh head plus one caller header the count is 2, so the
		// position is 1.
		int floatPosition = getHeaderViewsCount() - 1;
		// Shows the floating head once the last header has scrolled fully past, or is partly above
		// the top edge.
		boolean show = firstVisibleItem > floatPosition
				|| (firstVisibleItem == floatPosition && getChildCount() > 0 && getChildAt(0).getTop() < 0);
		mFloatHeadView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is recorded only if the gesture starts at the top. Otherwise recording starts
			// on the first MOVE that finds the list at the top, and the distance is measured from
			// there.
			mIsRecording = isAtTop();
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsRecording && isAtTop()) {
				mIsRecording = true;
				mStartY = y;
			}
			if (mIsRecording && mState != REFRESHING) {
				// The head moves half the finger distance. With a 60 px head and 20 px padding, a
				// 120 px drag gives offset 60 and top padding 20: the head is fully shown, so
				// release refreshes.
				int offset = (y - mStartY) / RATIO;
				if (offset > 0) {
					int bottom = mHeadView.getPaddingBottom();
					mHeadView.setPadding(0, bottom - mHeadHeight + offset, 0, bottom);
					changeTips(offset >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (mState != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a full pull starts a refresh on release. A partial pull just hides the head.
			if (mState == RELEASE_TO_REFRESH) {
				toRefreshing();
			} else if (mState == PULL_TO_REFRESH) {
				changeState(DONE);
			}
			mIsRecording = false;
			break;
		}
		// The event always reaches ListView, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// Position 0 is the refresh head itself. An empty list counts as being at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void changeState(int state) {
		changeTips(state);
		int bottom = mHeadView.getPaddingBottom();
		// The bottom padding never changes and serves as the base. REFRESHING shows the head;
		// every other state hides it.
		mHeadView.setPadding(0, state == REFRESHING ? bottom : bottom - mHeadHeight, 0, bottom);
	}

	private void changeTips(int state) {
		mState = state;
		mProgressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.INVISIBLE);
		if (state == REFRESHING) {
			mTipsTextView.setText("正在刷新...");
		} else if (state == RELEASE_TO_REFRESH) {
			mTipsTextView.setText("松开刷新");
		} else {
			mTipsTextView.setText("下拉刷新");
		}
	}
}
