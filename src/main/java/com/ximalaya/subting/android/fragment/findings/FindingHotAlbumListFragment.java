/*
 * Shows a category's album list in pages, fetched from the sub-app album_tag endpoint and sorted
 * by the header's hot, recent or classic choice. When the server's finishedSwitch flag is on,
 * results can also be narrowed through a popup filter. The page counter, the sort key, the book
 * status and the loading flag are shared. The pull-to-refresh list, the near-bottom scroll, the
 * header radio groups and the reload footer all read these before calling loadDataListData. Each
 * successful page advances the counter and appends to mAlbums, and the first page replaces it.
 * After that the favourite flags are refreshed from the collect manager.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.HotAlbumAdapter;
import com.ximalaya.subting.android.fragment.BaseListFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 分类专辑列表，可按排序条件切换，并可按连载/完本筛选
 */
public class FindingHotAlbumListFragment extends BaseListFragment {
	
	/**
	 * These three strings are the values sent as the "type" request parameter; getSortCondition
	 * maps radio ids onto them.
	 */
	private final static String TYPE_HOT = "hot";
	private final static String TYPE_RECENT = "recent";
	private final static String TYPE_CLASSIC = "classic";
	
	private String mTitle;
	/**
	 * Sent as a path segment of the request URL, right after "album_tag/".
	 */
	private long mCategoryId;
	/**
	 * Rebuilt on every request as the URL-encoded title, or "all" when mIsAll is set; it is never
	 * read from anywhere else.
	 */
	private String mCategory;
	private AlbumCollectManager mManager;
	private ArrayList<AlbumModelNew> mAlbums = new ArrayList<AlbumModelNew>();
	private HotAlbumAdapter mAdapter;
	/**
	 * Guards against overlapping requests. It is set before the request is sent and cleared only
	 * in onFinish.
	 */
	private boolean mIsLoading;
	private int mPageId = 1; // 页码
	/**
	 * Set from the response's maxPageId; scrolling keeps loading only while mPageId is at most
	 * this value.
	 */
	private int mMaxPage;
	private PopupWindow mFilterWindow;
	/**
	 * Null until a header radio button is checked, and then one of the TYPE_ constants.
	 */
	private String mSortBy;
	/**
	 * Copied from each successful response. It decides whether the right header button opens the
	 * filter popup or the search page, and whether the "finished" parameter is sent.
	 */
	private boolean mFinishedSwitch = false;
	/**
	 * From the IS_All argument; when true, the category segment of the URL becomes "all" instead
	 * of the title.
	 */
	private boolean mIsAll = false;
	private ImageView mFilter, mSearch;
	private ImageView mLine;
	private RadioGroup mHeaderRadioGroup;
	private RadioGroup mHeaderRadioGroupFloat;
	
	/**
	 * Argument keys that callers put into the fragment's Bundle.
	 */
	public static String IS_All = "isAll";
	public static String CATEGORY_ID = "categoryId";
	public static String TITLE = "title";
	
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without arguments the method returns before building views or listeners, so nothing
		// loads.
		Bundle mBundle = getArguments();
		if (mBundle != null) {
			mCategoryId = mBundle.getLong(CATEGORY_ID);
			mTitle = mBundle.getString(TITLE);
			mIsAll = mBundle.getBoolean(IS_All, false);
		} else{
			return;
		}

