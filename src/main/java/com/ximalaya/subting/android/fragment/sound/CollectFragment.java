/*
 * Shows the user's collected albums in a pull-to-refresh list, with a footer row and an
 * empty-state layout. Refresh pulls, footer taps and the onRefresh entry point all lead into
 * loadDataListData, which reads collected albums from AlbumCollectManager off the UI thread. It
 * then asks the server for their update times, flags albums with newer server times and sorts
 * them, and replaces the list contents on the UI thread. loadingNextPage keeps a second load from
 * starting while one runs. Tapping an album opens its detail screen, clears its new flag and saves
 * it back.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumOtherAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumUpdataMode;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.ImageDefaultManager;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 收藏的专辑
 *
 */
public class CollectFragment extends BaseFragment
{
    private PullToRefreshListView mListView;
    private RelativeLayout mFooterViewLoading;
    private AlbumOtherAdapter mOtherAlbumAdapter;
    private List<AlbumModel> otherAlbumdataList;
    /**
     * Set true in onPreExecute and cleared in onPostExecute only while the fragment is still
     * added; the refresh, footer and onRefresh paths all check it first.
     */
    private boolean loadingNextPage = false;
    /**
     * Server update times from the most recent load that parsed a list, or null before that; item
     * clicks read it to pick the update time passed on.
     */
    private List<AlbumUpdataMode> updataModes = null;
    /** 空数据时展示的view */
    private ImageView emptyView;
    /**点击跳转按钮 */
    private ImageView emptyBtn;
   /** 空数据页面 */
    private RelativeLayout emptyLayout;
    /** 本页标记是否需要刷新 */
    public static boolean isNeedRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentBaseContainerView = inflater.inflate(R.layout.fra_collect, container, false);
        return fragmentBaseContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mListView = (PullToRefreshListView) fragmentBaseContainerView.findViewById(R.id.listview);
        initData();
        initListener();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The load removes this session key after each successful result, so a refresh is shown
        // here only until the next load succeeds.
        if(Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM")){
            mListView.toRefreshing();
        }
    }

    private void initData()
    {
        emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.ad_image);
        emptyView.setImageResource(ImageDefaultManager.getInstance().getCollectionNoDataImg());
        emptyBtn = (ImageView) findViewById(R.id.ad_btn);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
        // 快牙版处理
        if (!AppConstants.IS_KUAI_YA) {
            emptyBtn.setVisibility(View.VISIBLE);
        } else {
            emptyBtn.setVisibility(View.GONE);
            int marginTop = (int) getActivity().getResources().getDimension(
                    R.dimen.download_kuaiya_empty_margin_top);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView
                    .getLayoutParams();
            params.setMargins(0, marginTop, 0, 0);
        }

        // The footer is created once and reused for every state; showFooterView only changes its
        // text, spinner, visibility and clickability.
        mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
        mListView.addFooterView(mFooterViewLoading);
        otherAlbumdataList = new ArrayList<AlbumModel>();
        mOtherAlbumAdapter = new AlbumOtherAdapter(getActivity(), otherAlbumdataList, emptyView, true,this);
        mListView.setAdapter(mOtherAlbumAdapter);
        // The footer starts hidden, and the first load begins as soon as the views are bound.
        showFooterView(FooterView.HIDE_ALL);
        loadDataListData();
    }

    private void initListener()
    {
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (!loadingNextPage){
                    loadDataListData();
                }
            }
        });

        mFooterViewLoading.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag check stops a tap from starting a second load; LOADING also makes the
                // footer unclickable while the load runs.
                if (!loadingNextPage){
                    showFooterView(FooterView.LOADING);
                    loadDataListData();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // An empty list returns early, so a tap that has no album behind it never reaches
                // get().
                if(otherAlbumdataList == null || otherAlbumdataList.size() <= 0){
                    return;
                }
                // List positions count header rows, so the header count is subtracted to get the
                // index into the data list.
                AlbumModel am = otherAlbumdataList.get(position - mListView.getHeaderViewsCount());
                if(am ==null){
                    return;
                }
                // Without server times the stored time is kept; with them the default is 0 unless
                // a match is found. For example, id 0 and albumId 42 give max 42, which matches an
                // entry with albumId 42, and that entry's updatedAt is used.
                long updateAt = updataModes == null ? am.updatedAt : 0l;
                if(updataModes != null){
                    for(AlbumUpdataMode aum : updataModes){
                        if(Math.max(am.id,am.albumId) == aum.albumId){
                            updateAt = aum.updatedAt;
                            break;
                        }
                    }
                }

                // Selected albums open SelectedAlbumFragment with the album as JSON; all others
                // open AlbumNewFragment with the album id and the chosen update time.
                if(am.selected){
                    Bundle bundle = new Bundle();
                    bundle.putString("album", JSON.toJSONString(ModelHelper.toHotAlbumModelForSelected(am)));
                    startFragment(SelectedAlbumFragment.class,bundle);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putLong("album_id", am.albumId);
                    bundle.putLong("update_at",updateAt);
                    startFragment(AlbumNewFragment.class, bundle);
                }

                // The chosen time is stored and the new flag cleared on the album, which is then
                // saved and the adapter refreshed, so the album is no longer flagged new in the
                // list.
                am.updatedAt = updateAt;
                am.hasNew = false;
                AlbumCollectManager.getInstance(mCon).updateAlbum(am);
                mOtherAlbumAdapter.notifyDataSetChanged();
            }
        });
        emptyBtn.setClickable(true);
        emptyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the non-Kuai Ya build acts on the tap, and it casts the host activity to
                // MainTabActivity.
                if (!AppConstants.IS_KUAI_YA) {
                    ((MainTabActivity) getActivity()).upgradeToMainApp();
                }
            }
        });
    }

    /**
     * Copies the update time from the first server entry with the same albumId onto the album and
     * saves it. It does nothing when no server times are loaded or none match.
     */
    private void upDataList(AlbumModel am){
        if(updataModes == null){
            return;
        }
        for(AlbumUpdataMode aum : updataModes){
            if(aum.albumId == am.albumId){
                am.updatedAt = aum.updatedAt;
                AlbumCollectManager.getInstance(mCon).updateAlbum(am);
                return;
            }
        }
    }

    private void loadDataListData()
    {
        new AsyncTask<Void, Void, List<AlbumModel>>()
        {
            @Override
            protected void onPreExecute()
            {
                loadingNextPage = true;
            }

            @Override
            protected List<AlbumModel> doInBackground(Void... params)
            {
                // Stays null if reading the collected albums throws; the error is logged and a
                // null result reaches onPostExecute, which only refreshes the empty state.
                List<AlbumModel> tFindingsHotPhotoList = null;
                try{
                    tFindingsHotPhotoList = AlbumCollectManager.getInstance(mCon).getCollectedAlbums();
                }catch(Exception e){
                    Logger.log("解析json异常："+ e.getMessage()
                            + Logger.getLineInfo());
                }
                if(tFindingsHotPhotoList != null){
                    String album_ids = "";
                    // Ids are joined with a leading comma that is then cut off, so ids 5 and 9
                    // give ",5,9" and then "5,9"; with no albums the string stays empty.
                    for(AlbumModel albumModel : tFindingsHotPhotoList){
                        album_ids = album_ids+ ","+albumModel.albumId;
                    }
                    if(!"".equals(album_ids)){
                        album_ids = album_ids.substring(1,album_ids.length());
                    }
                    String url = ApiUtil.getSubAppHost()+ AppDataModelManage.getInstance().getId() + "/albums_uptime";
                    HashMap<String,String> appHeaderParam = new HashMap<String,String>();
                    appHeaderParam.put("album_ids", album_ids);
                    String resultJson = new HttpUtil(getActivity()).executeGet(url,appHeaderParam);
                    // With no response the local list is returned as read: flags unchanged and
                    // unsorted.
                    if (resultJson != null)
                    {
                        try{
                            JSONObject json = JSON.parseObject(resultJson);
                            updataModes = JSON.parseArray(json.getString("list"),AlbumUpdataMode.class);
                            if(updataModes == null){
                                return tFindingsHotPhotoList;
                            }
                            // Local and server entries are paired by index, not looked up by id.
                            // An album is flagged new only when the ids match and the server time
                            // is later, for example local 100 against server 200.
                            for(int i =0;i<tFindingsHotPhotoList.size();i++){
                                if(tFindingsHotPhotoList.get(i).albumId == updataModes.get(i).albumId &&
                                        tFindingsHotPhotoList.get(i).updatedAt <updataModes.get(i).updatedAt){
                                    tFindingsHotPhotoList.get(i).hasNew =true;
                                }else{
                                    tFindingsHotPhotoList.get(i).hasNew =false;
                                }

                            }
                            // Sorts using AlbumModel's own ordering, so the order shown depends on
                            // its compareTo.
                            Collections.sort(tFindingsHotPhotoList);
                        }catch(Exception e){

                        }
                    }
                }
                return tFindingsHotPhotoList;
            }

            @Override
            protected void onPostExecute(List<AlbumModel> result)
            {
                // The task can finish after the fragment is detached, so the views are touched
                // only while it is still added.
                if (isAdded())
                {
                    mListView.onRefreshComplete();
                    loadingNextPage = false;
                    // A failed load leaves the old rows in place and shows the failure footer only
                    // when there are rows to show it under.
                    if (result == null){
                        if (otherAlbumdataList.size() > 0){
                            showFooterView(FooterView.NO_DATA);
                        }
                        showEmptyView();
                    }else{
                        // The list is refilled in place rather than reassigned, keeping the
                        // instance handed to the adapter in initData.
                        otherAlbumdataList.clear();
                        otherAlbumdataList.addAll(result);
                        mOtherAlbumAdapter.notifyDataSetChanged();
                        // Removing the key stops onResume from showing the refreshing state again
                        // until something sets it.
                        Session.getSession().remove("IS_NEED_REFERSH_COLLECT_ALBUM");
                        showFooterView(FooterView.HIDE_ALL);
                        showEmptyView();
                    }

                }
            }
        }.execute();
    }

    private enum FooterView
    {
        MORE, LOADING, NO_CONNECTION, HIDE_ALL,NO_DATA
    }

    public void showFooterView(FooterView footerView)
    {
        // Every state first makes the footer visible; HIDE_ALL is the only state that hides it
        // again.
        mListView.setFooterDividersEnabled(false);
        mFooterViewLoading.setVisibility(View.VISIBLE);
        if (footerView == FooterView.MORE)
        {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
        }
        else if (footerView == FooterView.LOADING)
        {
            // The footer cannot be clicked while loading, which blocks repeated taps.
            mFooterViewLoading.setClickable(false);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
        }
        else if (footerView == FooterView.NO_CONNECTION)
        {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
        }
        else if (footerView == FooterView.NO_DATA)
        {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
        }
        else if (footerView == FooterView.HIDE_ALL)
        {
            mFooterViewLoading.setClickable(true);
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
            mFooterViewLoading.setVisibility(View.GONE);

        }
    }

    @Override
    public void onRefresh()
    {
        // Scrolls to the top before showing the refreshing header, and does nothing while a load
        // is running.
        if (!loadingNextPage){
            mListView.setSelection(0);
            mListView.toRefreshing();
        }
    }

    public void showEmptyView()
    {
        // The empty layout depends only on whether the data list has rows, and it is rechecked
        // after every load.
        if (otherAlbumdataList.size() == 0)
        {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyLayout.setVisibility(View.GONE);
        }
        handleEmptyImg();
    }
    /**
     * 空数据图片可见时设置图片，否则清除图片
     */
    private void handleEmptyImg()
    {
        // This branch depends on emptyView's own visibility, not on emptyLayout's; resource 0
        // clears the image when the view is not visible.
        if(emptyView.getVisibility() == View.VISIBLE){
            emptyView.setImageResource(ImageDefaultManager.getInstance().getCollectionNoDataImg());
            ToolUtil.setVisibility(emptyView, View.VISIBLE);
        } else{
            emptyView.setImageResource(0);
        }
    }
}
