/*
 * Picks base URLs for the main API, the sub-app API, the ad service and file downloads. Each host
 * switches to its test counterpart when AppConstants.isTest is set. Endpoint getters append a
 * fixed path to one of these hosts, so changing a host moves every request built from it. The
 * sub-app host and the main download link also depend on the type and id reported by the
 * AppDataModelManage singleton.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

public class ApiUtil {

	private static final String DOWNLOAD_FILE_DOMAIN = "http://fdfs.cdn.example/";
	
	private static String MAIN_APP = "http://mobile.media.example/";
	private static final String MAIN_APP_TEST = "http://mobile.test.media.example/";
    
	private static final String SUB_APP_TEST = "http://app.test.media.example/";
	private static final String SUB_APP = "http://app.other.example/";
	private static final String TINGSHU = "http://preapp.media.example/";
	private static final String AD = "http://ad.media.example/";
    private static final String AD_TEST = "http://ad.test.media.example/";
    
    
    private ApiUtil() { }
    
    public static String getSubAppHost() {
        // Test mode wins over the app type: a type of 7 selects TINGSHU only when isTest is false.
        if (AppConstants.isTest) {
            return SUB_APP_TEST;
        } else {
            if(AppDataModelManage.getInstance().getType() == 7) {
            	return TINGSHU;
            }
            return SUB_APP;
        }
    }
    
    public static String getApiHost() {
        if (AppConstants.isTest) {
            return MAIN_APP_TEST;
        } else {
            return MAIN_APP;
        }
    }
    
    public static String getAdHost() {
        if (AppConstants.isTest) {
            return AD_TEST;
        } else {
            return AD;
        }
    }
    
    public static String getUrlBindSubApp() {
        return getApiHost() + "mobile/pns/bind/subapp";
    }

    
    public static String getUrlSoundOrderAlbum() {
        return getApiHost() + "mobile/pns/bind/subapp";
    }
    
    /**
     * 统一接口，文件下载接口的URL
     */
    public static String getFileHost() {
    	// Returns just the domain, which ends in a slash, so callers append a relative file path.
    	StringBuilder sb = new StringBuilder();
    	sb.append(DOWNLOAD_FILE_DOMAIN);
    	return sb.toString();
    }
    
    public static String getMainUrl() {
    	// For type 7 the link depends on IS_KUAI_YA. Every other type gets a jump link whose tag
    	// carries the app id, so id 5 gives tag=childapp-5.
    	if(AppDataModelManage.getInstance().getType() == 7) {
    		if(AppConstants.IS_KUAI_YA) {
    			return "http://www.media.example/down?tag=xs-131";
    		}
    		
    		return "http://www.media.example/download_lordting";
    	}
		return "http://www.media.example/jt?jt=" + "http://www.media.example/download_app"
				+ "&tag=" + "childapp-" + AppDataModelManage.getInstance().getId();
    }
    
    /**
     * 获得广告URL
     */
    public static String getServerNetUpdateAd() {
    	return getAdHost() + "subapp";
    }
    
}
