/*
 * Shows a paged, pull-to-refresh list of albums for one focus entry, identified by the "id" and
 * "title" arguments. loadData requests page mPageId from the explore focus endpoint, appends the
 * parsed HotAlbumNew items to mAlbums (clearing them for page 1), and advances the page;
 * mIsLoading blocks overlapping requests until onFinish clears it. A pull resets to page 1, and a
 * scroll that stops near the end fetches the next page until mPageId passes the server's
 * maxPageId. FocusItemAdapter renders mAlbums, re-reading each album's collected state from
 * AlbumCollectManager, and its toggle flips that state through doCollect; tapping a row opens
 * AlbumNewFragment.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseListFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.HotAlbumNew;
import com.ximalaya.subting.android.model.holder.AlbumItemHolder;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FocusAlbumListFragmentNew extends BaseListFragment {
    private ArrayList<HotAlbumNew> mAlbums = new ArrayList<HotAlbumNew>();
    /**
     * One-based id of the next page to request; it advances only after a non-empty successful page
     * and a pull refresh resets it to 1.
     */
    private int mPageId = 1;
    private int mPageSize = 20;

    /**
     * Stays 0 until the first successful response, so a scroll before then finds mPageId 1 greater
     * than 0 and only hides the footer.
     */
    private int mMaxPage;
    /**
     * Set when a request starts and cleared only in onFinish; both the refresh and scroll handlers
     * check it.
     */
    private boolean mIsLoading;
    private FocusItemAdapter mAdapter;
    private int mType;
    private long mFocusId;

    private String mTitle;
    private AlbumCollectManager mManager;
    
    @Override
    public void onActivityCreated(Bundle bundle) {
      // The list view is looked up before super runs, and initData precedes initView because
      // initView sets the title from mTitle.
      mListView = (ListView) findViewById(R.id.hot_album_list);
        super.onActivityCreated(bundle);
        mManager = AlbumCollectManager.getInstance(mActivity);
        initData();
        initView();
        ((PullToRefreshListView) mListView).toRefreshing();
    }
    @Override
    public void onResume() {
       super.onResume();
       // Redrawing rows re-reads each album's collected state, so changes made on another screen
       // show up on return.
       mAdapter.notifyDataSetChanged();
    }

    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt("type");
            mFocusId = args.getLong("id");
            mTitle = args.getString("title");
        }
    }

    private void loadRSSStatus() {
        for (HotAlbumNew han : mAlbums) {
            han.isFavorite = mManager.isCollected(ModelHelper.toAlbumModel(han));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadData() {
        // A second call while a request is in flight is dropped rather than queued.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        // The path combines the sub-app host, the app id from AppDataModelManage and this focus
        // id; paging goes in page_id and per_page, 20 per page.
        String url = ApiUtil.getSubAppHost() + "explore/"+ AppDataModelManage.getInstance().getId() + "/focus/" + mFocusId;
        RequestParams params = new RequestParams();
        params.put("page_id", mPageId + "");
        params.put("per_page", mPageSize + "");
        HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
            @Override
            public void onStart() {
                super.onStart();
                mIsLoading = true;
                showFooterView(FooterView.LOADING);
            }

            @Override
            public void onSuccess(String responseContent) {
                // Results arriving after the fragment has been detached are ignored, so no views
                // or toasts are touched.
                if (!isAdded()) {
                    return;
                }
                if (TextUtils.isEmpty(responseContent)) {
                    showFooterView(FooterView.NO_DATA);
                    return;
                }
                // A parse failure leaves json null, which falls through to the NO_DATA footer.
                JSONObject json = null;
                try {
                    json = JSON.parseObject(responseContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (json != null && json.getIntValue("ret") == 0) {
                    // maxPageId is stored before the list checks, so even an empty list updates
                    // the paging bound.
                    mMaxPage = json.getIntValue("maxPageId");
                    String listStr = json.getString("list");
                    if (TextUtils.isEmpty(listStr)){
                        showFooterView(FooterView.NO_DATA);
                        return;
                    }
                    List<HotAlbumNew> list = JSON.parseArray(listStr, HotAlbumNew.class);
                    if (list == null || list.size() == 0) {
                        showFooterView(FooterView.NO_DATA);
                        return;
                    }
                    // For example, a refresh with mPageId 1 replaces the list and leaves mPageId
                    // at 2; the next scroll load appends page 2.
                    if (mPageId == 1) {
                        mAlbums.clear();
                    }
                    mAlbums.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    // An empty or failed page leaves mPageId unchanged, so the same page is asked
                    // for again on the next trigger.
                    mPageId++;
                    showFooterView(FooterView.HIDE_ALL);
                } else {
                    showFooterView(FooterView.NO_DATA);
                }
            }

            @Override
            public void onNetError(int statusCode, String errorMessage) {
                String msg = "亲，网络错误啦，请稍后再试！";
                showToast(msg);
                showFooterView(FooterView.NO_DATA);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                ((PullToRefreshListView) mListView).onRefreshComplete();
                // This is the only place the loading flag is reset, together with ending the pull
                // indicator.
                mIsLoading = false;
                
            }
        }, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentBaseContainerView = inflater.inflate(R.layout.focus_hot_album_list, null);
        return fragmentBaseContainerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initView() {
        ((PullToRefreshListView) mListView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load does nothing here; that load's onFinish ends the
                // indicator.
                if (!mIsLoading) {
                    mPageId = 1;
                    loadData();
                }
            }

        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAlbums.size() == 0) {
                    return;
                }
                // Header views shift adapter positions, so the index is corrected and anything
                // outside mAlbums, such as a footer, is ignored.
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= 0 && pos < mAlbums.size()) {
                    HotAlbumNew model = mAlbums.get(pos);

                    // Only albumId is filled in; the album page receives it as JSON under the
                    // "album" key.
                    AlbumModel album = new AlbumModel();
                    album.albumId = model.albumId;

                    Bundle args = new Bundle();
                    args.putString("album", JSON.toJSONString(album));
                    startFragment(AlbumNewFragment.class, args);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {                  
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Load the next page once the list is scrolled near its end
                    int count = view.getCount();
                    if (count > 5) {
                        count = count - 5;
                    } else {
                        count = count - 1;
                    }
                    if (view.getLastVisiblePosition() > count) {
                        // For example, with maxPageId 3, after page 3 loads mPageId becomes 4 and
                        // further scrolls only hide the footer.
                        if (mPageId > mMaxPage) {
                            showFooterView(FooterView.HIDE_ALL);
                        } else {
                            if (!mIsLoading) {
                                showFooterView(FooterView.LOADING);
                                loadData();
                            }
                        }
                    } else {
                        showFooterView(FooterView.HIDE_ALL);
                    }
                }
            }
        });
        mAdapter = new FocusItemAdapter();
        mListView.setAdapter(mAdapter);
        setTitleText(mTitle);
    }

    /**
     * Updates the manager first, then flips the model flag and forces the button to match it,
     * overriding whatever state the toggle's own click set.
     */
    private void doCollect(HotAlbumNew model, ToggleButton btn) {
        if (model != null) {
            if (model.isFavorite) {                
                mManager.cancelAlbum(ModelHelper.toAlbumModel(model));
            } else {
                mManager.collectAlbum(ModelHelper.toAlbumModel(model));
            }
            model.isFavorite = !model.isFavorite;
            btn.setChecked(model.isFavorite);
        }
    }

    /**
     * Reads mAlbums directly, so any change to that list must be followed by notifyDataSetChanged.
     */
    class FocusItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotAlbumNew model = mAlbums.get(position);
            if (convertView == null) {
                convertView = AlbumItemHolder.getView(mActivity);
                AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
                // The click listener is attached once per new row view and reads the album from
                // the view's tag, so a recycled row always acts on the album it currently shows.
                holder.collect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HotAlbumNew model = (HotAlbumNew) v.getTag(R.string.app_name);
                        if (model != null) {
                            doCollect(model, (ToggleButton) v);
                        }
                    }
                });
            }
            AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
            holder.cover.setTag(R.id.default_in_src, true);
            ImageManager2.from(mActivity).displayImage(holder.cover, model.coverLarge, R.drawable.image_default_album_l);
            holder.name.setText(model.title);
            holder.playCount.setText(model.playsCounts + "");
            holder.collectCount.setVisibility(View.GONE);
            // Collected state is taken from the manager on every bind, overwriting any earlier
            // value in the model.
            model.isFavorite = mManager.isCollected(ModelHelper.toAlbumModel(model));
            holder.collect.setChecked(model.isFavorite);
            // The tag is keyed by a resource id, and the click listener reads it back with the
            // same key.
            holder.collect.setTag(R.string.app_name, model);
            holder.updateAt.setText("最后更新 " + ToolUtil.formatTime(model.lastUptrackAt, "yyyy-MM-dd"));
            return convertView;
        }
    }
}
