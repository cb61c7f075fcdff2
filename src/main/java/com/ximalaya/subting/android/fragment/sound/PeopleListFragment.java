/*
 * Shows a paged list of people fetched over HTTP, using an id and title from the
 * AppDataModelManage singleton, and opens AlbumAllFragment for a tapped person. Each page is
 * loaded by an AsyncTask. Pull-to-refresh restarts at page 1 and replaces the list, while
 * scrolling near the end or tapping the footer appends the next page. pageId, pageSize, totalCount
 * and loadingNextPage are shared by these paths. pageId advances only after a successful load, and
 * loadingNextPage blocks new loads while a task runs. A single footer view switches between more,
 * loading, error and hidden states.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.UserListAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumAllFragment;
import com.ximalaya.subting.android.model.submodel.PeopleModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeopleListFragment extends BaseFragment {
	private PullToRefreshListView mListView;
	private UserListAdapter mAdapter;
	private List<PeopleModel> mDataList;
	private RelativeLayout mFooterViewLoading;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	/**
	 * Kept so the scroll handler can skip starting a load while the previous task is still
	 * running.
	 */
	private AsyncTask mDataLoadTask;

	/**
	 * Set from the first successful response only; a refresh does not reset it.
	 */
	private int totalCount = 0;
	/**
	 * The page to request next. A failed load leaves it unchanged, so a retry requests the same
	 * page.
	 */
	private int pageId = 1;
	/**
	 * Replaced by the server's value on each successful response, falling back to 30 when the
	 * server reports 0. The value 15 is used only before the first response.
	 */
	private int pageSize = 15;
	private boolean loadingNextPage=false;

	private enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_people_list,
				null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();
		initListener();
		initData();
	}

	private void initUi() {
		retButton.setVisibility(View.GONE);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		super.mListView=mListView;
		mDataList = new ArrayList<PeopleModel>();
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.view_list_view_loading, null);
		// The footer is added before setAdapter, which older Android releases require. It stays
		// attached, and showFooterView only changes its visibility and text.
		mListView.addFooterView(mFooterViewLoading);
		mAdapter = new UserListAdapter(getActivity(), mDataList);
		mListView.setAdapter(mAdapter);
		showFooterView(FooterView.HIDE_ALL);
	}

	private void showFooterView(FooterView footerView) {
		// MORE, NO_CONNECTION and NO_DATA leave the footer clickable, so a tap retries through the
		// footer listener. LOADING makes it unclickable, and HIDE_ALL hides the whole footer row.
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (footerView == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (footerView == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (footerView == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (footerView == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (footerView == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private void initData() {
		setTitleText(AppDataModelManage.getInstance().getTitle());
		// The first load is started by putting the list into its refreshing state rather than by
		// calling loadDataListData directly; the reload button makes the same call.
		mListView.toRefreshing();

	}

	private void initListener() {

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during an append is ignored. Setting pageId to 1 makes onPostExecute
				// replace the list instead of appending to it.
				if(loadingNextPage)
					return ;
				pageId = 1;
				loadDataListData();
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListView.toRefreshing();
			}
		});

		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests pageId, which is the page after the last success, or the same page
				// again after a failure.
				if(loadingNextPage)
					return ;
				PeopleListFragment.this.showFooterView(FooterView.LOADING);
				loadDataListData();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// Example: a getCount of 20 (header and footer rows included) gives a
					// threshold of 15, so a load starts once the last visible position passes 15.
					// With a getCount of 4 the threshold is 3.
					int count = view.getCount();
					if (count > 5) {
						count -= 5;
					} else {
						count -= 1;
					}
					// pageId already points at the next page, so pageId - 1 pages are loaded
					if (view.getLastVisiblePosition() > count
							&& (pageId - 1) * pageSize < totalCount
							&& (mDataLoadTask == null || mDataLoadTask
							.getStatus() != AsyncTask.Status.RUNNING)) {
						if (!loadingNextPage) {
							PeopleListFragment.this.showFooterView(FooterView.LOADING);
							loadDataListData();
						}

					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// Forwards scroll events to the list's own onScroll, since this listener is the
				// one the list now reports to.
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			}


		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The loading footer was added without a data object, so the null check skips taps
				// on it.
				if(mListView != null && mListView.getCount() > position){
					PeopleModel peopleModel = (PeopleModel) mListView.getItemAtPosition(position);
					if(peopleModel != null){
						Bundle bundle = new Bundle();
						bundle.putLong("uid", peopleModel.uid);
						startFragment(AlbumAllFragment.class, bundle);
					}
				}
			}
		});

	}

	private void showReloadLayout(boolean isShow) {
		if (isShow) {
			// The full-screen reload layout is shown only when nothing has been loaded. With rows
			// already on screen, the error is left to the footer.
			if (mDataList == null || mDataList.size() == 0) {
				noNetLayout.setVisibility(View.VISIBLE);
				showFooterView(FooterView.HIDE_ALL);
			} else {
				noNetLayout.setVisibility(View.GONE);
			}
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}
	private void loadDataListData() {
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<PeopleModel>>() {
				@Override
				protected void onPreExecute() {
					// Set on the UI thread before the request starts, and cleared in
					// onPostExecute.
					loadingNextPage=true;
					showReloadLayout(false);
				}

				@Override
				protected List<PeopleModel> doInBackground(Void... params) {
					List<PeopleModel> tdataList = null;
					String url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId();
					HashMap<String, String> param = new HashMap<String, String>();
					// pageId is read on the background thread. The refresh, footer and scroll
					// paths do not start another load while loadingNextPage is set.
					param.put("page_id", pageId + "");
					String jsonStr = new HttpUtil(getActivity()).executeGet(url, param);
					try {
						JSONObject json = JSON.parseObject(jsonStr);
						String resultCode = json.getString("ret");
						// Only a ret of "0" counts as success. Any other code, or any exception
						// while parsing (which is logged), returns null, and onPostExecute treats
						// that as a failure. A missing list becomes an empty one, so an empty
						// successful page is not treated as a failure.
						if ("0".equals(resultCode)) {
							if(totalCount == 0) {
								totalCount = json.getIntValue("totalCount");
							}
							pageSize = json.getIntValue("pageSize");
							if(pageSize == 0) {
								pageSize = 30;
							}
							tdataList = JSON.parseArray(
									json.getString("list"), PeopleModel.class);
							if (tdataList == null) {
								tdataList = new ArrayList<PeopleModel>();
							}
						}
					} catch (Exception ex) {
						Logger.log("解析json异常：" + ex.getMessage()
								+ Logger.getLineInfo());
					}
					return tdataList;
				}

				@Override
				protected void onPostExecute(List<PeopleModel> result) {
					// A task that finishes after the fragment is detached returns early without
					// touching the views.
					if (!PeopleListFragment.this.isAdded()) {
						return;
					}
					loadingNextPage=false;
					mListView.onRefreshComplete();
					// On failure with nothing loaded, the reload layout appears. With rows already
					// loaded, the footer shows the fetch error instead.
					if (result == null) {
						showReloadLayout(true);
						if(mDataList.size() > 0) {
							showFooterView(FooterView.NO_DATA);
						}
					} else {
						if (pageId == 1) {
							mDataList.clear();
							mDataList.addAll(result);
							mAdapter.notifyDataSetChanged();
						} else {
							mDataList.addAll(result);
							mAdapter.notifyDataSetChanged();
						}
						// Checked before pageId++, so pageId is still the page just loaded.
						// Example: with pageSize 15 and totalCount 40, after page 2 the check 30 <
						// 40 shows MORE. After page 3, 45 < 40 is false and the footer is hidden.
						if (moreDataAvailable()) {
							showFooterView(FooterView.MORE);
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
						pageId++;
						showReloadLayout(false);
					}
				}
			};
			mDataLoadTask.execute(new Void[0]);
		} else {
			// Without a network, no task starts and pageId stays as it is. The refresh spinner
			// stops, and both the footer and the reload layout show the connection error.
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			showReloadLayout(true);
		}
	}

	private boolean moreDataAvailable() {
		return pageId * pageSize < totalCount;
	}

}
