/*
 * Shows one user's albums as a paged list, with a header that holds a cover image and an intro
 * button. After the activity is created, the list gets its header and footer, the listeners are
 * wired, and page 1 starts loading. Each load runs an AsyncTask that GETs one page and parses it,
 * then on the UI thread appends the rows, advances pageId and sets the footer state. Scroll and
 * footer clicks start loads and share the paging fields with the task. The header's nickname,
 * signature and logo come from the same response.
 */
package com.ximalaya.subting.android.fragment.album;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.adapter.AlbumListAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.submodel.BozhuModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumAllFragment extends BaseActivityLikeFragment{
	private RelativeLayout mFooterViewLoading;
	private AlbumListAdapter albumListAdapter;
	private ArrayList<AlbumModel> dataList = new ArrayList<AlbumModel>();
	/**
	 * True from onPreExecute until onPostExecute runs while the fragment is added; scroll and
	 * footer clicks check it so two loads don't overlap.
	 */
	private boolean loadingNextPage = false;
	/**
	 * Next page to request, starting at 1; it only advances after a non-null result, and page 1
	 * replaces the list instead of appending.
	 */
	private int pageId = 1;
	private boolean isAsc = true;
	/**
	 * Filled from the first successful response that reports a non-zero total, then kept for later
	 * pages.
	 */
	private int totalCount=0;
	private AsyncTask mDataLoadTask;
	/**
	 * Overwritten by every successful response, falling back to 30 when the server sends 0, so the
	 * paging arithmetic never multiplies by zero.
	 */
	private int pageSize=30;
	private ImageView coverLargeImg;
	private ImageView albumIntroImg;
	private String largeLogo;
	private String nickname;
	private String personalSignature;
	/**
	 * Stays 0 unless the arguments carry "uid"; it is only used in the non-type-2 request URL.
	 */
	private long uid;
	private Button reloadButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_album_all, null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();
		initListener();
		initData();
		// Type 2 skips ads and the bottom-layout update; the same type also selects the URL
		// without the uid path in the loader.
		if(AppDataModelManage.getInstance().getType()!=2){
			initAds();
			((MainTabActivity)getActivity()).updateButtomLayoutOhter();
		}
	}

	private void initUi() {
		retButton.setVisibility(View.GONE);
		mListView = (BounceHeadListView)findViewById(R.id.listview);

		RelativeLayout headerView = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.item_bounce_album_all_headview, mListView, false);
		coverLargeImg = (ImageView) headerView.findViewById(R.id.cover_large_img);
		albumIntroImg = (ImageView) headerView.findViewById(R.id.album_intro_img);
		// The header takes list position 0 and the footer takes the last one, so every album row
		// is shifted by one; getItemAtPosition accounts for that.
		mListView.addHeaderView(headerView);
		
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
	}

	private void initListener() {
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the LOADING state the footer is also made unclickable, so this check and that
				// state both stop a second request.
				if (!loadingNextPage) {
					showFooterView(BaseFragment.FooterView.LOADING);
					loadDataListData();
				}
			}
		});
		
		albumIntroImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are only set by a successful response, so the intro stays closed
				// until one arrives.
				if(nickname!=null&&personalSignature!=null){
					Intent intent = new Intent(getActivity(),
							AlbumIntroActivity.class);
					intent.putExtra("intro", personalSignature);
					intent.putExtra("name", nickname);
					startActivity(intent);
				}
			}
		});
		

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// load the next page once the list is scrolled near its end
					int count=view.getCount();
					if (count > 5) {
						count-=5; 
					}else{
						count--;
					}
					// (pageId-1)*pageSize counts rows already loaded. For example, pageId 3,
					// pageSize 30 and totalCount 70 give 60 < 70, so another page is fetched.
					// While totalCount is 0 this is false, so scrolling never loads.
					if (view.getLastVisiblePosition() > count && (pageId-1)*pageSize<totalCount
							&& (mDataLoadTask == null
									|| mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) &&!loadingNextPage) {
						showFooterView(BaseFragment.FooterView.LOADING);
						loadDataListData();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				    // For a view added with addHeaderView(View) or addFooterView(View), the item
				    // data is null, so the null check below ignores clicks on the header and
				    // footer.
				    if (mListView != null && mListView.getCount() > position) {
					AlbumModel modelData = (AlbumModel) mListView.getItemAtPosition(position);
					if (modelData != null) {
						Bundle bundle = new Bundle();
						bundle.putLong("album_id", modelData.albumId);
						startFragment(AlbumNewFragment.class,bundle);
						// 更新点击
						AlbumModelManage.getInstance().saveAlbumUpdate(modelData);
						albumListAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void initData() {
		// Only a caller that passes a uid gets the return button back, after initUi hid it.
		if(getArguments() != null && getArguments().containsKey("uid")){
			uid=getArguments().getLong("uid");
			retButton.setVisibility(View.VISIBLE);
		}
		albumListAdapter = new AlbumListAdapter(getActivity(), dataList);
		mListView.setAdapter(albumListAdapter);
		showFooterView(BaseFragment.FooterView.LOADING);
		// The adapter must be set before this first load, because onPostExecute fills dataList,
		// which the adapter shares.
		loadDataListData();
	}

	/**
	 * MORE, NO_CONNECTION and NO_DATA leave the footer clickable so a tap retries; LOADING blocks
	 * taps; HIDE_ALL removes the footer from view.
	 */
	private void showFooterView(BaseFragment.FooterView view) {
		mFooterViewLoading.setVisibility(View.VISIBLE);

		if (view == BaseFragment.FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (view == BaseFragment.FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (view == BaseFragment.FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if(view == BaseFragment.FooterView.NO_DATA){
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		}else if (view == BaseFragment.FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}
	
	private void loadDataListData(){
		 Logger.log("result:1+================1");
		// When offline, no task is created and loadingNextPage is left unchanged, so a tap on the
		// footer can retry later.
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumModel>>() {

				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}
				@Override
				protected List<AlbumModel> doInBackground(Void... params) {
					String url="";
					if(AppDataModelManage.getInstance().getType()==2){
						url=ApiUtil.getSubAppHost()+AppDataModelManage.getInstance().getId();
					}else{
						url=ApiUtil.getSubAppHost()+AppDataModelManage.getInstance().getId()+"/bozhus/"+uid;
					}
					HashMap<String, String> apiParams = new HashMap<String, String>();
				    // Only the page number is sent; the page size comes back from the server in
				    // the response.
				    apiParams.put("page_id", "" + pageId);
					 Logger.log("result:1+================11");
				    String result = new HttpUtil(getActivity()).executeGet(url,apiParams);
				    List<AlbumModel> tDataList=null;
				    Logger.log("result:1+================21"+result);
					// A null response, a non-zero ret, or a parse exception all leave tDataList
					// null, and onPostExecute treats each of these as a failure.
					if (result == null) {
						tDataList=null;
					} else {
						Logger.log("result:1+================22"+result);
		                try {
		                	BozhuModel bozhuModel=JSON.parseObject(result, BozhuModel.class);
		                	if(bozhuModel.ret==0){
		                		pageSize=bozhuModel.pageSize;
		                		if(pageSize==0){
		                			pageSize=30;
		                		}
		                		if(totalCount==0){
		                			totalCount=bozhuModel.totalCount;
		                		}
		                		nickname=bozhuModel.nickname;
		                		personalSignature=bozhuModel.personalSignature;
		                		largeLogo=bozhuModel.largeLogo;
		                		tDataList=bozhuModel.list;
		                		// A successful response without a list becomes an empty page, so
		                		// pageId still advances.
		                		if(tDataList==null){
		                			tDataList=new ArrayList<AlbumModel>();
		                		}else{
		                			AlbumModelManage.getInstance().saveAlbumAllUpdate(tDataList);
		                		}
		                	}
					    } catch (Exception e) {
					    	Logger.log("解析json异常："+e.getMessage() + Logger.getLineInfo());	
					    }
					}
					return tDataList;
				}
				@Override
				protected void onPostExecute(List<AlbumModel> result) {
					// If the fragment is detached, nothing is touched, and loadingNextPage stays
					// true.
					if (isAdded()) {
						 Logger.log("result:1+================3");
							loadingNextPage = false;
		
							// A failure after rows are already shown reports NO_DATA; a failure on
							// an empty list reports NO_CONNECTION.
							if (result == null) {
								if (dataList.size() > 0) {
									showFooterView(BaseFragment.FooterView.NO_DATA);
								} else {
									showFooterView(BaseFragment.FooterView.NO_CONNECTION);
								}
							} else {
								// Only the first page sets the header image and title, because the
								// header fields stay the same across pages.
								if(pageId==1){
									dataList.clear();
									dataList.addAll(result);
									albumListAdapter.notifyDataSetChanged();
									ImageManager2.from(getActivity()).displayImage(coverLargeImg, largeLogo, R.drawable.album_head_bg);
									setTitleText(""+nickname);
								}else{
									dataList.addAll(result);
									albumListAdapter.notifyDataSetChanged();
								}
								// This check runs before pageId++, so it measures the pages
								// fetched so far including this one. With pageId 2, size 30 and
								// total 70, 60 < 70 shows MORE; on page 3, 90 < 70 is false, so
								// the footer is hidden.
								if (moreDataAvailable()) {
									showFooterView(BaseFragment.FooterView.MORE);
								} else {
									showFooterView(BaseFragment.FooterView.HIDE_ALL);
								}
			
								pageId++;
							}
							
					}
				}
			}.execute();
		} else {
			showFooterView(BaseFragment.FooterView.NO_CONNECTION);
		}	
	}

	/**
	 * True while pageId full pages of pageSize rows still fall short of totalCount; it is always
	 * false while totalCount is 0.
	 */
	private boolean moreDataAvailable() {
		return (pageId) *pageSize < totalCount;
	}
}
