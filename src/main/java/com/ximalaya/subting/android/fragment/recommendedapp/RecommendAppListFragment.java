/*
 * Shows one category of recommended apps as a paged pull-to-refresh list and starts a download of
 * the tapped app. The category comes from the "type" argument and is sent to the ad server with
 * the page number and page size. loadDataListData serves as the single loader for the first load,
 * pull-to-refresh, reaching the end of the list and footer taps. The loadingNextPage flag is set
 * there and cleared when the request finishes, so only one request runs at a time. pageId names
 * the next page to fetch, and a footer row reports loading, error and empty states through
 * showFooterView.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.RecommendAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @Title: 应用列表页
 */
public class RecommendAppListFragment extends BaseFragment {

    /**
     * States the footer row can take; showFooterView turns each one into the clickability of the
     * row and the visibility of its two child views.
     */
    private static enum FooterView {
        MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA,
    }

	/** 推荐的应用 */
	private List<Recommend> recommendDatalist = new ArrayList<Recommend>();
    /**
     * Wraps recommendDatalist itself, so rows added to or cleared from that list appear after
     * notifyDataSetChanged.
     */
    private RecommendAdapter mRecommendAdapter;
	
	/**
	 * Next page to request, counted from 1. Pull-to-refresh resets it to 1, and it advances by one
	 * only after a non-empty page has arrived.
	 */
	private int pageId = 1;

    /**总的数量*/
    private int mTotalCount = 0;
    /**每页显示的条数*/
    private int mPageSize = 10;
	private RelativeLayout mFooterViewLoading;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * True while a request is running. Every load path checks it, so a refresh, a scroll and a
	 * footer tap cannot start overlapping requests.
	 */
	private boolean loadingNextPage;

	/**
	 * Category name taken from the arguments and sent as the "name" parameter; if the key is
	 * missing it is sent as the text "null".
	 */
	private String type;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires arguments to be set; RecommendedAppFragmentGroup supplies a Bundle holding
        // "type" for each tab.
        type = getArguments().getString("type");

        fragmentBaseContainerView = inflater.inflate(R.layout.recommend_layout, container,false);
		pullToRefreshListView = (PullToRefreshListView) fragmentBaseContainerView.findViewById(R.id.recommand_list);
        mListView = pullToRefreshListView;
		mRecommendAdapter = new RecommendAdapter(getActivity(), recommendDatalist);
		pullToRefreshListView.setAdapter(mRecommendAdapter);
		// 底部阅读更多
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		// The footer starts hidden and only appears once a load state needs it.
		showFooterView(FooterView.HIDE_ALL);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Shows the refresh indicator for the first load. When offline it is closed at once
		// without loading, and pulling down later retries.
		pullToRefreshListView.toRefreshing();

