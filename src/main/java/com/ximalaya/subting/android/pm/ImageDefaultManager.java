/*
 * Maps screens that need a placeholder picture to drawable resource ids, choosing between two
 * image sets based on the build flag AppConstants.IS_KUAI_YA. When that flag is false, every
 * getter except the player one returns the same ad_img_v2 image.
 */
package com.ximalaya.subting.android.pm;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;

/**
 * 默认图片都放在这里
 */
public class ImageDefaultManager {

	private static ImageDefaultManager ImageManager = null;

    private ImageDefaultManager(){}

    /**
     * Creates the shared instance on first call and returns that instance afterwards; it holds no
     * state.
     */
    public static ImageDefaultManager getInstance(){
    	if(ImageManager == null){
    		synchronized (ImageDefaultManager.class) {
    			ImageManager = new ImageDefaultManager();
			}
    	}

    	return ImageManager;
    }

    private static final int D_DEFAULT_IMG = R.drawable.no_data_update_to_mainapp;
    
	/**
	 * Both download getters return the same images; the finished and unfinished cases are not told
	 * apart here.
	 */
	public int getDownloadFinishedAdImg(){
		if(!AppConstants.IS_KUAI_YA){
			return R.drawable.ad_img_v2;
		}else{
			return R.drawable.no_downloaded_toast;
		}
	}

    public int getDownloadUnFinishedAdImg(){
    	if(!AppConstants.IS_KUAI_YA){
			return R.drawable.ad_img_v2;
		}else{
			return R.drawable.no_downloaded_toast;
		}
	}

    public int getCollectionNoDataImg(){
    	if(!AppConstants.IS_KUAI_YA){
			return R.drawable.ad_img_v2;
		}else{
			return R.drawable.collect_no_data;
		}
	}

    public int getPlayHistoryNoDataImg(){
    	if(!AppConstants.IS_KUAI_YA){
			return R.drawable.ad_img_v2;
		}else{
			return R.drawable.history_no_data;
		}
	}
    
    /**
     * Returns 0 when IS_KUAI_YA is false; Android never assigns 0 as a resource id, so callers can
     * read 0 as "no image".
     */
    public int getPlayerAdDefaultImg() {
    	if(AppConstants.IS_KUAI_YA) {
    		return R.drawable.player_update_ad;
    	}
    	return 0;
    }
}
