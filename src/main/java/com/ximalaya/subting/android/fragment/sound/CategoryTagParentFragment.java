/*
 * Shows a grid of category covers for the current sub-app, fetched from the server and cached in
 * shared preferences. onActivityCreated finds the views, wires the listeners, then starts a load.
 * loadDataListData downloads JSON on a background task, keeps it only when its "ret" field is "0",
 * and stores the raw text. When offline, or when the download yields no model, readLocalData
 * parses that cached text instead. Both paths fill the shared categoryModel field, then create or
 * refresh the GridViewAdapter, which reads that same field for its count and its cells. Tapping a
 * cell opens a tag fragment with that category's id and title.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.findings.CategoryTagFragment;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.model.category.Category;
import com.ximalaya.subting.android.model.category.CategoryModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

/**
 * 分类主页面
 */
@SuppressLint({ "InflateParams", "NewApi" })
public class CategoryTagParentFragment extends BaseActivityLikeFragment implements LocalMediaService.OnPlayServiceUpdateListener  {
	// Loading overlay: it is shown when a load starts and hidden when the task finishes or when
	// there is no network.
	private RelativeLayout onRefresh;
	private GridView mGridView;
	private GridViewAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private TextView topTV;
	private ImageView serachBtn;
	// Shared state, null until a response or the cache parses with ret "0". The adapter and the
	// grid click listener both index into its list.
	private CategoryModel categoryModel;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView=inflater.inflate(R.layout.fra_category_in_parent, container, false);
		return  fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initListener and initData use views that initUi looks up, so calling them
		// first would hit null fields.
		initUi();
		initListener();
		initData();
	}
	
	private void initUi(){
		onRefresh=(RelativeLayout) findViewById(R.id.onRefresh);
		topTV = (TextView) findViewById(R.id.top_tv);
		topTV.setText(AppDataModelManage.getInstance().getTitle());
		noNetLayout=(RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton=(Button) findViewById(R.id.reload_button);
		mGridView=(GridView) findViewById(R.id.tag_gridview);
		serachBtn = (ImageView) findViewById(R.id.search_img);
		String pkName =CategoryTagParentFragment.this.getActivity().getPackageName();
		serachBtn.setImageResource(R.drawable.search_button_selector_for_maintab);
		// The search button is shown only when the host package matches this exact name; every
		// other package hides it.
		if (pkName != null
				&& "com.ting.ximalaya.tingba.android".equals(pkName)) {
			serachBtn.setVisibility(View.VISIBLE);
		} else {
			serachBtn.setVisibility(View.GONE);
		}
	}
	private void initListener(){
		serachBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				CategoryTagParentFragment.this.startFragment(
						WordAssociatedFragment.class, bundle);
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into categoryModel.list, the same list and order the
				// adapter draws from. The grid only has cells when that list is non-null.
				Category model=categoryModel.list.get(position);
				if(model!=null){
					Bundle bundle=new Bundle();
					bundle.putLong("categoryId", model.category_id);
					bundle.putString("title", model.title);
					startFragment(CategoryTagFragment.class, bundle);
				}
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDataListData();
			}
		});
	}
	private void initData(){
		loadDataListData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is skipped when no service instance exists. onPause removes the listener
		// the same way, so it is only registered while the fragment is resumed.
		if(LocalMediaService.getInstance()!=null){
			LocalMediaService.getInstance().setOnPlayServiceUpdateListener(this);
		}
		}
	@Override
	public void onPause() {
		super.onPause();
		if(LocalMediaService.getInstance()!=null){
			LocalMediaService.getInstance().removeOnPlayServiceUpdateListener(this);
		}
	}

/**获取数据*/
private void loadDataListData() {
	// Both branches below hide this overlay again: the task hides it in onPostExecute, and the
	// offline branch hides it at once.
	onRefresh.setVisibility(View.VISIBLE);
	if(ToolUtil.isConnectToNetwork(getActivity())){
		new AsyncTask<Void, Void, CategoryModel>() {

			@Override
			protected void onPreExecute() {
				showReloadLayout(false);
			}

			@Override
			protected CategoryModel doInBackground(Void... params) {
				// The request URL is the sub-app host with the current id appended directly. No
				// query parameters are sent.
				String url = ApiUtil.getSubAppHost()+AppDataModelManage.getInstance().getId();
				HashMap<String,String> mapParams = new HashMap<String,String>();
				String result = new HttpUtil(getActivity()).
						executeGet(url, mapParams);
				Logger.log("result:"+result);
				CategoryModel mCategoryModel=null;
				try {
					// Bad or non-JSON responses throw here and are caught, so the method returns
					// null. onPostExecute then falls back to the cache.
					String code=JSON.parseObject(result).getString("ret");
					if("0".equals(code)){
						mCategoryModel=JSON.parseObject(result,CategoryModel.class);
						// The raw response text is cached rather than the model, so readLocalData
						// must parse it again.
						saveLocalData(result);
					}
				} catch (Exception e) {
					Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
				}
				return mCategoryModel;
			}

			@Override
			protected void onPostExecute(CategoryModel result) {
				// The fragment may be detached while the request runs. Touching views or
				// getActivity after that would fail, so the result is dropped.
				if(isAdded()){
				onRefresh.setVisibility(View.GONE);
				 if(result!=null){
					 showReloadLayout(false);
					 categoryModel=result;
					 if (mAdapter == null) {
							mAdapter = new GridViewAdapter();
							mGridView.setAdapter(mAdapter);
						} else {
							 mAdapter.notifyDataSetChanged();
						}
				}else{
					readLocalData();
				 }
				
				}
			}

		}.execute();
	}else{
		onRefresh.setVisibility(View.GONE);
		readLocalData();
	}
}

