/*
 * Keeps the user's points, daily share rewards and bought album ids in shared preferences, through
 * one shared instance built on the application context. The first score read seeds the stored
 * value from AppDataModelManage; after that, points only move through addScore. addScoreByBehavior
 * awards share points once per calendar day per channel, using a timestamp saved under each
 * channel key. Bought album ids are kept as a JSON array of longs under P_ABLBUM_BUY: buyAlbum
 * appends to it and isHasBuyAlbum searches it.
 */
package com.ximalaya.subting.android.pm;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 积分管理
 *
 */
public class ScoreManage {

    public static final String TAG = ScoreManage.class.getSimpleName();

    private static ScoreManage scoreManage = null;
    private Context mContext;

    /**
     * Preference key for the cached score; a missing entry reads as -1, which getScore treats as
     * "not yet seeded".
     */
    private final String SCORE_NOW = "score_now";
    private SharedPreferencesUtil mSharedPreferencesUtil;

    //积分行为常量
    public static final int BEHAVIOR_SINA_WEIBO_SHARE = 1;     //新浪微博
    public static final int BEHAVIOR_QZONE_SHARE = 2; //空间
    public static final int BEHAVIOR_WEIXIN_GROUP_SHARE = 3; //微信朋友圈
    public static final int BEHAVIOR_WEIXIN_INVITE = 4;       //邀请微信
    public static final int BEHAVIOR_DOWNLOAD_WEIXIN_GROUP_INVITE = 5; //邀请下载APP
    public static final int BEHAVIOR_DOWNLOAD_ALBUM = 6;       //购买专辑

    /**
     * These keys hold the last share time in epoch milliseconds per channel, except P_ABLBUM_BUY,
     * which holds the JSON album list.
     */
    public static final String P_INVITE_WX = "invite_wx";
    public static final String P_ABLBUM_BUY = "P_ABLBUM_BUY";
    public static final String P_SHARE_QZONE = "share_qzone";
    public static final String P_SHARE_WX_GROUP = "share_wx_group";
    public static final String P_SHARE_SINA_WB = "share_sina_wb";

    public static ScoreManage getInstance(Context context){
        if(scoreManage == null){
            synchronized (ScoreManage.class) {
                scoreManage = new ScoreManage(context);
            }
        }
        return scoreManage;
    }

    private ScoreManage(Context context){
        mContext = context.getApplicationContext();
        mSharedPreferencesUtil = SharedPreferencesUtil.getInstance(mContext);
    }

    /**
     * 获取积分
     */
    public synchronized int getScore(){
        // Any negative value, including the -1 default for a missing key, makes the score load
        // from AppDataModelManage and be stored, so the app model is read once at most.
        int score = mSharedPreferencesUtil.getInt(SCORE_NOW , -1);
        if(score < 0){
            score = AppDataModelManage.getInstance().getScore();
            mSharedPreferencesUtil.saveInt(SCORE_NOW, score);
        }
        return score;
    }

    /**
     * 添加积分
     */
    public void addScore(int addScore){
        // Read, add, then write: with a stored 200, addScore(100) saves 300. A negative argument
        // lowers the score.
        int score = getScore();
        score = score + addScore;
        mSharedPreferencesUtil.saveInt(SCORE_NOW, score);
    }

    /**
     * 保存分享时间
     * @param behavior 分享行为的积分常量
     */
    public void saveShareTime(String behavior){
        Date current = new Date();
        mSharedPreferencesUtil.saveLong(behavior, current.getTime());
    }

    /**
     * 今天已经分享过一次了吗？
     * @param behavior 分享行为的积分常量
     */
    public boolean isHasShareToday(String behavior){
        Calendar now = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        boolean has = false;
        // Only a stored value of 0 or more is compared; otherwise the result stays false.
        if(mSharedPreferencesUtil.getLong(behavior) >= 0){
            long lastTime = mSharedPreferencesUtil.getLong(behavior);
            last.setTimeInMillis(lastTime);
            // Same-day means the same year, month and day in the device's default time zone. A
            // share at 23:50 followed by one at 00:10 the next day counts as a new day and earns
            // points again.
            if(now.get(Calendar.YEAR) == last.get(Calendar.YEAR) && now.get(Calendar.MONTH) == last.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)){
                has = true;
            }
        }

        return has;
    }

    /**
     * 根据分享类型加积分
     * @param behavior 分享行为的积分常量
     */
    public void addScoreByBehavior(int behavior){
        // The four share channels give 100 points at most once per day each. Invite-download gives
        // 50 and album purchase gives 100 on every call. Any other value does nothing.
        switch (behavior){
            case BEHAVIOR_SINA_WEIBO_SHARE:
                if(!isHasShareToday(P_SHARE_SINA_WB)){
                    addScore(100);
                }

                // The time is saved even when no points were given, so it always records the
                // latest share.
                saveShareTime(P_SHARE_SINA_WB);
                break;
            case BEHAVIOR_QZONE_SHARE:
                if(!isHasShareToday(P_SHARE_QZONE)){
                    addScore(100);
                }
                saveShareTime(P_SHARE_QZONE);
                break;
            case BEHAVIOR_WEIXIN_GROUP_SHARE:
                if(!isHasShareToday(P_SHARE_WX_GROUP)){
                    addScore(100);
                }
                saveShareTime(P_SHARE_WX_GROUP);
                break;
            case BEHAVIOR_WEIXIN_INVITE:
                if(!isHasShareToday(P_INVITE_WX)){
                    addScore(100);
                }
                saveShareTime(P_INVITE_WX);
                break;
            case BEHAVIOR_DOWNLOAD_WEIXIN_GROUP_INVITE:
                addScore(50);
                break;
            case BEHAVIOR_DOWNLOAD_ALBUM:
                addScore(100);
                break;
        }

    }

    public void showToast(String text){
        if(mContext != null){
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToastTest(String text){
    }

    /**
     * The long is boxed to Long, and contains compares by value, so a matching id stored in the
     * JSON list is found.
     */
    public boolean isHasBuyAlbum(long albumId){
        boolean r = false;
        List<Long> list = getBoughtAlbumsList();
        if(list == null || list.size() == 0){
            r = false;
        }else{
            r = list.contains(albumId);
        }
        return r;
    }

    private List<Long> getBoughtAlbumsList(){
        String s = mSharedPreferencesUtil.getString(P_ABLBUM_BUY);
        List<Long> list = null;
        // An empty or absent string and JSON that fails to parse both give null, so damaged data
        // reads as "nothing bought".
        if(TextUtils.isEmpty(s)){
            list = null;
        }else{
            try{
                list = JSON.parseArray(s, Long.class);
            }catch (JSONException e){
                list = null;
            }
        }
        return list;
    }

    /**
     * The id is appended without a presence check, so buying twice stores it twice; lookups still
     * return true.
     */
    public void buyAlbum(long albumId){
        List<Long> list = getBoughtAlbumsList();
        if(list == null){
            list = new ArrayList<Long>();
        }
        list.add(albumId);

        try {
            String ss = JSONObject.toJSONString(list);
            mSharedPreferencesUtil.saveString(P_ABLBUM_BUY, ss);
        }catch (Exception e){

        }

    }

    public void onShareFinishMain(int behavior){
        addScoreByBehavior(behavior);
    }
}
