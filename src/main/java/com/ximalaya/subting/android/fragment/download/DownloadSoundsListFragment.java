/*
 * Shows the unfinished download tasks in a bouncing list with a header row for batch actions, and
 * keeps the rows in step with a download handler and the local playback service. After the view is
 * inflated, onActivityCreated builds the UI, registers this fragment as a listener and as the
 * handler's message target, and loads the list in the background through DoGetDownloadList.
 * Progress and status messages then arrive either through mHandler, which patches single visible
 * rows by track id or rebuilds the list, or through the listener callbacks, which reload the whole
 * list on the UI thread. Clicks play, pause or resume a task, while long clicks and the batch menu
 * delete tasks off the UI thread behind a progress dialog. mDownloadTaskList is the state behind
 * all of this, and showEmptyView is rerun after each change to toggle the empty placeholder.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.pm.ImageDefaultManager;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.PlaylistFromDownload;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadSoundsListFragment extends BaseFragment implements LocalMediaService.OnPlayServiceUpdateListener, DownloadHandler.DownloadSoundsListener {

    /**
     * Batch action area in the list header; shown only while there are tasks to act on.
     */
    private RelativeLayout download_action;
    private ImageView img_batchMake;
    /**
     * Cached in initUI and used as the owner of every dialog built here.
     */
    public Activity mActivity;
    public Context mAppContext;
    private SoundsDownloadAdapter mAdapter;
    /**
     * Tasks shown below the header, so list position n maps to index n - 1 here; it is refilled in
     * place with clear and add calls rather than reassigned, so the object handed to the adapter
     * constructor stays the one being updated.
     */
    private List<DownloadTask> mDownloadTaskList = new ArrayList<DownloadTask>();

    private RelativeLayout emptyLayout;
    private ImageView emptyView;
    private ImageView emptyBtn;

    /**
     * The three batch labels are compared with equals against the chosen dialog item, so a label
     * shown in the dialog must be one of these exact strings for its branch to run.
     */
    private final String OneKeyClear = "一键清空";
    private final String OneKeyPause = "全部暂停";
    private final String OneKeyGoOn = "全部继续";
    /**
     * Labels of the batch dialog last built by getItem; the dialog's item listener indexes this
     * array with the clicked position, so it must match the array passed to setItems.
     */
    private String[] itemArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentBaseContainerView = inflater.inflate(R.layout.downloadlist_layout, container, false);
        return fragmentBaseContainerView;
    }

    /**
     * Needs both the inflated root from onCreateView and an attached activity, which is why it
     * runs from onActivityCreated.
     */
    private void initUI() {

        mActivity = getActivity();
        mAppContext = mActivity.getApplicationContext();

        mListView = (BounceListView) fragmentBaseContainerView.findViewById(R.id.downloadsounds_list);

        mAdapter = new SoundsDownloadAdapter(getActivity(), mDownloadTaskList, this);

        // Inflated against the list without attaching, so the header gets list layout params but
        // is added only through addHeaderView.
        View listHeader = LayoutInflater.from(mAppContext).inflate(R.layout.download_list_header, mListView, false);
        download_action = (RelativeLayout) listHeader.findViewById(R.id.download_action);
        img_batchMake = (ImageView) listHeader.findViewById(R.id.img_batchMake);

        mListView.setHeaderDividersEnabled(false);
        // The header goes in before setAdapter, which older ListView versions require; it also
        // makes every task position one greater than its index in mDownloadTaskList.
        mListView.addHeaderView(listHeader);
        mListView.setAdapter(mAdapter);

        emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.ad_image);
		emptyView.setImageResource(ImageDefaultManager.getInstance().getDownloadUnFinishedAdImg());
        emptyBtn = (ImageView) findViewById(R.id.ad_btn);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);

        // In the IS_KUAI_YA build the upgrade button is hidden and the placeholder image is pushed
        // down by a dimension resource to fill the space instead.
        if (!AppConstants.IS_KUAI_YA) {
            emptyBtn.setVisibility(View.VISIBLE);
        } else {
            emptyBtn.setVisibility(View.GONE);
            int marginTop = (int) (getActivity().getResources().getDimension(R.dimen.download_kuaiya_empty_margin_top));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
            params.setMargins(0, marginTop, 0, 0);
        }

        // Run once here so the placeholder matches the still empty list before the background load
        // finishes.
        showEmptyView();

        // Registration happens after the adapter exists, so handler messages that arrive early
        // find a non-null mAdapter.
        registerListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Guards against clicks arriving after the list shrank, when the position would no
                // longer be valid.
                if (mListView == null || mListView.getCount() <= position)
                    return;

                if (position == 0) {
                    // header row, nothing to do
                } else {
                    // getItemAtPosition goes through the header-wrapping adapter, so the header
                    // offset is already handled here, unlike the long-click path which subtracts
                    // one by hand.
                    DownloadTask downloadTask = (DownloadTask) mListView.getItemAtPosition(position);

                    // Status 4 rows are played from local files: the helper builds a play list
                    // from all shown tasks and the index of the clicked one, and a negative index
                    // means the task was not found and nothing is played.
                    if (downloadTask.downloadStatus == 4) {
                        // play from the local download list
                        PlaylistFromDownload pfd = ModelHelper.downloadlistToPlayList(downloadTask, mDownloadTaskList);
                        if (pfd.index >= 0) {
                            PlayTools.gotoPlayLocals(2, pfd.soundsList, pfd.index, getActivity());
                        }
                    } else if (downloadTask.downloadStatus == 1) {
                        Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:pause", true);
                        DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                        dh.pauseDownload(downloadTask);

                    } else if (downloadTask.downloadStatus == 2) {
                        Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:resume from pause", true);
                        DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                        dh.resumeFromPause(downloadTask);
                    } else if (downloadTask.downloadStatus == 3) {
                        Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:resume from failed", true);
                        DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                        dh.resumeFromFailed(downloadTask);
                    }
                }
            }
        });

        // The batch dialog is rebuilt on each click, so its items reflect the task states at that
        // moment through getItem.
        img_batchMake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need))
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss and cancel are called; the null check only protects
                                // against a missing dialog reference.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                            }
                        }).setItems(getItem(), new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = itemArray[which];
                                if (value.equals(OneKeyClear)) {

                                    // Clearing everything asks for a second confirmation before
                                    // any task is removed.
                                    new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need))
                                            .setMessage("是否确定清空所有声音?")
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                        dialog.cancel();
                                                    }

                                                }
                                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new AsyncTask<Void, Void, Boolean>() {

                                                        // Held as a field of the task so onPostExecute can
                                                        // close the dialog opened in onPreExecute.
                                                        ProgressDialog pd = null;
                                                        @Override
                                                        protected void onPreExecute() {
                                                            super.onPreExecute();

                                                            pd = new ProgressDialog(mActivity);
                                                            pd.show();
                                                            // Returning true consumes every key, including back,
                                                            // so the progress dialog cannot be closed while the
                                                            // deletion is still running.
                                                            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                                                public boolean onKey(DialogInterface dialog,
                                                                                     int keyCode, KeyEvent event) {

                                                                    return true;
                                                                }
                                                            });
                                                            pd.setCanceledOnTouchOutside(false);
                                                            pd.setMessage("正在清除下载列表，请等待...");

                                                            // Runs on the UI thread before the background
                                                            // deletion starts, so the play list manager is
                                                            // prepared before tasks disappear.
                                                            PlayListControl.getPlayListManager().doBeforeDelAllDownload();
                                                        }

                                                        @Override
                                                        protected Boolean doInBackground(Void... params) {
                                                            // Only incomplete tasks are deleted; the result is
                                                            // fixed to true, so the list clearing below runs
                                                            // whenever this call returns without throwing.
                                                            DownloadHandler.getInstance(mAppContext).delAllIncompleteTasks();
                                                            return true;

                                                        }

                                                        @Override
                                                        protected void onPostExecute(Boolean result) {
                                                            super.onPostExecute(result);
                                                            if (pd != null) {
                                                                pd.cancel();
                                                                pd = null;
                                                            }
                                                            if (result) {

                                                                if (mAdapter != null) {
                                                                    // Clears the adapter's own list as well as
                                                                    // mDownloadTaskList, then hides the batch header and
                                                                    // shows the placeholder.
                                                                    mAdapter.mList.clear();
                                                                    mAdapter.notifyDataSetChanged();
                                                                }
                                                                mDownloadTaskList.clear();
                                                                download_action.setVisibility(View.GONE);
                                                            }

                                                            showEmptyView();
                                                        }
                                                    }.execute();
                                                }
                                            }).create().show();

                                } else if (value.equals(OneKeyPause)) {
                                    // Pause all and resume all are handed to the download handler;
                                    // the list is not touched here and is refreshed later by the
                                    // handler's messages or callbacks.
                                    DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                                    dh.pauseAllDownload();
                                } else if (value.equals(OneKeyGoOn)) {
                                    DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
                                    dh.resumeAllIncomplete();
                                }
                            }
                        }).create().show();
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With one header row, a valid task position runs from 1 to size, so anything
                // larger is ignored.
                if (position > mDownloadTaskList.size())
                    return false;
                if (position == 0) {
                    // header row has no long-click action
                } else if (mDownloadTaskList.get(position - 1).downloadStatus >= 4) {
                    return false;
                } else {
                    // Captured as final so the background delete and the later removal act on the
                    // same task object even if the list changes meanwhile.
                    final DownloadTask delTask = mDownloadTaskList.get(position - 1);
                    new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need))
                            .setMessage("是否确定删除该声音?").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                    }
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        ProgressDialog pd = null;

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();

                                            pd = new ProgressDialog(mActivity);
                                            pd.show();
                                            pd.setMessage("正在清除下载列表，请等待...");
                                        }

                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // Deletes one task in the background; as in the
                                            // clear-all path the result is fixed to true.
                                            DownloadHandler.getInstance(mAppContext).delDownloadTask(delTask);
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {

                                            if (pd != null) {
                                                pd.cancel();
                                                pd = null;
                                            }
                                            if (result) {
                                                // remove(Object) drops the matching task by equals,
                                                // not by position, so rows that shifted during the
                                                // delete do not matter.
                                                mDownloadTaskList.remove(delTask);
                                                // Hides the batch header once the last task is gone.
                                                if (mDownloadTaskList.size() == 0) {
                                                    download_action.setVisibility(View.GONE);
                                                }
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            showEmptyView();
                                        }
                                    }.execute();
                                }
                            }).create().show();
                    // Returning true consumes the long click, so the normal item click does not
                    // also fire for this row.
                    return true;

                }
                return false;
            }
        });

        emptyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the non IS_KUAI_YA build shows this button; the cast assumes the host is
                // MainTabActivity.
                if (!AppConstants.IS_KUAI_YA) {
                    ((MainTabActivity) getActivity()).upgradeToMainApp();
                }
            }
        });

        // Initial load of the unfinished tasks; the result replaces the list contents in
        // onPostExecute.
        new DoGetDownloadList().execute();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the view is torn down, so callbacks no longer reach this
        // fragment's views.
        unRegisterListener();
        super.onDestroyView();
    }

    /**
     * Shows the placeholder when mDownloadTaskList is empty and hides it otherwise, then refreshes
     * the placeholder image.
     */
    public void showEmptyView() {
        if (mDownloadTaskList.size() == 0) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            emptyLayout.setVisibility(View.VISIBLE);

        } else {
            emptyLayout.setVisibility(View.GONE);

        }
        handleEmptyImg();
    }

    /**
     * Dispatches one status update by action code: 0, 2 and 3 restyle the row, 1 draws progress, 4
     * restyles the row and then drops the task, and 5 replaces the adapter's list with the
     * handler's page list; other codes do nothing.
     */
    public void updateListView(int percent, long trackId, int action, String name) {
        Logger.log("dl_download", "updateListView[" + percent + " | " + trackId + " | " + action + " | " + name
                + "] ", true);
        switch (action) {
        case 0:

            updateOtherView(trackId, 0);
            break;
        case 1:
            // Percentages outside 0 to 100 are ignored, so a value of 120 or -1 leaves the row
            // unchanged.
            if (percent >= 0 && percent <= 100)
                updateDownloadingView(trackId, percent);
            break;
        case 2:

            updateOtherView(trackId, 2);

            break;
        case 3:

            updateOtherView(trackId, 3);
            break;
        case 4:

            updateOtherView(trackId, 4);

            // Removes only the first task with this track id and stops, since the iterator must
            // not be used after the break.
            for (Iterator<DownloadTask> dtIterator = mDownloadTaskList.iterator(); dtIterator.hasNext();) {
                DownloadTask dt = dtIterator.next();
                if (dt.trackId == trackId) {
                    dtIterator.remove();
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }

            break;
        case 5:
            DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
            // Action 5 swaps in the handler's list through the adapter, not through
            // mDownloadTaskList.
            List<DownloadTask> tDownloadTaskList = dh.getDownloadPageList();
            if (mAdapter != null) {
                mAdapter.setList(tDownloadTaskList);
                mAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Changes only a row that is on screen; if the track is scrolled away getItemView returns null
     * and nothing happens, and the adapter draws the state when the row is bound again.
     */
    private void updateOtherView(long trackId, int action) {
        View view = getItemView(trackId);
        if (view != null) {

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.load_progress);
            TextView statusflagTextView = (TextView) view.findViewById(R.id.status_flag);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.status_image);
            TextView statusTextView = (TextView) view.findViewById(R.id.status_name);

            LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.status_container);

            // Every static state hides the progress bar and percent text and shows the status icon
            // and label before the action picks what they display.
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
            if (statusflagTextView != null) {
                statusflagTextView.setVisibility(View.INVISIBLE);
            }

            if (statusImageView != null) {
                statusImageView.setVisibility(View.VISIBLE);
            }
            if (statusTextView != null) {
                statusTextView.setVisibility(View.VISIBLE);
            }

            switch (action) {
            case 0:

                if (statusImageView != null) {
                    statusImageView.setImageResource(R.drawable.load_wait);
                }
                if (statusTextView != null) {
                    statusTextView.setText("等待下载");
                }

                break;
            // Action 1 has no static styling; progress rows are drawn by updateDownloadingView.
            case 1:
                break;
            case 2:

                if (statusImageView != null) {
                    statusImageView.setImageResource(R.drawable.load_pause);
                }
                if (statusTextView != null) {
                    statusTextView.setText("暂停下载");
                }

                break;
            case 3:
                if (statusImageView != null) {
                    statusImageView.setImageResource(R.drawable.load_failed);
                }
                if (statusTextView != null) {
                    statusTextView.setText("下载失败");
                }
                break;
            case 4:
                // A finished row hides its whole status area instead of showing an icon.
                if (statusContainer != null) {
                    statusContainer.setVisibility(View.GONE);
                }
                break;
            }

        }
    }

    /**
     * Finds the index in mDownloadTaskList of the task with this track id, starting the search at
     * the first visible row; with one header and first visible position 3 the search starts at
     * index 2, and at position 0 the header's -1 is skipped. Returns -1 when no match is found.
     */
    private int getItemViewPostion(long trackId) {
        if (mDownloadTaskList != null && mDownloadTaskList.size() > 0) {
            for (int i = mListView.getFirstVisiblePosition() - 1; i < mDownloadTaskList.size(); i++) {
                if (i >= 0) {
                    if (trackId == mDownloadTaskList.get(i).trackId) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Turns a track id into the on-screen row view, or null when the row is not currently laid
     * out.
     */
    private View getItemView(long trackId) {

        View view = null;
        int wantedPosition = getItemViewPostion(trackId);
        if (wantedPosition >= 0) {
            // Converts the first visible list position to a task index; with one header and first
            // visible position 3 this is 2, so a task at index 5 is child 3 of the list.
            int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            int wantedChild = wantedPosition - firstPosition;

            // ListView keeps only visible rows as children, so an index outside 0 to
            // getChildCount() - 1 has no view.
            if (wantedChild < 0 || wantedChild >= mListView.getChildCount()) {
                view = null;
            } else {
                view = mListView.getChildAt(wantedChild);
            }
        }
        return view;
    }

    /**
     * Shows a row as downloading: icon, progress bar, label and percent text are made visible,
     * then the bar and text are set, so percent 37 gives progress 37 and the text "37%".
     */
    private synchronized void updateDownloadingView(long trackId, int percent) {
        View view = getItemView(trackId);
        if (view != null) {
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.load_progress);
            TextView statusflagTextView = (TextView) view.findViewById(R.id.status_flag);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.status_image);
            TextView statusTextView = (TextView) view.findViewById(R.id.status_name);

            if (statusImageView != null) {
                statusImageView.setImageResource(R.drawable.bg_flag_loadfromnetwork);
            }
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            if (statusflagTextView != null) {
                statusflagTextView.setVisibility(View.VISIBLE);
            }
            if (statusImageView != null) {
                statusImageView.setVisibility(View.VISIBLE);
            }
            if (statusTextView != null) {
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText("正在下载");
            }

            if (progress != null) {
                progress.setProgress(percent);
            }
            if (statusflagTextView != null) {
                statusflagTextView.setText(percent + "%");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the placeholder on return, since the list may have changed while the fragment
        // was in the background.
        showEmptyView();
    }

    /**
     * Builds the batch action items (clear, pause all, resume all) from the current download states.
     */
    private String[] getItem() {
        String[] ss = null;
        boolean allPause = false, allGOON = false;
        // Reads the handler's full download list, not the filtered list shown here.
        List<DownloadTask> dtList = DownloadHandler.getInstance(mAppContext).downloadList;
        for (DownloadTask dt : dtList) {
            int downStatus = dt.downloadStatus;

            // Any waiting or downloading task (status 0 or 1) ends the scan at once and offers
            // pause all; otherwise a paused task (status 2) offers resume all. With statuses 2, 3,
            // 1 the 2 sets allGOON, then the 1 sets allPause and the pause items win.
            if ((downStatus == 0 || downStatus == 1)) {
                allPause = true;
                break;
            } else if (downStatus == 2) {
                allGOON = true;
            }
        }

        // Each branch stores the array in itemArray so the click handler can read back the label
        // at the clicked index; clear is always the first item.
        if (allPause) {
            itemArray = null;
            itemArray = new String[] { OneKeyClear, OneKeyPause };
            ss = itemArray;
        } else if (!allPause && allGOON) {
            itemArray = null;
            itemArray = new String[] { OneKeyClear, OneKeyGoOn };
            ss = itemArray;
        } else if (!allPause && !allGOON) {
            itemArray = null;
            itemArray = new String[] { OneKeyClear };
            ss = itemArray;
        }
        return ss;
    }

    public void delSound(long trackId) {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // progress update of a single task
                case 2147422211:
                    PercentUpdatePacket pup = (PercentUpdatePacket)msg.obj;
                    updateListView(pup.percentage, pup.trackId, pup.action, pup.name);
                    // Rechecked after each single update because action 4 may have removed the
                    // last task.
                    showEmptyView();
                    break;
                // whole download list refreshed
                case 2147422212:
                case 2147422214:
                    if (msg.obj instanceof PercentUpdatePacket) {
                        PercentUpdatePacket packet = (PercentUpdatePacket) msg.obj;

                        if (mAdapter != null && packet != null) {

                            // Rebuilds the shown list from the packet's full list, keeping only
                            // tasks with status below 4, so finished tasks never appear here.
                            mDownloadTaskList.clear();
                            for (DownloadTask dt : packet.downloadList) {
                                if (dt.downloadStatus < 4) {
                                    mDownloadTaskList.add(dt);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for request 1 with result code 1 is handled, and only while the fragment
        // is still attached.
        if (isAdded() && requestCode == 1 && resultCode == 1) {
            int position = data.getIntExtra("position", -1);
            long trackId = data.getLongExtra("trackId", 0);

            // The position from the result is trusted only if it is in range and still holds the
            // same track id, so a list that changed in the meantime is left alone.
            if (mDownloadTaskList != null && position < mDownloadTaskList.size() && position >= 0
                    && mDownloadTaskList.get(position).trackId == trackId) {
                mDownloadTaskList.get(position).isRelay = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void registerListener() {
        // Playback updates come from the media service only if it already exists; without it no
        // play callbacks arrive.
        LocalMediaService service = LocalMediaService.getInstance();
        if (service != null) {
            service.setOnPlayServiceUpdateListener(this);
        }

        DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
        if (dh != null) {
            // This fragment's mHandler becomes the handler's message target, and the fragment is
            // also added as a listener for task completion, deletion and info changes.
            dh.setHandler(mHandler);
            dh.addDownloadListeners(this);
        }
    }

    private void unRegisterListener() {
        LocalMediaService service = LocalMediaService.getInstance();
        if (service != null) {
            service.removeOnPlayServiceUpdateListener(this);
        }

        DownloadHandler dh = DownloadHandler.getCurrentInstance();
        if (dh != null) {
            dh.removeDownloadListeners(this);
        }
    }

    @Override
    public void onSoundChanged(int index) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
        // Applies the change only when the index is in range and its task has the same track id,
        // then copies the favorite flag and count onto that task.
        if (index >= 0 && soundInfo != null && index < mDownloadTaskList.size()
                && mDownloadTaskList.get(index).trackId == soundInfo.trackId) {

            if (mAdapter != null) {
                DownloadTask dt = mDownloadTaskList.get(index);
                dt.is_favorited = soundInfo.is_favorited;
                dt.favorites_counts = soundInfo.favorites_counts;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPlayCanceled() {
    }

    @Override
    public void updateDownloadInfo(int contexts) {
        // Skipped when the fragment is detached or the activity is finishing, because the reload
        // would touch views that may be gone.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The reload is posted to the UI thread because AsyncTask must be created and executed
        // there, and these callbacks may come from another thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new DoGetDownloadList().execute();
            }
        });
    }

    @Override
    public void onTaskComplete() {
        // Same detach guard and UI thread reload as updateDownloadInfo, triggered when a task
        // completes.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new DoGetDownloadList().execute();
            }
        });
    }

    @Override
    public void onTaskDelete() {
        // Same detach guard and UI thread reload, triggered when a task is deleted.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new DoGetDownloadList().execute();
            }
        });
    }



    /**
     * Reloads the placeholder image while the image view is visible and clears it with resource 0
     * otherwise, so the drawable is not kept for a hidden view.
     */
    private void handleEmptyImg() {
		if( emptyView.getVisibility() == View.VISIBLE){
			emptyView.setImageResource(ImageDefaultManager.getInstance().getDownloadUnFinishedAdImg());
			ToolUtil.setVisibility(emptyView, View.VISIBLE);
		}else{
			//Not visible then reset it.
			emptyView.setImageResource(0);
		}
	}
    /**
     * Loads the sorted unfinished tasks off the UI thread and installs them on the UI thread.
     */
    class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>> {

        @Override
        protected List<DownloadTask> doInBackground(Void... params) {
			DownloadHandler dh = DownloadHandler.getInstance(mAppContext);
			return dh.getSortedUnfinishedDownloadList();
        }

        @Override
        protected void onPostExecute(List<DownloadTask> result) {
            // A result that arrives after the fragment was detached leaves the list unchanged, but
            // showEmptyView still runs.
            if (isAdded()) {
                // A null result and an empty list both hide the batch header; only a null result
                // leaves the previous list contents in place.
                if (result == null) {
                    download_action.setVisibility(View.INVISIBLE);
                } else {
                    if (result.size() == 0) {

                        download_action.setVisibility(View.INVISIBLE);

                    } else {
                        download_action.setVisibility(View.VISIBLE);

                    }

                    // The contents are replaced in place so the adapter keeps working with the
                    // same list object.
                    mDownloadTaskList.clear();
                    mDownloadTaskList.addAll(result);
                    mAdapter.notifyDataSetChanged();
                }
            }
            showEmptyView();
        }
    }

}
