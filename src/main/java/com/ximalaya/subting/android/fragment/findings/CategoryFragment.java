/*
 * Shows the category grid, first from data saved in preferences or from a bundled raw file, and
 * then from the network on resume. Both sources go through parseCategory, which accepts only JSON
 * with ret equal to 0 and a non-empty list. It then replaces the shared list in place and
 * refreshes the adapter. If the data came from the network, it also saves the raw response back to
 * preferences on a background thread. The mFromCache and mNetErr flags decide whether onResume
 * fetches again, so a fetch repeats on each resume until a network response parses successfully.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.category.Category;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.FileOption;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现分类
 */
public class CategoryFragment extends BaseFragment {
	
	/** 分类缓存本地的key */
	private static final String KEY_CATEGORY_CACHE = "KEY_CATEGORY_CACHE";

	private GridView mGridView;
	private BaseAdapter mAdapter;
	private List<Category> mCategorys = new ArrayList<Category>();
	/** 标记是否从缓存数据 */
	private boolean mFromCache = false;
	/**
	 * Starts true, so the first resume fetches even if the cache read failed.
	 */
	private boolean mNetErr = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.finding_category, container, false);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
		readCategoryFromCache();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After a network response parses, both flags are false and later resumes stop fetching.
		if (mFromCache || mNetErr) {
			initData();
		}
	}
	
	private void initUI() {
		mGridView = (GridView) fragmentBaseContainerView.findViewById(R.id.finding_category);
		//加一个占位数据
		mCategorys.add(new Category());
		mAdapter = new CategoryAdapter(this, mCategorys);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mCategorys.size() == 0 || position < 0
						|| position > mCategorys.size()) {
					return;
				}
				Category model = mCategorys.get(position);
				if (model != null) {
                    ToolUtil.onEvent(mCon,"Tab_Found_Category_Click",model.title);
					Bundle bundle = new Bundle();
					bundle.putLong("categoryId", model.category_id);
					bundle.putString("title", model.title);
					startFragment(CategoryTagFragment.class, bundle);
				}
			}
		});
	}
	
	private void readCategoryFromCache() {
		// Set before parsing so that cached or bundled data is not written back to preferences.
		mFromCache = true;
		String data = SharedPreferencesUtil.getInstance(mCon).getString(KEY_CATEGORY_CACHE);
		if (TextUtils.isEmpty(data)) {
		    // Falls back to the raw resource when nothing has been saved yet.
		    data = FileOption.readRawFileData(mCon, R.raw.finding_category);
		}
		parseCategory(data);
	}
	
	private void parseCategory(String data) {
		if (TextUtils.isEmpty(data)) {
			mNetErr = true;
			return;
		}
		try {
			JSONObject json = JSON.parseObject(data);
			if (json != null && json.getIntValue("ret") == 0) {
				String listStr = json.getString("list");
				if (TextUtils.isEmpty(listStr)) {
					mNetErr = true;
					return;
				}
				List<Category> list = JSON.parseArray(listStr,Category.class);
				if (list == null || list.size() == 0) {
					mNetErr = true;
					return;
				}
				mNetErr = false;
				// Clears and refills the same list the adapter holds rather than replacing it, so
				// the adapter sees the new items.
				mCategorys.clear();
				mCategorys.addAll(list);
				mAdapter.notifyDataSetChanged();
				// Only network data reaches here with mFromCache false, because onSuccess clears
				// the flag just before calling this method.
				if (!mFromCache) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							SharedPreferencesUtil.getInstance(mCon).saveString(KEY_CATEGORY_CACHE, data);
							return null;
						}
					}.execute();
				}
			} else {
				mNetErr = true;
				return;
			}
		} catch (Exception e) {
			mNetErr = true;
			e.printStackTrace();
		}
	}

	private void initData(){
		// The path ends with the id from AppDataModelManage, so it fetches that app's index.
		String url = ApiUtil.getSubAppHost()+"index/"+ AppDataModelManage.getInstance().getId();
		RequestParams params = new RequestParams();
		params.put("device", "android");
		params.put("scale", "2");
		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				// Ignores responses that arrive after the fragment is detached, since parsing
				// updates its adapter.
				if (isAdded()) {
					mFromCache = false;
					parseCategory(response);
				}
			}

			@Override
			public void onNetError(int code, String examine) {
				// Marks failure so the next onResume tries again.
				mNetErr = true;
			}
		});
	}
}
