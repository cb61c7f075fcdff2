/*
 * Shows a paged list of subjects from the server, grouped under sticky date headers, with a footer
 * row that shows the loading state. onActivityCreated builds the views and then requests page 1.
 * Scrolling near the end or tapping the footer asks loadData for the next page. Each page is
 * merged into mSubjects and sorted, then the adapter recomputes its date sections. mIsLoading and
 * mWaiting stop a new request from starting. Tapping a row posts a click log and opens
 * SubjectFragment.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.subject.SubjectModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SubjectListFragment extends BaseFragment {
	private Activity mActivity;
	private SubjectAdapter mAdapter;

	private RelativeLayout mFooterViewLoading;//底部加载视图

	private StickyListHeadersListView mListView;
	private ImageView mEmptyView;

	/**
	 * Page 1 replaces the list and later pages append to it; the number only advances after a page
	 * has been merged.
	 */
	private int mPageId = 1;//当前数据分页号
	private int mPageSize = 10;// 每页的数目
	/**
	 * Filled from the response's "count". moreDataAvailable compares it with the loaded size, so
	 * it stays 0 until the first page arrives.
	 */
	private int mTotal = 0;//数据总量
	private int mMaxPage = 0;//最大分页数
	private String mTitle;
	private boolean mIsLoading = false;//数据是否在加载中
	private boolean mWaiting = false;

	/**
	 * Used both for the header text and for grouping: two subjects share a section only when their
	 * formatted dates are equal, so each section is one day.
	 */
	private String mDateRegx = "MM/dd/yyyy";
	/**
	 * Backing list shared with the adapter and re-sorted by SubjectModel's natural order after
	 * every page.
	 */
	private ArrayList<SubjectModel> mSubjects = new ArrayList<SubjectModel>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		// initView must run first, because the request callbacks use mListView, the footer and
		// mAdapter.
		initView();
		loadData();
	} 
	
	private void initFootView() {
		// Inflated with no parent and attached as a footer before initView calls setAdapter.
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		showFooterView(FooterView.HIDE_ALL);
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the footer in the error, no-data or "more" states retries the same page,
				// since mPageId was not advanced.
				loadData();
			}
		});
	}

	private void loadData() {
		// Any request still in flight makes this a no-op, so repeated scroll or footer events
		// cannot fetch the same page twice.
		if (mIsLoading || mWaiting)
			return;
		mIsLoading = true;
		String url = ApiUtil.getSubAppHost() + "explore/" + AppDataModelManage.getInstance().getId() + "/subjects/";
		RequestParams param = new RequestParams();
		param.add("page_id", "" + mPageId);
		param.add("per_page", "" + mPageSize);
		HttpUtilNew.getInstance().get(url, param, new HttpCallback() {
			@Override
			public void onStart() {
				mIsLoading = true;
				if (mPageId == 1) {
				}
				//获取数据时显示加载进度
				showFooterView(FooterView.LOADING);
			}

			@Override
			public void onSuccess(String responseContent) {
				// The response can arrive after the fragment is detached, when touching views or
				// showing toasts is pointless.
				if (!isAdded())
					return;
				if (TextUtils.isEmpty(responseContent)) {
					String msg = "无网络数据！";
					showToast(msg);
					showFooterView(FooterView.NO_DATA);
					return;
				}
				JSONObject json = null;
				try {
					json = JSON.parseObject(responseContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A parse exception leaves json null, so malformed content is handled the same way
				// as a non-zero "ret".
				if (json == null || json.getIntValue("ret") != 0) {
					String msg = "无网络数据！";
					showToast(msg);
					showFooterView(FooterView.NO_DATA);
					return;
				}

				//为分页变量赋值
				mTotal = json.getIntValue("count");
				// mMaxPage and mTitle are stored, but paging in the shown code stops on mTotal
				// rather than on maxPageId.
				mMaxPage = json.getIntValue("maxPageId");
				mTitle = json.getString("moduleTitle");
				if (json.getString("list") == null) {
					String msg = "无网络数据！";
					showToast(msg);
					showFooterView(FooterView.NO_DATA);
					return;
				} else {
					List<SubjectModel> list = JSON.parseArray(json.getString("list"), SubjectModel.class);
					// Any non-null list, even an empty one, is merged, and it still advances
					// mPageId.
					if (list != null && list.size() >= 0) {
						final List<SubjectModel> pageSubjects = list;

						Runnable r = new Runnable() {
							public void run() {
								if (mPageId == 1)
									mSubjects.clear();
								mSubjects.addAll(pageSubjects);
								// Sorting the whole list, not only the new page, keeps equal dates
								// next to each other, so each date forms one contiguous section.
								Collections.sort(mSubjects);
								// The adapter's override rebuilds the section arrays before the
								// list redraws.
								mAdapter.notifyDataSetChanged();
								mPageId++;
								mWaiting = false;
							}
						};
						// Runs right away on the callback's thread; nothing is posted or deferred.
						r.run();
						showFooterView(FooterView.HIDE_ALL);
					} else {
						String msg = "无网络数据！";
						showToast(msg);
						showFooterView(FooterView.NO_DATA);
						return;
					}
				}
			}

			@Override
			public void onNetError(int statusCode, String errorMessage) {
				String msg = "亲，网络错误，请稍候再试试！";
				showToast(msg);
				showFooterView(FooterView.NO_CONNECTION);
			}

			@Override
			public void onFinish() {
				mIsLoading = false;
			}
		});
	}

	private void initView() {
		mListView = (StickyListHeadersListView) findViewById(R.id.sticky_list);
		mListView.setDrawingListUnderStickyHeader(true);
		mListView.setAreHeadersSticky(true);
		mEmptyView = (ImageView) findViewById(R.id.empty_view);
		initFootView();
		mAdapter = new SubjectAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSubjects.size() == 0)
					return;
				// List positions include header views, so they are shifted to index mSubjects
				// directly.
				position = position - mListView.getHeaderViewsCount();
				if (position < 0 || position >= mSubjects.size())
					return;
				SubjectModel subject = mSubjects.get(position);
				if (subject == null)
					return;

				//记录点击日志
				String url = "explore/" + AppDataModelManage.getInstance().getId() + "/subject/" + subject.subjectId + "/click/0";
				Log.e("", "Xm url " + url);
				RequestParams params = new RequestParams();
				params.put("appid", (AppDataModelManage.getInstance().getId()) + "");
				params.put("subject_id", subject.subjectId + "");
				params.put("content_id", 0 + "");
				// The click log is fire-and-forget with a null callback; navigation does not wait
				// for it or depend on its result.
				HttpUtilNew.getInstance().post(url, params, null);
				//进入专题页
				Bundle args = new Bundle();
				args.putLong("subjectId", subject.subjectId);
				args.putInt("contentType", subject.contentType);
				startFragment(SubjectFragment.class, args);
			}
		});

		//滚动到底部时加载更多
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads when the last visible row is past a threshold. For 20 rows the
					// threshold is 15, so row 16 or later triggers a load; with five or fewer rows
					// the last row must be past count - 1.
					int count = view.getCount();
					if (count > 5)
						count = count - 5;
					else
						count = count - 1;
					if (view.getLastVisiblePosition() > count) {
						if (moreDataAvailable()) {
							if (mIsLoading || mWaiting)
								return;
							// The footer switches to loading here as well as in onStart, so the
							// spinner shows before the request starts.
							showFooterView(FooterView.LOADING);
							loadData();
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
					} else {
						showFooterView(FooterView.HIDE_ALL);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	//判断是否还有更多数据
	private boolean moreDataAvailable() {
		// Compares against the server total, so when mTotal is 0 no further page is requested from
		// scrolling.
		return mSubjects.size() < mTotal;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.subjects_list, null);
		return fragmentBaseContainerView;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * 加载界面更多显示状态辅助函数
	 *
	 * @param current 需要切换的显示状态
	 */
	public void showFooterView(FooterView current) {
		//显示底部视图
		mListView.getWrappedList().setFooterDividersEnabled(false);
		// Every state starts from a visible footer; HIDE_ALL then hides it again along with both
		// children.
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (current == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (current == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (current == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (current == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (current == FooterView.HIDE_ALL) {
			// Still clickable while hidden, but a GONE view gets no taps.
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Supplies both rows and sticky date headers; the section arrays are rebuilt only in
	 * notifyDataSetChanged, so they match mSubjects only after that call.
	 */
	class SubjectAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
		/**
		 * Start position of each date section in ascending order, so the first entry is 0 whenever
		 * the list is non-empty.
		 */
		private int[] mSectionIndices;
		private String[] mSectionLabels;

		public SubjectAdapter() {
		}

		@Override
		public int getCount() {
			return mSubjects.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is the id; ids are not stable across sorts.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectModel subject = mSubjects.get(position);
			// The cover is sized only when a row is first inflated, to screen width by half that
			// width (2:1). Recycled rows keep those layout params.
			if (convertView == null) {
				convertView = View.inflate(mCon, R.layout.subject_list_item, null);
				ImageView iv = (ImageView) convertView.findViewById(R.id.subject_cover_large);
				ViewGroup.LayoutParams lp = iv.getLayoutParams();
				lp.width = ToolUtil.getScreenWidth(mActivity);
				lp.height = lp.width / 2;
				iv.setLayoutParams(lp);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.subject_cover_large);
			TextView tv = (TextView) convertView.findViewById(R.id.subject_title);
			ImageManager2.from(mActivity).displayImage(iv, subject.coverPathBig, R.drawable.subject_default);
			tv.setText(subject.title);
			return convertView;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Finds the first start greater than the position and returns the section before it.
			// With starts [0,3,7], position 5 stops at index 2 and returns 1; position 9 passes
			// every start and returns 2.
			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position < mSectionIndices[i]) {
					return i - 1;
				}
			}
			return mSectionIndices.length - 1;
		}

		@Override
		public Object[] getSections() {
			return mSectionLabels;
		}

		@Override
		public long getHeaderId(int position) {
			// The header id is the section index, so all rows from one day share a single sticky
			// header.
			return getSectionForPosition(position);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			SubjectModel subject = mSubjects.get(position);
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.subject_list_item_header, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.subject_header);
			tv.setText(ToolUtil.formatTime(subject.releasedAt, mDateRegx));
			return convertView;
		}

		@Override
		public int getPositionForSection(int section) {
			// Out-of-range section numbers are clamped to the first or last section before the
			// lookup.
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return mSectionIndices[section];
		}

		@Override
		public void notifyDataSetChanged() {
			// The sections are recomputed before super, so views redrawn by the notification see
			// indices that match the current list.
			updateSectionIndices();
			super.notifyDataSetChanged();
		}

		private void updateSectionIndices() {
			mSectionIndices = getSectionIndices();
			mSectionLabels = getSectionLabels();
		}

		private int[] getSectionIndices() {
			int[] sections;
			if (mSubjects.size() <= 0) {
				sections = new int[0];
			} else {
				ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
				// Starts a new section at each index whose formatted date differs from the
				// previous row. For dates A,A,B,B,C it yields [0,2,4].
				String lastLabel = ToolUtil.formatTime(mSubjects.get(0).releasedAt, mDateRegx);
				sectionIndices.add(0);
				String temp;
				for (int i = 1; i < mSubjects.size(); i++) {
					temp = ToolUtil.formatTime(mSubjects.get(i).releasedAt, mDateRegx);
					if (!lastLabel.equals(temp)) {
						lastLabel = temp;
						sectionIndices.add(i);
					}
				}
				sections = new int[sectionIndices.size()];
				for (int i = 0; i < sectionIndices.size(); i++) {
					sections[i] = sectionIndices.get(i);
				}
			}

			return sections;
		}

		private String[] getSectionLabels() {
			String[] labels = new String[mSectionIndices.length];
			for (int i = 0; i < mSectionIndices.length; i++) {
				// Each label is the formatted date of the first row in its section, the same text
				// the header view shows.
				labels[i] = ToolUtil.formatTime(mSubjects.get(mSectionIndices[i]).releasedAt, mDateRegx);
			}
			return labels;
		}
	}
}
