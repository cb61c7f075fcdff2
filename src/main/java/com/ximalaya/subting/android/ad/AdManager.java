/*
 * Holds the app's ad rotation and ad settings as a process-wide singleton, caching both in memory
 * and persisting them as JSON strings in shared preferences. Ads load lazily and are replaced by a
 * single default ad when none are stored. getNowAppAd walks the list by a saved index, drops ads
 * whose package is already installed, and advances and saves the index after each ad it returns.
 */
package com.ximalaya.subting.android.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static AdManager adManager = null;

    private Context mContext;

    private AppAdSet appAdSet = null;

    List<AppAd> mAppAds;

    private SharedPreferencesUtil mSharedPreferencesUtil;

    private static final String P_APP_SET = "P_APP_SET";
    private static final String P_APP_ADS = "P_APP_ADS";
    private static final String P_AD_NUMBER = "P_AD_NUMBER";
    /**
     * Index of the ad getNowAppAd returns next; kept below the list size and saved under
     * P_AD_NUMBER.
     */
    private int mAdShowNumber = 0;

    private boolean isFirstStart = false;

    private AdManager(Context context) {
        this.mContext = context.getApplicationContext();
        mSharedPreferencesUtil = SharedPreferencesUtil.getInstance(mContext);
        isFirstStart = ((MyApplication)mContext.getApplicationContext()).isFirstStart;
    }

    /**
     * Once created, the instance is reused and later context arguments are ignored.
     */
    public static AdManager getInstance(Context context) {
        if (adManager == null) {
            synchronized (AdManager.class) {
                adManager = new AdManager(context);
            }
        }
        return adManager;
    }

    /**
     * Falls back from the cached set to the stored JSON to built-in defaults; a parse failure also
     * leads to defaults, which are not saved.
     */
    public AppAdSet getAppSet(){
        if(appAdSet == null){
            String appSet = mSharedPreferencesUtil.getString(P_APP_SET);
            if(TextUtils.isEmpty(appSet)){
                initAppSet();
                return appAdSet;
            }
            try{
                appAdSet = JSONObject.parseObject(appSet, AppAdSet.class);
            }catch(Exception e){
                appAdSet = null;
            }
            if(appAdSet == null){
                initAppSet();
            }
        }
        return appAdSet;
    }

    public void setAppSet(AppAdSet appSet){
        this.appAdSet = appSet;
        mSharedPreferencesUtil.saveString(P_APP_SET, JSONObject.toJSONString(appSet));
    }

    private void initAppSet(){
        appAdSet = new AppAdSet();
        appAdSet.androidAdTime = 30;
        appAdSet.androidIsChaping = false;
        appAdSet.androidAds = 0;

        // isUpgraded is simply the inverse of IS_KUAI_YA.
        if(!AppConstants.IS_KUAI_YA){
            appAdSet.isUpgraded = true;
        }else{
            appAdSet.isUpgraded = false;
        }
    }

    public List<AppAd> getAds(){
        if(mAppAds == null){
            try{
                mAppAds = JSONObject.parseArray(mSharedPreferencesUtil.getString(P_APP_ADS), AppAd.class);
            }catch (Exception e){
                mAppAds = null;
            }
            if(mAppAds == null){
                initAds();
            }
        }
        // An empty list, stored or in memory, is swapped for the default, so callers never get an
        // empty list here.
        if(mAppAds.size() ==0 ){
            initAds();
        }
        return mAppAds;
    }

    /**
     * Reloads the list from storage, dropping what is in memory; unlike getAds, a stored empty
     * list stays empty.
     */
    public void initPreference(){
        try{
            mAppAds = JSONObject.parseArray(mSharedPreferencesUtil.getString(P_APP_ADS), AppAd.class);
        }catch (Exception e){
            mAppAds = null;
        }
        if(mAppAds == null){
            initAds();
        }
    }

    public void setAds(List<AppAd> appAd){
        if(appAd == null || appAd.size() == 0){
            initAds();
        }else
            mAppAds = appAd;
        // The argument itself is saved, so a null or empty list is persisted as such even though
        // memory now holds the default ad.
        mSharedPreferencesUtil.saveString(P_APP_ADS, JSONObject.toJSONString(appAd));
    }

    private void initAds(){
        mAppAds = new ArrayList<AppAd>();
        AppAd appAd = new AppAd();
        appAd.isMoRen = true;
        appAd.displayType = 1;
        appAd.link = ApiUtil.getMainUrl();
        mAppAds.add(appAd);
    }

    public int getAdShowNumber(){
        return mAdShowNumber;
    }

    /**
     * Wraps to zero at the list end: with three ads, index 2 becomes 3 and then 0.
     */
    public void addAdShowNumber(){
        mAdShowNumber = mAdShowNumber + 1;
        if(mAdShowNumber >= mAppAds.size()){
            mAdShowNumber = 0;
        }
    }

    public AppAd getNowAppAd(){
        if(mAppAds == null || mAppAds.size() == 0){
            initAds();
        }
        AppAd appAd = null;
        if(mAppAds.size() == 0){
            return appAd;
        }
        if(mAdShowNumber >= mAppAds.size()){
            mAdShowNumber = 0;
        }

        appAd = mAppAds.get(mAdShowNumber);
        // An ad for an installed app is removed and the lookup repeats on the shorter list.
        // Example: ads A, B, C at index 1 with B installed gives C, and index 0 is saved.
        if(isInstalled(appAd)){
            removeAppAd(appAd);
            appAd = getNowAppAd();
        }else{
            addAdShowNumber();
            mSharedPreferencesUtil.saveInt(P_AD_NUMBER, mAdShowNumber);
        }
        return appAd;
    }

    /**
     * Web-link ads, ads without a scheme and ads whose scheme is "com.ximalaya.ting.android" never
     * count as installed; otherwise the scheme is looked up as a package name and any lookup
     * failure means not installed.
     */
    private boolean isInstalled(AppAd appAd){
        boolean result = false;
        if(appAd.linkType == 1)
            return result;
        if(TextUtils.isEmpty(appAd.scheme))
            return result;
        if(appAd.scheme.equals("com.ximalaya.ting.android"))
            return result;

        PackageInfo pkgInfo = null;
        try{
            PackageManager manager = mContext.getPackageManager();
            pkgInfo = manager.getPackageInfo(appAd.scheme, 0);
        }catch (Exception e){

        }
        if(pkgInfo != null){
            result = true;
        }
        return result;
    }

    /**
     * Removes only the first ad with an equal link and saves through setAds, which puts the
     * default ad in memory if the list became empty.
     */
    public void removeAppAd(AppAd appAd){
        if(mAppAds == null || appAd == null)
            return;
        for(int i=0; i<mAppAds.size(); i++){
            if(mAppAds.get(i).link.equals(appAd.link)){
                mAppAds.remove(i);
                break;
            }
        }
        setAds(mAppAds);
    }

    /**
     * Restores the saved index, 0 if none; an index past the end is wrapped by getNowAppAd.
     */
    public void setNowAdNumberDefault(){
        mAdShowNumber = mSharedPreferencesUtil.getInt(P_AD_NUMBER, 0);
    }

}