        if (ToolUtil.isConnectToNetwork(getActivity())) {
			loadDataListData();
		} else {
            pullToRefreshListView.onRefreshComplete();
		}
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// If a page request is already running, loadDataListData would return without
				// closing the indicator, so the refresh gesture is ended here instead.
				if (loadingNextPage) {
					pullToRefreshListView.onRefreshComplete();
					return;
				}
				// Restarting from page 1 makes onFinish clear the old rows before adding the fresh
				// ones.
				pageId = 1;
				loadDataListData();
			}
		});
		
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions at or beyond the list's count, such as a tap that lands past
				// the last row.
				if (pullToRefreshListView == null  || pullToRefreshListView.getCount() <= position) {
					return;
				}
				
				Recommend recommend = (Recommend) pullToRefreshListView.getItemAtPosition(position);
				
				String url = recommend.link;
				try {
					TelephonyManager tm =(TelephonyManager)RecommendAppListFragment.this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					
					String native_device_id = tm.getDeviceId();  
					String android_id = Settings.Secure.getString(
							RecommendAppListFragment.this.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("appid", "" + AppDataModelManage.getInstance().getId());
					if (native_device_id != null) {
						map.put("native_device_id", native_device_id);
					}
					if (android_id != null) {
						map.put("android_id", android_id);
					}
					
					url += encryptGetParams(map);
				} catch (Exception e) {
				}
				Uri.parse(url);
				
				downloadFile(recommend);
			}
		});
		
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging is only checked when scrolling comes to rest, not on every scroll frame.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int listViewCount = view.getCount();
					int temp;
					// Sets the trigger zone near the end of the list. For example, with 12 rows
					// temp becomes 7, so a last visible position of 8 or more loads the next page;
					// with 3 rows temp becomes 2.
					if (listViewCount > 5) {
						temp = 5;
					} else {
						temp = 1;
					}
					temp = listViewCount - temp;
					if (view.getLastVisiblePosition() > temp) {
						// Stops once every item has been requested. Example: with 25 items and 10
						// per page, pageId 3 gives 20 < 25 and loads, while pageId 4 gives 30 and
						// does not.
						if ((pageId - 1) * mPageSize < mTotalCount) {
							if (!loadingNextPage) {
								showFooterView(FooterView.LOADING);
								loadDataListData();
							}
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				pullToRefreshListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		// Tapping the footer after an error or an empty page retries the current pageId. The tap
		// is ignored while a load is running.
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});
	}

	/**
	 * 通过下载服务下载应用
	 */
	private void downloadFile(Recommend recommend) {
		// Passes the item's link and name to DownloadService and asks it to prompt for
		// installation once the download is done.
		Intent intent = new Intent(mActivity, DownloadService.class);
		intent.putExtra("download_url", recommend.link);
		intent.putExtra("isAutoNotifyInstall", true);
		intent.putExtra("file_name", recommend.name);
		mActivity.startService(intent);
	}

	private void loadDataListData() {
		// Checks and sets the flag before any request is built, so a second caller returns here
		// until onFinish clears it.
		if (!loadingNextPage) {
			loadingNextPage = true;
		} else {
			return;
		}

		String url = "http://ad.ximalaya.com/subapp/page";
		RequestParams apiParams = new RequestParams();
		apiParams.put("appid", "" + AppDataModelManage.getInstance().getId());
		apiParams.put("device", "android");
		apiParams.put("name", "" + type);
		// Sends the page number and page size, for example page=2 and size=10 for the second page.
		apiParams.put("page", "" + pageId);
		apiParams.put("size", "" + mPageSize);

		HttpUtilNew.getInstance().get(url, apiParams, new HttpCallback() {

			// Holds the page that onSuccess parses, for onFinish to use. It stays null when the
			// request errors, when ret is not "0", or when parsing throws.
			List<Recommend> tRecommendList = null;

			@Override
			public void onSuccess(String responseContent) {
				// 解析服务器返回的数据
				Logger.log("result:" + responseContent);
				try {
					JSONObject json = JSON.parseObject(responseContent);
					Object oNum = json.get("ret");
					String resultCode = oNum.toString();
					if ("0".equals(resultCode)) {
						try {
							// Reads "size" as the total item count used by the paging check on
							// scroll. A parse failure resets it to 0, which stops further paging
							// on scroll.
							mTotalCount = json.getIntValue("size");
							tRecommendList = JSON.parseArray(json.get("data").toString(), Recommend.class);
						} catch (Exception e) {
							mTotalCount = 0;
						}
					}
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
				}
			}

			@Override
			public void onNetError(int statusCode, String errorMessage) {
				showFooterView(FooterView.NO_CONNECTION);
			}


			@Override
			public void onFinish() {
				super.onFinish();
				// The response can arrive after the fragment has been detached; in that case
				// nothing is touched, and loadingNextPage stays set.
				if (isAdded()) {
					loadingNextPage = false;
					pullToRefreshListView.onRefreshComplete();
					// On an empty or failed page the existing rows are kept. The footer switches
					// to NO_DATA only when rows already exist; otherwise it is left as it was.
					if (tRecommendList == null || tRecommendList.size() == 0) {
						if (recommendDatalist.size() > 0) {
							showFooterView(FooterView.NO_DATA);
						}
					} else {

						showFooterView(FooterView.HIDE_ALL);

						// The first page replaces the rows and later pages append. pageId advances
						// only here, so a page that failed is requested again with the same
						// number.
						if (pageId == 1) {
							recommendDatalist.clear();
						}

						pageId++;

						// 添加后台数据
						recommendDatalist.addAll(tRecommendList);

						mRecommendAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

    /**
     * Footer dividers are turned off and the row is made visible before the chosen state is
     * applied; HIDE_ALL then hides the whole row again.
     */
    private void showFooterView(FooterView state) {
        mListView.setFooterDividersEnabled(false);
        mFooterViewLoading.setVisibility(View.VISIBLE);
        if (state == FooterView.MORE) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
        } else if (state == FooterView.LOADING) {
            // While loading, the row is not clickable, so a tap cannot queue a second load.
            mFooterViewLoading.setClickable(false);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
        } else if (state == FooterView.NO_CONNECTION) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
        } else if (state == FooterView.NO_DATA) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
        } else if (state == FooterView.HIDE_ALL) {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
            mFooterViewLoading.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Single-shot loader that uses a different endpoint and parameter names and sends no page or
	 * size. It parses the response on a background thread and applies the result in onPostExecute,
	 * following the same steps as onFinish.
	 */
	@Deprecated
	class DoGetRecommend extends AsyncTask<Void, Void, List<Recommend>> {

		@Override
		protected void onPreExecute() {
			loadingNextPage = true;
		}

		@Override
		protected List<Recommend> doInBackground(Void... params) {
			String url = "http://ad.ximalaya.com/subapp";
			HashMap<String, String> apiParams = new HashMap<String, String>();
			apiParams.put("app_id", "" + AppDataModelManage.getInstance().getId());
			apiParams.put("device", "android");
			apiParams.put("t", "" + type);
			
			HttpUtil httpUtil = new HttpUtil(getActivity().getApplicationContext());
			String result = httpUtil.executeGet(url, apiParams);
			
			// 解析服务器返回的数据
			Logger.log("result:" + result);
			try {
				JSONObject json = JSON.parseObject(result);
				Object oNum = json.get("ret");
				String resultCode = oNum.toString();
				if ("0".equals(resultCode)) {
					mTotalCount = json.getIntValue("size");
					return JSON.parseArray(json.get("data").toString(), Recommend.class);
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Recommend> result) {
			if (isAdded()) {
				loadingNextPage = false;
				pullToRefreshListView.onRefreshComplete();
				if (null == result || result.size() == 0) {
					if (recommendDatalist.size() > 0) {
						showFooterView(FooterView.NO_DATA);
					}
				} else {

					showFooterView(FooterView.HIDE_ALL);

					if (pageId == 1) {
						recommendDatalist.clear();
					}

					pageId++;

					// 添加后台数据
					recommendDatalist.addAll(result);

					mRecommendAdapter.notifyDataSetChanged();
				}
			}
		}

	}


    /**
     * 获取GET参数
     */
    private String encryptGetParams(HashMap<String, String> params)
            throws NoSuchAlgorithmException {
        // Builds a query-string fragment that starts and ends with "&", for example
        // "&device=android&", after adding the device, version and deviceId entries to the map
        // passed in.
        String tParams = "&";
        String key;
        String value;

        params.put("device", "android");
        MyApplication myApplication = (MyApplication) MyApplication.getMyApplicationContext();

        // Without an application context no string is built, and null is returned.
        if (myApplication == null) {
            tParams = null;
            return tParams;
        }
        params.put("version", myApplication.getVersion());
        params.put("deviceId", myApplication.getDeviceId_2());

        ArrayList<String> alist = new ArrayList<String>();
        if (params != null) {
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                value = params.get(key);
                // Entries whose value is null or blank are left out of the result.
                if (value == null || value.trim().equals("")) {
                    iter.remove();
                    params.remove(key);
                } else {
                    // Only spaces are encoded, so "a b" becomes "a%20b"; every other character is
                    // copied as it is. Pairs appear in HashMap iteration order, which is not
                    // fixed.
                    value = value.replaceAll(" ", "%20");
                    tParams += key + "=" + value + "&";
                    alist.add(value);// 加入到字符串数组里,以便进行排序
                }
            }
        }

        Collections.sort(alist);

        return tParams;
    }
}
