/*
 * Shared base for the app's fragments. onActivityCreated captures the host activity and its
 * application context, then calls initCommon, which looks up the standard top-bar views and wires
 * default back and home actions. View lookups go through findViewById, which searches
 * fragmentBaseContainerView when a subclass has set it and the activity's whole view hierarchy
 * otherwise. initAds decides from the app-wide ads type whether to load a banner. For type 3 it
 * fetches a list on a background task, shows the first cover in a full-width strip and rotates
 * covers every ten seconds on a Timer that onDestroy cancels. Clicking the banner opens the
 * current ad's link with device parameters appended.
 */
package com.ximalaya.subting.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseFragment extends Fragment{
    private static final String TAG = BaseFragment.class.getSimpleName();
    public Context mCon;
    protected Activity mActivity;
    public ListView mListView;
    public ImageView retButton;
    public ImageView nextButton;
    public TextView topTextView;
    public View fragmentBaseContainerView = null;
    
    
    public ImageView homeButton;
    public enum FooterView{
       	MORE,
       	LOADING,
       	NO_CONNECTION,
       	HIDE_ALL,
       	NO_DATA;
          };
    //AD
    private View adView;
    private RelativeLayout adviewContainer;
    /**
     * Created at most once by initLocalAds and cancelled in onDestroy; its callbacks advance
     * position.
     */
    private Timer focusImageChangeTimer;
    private final int timerInterval = 10000;
    /**
     * Index of the next cover the timer will display; after each display it is one past the shown
     * cover, which the click handler relies on.
     */
    private int position = 0;
    /**
     * Ads type the current adView was built for, compared in initAds to detect a change.
     */
    private int adsType = 0;



    
    public BaseFragment() {
        super();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);     
    	// The application context outlives the activity, while mActivity holds the activity
    	// itself; onDestroy clears both.
    	mCon = getActivity().getApplicationContext();
        mActivity = getActivity();
    	// Runs after onCreateView, so the views initCommon looks up are already inflated.
    	initCommon();
    }
    
    private AnimationDrawable playAnimation;
    
    protected void initCommon()
    {
        playAnimation = (AnimationDrawable) this.getResources().getDrawable(R.anim.play_anim);
        
    	nextButton = (findViewById(R.id.next_img) == null ? null :
			(ImageView)findViewById(R.id.next_img));

      retButton = (findViewById(R.id.back_img) == null?null:(ImageView)findViewById(R.id.back_img));
        if(retButton != null)
        {
        	retButton.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
				    // Default back action finishes the whole host activity;
				    // BaseActivityLikeFragment overrides initCommon with a MainTabActivity-aware
				    // version.
				    getActivity().finish();
	
				}
	        });
        }
     	topTextView = (findViewById(R.id.top_tv) == null ? null :
    			(TextView)findViewById(R.id.top_tv));
     	homeButton = (findViewById(R.id.home_img) == null ? null :
				(ImageView)findViewById(R.id.home_img));
    	if(homeButton != null)
    	{
	    	homeButton.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) {
				    // Starts MainTabActivity as a new activity with a plain intent and no flags.
				    Intent intent = new Intent(getActivity(), MainTabActivity.class);
				    startActivity(intent);
				}
	        });
    	}
	}
    
    public void setTitleText(String text)
    {
    	if(topTextView != null)
    	{
    		topTextView.setText(text);
    	}
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The ad timer runs on its own thread and posts to the UI through getActivity();
        // cancelling it here stops further callbacks once the fragment is destroyed.
        if (focusImageChangeTimer != null) {
            focusImageChangeTimer.cancel();
            focusImageChangeTimer = null;
        }
        mCon = null;
        mActivity = null;
        super.onDestroy();
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if(getActivity() != null )
            getActivity().startActivityForResult(intent, requestCode);
    }
    
    /**
     * Searches only inside fragmentBaseContainerView when it is set, as BaseFragmentGroup does in
     * onCreateView; otherwise it searches the activity's whole view hierarchy, which needs the
     * fragment to be attached.
     */
    protected View findViewById(int resourceId)
    {
    	if(fragmentBaseContainerView != null)
    		return fragmentBaseContainerView.findViewById(resourceId);
    	
    	return getActivity().findViewById(resourceId);
    }
    
    public void showToast(final String textContent)
    {
    	if(isAdded())
    	{
    		Toast.makeText(getActivity(), textContent, Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void pushFragments(Fragment fragment, FragmentManager fragmentManager, int container)
    {
        // Each push is recorded on the back stack, so Back pops it again; commitAllowingStateLoss
        // lets the commit happen after state is saved, but that change can then be lost if the
        // activity is restored.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(container, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }
    
    public void onRefresh()
    {
       //do nothing subclass to override
    }
    
	public boolean onBackPressed()
	{
	    boolean canBack = true;
	    // Pops only the top child entry while more than one remains. With three entries it pops
	    // the one at index 2 and returns true; with one entry it keeps it, refreshes the host's
	    // bottom bar and returns false.
	    if(getChildFragmentManager().getBackStackEntryCount() > 1)
	    {
	        getChildFragmentManager().popBackStack(
	        		getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount()-1).getId(),
	                FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    }else{
	    	if(getActivity()!=null){
	            ((MainTabActivity)getActivity()).updateButtomLayout();
	    	}
	        canBack = false;
	    }
	    return canBack;
	}
	
	public void startFragment(Class<?> className,Bundle args)
	{
    	// Fragment navigation is delegated to MainTabActivity; under any other host, or when
    	// detached, the request is ignored.
    	if(getActivity() != null )
        {
    		if(getActivity() instanceof MainTabActivity)
    		{
    			((MainTabActivity)getActivity()).startFragment(className, args);
    			Logger.e(TAG,"start fragment "+className.getSimpleName());
    		}    		
        }
	}
	
	public void initAds() {
		// Local value read from the app-wide model; this.adsType remembers the type the current
		// banner was built for.
		int adsType = AppDataModelManage.getInstance().getAdsType();
		if(adviewContainer != null){
			adviewContainer.setVisibility(View.VISIBLE);
		}
		// Type 0 removes the banner view from its container, while the adView reference itself is
		// kept.
		if(adsType == 0){
			if(adView != null && adviewContainer != null){
				adviewContainer.removeView(adView);
			}
			this.adsType = adsType;
		}else{
			// A different nonzero type discards the old banner so it is rebuilt below; the same
			// type with an existing banner does nothing more, so repeated calls do not reload it.
			if(adsType!=this.adsType){
				if(adView != null && adviewContainer != null){
					adviewContainer.removeView(adView);
				}
				this.adView = null;
				this.adsType = adsType;
			}
			if(adView == null){
				// The container is looked up once and cached; if the layout has no
				// adview_container, no ad is loaded.
				if(adviewContainer == null) {
					adviewContainer = (RelativeLayout)findViewById(R.id.adview_container);
				}
				
				if(adviewContainer != null){
					// Only type 3 loads ads; other nonzero types leave the container empty.
					switch (this.adsType) {
					case 3:
						initLocalAdsData();
						break;
					}
				}
			}
		}
		
	}

	
	private void initLocalAdsData(){
		new AsyncTask<Void, Void, List<FeedAd>> (){
			@Override
			protected List<FeedAd> doInBackground(Void... params) {
				// Runs off the UI thread as a GET carrying the app id and the banner slot name.
				String url = ApiUtil.getServerNetUpdateAd();
				HashMap<String,String> optsMap = new HashMap<String, String>();
				optsMap.put("appid", AppDataModelManage.getInstance().getId()+"");
				optsMap.put("name", "banner");
				String resultJson= new HttpUtil(getActivity()).executeGet(url,optsMap);
				List<FeedAd> adInfo = null;
				// Only a response whose ret field is the string 0 yields a list. A null response,
				// any other ret value or any parse error leaves adInfo null, and onPostExecute
				// then skips building the banner.
				if (resultJson!=null){
					try {
						JSONObject json = JSON.parseObject(resultJson);
						String resultCode = json.getString("ret");
						if ("0".equals(resultCode)) {
							adInfo = JSON.parseArray(json.getString("data"), FeedAd.class);
						}
					} catch (Exception e) {
					}
				}
				return adInfo;
			}

			@Override
			protected void onPostExecute(List<FeedAd> result) {
				if(result != null){
					initLocalAds(result);
				}
			}
		}.execute();
	}
	
	
	private void initLocalAds(final List<FeedAd> adInfo){
		// Skips an empty list, and also skips when the fragment is no longer visible by the time
		// the request returns.
		if(adInfo.size()==0||!this.isVisible()){
			return;
		}
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); 
		int width = wm.getDefaultDisplay().getWidth(); 	
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adView = new ImageView(getActivity());
		adviewContainer.addView(adView, imageParams);
		((ImageView)adView).setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Width and height are set on the params object the view now holds: the full screen width
		// and 50 dp.
		imageParams = (RelativeLayout.LayoutParams) this.adView.getLayoutParams();
		imageParams.width = width;
		imageParams.height = ToolUtil.dp2px(getActivity(), 50f);
		this.adView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String link;
				// Once the timer has run, position is one past the cover on screen, so the link
				// comes from position-1; at 0 only the first cover has been shown, so index 0 is
				// used.
				if(position == 0){
					link = adInfo.get(position).link;
				}else{
					link = adInfo.get(position-1).link;
				}
				// 在链接后附加设备标识参数
				try { 
					// Any failure here, such as a SecurityException from getDeviceId without
					// phone-state permission, is swallowed, and the link opens without the extra
					// parameters.
					TelephonyManager phonyManager = (TelephonyManager)(getActivity()).getSystemService(Context.TELEPHONY_SERVICE);
					String native_device_id = phonyManager.getDeviceId();
					String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 						
					HashMap<String,String> optsMap = new HashMap<String, String>();
					optsMap.put("appid", AppDataModelManage.getInstance().getId()+"");
					if(native_device_id!=null)
						optsMap.put("native_device_id", native_device_id);
					if(android_id!=null)
						optsMap.put("android_id", android_id);
					link += encryptGetParams(optsMap);
				} catch (Exception e) {
				}
				
				// Opened with ACTION_VIEW, so the system picks an app to handle the link.
				Uri uri = Uri.parse(link);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		// Restarts the rotation at the first cover of the new list.
		position = 0;
		ImageManager2.from(getActivity()).displayImage((ImageView)adView,
				adInfo.get(position).cover,-1);

		// A timer is created only when none exists, so a later call reuses the running timer.
		if (focusImageChangeTimer==null){
			focusImageChangeTimer = new Timer();
			focusImageChangeTimer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					if (adInfo!=null&&getActivity()!=null) {
						getActivity().runOnUiThread( new Runnable() {
	
							@Override
							public void run() {
								if(adView != null && adView instanceof ImageView){
									// Wraps before reading. With three covers the ticks show
									// indexes 0, 1 and 2; position then reaches 3, is reset to 0,
									// and the cycle repeats. The first tick, ten seconds in, shows
									// index 0 again.
									if(position == adInfo.size()){
										position = 0;
									}
									ImageManager2.from(getActivity()).displayImage((ImageView)adView,
											adInfo.get(position).cover,-1);
									position++;
								}
							}
						});
					}
				}
			}, timerInterval, timerInterval);
		}
	}
	
	/**
	 * Builds a query-string fragment from params after adding device and, when the application
	 * object is available, version and deviceId. Entries with null or blank values are removed;
	 * spaces become %20 and no other escaping is done. For {appid=7, device=android} the result is
	 * &appid=7&device=android&, with pairs in HashMap iteration order, so that order is not fixed.
	 */
	private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException {
        String encryptString = "&";
        String key, value;
        params.put("device", "android");
        MyApplication myApplication = ((MyApplication)MyApplication.getMyApplicationContext());
        if(myApplication != null){
	        params.put("version",myApplication.getVersion());
	        params.put("deviceId",myApplication.getDeviceId_2());
        }
        ArrayList<String> values = new ArrayList<String>();
        if (params != null) {
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = params.get(key);
                if (value == null || value.trim().equals("")){
                	it.remove();
                    params.remove(key);
                } else {
                    value = value.replaceAll(" ", "%20");
                    encryptString += key + "=" + value + "&";
                    values.add(value);
                }
            }
        }
        Collections.sort(values);
        return encryptString;
    }

}