private void saveLocalData(String result){
	 SharedPreferencesUtil mSharedPreferencesUtil=SharedPreferencesUtil.getInstance(getActivity());
	 mSharedPreferencesUtil.saveString("LocalData", result);
}

/**读取本地数据*/
private void readLocalData(){
	 SharedPreferencesUtil mSharedPreferencesUtil=SharedPreferencesUtil.getInstance(getActivity());
	 String result=mSharedPreferencesUtil.getString("LocalData");
	 // Non-empty cached text is parsed. If parsing fails or ret is not "0", categoryModel keeps
	 // its earlier value, but the grid is still shown or refreshed.
	 if(!"".equals(result)){
		 try {
				String code=JSON.parseObject(result).getString("ret");
				if("0".equals(code)){
					categoryModel=JSON.parseObject(result,CategoryModel.class);
					saveLocalData(result);
				}
			} catch (Exception e) {
				Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
			}
		 showReloadLayout(false);
		 if (mAdapter == null) {
				mAdapter = new GridViewAdapter();
				mGridView.setAdapter(mAdapter);
			} else {
				 mAdapter.notifyDataSetChanged();
			}
	 }else{
		 showReloadLayout(true);
		 // A duration of 1 is Toast.LENGTH_LONG.
		 Toast.makeText(getActivity(),"亲，请检查网络是否连接，再重试",1).show();
	 }
}
private void showReloadLayout(boolean isShow){
	 if(isShow){
			noNetLayout.setVisibility(View.VISIBLE);
		}else{
			noNetLayout.setVisibility(View.GONE);
			}
}
private boolean moreDataAvailable() {
	return false;
}

/**grideView适配器*/
private class GridViewAdapter extends BaseAdapter {
	private int margin=10;	
	@Override
	public int getCount() {
		// The count is zero while there is no model or list, so the grid stays empty instead of
		// failing in getView.
		return categoryModel!=null&&categoryModel.list!=null?categoryModel.list.size() : 0;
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
		 ViewHolder mViewHolder=null;
		if (convertView == null) {
			mViewHolder=new ViewHolder();
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, parent, false);
			mViewHolder.imageView=(ImageView) convertView.findViewById(R.id.image);
			mViewHolder.main_container=(RelativeLayout) convertView.findViewById(R.id.main_container);
			ViewGroup.LayoutParams lp=mViewHolder.imageView.getLayoutParams();
			int width=0;
			int screenW = ToolUtil.getScreenWidth(getActivity());
			// three square cells per row, four margins around and between them
			width =(screenW-ToolUtil.dp2px(getActivity(), margin) * 4)/3;  
			// Example: a 1080px screen where 10dp is 30px gives (1080 - 4*30)/3 = 320px. Integer
			// division drops any remainder. Using the same value for width and height keeps the
			// image and its container square.
			lp.width = width;
			lp.height = lp.width;
			mViewHolder.imageView.setLayoutParams(lp);
			lp=mViewHolder.main_container.getLayoutParams();
			lp.width = width;
			lp.height = lp.width;
			mViewHolder.main_container.setLayoutParams(lp);
			// The size is worked out only when a cell is first inflated. Recycled views reuse the
			// holder kept in their tag, along with the size already set.
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder=(ViewHolder) convertView.getTag();
		}
		Category tCategoryModel=categoryModel.list.get(position);
		mViewHolder.imageView.setBackgroundDrawable(null);
		mViewHolder.imageView.setTag(R.id.default_in_src, true);
		// Loads the category's cover URL into the cell, with the default album drawable as the
		// fallback image.
		ImageManager2.from(getActivity()).displayImage(mViewHolder.imageView, tCategoryModel.cover, R.drawable.image_default_album_l,true,false);

		return convertView;
	}
	class ViewHolder{
		ImageView imageView;
		RelativeLayout  main_container;
	}
}

// Creates the spinner-style dialog the first time it is needed and returns the same instance on
// later calls.
private ProgressDialog getProgressDialog() {
	if (mProgressDialog == null) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	return mProgressDialog;
}
// These play-service callbacks do nothing here. The fragment only registers and unregisters itself
// as a listener.
@Override
public void onSoundChanged(int playPosition) {
	
}
@Override
public void onSoundInfoChanged(int playPosition, SoundInfo soundInfo) {
	
}
@Override
public void onPlayCanceled() {
	
}

}
