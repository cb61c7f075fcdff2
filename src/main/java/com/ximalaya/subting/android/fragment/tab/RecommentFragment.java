/*
 * Shows a paged strip of focus images above a grid of recommended albums. onActivityCreated wires
 * the views and fills both lists from cached JSON, falling back to a bundled raw resource.
 * onResume then asks the server again while the shown data came from cache or the last load
 * failed. parseRecommend handles both sources and, through mFromCache and mNetErr, decides whether
 * later resumes fetch again.
 */
package com.ximalaya.subting.android.fragment.tab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.MyScoreActivity;
import com.ximalaya.subting.android.adapter.findings.FocusAdapter;
import com.ximalaya.subting.android.adapter.findings.RecommendAlbumsAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.findings.FindingHotAlbumListFragment;
import com.ximalaya.subting.android.fragment.recommendedapp.AppActivityFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.finding.FocusImage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.FileOption;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.viewpager.ViewPagerInScroll;
import com.ximalaya.subting.android.view.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐
 */
public class RecommentFragment extends BaseFragment {

	private ViewPagerInScroll mViewPager;
	private ImageView mDefFocusImg;
	private CirclePageIndicator mIndicator;
	private GridView mAlbumGridView;
	private List<FocusImage> mFocusImages = new ArrayList<FocusImage>();
	private FocusAdapter mFocusAdapter;
	private RecommendAlbumsAdapter mAlbumAdapter;
	private List<AlbumModelNew> mAlbums = new ArrayList<AlbumModelNew>();
	private ScrollView mScrollView;
	private TextView mAlbumBarTitle;
	private TextView mAlbumBarMore;
	private ImageView mRecommendApps;//精品应用推荐
	private ImageView mEarnScore;//赚积分
	
    /**
     * Shared-preferences key holding the last server response whose top-level ret was 0.
     */
    private static final String KEY_RECOMMEND_CACHE = "KEY_RECOMMEND_CACHE";
	
