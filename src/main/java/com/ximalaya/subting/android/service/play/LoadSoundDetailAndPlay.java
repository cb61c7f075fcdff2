/*
 * Resolves a track's details and starts its playback. It shows a progress dialog on the UI thread,
 * then in the background reads the details from the play list manager's shared `details` map keyed
 * by track id, or fetches and parses them from the server when absent. On the UI thread again, a
 * non-null result is cached in that map and handed to `PlayTools.gotoPlay`, while a null result
 * shows a toast.
 */
package com.ximalaya.subting.android.service.play;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

/**
 * 加载声音详情并播放
 */
public class LoadSoundDetailAndPlay extends AsyncTask<SoundInfo,Void,SoundDetails> {
    private SoundDetailModel sdm = null;
    private SoundDetails mSoundDetails = null;
    /**
     * Set in `doInBackground` and read in `onPostExecute` as the cache key; stays 0 when the input
     * is rejected.
     */
    private long mTrackId = 0L;
    private Context actContext = null;
    private SoundInfo mSoundInfo = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Passed unchanged to `PlayTools.gotoPlay`.
     */
    private int listType = 0;

    public LoadSoundDetailAndPlay(int pListType, Context actContext) {
        this.actContext = actContext;
        this.listType = pListType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (actContext != null) {
            // The dialog exists only when a context was given, which is why `onPostExecute` checks
            // it for null.
            mProgressDialog = ToolUtil.createProgressDialog(actContext, 0,
                    true, true);
            mProgressDialog.setMessage("加载声音详情中...");
            mProgressDialog.show();
        }
    }

    @Override
    protected SoundDetails doInBackground(SoundInfo... params) {

        // Only the first `SoundInfo` is used; calling `execute()` with no arguments would throw
        // here.
        mSoundInfo = params[0];
        // A null context, a null info or a `trackId` of 0 or less yields a null result, which
        // leads to the toast.
        if (actContext != null && mSoundInfo != null && mSoundInfo.trackId > 0) {
            mTrackId = mSoundInfo.trackId;
            if (PlayListControl.getPlayListManager().details.containsKey(mTrackId)) {
                mSoundDetails = PlayListControl.getPlayListManager().details.get(mTrackId);
            } else {
                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("trackId", String.valueOf(mTrackId));
               String httpUrl=ApiUtil.getSubAppHost()+"/"+AppDataModelManage.getInstance().getId()+"/tracks/"+mTrackId;
                String result = new HttpUtil(actContext).executeGet(httpUrl, params2);
                Logger.log("result:" + result);
                try {
                    // Details are parsed only when `ret` is "0"; any other value, or an exception
                    // such as one from a null response, leaves `sdm` null and the result null.
                    String ret = JSON.parseObject(result).get("ret").toString();
                    if ("0".equals(ret)) {
                        sdm = JSON.parseObject(result, SoundDetailModel.class);
                    }
                } catch (Exception e) {
                    Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
                }
                mSoundDetails = sdm == null ? null : ModelHelper.toSoundDetail(sdm);
            }
        } else {
            mSoundDetails = null;
        }

        return mSoundDetails;
    }

    @Override
    protected void onPostExecute(SoundDetails result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (result != null) {
            // Adds only when absent, so an entry already reused from the cache is kept.
            if (!PlayListControl.getPlayListManager().details.containsKey(mTrackId)) {
                PlayListControl.getPlayListManager().details.put(mTrackId, result);
            }
            // Playback gets a new `SoundInfo` built from the details, not the task's input.
            PlayTools.gotoPlay(listType, new SoundInfo(result), actContext);
        } else {
            Toast.makeText(actContext, "查询不到声音源", Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