		mManager = AlbumCollectManager.getInstance(mActivity);
		initView();
		initListener();
		initData();
	}

	/**
	 * Wires pull-to-refresh, both sort headers, item taps, paging on scroll, the filter or search
	 * button and the reload footer.
	 */
	private void initListener() {
		((PullToRefreshListView) mListView)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A refresh during a load is ignored rather than queued.
						if (!mIsLoading) {
							mPageId = 1;
							loadDataListData();
	
						}
					}
				
				});

		initRaidoGroupListener(mHeaderRadioGroup);

		initRaidoGroupListener(mHeaderRadioGroupFloat);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions on the header view or past the data are ignored.
				if (mAlbums == null || mAlbums.size() == 0 || position < mListView.getHeaderViewsCount()
						|| position - mListView.getHeaderViewsCount() >= mAlbums.size()) {
					return;
				}
				// The header added in initView shifts positions: with one header, position 3 maps
				// to mAlbums index 2.
				AlbumModelNew album = mAlbums.get(position
						- mListView.getHeaderViewsCount());

				// Only the album id is filled in; the album page receives it as JSON under the
				// "album" key.
				AlbumModel mAlbum = new AlbumModel();
				mAlbum.albumId = album.id;
				Bundle bundle = new Bundle();
				bundle.putString("album", JSON.toJSONString(mAlbum));
				startFragment(AlbumNewFragment.class, bundle);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The load trigger sits five rows above the end of the list, or one row for
					// short lists. With 20 rows the threshold is 15, so a last visible position of
					// 16 or more loads the next page. With 3 rows the threshold is 2.
					int count = view.getCount();
					if(count >5){
						count-=5;
					}else{
						count--;
					}
					// After page 3 of 3 loads, mPageId is 4, which exceeds mMaxPage, so the footer
					// is hidden instead.
					if (view.getLastVisiblePosition() > count && mPageId <= mMaxPage) {
						if (!mIsLoading) {
							showFooterView(FooterView.LOADING);
							mFooterViewLoading.setOnClickListener(null);
							loadDataListData();
						}
					} else {
						showFooterView(FooterView.HIDE_ALL);
						mFooterViewLoading.setOnClickListener(null);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				((PullToRefreshListView) mListView).onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
				
			}
		});
		
		mFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the finished filter this button shows the search icon, set in onSuccess,
				// so a tap opens search.
				if(!mFinishedSwitch){
					startFragment(WordAssociatedFragment.class, null);
				}else{
					expandFilter();
				}
				
			}
		});
		
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDataListData();
			}
		});
		
		if(mSearch!=null){
			mSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startFragment(WordAssociatedFragment.class, null);
				}
			});
		}
		
	}

	/**
	 * Both header copies get this listener. The floating one only mirrors its choice onto the
	 * in-list one. Checking that button fires this listener again for the in-list group, which
	 * mirrors back (already equal, so no loop) and does the reload. So a tap on either copy
	 * reloads exactly once.
	 */
	private void initRaidoGroupListener(RadioGroup headerRadioGroup) {
		headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group == mHeaderRadioGroupFloat) {
					if (mHeaderRadioGroup.getCheckedRadioButtonId() != checkedId) {
						((RadioButton) mHeaderRadioGroup.findViewById(checkedId)).setChecked(true);
					}
				} else {
					if (mHeaderRadioGroupFloat.getCheckedRadioButtonId() != checkedId) {
						((RadioButton) mHeaderRadioGroupFloat.findViewById(checkedId)).setChecked(true);
					}
					
					// Resetting to page 1 and clearing the list makes the refresh replace the
					// content instead of appending to it.
					mSortBy = getSortCondition(checkedId);
					
					mPageId = 1;
					mAlbums.clear();
					mAdapter.notifyDataSetChanged();
					((PullToRefreshListView) mListView).toRefreshing();
				}
			}
		});
	}

	@Override
	public void initCommon() {
		// 替换ListView
		mListView = (ListView) findViewById(R.id.listview);
		super.initCommon();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initData() {
		// The adapter holds mAlbums itself, so later changes to that list only need
		// notifyDataSetChanged.
		mAdapter = new HotAlbumAdapter(this, mListView, mAlbums);
		mListView.setAdapter(mAdapter);
		
		String title= "推荐专辑";
		if(!TextUtils.isEmpty(mTitle)){
			title = mTitle;
		}
		setTitleText(title);
		((PullToRefreshListView) mListView).toRefreshing();
	}

	/**
	 * Marks each loaded album as favourite or not according to the collect manager, then redraws
	 * the list.
	 */
	private void loadRSSStatus() {
		if (mAlbums != null) {
			for (AlbumModelNew album : mAlbums) {
				album.isFavorite = mManager.isCollected(ModelHelper
						.toAlbumModel(album));
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void loadDataListData() {
		if (mIsLoading) {
			return;
		}
		mIsLoading = true;
		// The category segment is URL-encoded because the title can hold non-ASCII text. If
		// encoding fails, the raw value is used.
		if(mIsAll){
			mCategory = "all";
		}else{
			mCategory = mTitle != null ? mTitle : "";
		}
		try {
			mCategory = URLEncoder.encode(mCategory, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId()
				+ "/album_tag/" + mCategoryId + "/" + mCategory;
		RequestParams params = new RequestParams();
		params.put("page_id", "" + mPageId);
		params.put("per_page", AppConstants.mPageSize);
		params.put("device", "android");
		// The book status from the filter popup is sent only when the server has enabled the
		// finished filter.
		if(mFinishedSwitch){
			params.put("finished", ""+mBookStatus);
		}
		params.put("type", mSortBy);
		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {

			@Override
			public void onStart() {
				super.onStart();
				mIsLoading = true;
			}

			@Override
			public void onSuccess(String content) {
				// The response can arrive after the fragment is detached, when its views must not
				// be touched.
				if (!isAdded()) {
					return;
				}

				if (TextUtils.isEmpty(content)) {
					// Each failure path shows the no-data footer and makes it clickable to retry
					// the same page.
					showFooterView(FooterView.NO_DATA);
					mFooterViewLoading.setOnClickListener(mReloadListener);
					return;
				}

				JSONObject jsonObj = null;
				try {
					jsonObj = JSON.parseObject(content);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (jsonObj == null) {
					showFooterView(FooterView.NO_DATA);
					mFooterViewLoading.setOnClickListener(mReloadListener);
					return;
				}

				int ret = jsonObj.getIntValue("ret");
				if (ret == 0) {
					// SUCCESS
					mMaxPage = jsonObj.getIntValue("maxPageId");
					
					// The header buttons are reconfigured from this flag on every successful
					// response. With the filter on, the filter button shows, and app type 7 adds
					// the search button and divider. With the filter off, the filter button turns
					// into a search button that is shown only for type 7.
					mFinishedSwitch = jsonObj.getBooleanValue("finishedSwitch");
					if(mFinishedSwitch){
						mFilter.setVisibility(View.VISIBLE);
						if(AppDataModelManage.getInstance().getType() == 7){
							mSearch.setVisibility(View.VISIBLE);
							mLine.setVisibility(View.VISIBLE);
						}
					}else{
						// 无筛选时右上角按钮改为搜索
						mFilter.setVisibility(View.VISIBLE);
						mFilter.setImageResource(R.drawable.header_search_selector);
						mSearch.setVisibility(View.GONE);
						mLine.setVisibility(View.GONE);
						if(AppDataModelManage.getInstance().getType() != 7){
							mFilter.setVisibility(View.GONE);
						}
						
					}

					String temp = jsonObj.getString("list");
					if (TextUtils.isEmpty(temp)) {
						showFooterView(FooterView.NO_DATA);
						mFooterViewLoading.setOnClickListener(mReloadListener);
						return;
					}
					
					List<AlbumModelNew> list = null;
					
					try {
						list = JSON.parseArray(temp, AlbumModelNew.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (list != null && list.size() != 0) {
						// The first page replaces earlier results so a refresh or a new sort does
						// not duplicate albums.
						if (mPageId == 1) {
							mAlbums.clear();
						} 
						mAlbums.addAll(list);
						mAdapter.notifyDataSetChanged();
						
						// The counter advances only when a page returns albums, so an empty page
						// can be retried with the same number.
						mPageId++;
						
						loadRSSStatus();
						
						showFooterView(FooterView.HIDE_ALL);
						mFooterViewLoading.setOnClickListener(null);
					} else{
						showFooterView(FooterView.NO_DATA);
						mFooterViewLoading.setOnClickListener(mReloadListener);
					}
					
				} else {
					showFooterView(FooterView.NO_DATA);
					mFooterViewLoading.setOnClickListener(mReloadListener);
				}
			}

			@Override
			public void onNetError(int code, String msg) {
				// The server's message is replaced by a fixed user-facing text.
				msg = "亲，网络错误啦，请稍后再试！";
				showToast(msg);
				showFooterView(FooterView.NO_CONNECTION);
				mFooterViewLoading.setOnClickListener(mReloadListener);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				((PullToRefreshListView) mListView).onRefreshComplete();
				mIsLoading = false;
			}
		}, true);
	}
	
	/**
	 * Attached to the footer after failures and detached again after success, so the footer
	 * retries only when something went wrong.
	 */
	private View.OnClickListener mReloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadDataListData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.finding_hot_album_list, null);
		return fragmentBaseContainerView;
	}

	/**
	 * Gives the three buttons of one header copy their sort labels, in the order hot, recent,
	 * classic, matching getSortCondition.
	 */
	private void initHeadData(RadioGroup headerRadioGroup) {

		RadioButton radioButton1 = (RadioButton) headerRadioGroup.findViewById(R.id.radio_01);
		radioButton1.setText("最火");
		radioButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		RadioButton radioButton2= (RadioButton) headerRadioGroup.findViewById(R.id.radio_02);
		radioButton2.setText("最近更新");
		radioButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		RadioButton radioButton3 = (RadioButton) headerRadioGroup.findViewById(R.id.radio_03);
		radioButton3.setText("经典");
		radioButton3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
	}

	
	/**
	 * The same header layout is inflated twice. One copy scrolls as a list header, and the other
	 * is added to the container and given to the list as its floating header. The list can then
	 * show the floating copy once the scrolling one leaves view.
	 */
	private void initView(){
		RelativeLayout headSelectorLayout;
		
		headSelectorLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.finding_hot_album_header, null);
		mHeaderRadioGroup = (RadioGroup) headSelectorLayout.findViewById(R.id.float_view);
		mListView.addHeaderView(headSelectorLayout);
		
		initHeadData(mHeaderRadioGroup);

		RelativeLayout listviewContainer = (RelativeLayout) findViewById(R.id.listview_container);
		RelativeLayout headSelectorLayoutFloat = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.finding_hot_album_header, null);
		headSelectorLayoutFloat.setPadding(0, ToolUtil.dp2px(getActivity(), 10), 0, ToolUtil.dp2px(getActivity(), 10));
		((PullToRefreshListView) mListView)
				.setFloatHeadView(headSelectorLayoutFloat);

		listviewContainer.addView(headSelectorLayoutFloat);

		mHeaderRadioGroupFloat = (RadioGroup) headSelectorLayoutFloat
				.findViewById(R.id.float_view);
		
		initHeadData(mHeaderRadioGroupFloat);
		mFilter = (ImageView) findViewById(R.id.next_img);
		mFilter.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFilter.getLayoutParams();
		lp.rightMargin = ToolUtil.dp2px(mActivity, 10);
		mFilter.setLayoutParams(lp);
		mFilter.setImageResource(R.drawable.header_filter_selector);
		mSearch = (ImageView) findViewById(R.id.header_search);
		mLine = (ImageView) findViewById(R.id.line);
		// The filter flag is still false here, so the button stays hidden until the first response
		// decides its role.
		if(!mFinishedSwitch){
			mFilter.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * The popup is built once on first use and reused afterwards; each call only shows it 70dp
	 * below the top.
	 */
	private void expandFilter(){
		 if (mFilterWindow == null) {
		 mFilterWindow = new PopupWindow(mActivity);

		 RadioGroup root = (RadioGroup) LayoutInflater.from(mActivity)
		 .inflate(R.layout.hot_album_sort_radio_group, null);
		 root.setBackgroundColor(mCon.getResources().getColor(R.color.white));
		 ((RadioButton) root.getChildAt(0)).setText("全部");
		 ((RadioButton) root.getChildAt(0)).setBackgroundDrawable(null);
		 ((RadioButton) root.getChildAt(0)).setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_orange_black_selector));
		 ((RadioButton) root.getChildAt(1)).setText("连载中");
		 ((RadioButton) root.getChildAt(1)).setBackgroundDrawable(null);
		 ((RadioButton) root.getChildAt(1)).setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_orange_black_selector));
		 ((RadioButton) root.getChildAt(2)).setText("完本");
		 ((RadioButton) root.getChildAt(2)).setBackgroundDrawable(null);
		 ((RadioButton) root.getChildAt(2)).setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_orange_black_selector));
		 root.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		 @Override
		 public void onCheckedChanged(RadioGroup group, int checkedId) {
			 mFilterWindow.dismiss();
			 // Choosing all, ongoing or finished sets status 0, 1 or 2; any other id falls back to
			 // 0. The list then reloads from page 1.
			 if (checkedId == R.id.radio_01) {
				 mBookStatus = 0;
			 } else if(checkedId == R.id.radio_02){
				 mBookStatus = 1;
			 }else if(checkedId == R.id.radio_03){
				 mBookStatus = 2;
			 }else{
				 mBookStatus = 0;
			 }
			 mPageId = 1;
			 mAlbums.clear();
			 mAdapter.notifyDataSetChanged();
			 loadDataListData();
		 }
		 });
		 ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1,
		 -1);
		 root.setLayoutParams(lp);
		 mFilterWindow.setContentView(root);
		 mFilterWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		 mFilterWindow.setHeight(ToolUtil.dp2px(mActivity, 47));
		
		 // A background drawable is set along with outside-touchable and focusable so that touches
		 // outside close the popup.
		 mFilterWindow.setBackgroundDrawable(new BitmapDrawable());
		 mFilterWindow.setOutsideTouchable(true);
		 mFilterWindow.setFocusable(true);
		 }
		 int y = ToolUtil.dp2px(mActivity, 70);
		 mFilterWindow.showAtLocation(mFilter, Gravity.TOP, 0, y);
	}
	
	/**
	 * Sent as the "finished" parameter; starts at 0, the "all" choice.
	 */
	private int mBookStatus = 0;
	
	/**
	 * Any id other than the three header buttons falls back to the hot sort.
	 */
	private String getSortCondition(int type){
		return type == R.id.radio_01 ? TYPE_HOT : type == R.id.radio_02 ? TYPE_RECENT : type == R.id.radio_03 ? TYPE_CLASSIC : TYPE_HOT;
	}
}
