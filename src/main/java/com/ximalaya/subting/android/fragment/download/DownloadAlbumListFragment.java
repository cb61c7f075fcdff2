/*
 * Shows finished downloads grouped by album in a bounce list whose header holds a batch-action
 * button, and keeps that list in step with the download handler. onActivityCreated registers this
 * fragment as a download listener, builds the views in initUI, wires the click handlers and starts
 * a DoGetDownloadList load. That task fetches finished tasks off the UI thread, then refills the
 * shared downloadTaskList and adapter and toggles the header action and empty layout. Download
 * callbacks and remove() rerun the same load, and onDestroyView unregisters the listener. Tapping
 * an album pushes a per-album sounds fragment through the FragmentManager supplied from outside,
 * so that manager must be set before a row is tapped.
 */
package com.ximalaya.subting.android.fragment.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.adapter.SoundsDownloadForAlbumAdapter;
import com.ximalaya.subting.android.fragment.BaseActionInterface;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.pm.ImageDefaultManager;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载专辑列表界面
 */
public class DownloadAlbumListFragment extends BaseFragment implements SoundsDownloadAdapter.DelDownloadListener,
        DownloadHandler.DownloadSoundsListener, BaseActionInterface
{

    /**
     * Assigned in initUI and used as the owner of every dialog this fragment opens.
     */
    public Activity mActivity;
    /**
     * The one list shared with the adapter; loads refill it in place with clear and addAll, so the
     * adapter and showEmptyView always see the same object, and its size decides whether the empty
     * layout shows.
     */
    private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
    private SoundsDownloadForAlbumAdapter soundsDownloadAdapter;
    private RelativeLayout download_action;
    private ImageView img_batchMake;
    /**
     * The item handler compares the chosen label against these constants, so each label is also
     * the key that selects its action.
     */
    private final String OneKeyClear = "一键清空";
    private final String OneKeyPause = "全部暂停";
    private final String OneKeyGoOn = "全部继续";
    private ImageView emptyView;
    private RelativeLayout emptyLayout;
    private ImageView emptyBtn;
    /**
     * Holds the last array handed to the batch dialog; the item click handler indexes into it by
     * position, so it must be the same array the dialog shows.
     */
    private String[] itemArray;
    public Context mAppContext;
    /**
     * Used by pushFragments; stays null until setFragmentManager is called or the group assigns it
     * directly when page 0 is selected.
     */
    public FragmentManager manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates here; the view lookups happen later in initUI, which reads this same
        // container view.
        fragmentBaseContainerView = inflater.inflate(R.layout.downloadlist_layout, container, false);

        return fragmentBaseContainerView;
    }

    /**
     * Looks up the views in the inflated layout, attaches the adapter over downloadTaskList, adds
     * the header with the batch button as list row 0 and sets the empty-state image, so it must
     * run after onCreateView.
     */
    private void initUI()
    {
        Logger.log ("DownloadAlbumListFragment onCreateView");
        mActivity = getActivity();
        mAppContext = mActivity.getApplicationContext();
        mListView = (BounceListView) fragmentBaseContainerView.findViewById(R.id.downloadsounds_list);
        soundsDownloadAdapter = new SoundsDownloadForAlbumAdapter(getActivity(), downloadTaskList);
        View listHeader = LayoutInflater.from(mAppContext).inflate(
                R.layout.download_list_header, mListView, false);
        download_action = (RelativeLayout) listHeader.findViewById(R.id.download_action);
        img_batchMake = (ImageView) listHeader.findViewById(R.id.img_batchMake);
        // The header is added before setAdapter, which older ListView versions require; it takes
        // position 0, which is why the row click handler subtracts one.
        mListView.addHeaderView(listHeader);
        mListView.setAdapter(soundsDownloadAdapter);
        // add empty
        emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.ad_image);
        emptyView.setImageResource(ImageDefaultManager.getInstance().getDownloadFinishedAdImg());

        emptyBtn = (ImageView) findViewById(R.id.ad_btn);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);

        // When IS_KUAI_YA is set the upgrade button is hidden and the empty image is pushed down
        // by a dimension resource instead.
        if (!AppConstants.IS_KUAI_YA)
        {
            emptyBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyBtn.setVisibility(View.GONE);
            int marginTop = (int) getActivity().getResources().getDimension(
                    R.dimen.download_kuaiya_empty_margin_top);
            RelativeLayout.LayoutParams emptyParam = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
            // This edits the LayoutParams object the view already holds, so the new top margin
            // applies without calling setLayoutParams.
            emptyParam.setMargins(0, marginTop, 0, 0);
        }
        // The list is still empty at this point, so the empty layout shows until the first load
        // finishes.
        showEmptyView();
    }

    /**
     * Adds this fragment to the handler's listeners so onTaskComplete and onTaskDelete can reload
     * the list; onDestroyView undoes this through unRegisterListener.
     */
    private void registerListener()
    {
        DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
        if (dh != null)
        {
            dh.addDownloadListeners(this);
        }
    }

    private void unRegisterListener()
    {
        DownloadHandler dh = DownloadHandler.getCurrentInstance();
        if (dh != null)
        {
            dh.removeDownloadListeners(this);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering before the view is torn down stops handler callbacks from starting a
        // reload against destroyed views.
        unRegisterListener();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        registerListener();
        initUI();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the header, so rows are offset by one: a tap at position 3 reads
                // mapKey entry 2.
                if (position != 0)
                {
                    long albumId = soundsDownloadAdapter.mapKey.get(position - 1);
                    pushFragments(new DownloadSoundsListForAlbumFragment(albumId, "albumId", true,
                            DownloadAlbumListFragment.this));
                }
            }
        });

        img_batchMake.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // getItem is called while building the dialog, which also refreshes itemArray for
                // the item handler below.
                new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need)).setNegativeButton("取消", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        if (dialog != null)
                        {
                            dialog.dismiss();
                            dialog.cancel();
                        }

                    }
                }).setItems(getItem(), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int position)
                    {
                        // With the array getItem builds, position 0 is the only choice and maps to
                        // the clear-all label.
                        String item = itemArray[position];

                        if (item.equals(OneKeyClear))
                        {
                            // Clearing deletes every completed download, so it asks a second time
                            // before doing anything.
                            new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need)).setMessage("是否确定清空所有声音?").setNegativeButton("取消",
                                    new DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                            if (dialog != null)
                                            {
                                                dialog.dismiss();
                                                dialog.cancel();
                                            }

                                        }
                                    }).setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The clear is split into three steps: the progress dialog and
                                    // play-list preparation on the UI thread, the deletion in the
                                    // background, and the list refresh back on the UI thread.
                                    new AsyncTask<Void, Void, Boolean>()
                                    {
                                        ProgressDialog pd = null;

                                        @Override
                                        protected void onPreExecute()
                                        {
                                            super.onPreExecute();
                                            pd = new ProgressDialog(mActivity);
                                            pd.show();
                                            // Returning true consumes every key, including Back,
                                            // so the progress dialog cannot be dismissed while
                                            // files are being deleted.
                                            pd.setOnKeyListener(new DialogInterface.OnKeyListener()
                                            {

                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                        KeyEvent event)
                                                {
                                                    return true;
                                                }
                                            });
                                            pd.setCanceledOnTouchOutside(false);
                                            pd.setMessage("正在清除下载列表，请等待...");
                                            // The play list is told before the deletion starts,
                                            // while still on the UI thread.
                                            PlayListControl.getPlayListManager().doBeforeDelAllDownload();
                                        }

                                        @Override
                                        protected Boolean doInBackground(Void... params)
                                        {
                                            DownloadHandler.getInstance(mAppContext).delAllCompleteTasks();
                                            // This result is always true, so onPostExecute always
                                            // empties the list after the deletion.
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result)
                                        {
                                            super.onPostExecute(result);
                                            if (pd != null)
                                            {
                                                pd.cancel();
                                                pd = null;
                                            }
                                            if (result)
                                            {
                                                if (soundsDownloadAdapter != null)
                                                {
                                                    // The shared list is emptied in place and handed
                                                    // back to the adapter, so both keep pointing at the
                                                    // same object.
                                                    downloadTaskList.clear();
                                                    soundsDownloadAdapter.setList(downloadTaskList);
                                                    soundsDownloadAdapter.notifyDataSetChanged();
                                                }
                                                // The header action is removed with GONE because
                                                // nothing is left to act on.
                                                download_action.setVisibility(View.GONE);
                                            }
                                            showEmptyView();
                                        }

                                    }.execute();
                                }
                            }).create().show();
                        }
                        else if (item.equals(OneKeyPause))
                        {
                            DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                            dh.pauseAllDownload();
                        }
                        else if (item.equals(OneKeyGoOn))
                        {
                            DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                            dh.resumeAllIncomplete();
                        }

                    }
                }).create().show();

            }
        });

        emptyBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!AppConstants.IS_KUAI_YA)
                {
                    ((MainTabActivity) getActivity()).upgradeToMainApp();
                }
            }
        });

        new DoGetDownloadList().execute();
    }

    /**
     * Shows the empty layout only when downloadTaskList has no items, then updates the empty image
     * to match.
     */
    private void showEmptyView()
    {
        if (downloadTaskList.size() == 0)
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
     * Checks the visibility of the image view itself, not the layout around it; when the view is
     * visible it switches to the unfinished-download image, otherwise resource 0 clears the image.
     */
    private void handleEmptyImg()
    {
        if (emptyView.getVisibility() == View.VISIBLE)
        {
            emptyView.setImageResource(ImageDefaultManager.getInstance().getDownloadUnFinishedAdImg());
            ToolUtil.setVisibility(emptyView, View.VISIBLE);
        }
        else
        {
            emptyView.setImageResource(0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reloads the finished tasks off the UI thread; onPostExecute applies the result on the UI
     * thread, and every reload path in this fragment goes through it.
     */
    class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>>
    {

        @Override
        protected List<DownloadTask> doInBackground(Void... params)
        {
            DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
            return dh.getFinishedTasks();
        }

        @Override
        protected void onPostExecute(List<DownloadTask> result)
        {
            // If the fragment is detached the view updates are skipped, but showEmptyView still
            // runs against the last list contents.
            if (isAdded())
            {
                // A null result keeps the previous list and only hides the header action with
                // INVISIBLE, which keeps its space, unlike the GONE used after a clear.
                if (result == null)
                {
                    download_action.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (result.size() == 0)
                    {
                        download_action.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        download_action.setVisibility(View.VISIBLE);
                    }
                    downloadTaskList.clear();
                    downloadTaskList.addAll(result);
                    soundsDownloadAdapter.setList(downloadTaskList);
                    soundsDownloadAdapter.notifyDataSetChanged();
                }
            }
            showEmptyView();
        }

    }

    /**
     * Rebuilds itemArray on each call with a single clear-all entry, so the pause and resume
     * branches in the handler never match a chosen item.
     */
    private String[] getItem()
    {

        itemArray = new String[] { OneKeyClear };
        return itemArray;

    }

    /**
     * Deleting a single sound needs no work in this fragment.
     */
    public void delSound(long trackId)
    {
    }

    /**
     * 跳转连接
     * 
     * @param fragment
     */
    public void pushFragments(Fragment fragment)
    {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.download_layout, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Reloads the list when the interface asks this screen to refresh, for example after the album
     * detail fragment changes it.
     */
    @Override
    public void remove()
    {
        new DoGetDownloadList().execute();
    }

    /**
     * Progress updates are ignored here, since this list only shows finished tasks.
     */
    @Override
    public void updateDownloadInfo(int contexts)
    {
    }

    /**
     * The handler may call this off the UI thread, so after checking the fragment is still
     * attached and its activity is not finishing, the reload is posted to the UI thread, where
     * AsyncTask.execute must be called.
     */
    @Override
    public void onTaskComplete()
    {
        if (isAdded() && getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    new DoGetDownloadList().execute();
                }
            });

        }
    }

    /**
     * Follows the same guard and UI-thread posting as onTaskComplete.
     */
    @Override
    public void onTaskDelete()
    {
        if (isAdded() && getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    new DoGetDownloadList().execute();
                }
            });

        }
    }

    @Override
    public void setFragmentManager(FragmentManager fragmentManager)
    {
        this.manager = fragmentManager;
    }
}