	/**
	 * Starts true and is cleared only when focus images parse into a non-empty list; while it is
	 * true, each onResume requests the server again.
	 */
	private boolean mNetErr = true;
	/**
	 * True while the data being parsed came from the cache or raw resource, which also keeps that
	 * data from being written back to the cache.
	 */
	private boolean mFromCache = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.frg_recomment,
				container, false);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume follows onActivityCreated, where readDataFromCache sets mFromCache, so
		// the server is always asked at least once. Later resumes skip the request only after a
		// server load leaves both flags false.
		if(mFromCache || mNetErr){
			initData();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views and adapters must exist before the cache is read, because parsing notifies the
		// adapters.
		initView();
		readDataFromCache();
	}

	private void initView() {
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		mViewPager = (ViewPagerInScroll) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator_dot);
		mDefFocusImg = (ImageView) findViewById(R.id.viewpager_bg);
		mAlbumGridView = (GridView) findViewById(R.id.albums_gridview);
		mAlbumGridView.setFocusable(false);
		mAlbumGridView.setFocusableInTouchMode(false);
		mAlbumBarTitle = (TextView) findViewById(R.id.title);
		mAlbumBarMore = (TextView) findViewById(R.id.more);
		mRecommendApps = (ImageView) findViewById(R.id.recommend_apps);
		mEarnScore = (ImageView) findViewById(R.id.earn_score);
		if(!AppConstants.IS_KUAI_YA){
		}
		((RelativeLayout) findViewById(R.id.recommend_app_bar)).setVisibility(View.GONE);
		
		int imgWidth = ToolUtil.getScreenWidth(mActivity);
		// Keeps the pager at 13/30 of the full screen width; a 1080-pixel-wide screen gives a
		// pager 468 pixels high.
		int imgHeight = (int) (imgWidth * (13f/30f));
        LayoutParams lp = mViewPager.getLayoutParams();
        if(lp != null){
        	lp.width = imgWidth;
        	lp.height = imgHeight;
        }else{
        	lp  = new LayoutParams(imgWidth, imgHeight);
        }
        mViewPager.setLayoutParams(lp);
		
		// Both adapters are built over mFocusImages and mAlbums, which parseRecommend refills in
		// place before notifying them.
		mFocusAdapter = new FocusAdapter(this, mFocusImages);
		mViewPager.setAdapter(mFocusAdapter);
		mIndicator.setViewPager(mViewPager);
		
		mAlbumAdapter = new RecommendAlbumsAdapter(mCon, mAlbums);
		mAlbumGridView.setAdapter(mAlbumAdapter);
		
		//for "精品应用推荐","赚积分"
		float scale = (ToolUtil.getScreenWidth(mCon) - ToolUtil.dp2px(mCon, 30)) 
				/ (float)674; 
		lp = mRecommendApps.getLayoutParams();
		// Both images scale by the screen width less 30dp, divided by 674. When that width is 674
		// pixels the left image is 206 wide and the right one 468, and both use the left image's
		// height.
		int app_width = (int) (206 *scale);
		int app_height = (int) (app_width * 0.89320385f);
		int score_width = (int) (468 *scale);
		if(lp != null){
			lp.width = app_width;
			lp.height = app_height;
		}else{
			lp = new LayoutParams(app_width, app_height);
		}
		mRecommendApps.setLayoutParams(lp);
		
		lp = mEarnScore.getLayoutParams();
		if(lp != null){
			lp.width = score_width;
			lp.height = app_height;
		}else{
			lp = new LayoutParams(score_width, app_height);
		}
		mEarnScore.setLayoutParams(lp);
		
		
		mAlbumBarMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong(FindingHotAlbumListFragment.CATEGORY_ID,0);//category id
				bundle.putString(FindingHotAlbumListFragment.TITLE, "推荐专辑");
				bundle.putBoolean(FindingHotAlbumListFragment.IS_All, true);
				startFragment(FindingHotAlbumListFragment.class, bundle);
			}
		});

		mAlbumGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> v, View view, int pos,
							long keyCode) {
						// The position indexes mAlbums directly because the grid's adapter was
						// built over that same list; only the album id is passed on.
						AlbumModelNew targetAlbum = mAlbums.get(pos);
						if (targetAlbum != null) {
							Bundle bundle = new Bundle();
							bundle.putLong("album_id", targetAlbum.id);
							startFragment(AlbumNewFragment.class, bundle);
						}
					}
				});
		
		mRecommendApps.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(AppActivityFragment.class, null);
			}
		});
		
		mEarnScore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mCon,MyScoreActivity.class);
				startActivity(intent);
				
			}
		});
		
	}

	private void readDataFromCache(){
        mFromCache = true;
        // A saved server response is preferred. When none has been saved yet, the JSON bundled as
        // R.raw.finding_recommend is parsed instead.
        String data = SharedPreferencesUtil.getInstance(mCon).getString(KEY_RECOMMEND_CACHE);
        if(TextUtils.isEmpty(data)){
            data = FileOption.readRawFileData(mCon, R.raw.finding_recommend);
        }
        parseRecommend(data);
    }
	
	private void parseRecommend(final String data){
		// Empty input counts as a failed load and leaves both lists untouched.
		if(TextUtils.isEmpty(data)){
			mNetErr = true;
			return;
		}
		JSONObject json = null;
		try{
			// A parse exception is only printed; the null json then reaches the failure branch at
			// the end.
			json = JSON.parseObject(data);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(json != null){
			int ret = json.getIntValue("ret");
			if(ret == 0){
				// Only server data is written to the cache, on a background thread.
				if(!mFromCache){
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							SharedPreferencesUtil.getInstance(mCon).saveString(KEY_RECOMMEND_CACHE, data);
							return null;
						}
					}.execute();
				}
				// focusImages and recommendAlbums are each nested objects with their own ret and
				// list. A section is applied only when its ret is 0 and its list is non-empty, so
				// one section can update while the other keeps its earlier items.
				String focusImage = json.getString("focusImages");
				if(!TextUtils.isEmpty(focusImage)){
					JSONObject _json = null;
					try{
						_json = JSON.parseObject(focusImage);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					if(_json != null){
						int _ret = _json.getIntValue("ret");
						if(_ret == 0){
							String listStr = _json.getString("list");
							if(!TextUtils.isEmpty(listStr)){
								List<FocusImage> list = JSON.parseArray(listStr, FocusImage.class);
								if(list != null && list.size() > 0){
									mFocusImages.clear();
									mFocusAdapter.notifyDataSetChanged();
									mFocusImages.addAll(list);
									mFocusAdapter.notifyDataSetChanged();
									// An empty focus list sets mNetErr instead, so the next resume
									// requests again.
									mNetErr = false;
								}else{
									mNetErr = true;
								}
							}
						}
					}
				}
				String hotAlbum = json.getString("recommendAlbums");
				if(!TextUtils.isEmpty(hotAlbum)){
					JSONObject _json = null;
					try{
						_json = JSON.parseObject(hotAlbum);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					if(_json != null){
						int _ret = _json.getIntValue("ret");
						if(_ret == 0){
							String listStr = _json.getString("list");
							if(!TextUtils.isEmpty(listStr)){
								List<AlbumModelNew> list = JSON.parseArray(listStr, AlbumModelNew.class);
								if(list != null && list.size() > 0){
									mAlbums.clear();
									mAlbums.addAll(list);
									mAlbumAdapter.notifyDataSetChanged();
									// This leaves mNetErr as the focus section set it, so albums
									// alone never clear it, while an empty album list below still
									// sets it.
									mNetErr |= false;
								}else{
									mNetErr = true;
								}
							}
						}
					}
				}
			}else{
				mNetErr = true;
			}
		}else{
			mNetErr = true;
		}
	}
	
	private void initData(){
		// With an id of 12, the request goes to the sub-app host followed by explore/12/recommend,
		// with device and scale sent as parameters.
		String url = ApiUtil.getSubAppHost() 
				+ "explore/" + AppDataModelManage.getInstance().getId() + "/recommend";
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("scale", "2");
		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
			@Override
			public void onSuccess(String data) {
				// A response that arrives after the fragment is detached is dropped, since parsing
				// touches the adapters and the context.
				if (!isAdded())
				    return;
				// Cleared before parsing, so this response is saved to the cache and later resumes
				// can skip refetching.
				mFromCache = false;
				parseRecommend(data);
			}

			@Override
			public void onNetError(int errorCode, String message) {
				// Only the flag changes; the data already shown stays, and the next onResume
				// retries.
				mNetErr = true;
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
