/*
 * Shows a three-column pull-to-refresh grid of category tags and opens an album list for the
 * tapped tag. Tags arrive by one of two loaders: loadFirstPageData fetches an index document
 * holding every tag at once, and loadDataListData pages through one category's tags, putting a
 * synthetic "全部" entry first on page one. The first load is chosen by app type (5 uses the index),
 * while pull-down, pull-up and reload choose by isFirstPage. Both loaders share dataList, which
 * the adapter reads directly, and the loadingNextPage flag that keeps loads from overlapping.
 * onActivityCreated reads the arguments before initUi, initListener and initData, because the
 * listeners use views found in initUi.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabAFragment;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.model.category.CategoryTag;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.SlideRightOutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryTagFragment extends BaseActivityLikeFragment {

	private GridView mGridView;
	private PullToRefreshGridView mPullToRefreshGridView;
	private Context mContext;
	private List<CategoryTag> dataList;
	private CategoryAdapter mSoundsHotAdapter;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private String title;
	/**
	 * Tag total reported by the server. It is assigned only while still 0, so the first response
	 * fixes it, even across later pull-down refreshes.
	 */
	private int totalCount = 0;
	/**
	 * One-based number of the next page to request. It only advances after a non-null result.
	 */
	private int pageId = 1;
	private int pageSize = 40;
	/**
	 * Category id sent in every item click. It starts from the arguments and, for app type 5, is
	 * overwritten by the index response.
	 */
	private long category;
	private boolean isFirstPage;

	/**
	 * Set in each loader's onPreExecute and cleared in onPostExecute. Pull-down, pull-up paging
	 * and scroll paging all skip a new load while it is true.
	 */
	private boolean loadingNextPage = false;
	private ImageView mSearch;
	/**
	 * Last paging task, kept so the scroll listener can skip while it is still RUNNING. Index
	 * loads are not stored here.
	 */
	private MyAsyncTask mDataLoadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.frg_category_tag, null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// Without arguments, category stays 0, title stays null and isFirstPage stays false.
		if (getArguments() != null) {
			this.category = getArguments().getLong("categoryId");
			this.title = getArguments().getString("title");
			this.isFirstPage = getArguments().getBoolean(
					AppTabAFragment.IS_FIRST_PAGE, false);
		}
		initUi();
		initListener();
		initData();
	}

	@Override
	public void onDestroyView() {
		((ViewGroup) fragmentBaseContainerView).removeAllViews();
		super.onDestroyView();
	}

	private void initUi() {
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pullToRefreshExpandableListView);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		// Must match the divide-by-3 in the adapter's cover width calculation.
		mGridView.setNumColumns(3);
		// Created only when null, so a recreated view rebinds the adapter to the tags already
		// loaded.
		if (dataList == null) {
			dataList = new ArrayList<CategoryTag>();
		}
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mSoundsHotAdapter = new CategoryAdapter(dataList);
		mPullToRefreshGridView.setAdapter(mSoundsHotAdapter);
		showReloadLayout(false);
		mSearch = (ImageView) findViewById(R.id.next_img);
		mSearch.setVisibility(View.VISIBLE);
		mSearch.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSearch.getLayoutParams();
		lp.rightMargin = ToolUtil.dp2px(mActivity, 10);
		mSearch.setLayoutParams(lp);
		mSearch.setImageResource(R.drawable.header_search_selector);
		// The search icon stays visible only when the app type is 7.
		if(AppDataModelManage.getInstance().getType() != 7){
			mSearch.setVisibility(View.GONE);
			
		}
	}

	private void initData() {
		// Posted to the grid with a 150 ms delay; isAdded is checked again because the fragment
		// may be detached before the runnable runs.
		mPullToRefreshGridView.postDelayed(new Runnable() {
			public void run() {
				if(isAdded()){
					mPullToRefreshGridView.setRefreshing();
					if (AppDataModelManage.getInstance().getType() == 5) {
						loadFirstPageData();
					} else {
						// setRefreshing()不会回调刷新监听，需自行加载
						loadDataListData();
					}
				}
			}
		}, 150);
		setTitleText(title);
		// On a first page there is no back button, and slide-to-close is turned off.
		if (isFirstPage) {
			findViewById(R.id.back_img).setVisibility(View.GONE);
			((SlideRightOutView)findViewById(R.id.slideRightOutView)).setSlide(false);
		}

	}

	private void loadFirstPageData() {
		// Offline: no task starts; the spinner stops and the reload layout appears if the grid is
		// empty.
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			new AsyncTask<Void, Void, CategoryChlidModel>() {

				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}

				@Override
				protected CategoryChlidModel doInBackground(
						Void... params) {
					// Index URL is the host, then "index/", then the app id, with no query
					// parameters.
					String url = ApiUtil.getSubAppHost()
							+ "index/"
							+ AppDataModelManage.getInstance().getId();
					HashMap<String, String> apiParams = new HashMap<String, String>();
					String resultJson = new HttpUtil(getActivity()).executeGet(url,
							apiParams);
					Logger.log("result:" + resultJson);
					CategoryChlidModel mCategoryModel = null;
					try {
						JSONObject json = JSON.parseObject(resultJson);
						String resultCode = json.getString("ret");
						if ("0".equals(resultCode)) {
							if (AppDataModelManage.getInstance().getType() == 5) {
								// Written on the background thread, then read on the main thread
								// when an item is clicked.
								category = json.getInteger("category_id");
							}
							// The model is null when ret is not "0". Any parsing exception is
							// logged and also yields null.
							mCategoryModel = JSON.parseObject(resultJson,
									CategoryChlidModel.class);
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage()
								+ Logger.getLineInfo());
					}
					return mCategoryModel;
				}

				@Override
				protected void onPostExecute(CategoryChlidModel result) {
					if(isAdded()){
						loadingNextPage = false;
						// Replaces the list wholesale. This path adds no "全部" entry and leaves
						// pageId and totalCount unchanged.
						if (result != null && result.tags != null) {
							dataList.clear();
							dataList.addAll(result.tags);
							mSoundsHotAdapter.notifyDataSetChanged();
							showReloadLayout(false);
						} else {
							showReloadLayout(true);
						}
						mPullToRefreshGridView.onRefreshComplete();
					}
				}
			}.execute();
		} else {
			showReloadLayout(true);
			mPullToRefreshGridView.onRefreshComplete();
		}
	}

	private void initListener() {
		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
		            public void onPullDownToRefresh(
		                    PullToRefreshBase<GridView> refreshView) {
		                // A pull during a load is ignored; the running load stops the spinner when
		                // it finishes.
		                if (!loadingNextPage) {
		                    if (isFirstPage) {
		                        Logger.log("isFirstPage:loadFirstPageData");
		                        loadFirstPageData();
		                    } else {
		                        // Resetting to 1 makes loadDataListData clear and rebuild the list
		                        // instead of appending.
		                        pageId = 1;
		                        loadDataListData();
		                    }
		                }
		            }

		            @Override
		            public void onPullUpToRefresh(
		                    PullToRefreshBase<GridView> refreshView) {
						// In first-page mode a pull-up reloads the whole index, and
						// loadingNextPage is not checked here.
						if (isFirstPage) {
							Logger.log("isFirstPage:loadFirstPageData");
							loadFirstPageData();
						} else {
							// Paging bound. With totalCount 95 and pageSize 40, pageId 3 gives 80
							// < 95, so page 3 loads; pageId 4 gives 120, which stops paging with a
							// toast. Before any load, 0 < 0 is false, so a pull-up only shows the
							// toast.
							if ((pageId - 1) * pageSize < totalCount) {
								if (!loadingNextPage) {
									loadDataListData();
								}
							} else {
								showToast("没有更多分类");
								mPullToRefreshGridView.onRefreshComplete();
							}
						}

		            }

				});
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the spinner, then starts the load by hand.
				mPullToRefreshGridView.setRefreshing();
				if (isFirstPage) {
					loadFirstPageData();
				} else {
					loadDataListData();
				}
			}
		});
		mPullToRefreshGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs only when scrolling stops (state 0 is idle). With 30 items the threshold is
				// 25, so a last visible position of 26 or more loads more. With 4 items the
				// threshold is 3, which the last position never exceeds.
				if (!isFirstPage && scrollState == 0) {
					int count = view.getCount();
					if (count > 5) {
						count = count - 5;
					} else {
						count = count - 1;
					}
					if (view.getLastVisiblePosition() > count) {// 滑到接近末尾时加载下一页
						// Loads only if pages remain, no paging task is running and no load is
						// flagged.
						if ((pageId - 1) * pageSize < totalCount
								&& (mDataLoadTask == null || mDataLoadTask
										.getStatus() != AsyncTask.Status.RUNNING)
								&& !loadingNextPage) {
							loadDataListData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mPullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CategoryTag categoryModel = dataList.get(position);
				Bundle bundle = new Bundle();
				// Every click passes the fragment's category id, not an id from the tag. The "全部"
				// entry keeps the fragment title and sets IS_All; other tags use their own name as
				// the title.
				bundle.putLong(FindingHotAlbumListFragment.CATEGORY_ID, category);
				if("全部".equals(categoryModel.name)){
					bundle.putString(FindingHotAlbumListFragment.TITLE, title);
					bundle.putBoolean(FindingHotAlbumListFragment.IS_All, true);
				}else{
					bundle.putString(FindingHotAlbumListFragment.TITLE, categoryModel.name);
				}
				startFragment(FindingHotAlbumListFragment.class, bundle);
			}
		});
		mSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startFragment(WordAssociatedFragment.class, null);
			}
		});
	}

	private void showReloadLayout(boolean isShow) {
		// After a failure the grid keeps showing any data it already has; the no-network layout
		// appears only when the list is empty.
		if (isShow && (dataList == null || dataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
			mPullToRefreshGridView.onRefreshComplete();
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	private void loadDataListData() {
		mDataLoadTask = new MyAsyncTask<Void, Void, List<CategoryTag>>() {
			@Override
			protected void onPreExecute() {
				loadingNextPage = true;
				showReloadLayout(false);
			}

			@Override
			protected List<CategoryTag> doInBackground(Void... params) {
				// Tags URL is host + app id + "/category/" + category + "/tags", paged by page_id
				// and per_page.
				String url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId() + "/category/"
						+ category + "/tags";
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("page_id", "" + pageId);
				apiParams.put("per_page", "" + pageSize);
				String resultJson = new HttpUtil(mContext.getApplicationContext()).executeGet(url,
						apiParams);
				Logger.log("result:" + resultJson);
				List<CategoryTag> tFindingsHotPhotoList = null;
				try {
					JSONObject json = JSON.parseObject(resultJson);
					String resultCode = json.get("ret").toString();
					// The count is read even when ret is not "0", but only while totalCount is
					// still 0.
					if (totalCount == 0) {
						totalCount = json.getIntValue("count");
					}
					if ("0".equals(resultCode)) {
						tFindingsHotPhotoList = JSON.parseArray(
								json.getString("tags"), CategoryTag.class);
					}
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
				}
				return tFindingsHotPhotoList;
			}

			@Override
			protected void onPostExecute(final List<CategoryTag> result) {
				if (mContext == null || !isAdded()) {
					return;
				}
				loadingNextPage = false;
				// A null result shows a toast and the reload layout (if empty). pageId is
				// unchanged, so a retry asks for the same page.
				if (result == null) {
					showReloadLayout(true);
					Toast.makeText(mContext, "无网络数据", Toast.LENGTH_SHORT).show();
					mPullToRefreshGridView.onRefreshComplete();
				} else {
					// Page one replaces the list: a new "全部" tag goes at index 0, then the
					// results, so 40 results give 41 cells.
					if (pageId == 1) {
						// A positive value delays the rebuild by that many milliseconds, and
						// isAdded is checked again when it runs.
						long leftTime = getAnimationLeftTime();
						if (leftTime > 0) {
							mPullToRefreshGridView.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (isAdded()) {
												dataList.clear();
												CategoryTag ct = new CategoryTag();
												ct.name = "全部";
												dataList.add(0, ct);
												dataList.addAll(result);
												mSoundsHotAdapter
														.notifyDataSetChanged();
												mPullToRefreshGridView
														.onRefreshComplete();
											}
										}
									}, leftTime);
						} else {
							dataList.clear();
							CategoryTag ct = new CategoryTag();
							ct.name = "全部";
							dataList.add(0, ct);
							dataList.addAll(result);
							mSoundsHotAdapter.notifyDataSetChanged();
							mPullToRefreshGridView.onRefreshComplete();
						}

					} else {
						dataList.addAll(result);
						mSoundsHotAdapter.notifyDataSetChanged();
						mPullToRefreshGridView.onRefreshComplete();
					}
					// Advances right away, even while a delayed page-one rebuild is still pending.
					pageId++;
					showReloadLayout(false);
				}
			}
		}.myexec();
	}

	/**
	 * Holds the fragment's own dataList, so changing that list and calling notifyDataSetChanged
	 * updates the grid. getItem and getItemId return placeholders; the click handler reads
	 * dataList itself.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private List<CategoryTag> tDataList;

		public CategoryAdapter(List<CategoryTag> dataList) {
			this.tDataList = dataList;
		}

		@Override
		public int getCount() {
			return tDataList != null ? tDataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryTag tCategoryModel = tDataList.get(position);

			// Cover size is set only when a cell is inflated; recycled cells keep it.
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.category_tag_item, null);
				ViewHolder holder = new ViewHolder();
				holder.cover = (ImageView) convertView
						.findViewById(R.id.category_cover);
				holder.label = (TextView) convertView
						.findViewById(R.id.category_label);
				LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) holder.cover
						.getLayoutParams();
				// Screen width minus four 10 dp and six 5 dp gaps, split three ways. On a 1080 px
				// screen at 3x density: (1080 - 120 - 90) / 3 = 290 px wide; 290 * 140 / 188 =
				// 215.96, cast to 215 px high.
				lp.width = (ToolUtil.getScreenWidth(mContext) - ToolUtil.dp2px(
						mContext, 10) * 4 - ToolUtil.dp2px(mContext, 5) * 6) / 3;
				lp.height = (int) (lp.width * 140 / 188f);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.cover.setTag(R.id.default_in_src, true);
			holder.label.setText(tCategoryModel.name);
			// The "全部" entry gets its own placeholder image; all other tags share the default one.
			if("全部".equals(tCategoryModel.name)){
				ImageManager2.from(mContext).displayImage(holder.cover,
						tCategoryModel.cover, R.drawable.default_category_all, true, true);
			}else{
				ImageManager2.from(mContext).displayImage(holder.cover,
						tCategoryModel.cover, R.drawable.category_default, true, true);
			}
			return convertView;
		}
	}

	/**
	 * Caches a cell's cover and label, stored as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	class ViewHolder {
		ImageView cover;
		TextView label;
	}
}
